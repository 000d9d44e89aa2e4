/*
 * Adds scheduled jobs that exist only when application.instance is "AWS". Once a day the lead
 * instance calls invoiceService.blockDueCustomers, but only when a system setting allows it. Every
 * ten minutes each instance tests every configured consumer group and queues one admin email when
 * any test reports an exception.
 */
package com.pelnenor.ncheck.service.scheduled;

import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.repository.ConsumerGroupRepository;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.InvoiceService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.util.DeploymentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "application.instance", havingValue = "AWS")
public class ScheduledTasksAWS {

    private static final Logger LOGGER = LogManager.getLogger(ScheduledTasksAWS.class);
    protected static final int TEN_MIN = 600;

    @Value("${application.instance}")
    private DeploymentType deploymentType;
    @Autowired
    private ConsumerGroupRepository consumerGroupRepository;
    @Autowired
    private HostInstanceService hostInstanceService;
    @Autowired
    private SystemSettingService systemSettingService;
    @Autowired
    private InvoiceService invoiceService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private AuthenticationService authenticationService;

    @PostConstruct
    public void initComponent() {
        // Logs the instance id once the bean is built, so each AWS instance can be told apart in
        // the logs.
        LOGGER.info("Initializing instance : {} ", hostInstanceService.getInstanceId());
    }

    @Scheduled(cron = "0 0 12 * * *")
    public void runDailyTasks() {
        // Needs the lead instance. The setting is parsed with Boolean.parseBoolean, so only "true"
        // in any case enables it, and a missing or other value skips with a log line.
        if (hostInstanceService.isLeadInstance() && !deploymentType.isStandalone()) {
            if (Boolean.parseBoolean(systemSettingService.getSetting(SystemSetting.SystemSettingKey.ENABLE_UPDATE_CUSTOMER_STATUS))) {
                LOGGER.info("Update customer statuses for {}", new Date());
                invoiceService.blockDueCustomers(true);
            } else {
                LOGGER.info("Update customer status disabled, Skipping Update customer statuses");
            }

        }
    }

    /**
     * Runs every 600000 ms (ten minutes) on every instance, with no lead check.
     */
    @Scheduled(fixedRate = 600000)
    public void matchingServerHealthCheck() {
        try {
            List<BiometricServerView> statusList = new ArrayList<>();
            List<ConsumerGroup> consumerGroups = consumerGroupRepository.findAll();
            for (ConsumerGroup consumerGroup : consumerGroups) {
                // Each consumer group is tested by its label. An exception from one test ends the
                // whole check in the catch below, so no email is sent for that run.
                statusList.add(authenticationService.testBiometricServer(consumerGroup.getConsumerGroupLabel()));
            }

            LOGGER.info("Instance ID {}\tStatus: {}", hostInstanceService.getInstanceId(), statusList.toString());
            // The full list is logged first, then only the views flagged by isException are kept.
            // With no consumer groups or no failures nothing is sent.
            statusList = statusList.stream().filter(BiometricServerView::isException).collect(Collectors.toList());

            if (!statusList.isEmpty()) {
                RecipientView recipientView = new RecipientView();
                // One email covers all failing groups, and the SYSTEM_NOTIFICATION_CC setting is
                // passed alongside the fixed recipient. The message text is fixed and names no
                // group, so the details appear only in the log line above.
                recipientView.setEmail("cloud_admin@mail.example", systemSettingService.getSetting(SystemSetting.SystemSettingKey.SYSTEM_NOTIFICATION_CC), null);
                notificationService.queueAdminEmailNotification("NServer Kafka Matcher failure!", "NServer kafka matcher may encounter issues when testing, Please check the logs!", NotificationMessage.MessageFormat.PLAIN_TEXT, null, null, Collections.singletonList(recipientView));
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to test biometric servers", ex);
        }
    }


}
