/*
 * Serves stored application log records: filtered paged queries, bulk deletion by creation time,
 * and lookup by level and time. notifyErrors builds on that lookup. It fetches ERROR entries newer
 * than a given date and renders them into an in-memory CSV through CSVUtil and PropertyUtils. It
 * then queues one admin email through NotificationService with the CSV attached. No state is kept
 * between calls beyond the injected services.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.ApplicationLog;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.repository.ApplicationLogRepository;
import com.pelnenor.ncheck.repository.specs.ApplicationLogSpecs;
import com.pelnenor.ncheck.service.ApplicationLogService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CSVUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ApplicationLogServiceBean implements ApplicationLogService {

    private static final Logger LOGGER = LogManager.getLogger(ApplicationLogServiceBean.class);

    @Autowired
    private ApplicationLogRepository applicationLogRepository;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private NotificationService notificationService;

    @Override
    public PageData<ApplicationLog> getAllLogs(ApplicationLog.Level level, String logger, String message, Date from, Date to, PageRequest pageRequest) {

        // All filter criteria are combined into one JPA specification, which the repository
        // applies together with the paging request.
        Specification<ApplicationLog> specs = ApplicationLogSpecs.filter(message, logger, level, from, to);
        Page<ApplicationLog> logData = applicationLogRepository.findAll(specs, pageRequest);

        // The page number and size are echoed from the request, while the rows and the total page
        // count come from the repository result.
        return new PageData<>(logData.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), logData.getTotalPages());
    }

    /**
     * A derived delete query modifies rows and must run inside a transaction, which this
     * annotation provides. The returned long is the number of rows deleted.
     */
    @Transactional
    @Override
    public long deleteLogsBefore(Date date) {
        return applicationLogRepository.deleteByCreatedAtBefore(date);
    }

    @Override
    public List<ApplicationLog> getErrorLogsAfter(ApplicationLog.Level level, Date date) {
        return applicationLogRepository.findByLevelAndCreatedAtAfter(level, date);
    }

    @Override
    public void notifyErrors(Date errorsAfter) {

        List<ApplicationLog> errorLogs = getErrorLogsAfter(ApplicationLog.Level.ERROR, errorsAfter);

        // When no ERROR entry is newer than errorsAfter, nothing is built and no email is queued.
        if (!errorLogs.isEmpty()) {

            // Cloud admin recipient, with the developer notification CC taken from the system settings
            RecipientView recipientView = new RecipientView();
            // A single recipient: a fixed address, with the CC taken from the
            // DEVELOPER_NOTIFICATION_CC setting and null as the third argument.
            recipientView.setEmail("alerts@ops.example",
                    systemSettingService.getSetting(SystemSetting.SystemSettingKey.DEVELOPER_NOTIFICATION_CC), null);

            // The build label is the enum names of the configured components joined by commas, for
            // example components A and B give "A,B". It is appended to the subject after a tab.
            String build = BuildConfigUtil.getComponents().stream()
                    .map(Enum::name)
                    .collect(Collectors.joining(","));

            List<FileDataService.DataFile> dataFiles = new ArrayList<>();
            // The flag starts true and is cleared only after the attachment has been added. An
            // IOException therefore leaves it true, the email is still queued with an empty
            // attachment list, and the body gets an extra note.
            boolean error = true;

            StringWriter writer = new StringWriter();

            // The keys are bean property names read from each row, and the values are the CSV
            // header labels. Insertion order keeps the header columns aligned with the cell order
            // produced per row.
            final Map<String, String> propertyMap = new LinkedHashMap<>();
            propertyMap.put("createdAt", "Error Time");
            propertyMap.put("logger", "Logger");
            propertyMap.put("message", "Message");
            propertyMap.put("throwable", "Exception");

            try {
                //create CSV file and add to the data files
                CSVUtil.write(writer, errorLogs, new CSVUtil.CSVToConvertible<ApplicationLog>() {
                    @Override
                    public List<String> getHeaders() {
                        return new ArrayList<>(propertyMap.values());
                    }

                    @Override
                    public List<String> parseToCSVStrings(ApplicationLog obj) {
                        List<String> data = new LinkedList<>();
                        // Each property is read through its getter. A null value becomes an empty
                        // cell and any other value is written with String.valueOf. A reflection
                        // failure is wrapped in a RuntimeException, which the IOException handler
                        // does not catch, so it leaves notifyErrors and no email is queued.
                        for (String propertyName : propertyMap.keySet()) {
                            try {
                                Object property = PropertyUtils.getProperty(obj, propertyName);
                                if (property == null) {
                                    data.add("");
                                    continue;
                                }
                                data.add(String.valueOf(property));
                            } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        return data;
                    }
                });

                String report = writer.toString();
                // The CSV text is encoded as UTF-8 bytes, and the data source's input stream
                // becomes the ErrorLogs.csv attachment.
                ByteArrayDataSource ds = new ByteArrayDataSource(report.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
                dataFiles.add(new FileDataService.DataFile("ErrorLogs.csv", ds.getInputStream()));
                error = false;
            } catch (IOException e) {
                LOGGER.warn("Error on generating Error report CSV", e);
            }

            // The subject is "Error logs", a tab, and the build label. The body gains the
            // CSV-failure line only when the error flag is still set.
            notificationService.queueAdminEmailNotification("Error logs\t" + build,
                    "There are error logs within past 10 minutes, Please check the logs!" + (error ? "\nErrors On generating CSV report" : ""),
                    NotificationMessage.MessageFormat.PLAIN_TEXT, null, dataFiles, Collections.singletonList(recipientView));

        }
    }
}
