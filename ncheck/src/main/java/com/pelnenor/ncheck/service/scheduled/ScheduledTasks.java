/*
 * Runs the application's periodic jobs on Spring's scheduler: statistics, reports, error notices,
 * daily, weekly and monthly housekeeping, notification sending and eventlog cleanup. Most jobs act
 * only on the instance that HostInstanceService reports as lead, so in a cluster only that
 * instance does the work. runStatisticsTask, runWeeklyTasks and cleanupUnidentifiedEventlogs run
 * on every instance. The deployment type from application.instance decides whether the
 * standalone-only or cloud-only steps run. The cron strings use Spring's six fields, starting with
 * seconds.
 */
package com.pelnenor.ncheck.service.scheduled;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.ReportScheduleRepository;
import com.pelnenor.ncheck.service.ApplicationLogService;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.ReportScheduleService;
import com.pelnenor.ncheck.service.StatisticsService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.biometric.NServerKafkaMatcher;
import com.pelnenor.ncheck.service.biometric.util.kafka.service.ResponseService;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTasks {

    private static final Logger LOGGER = LogManager.getLogger(ScheduledTasks.class);
    /**
     * 600 is the number of seconds in notifyErrors' 600000 ms period.
     */
    private static final int TEN_MIN = 600;

    @Value("${application.instance}")
    private DeploymentType deploymentType;
    @Autowired
    private HostInstanceService hostInstanceService;
    @Autowired
    private ReportScheduleService reportScheduleService;
    @Autowired
    private EventService eventService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private SystemSettingService systemSettingService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private StatisticsService statisticsService;
    @Autowired
    private NServerKafkaMatcher nServerKafkaMatcher;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private ApplicationLogService applicationLogService;
    @Autowired
    private CustomerRepository customerRepository;
    @Autowired
    private ReportScheduleRepository reportScheduleRepository;

    /**
     * Runs at second 0 of minutes 0, 15, 30 and 45 of every hour, on every instance.
     */
    @Scheduled(cron = "0 0/15 * * * *")
    public void runStatisticsTask() {
        statisticsService.saveRegisterEventStatistics();
        statisticsService.saveIdentifyNServerStatistics();
        statisticsService.saveIdentifyKafkaStatistics();
        statisticsService.saveEmailStatistics();
    }

    @Scheduled(cron = "0 0 * * * *")
    public void sendScheduledReports() {
        if (hostInstanceService.isLeadInstance()) {
            LOGGER.info("Sending scheduled reports {}", new Date());
            long startTime = System.currentTimeMillis();

            // Picks every schedule whose scheduled date has already passed. Each one is sent in
            // its own try, so one failing report does not stop the rest.
            List<ReportSchedule> scheduledReports = reportScheduleRepository.findByScheduledDateBefore(new Date());

            for (ReportSchedule scheduledReport : scheduledReports) {
                try {
                    reportScheduleService.sendScheduledReports(scheduledReport);
                } catch (Exception ex) {
                    LOGGER.error("Send scheduled reports failed", ex);
                }
            }

            LOGGER.info("Scheduled reports generated: {} in {} ms", scheduledReports.size(), System.currentTimeMillis() - startTime);
        }
    }

    @Scheduled(cron = "0 0 * * * *")
    public void updateCustomerStatistics() {
        if (hostInstanceService.isLeadInstance()) {
            LOGGER.info("Updating customer statistics {}", new Date());
            long startTime = System.currentTimeMillis();

            // Standalone deployments skip the update but still log the timing line.
            if (!deploymentType.isStandalone()) {
                try {
                    reportScheduleService.updateCustomerStatistics();
                } catch (Exception ex) {
                    LOGGER.error("Failed to update customer statistics", ex);
                }
            }

            LOGGER.info("Customer statistics updated {} ms", System.currentTimeMillis() - startTime);
        }
    }

    @Scheduled(fixedRate = 600000)
    public void notifyErrors() {
        // Only the lead instance of an AWS deployment notifies, and the time it passes is shifted
        // back by TEN_MIN.
        if (hostInstanceService.isLeadInstance() && deploymentType == DeploymentType.AWS) {
            final Date time = DateUtil.addTime(new Date(), -TEN_MIN);
            applicationLogService.notifyErrors(time);
        }
    }

    @Scheduled(cron = "0 0 12 * * *")
    public void runDailyTasks() {
        if (hostInstanceService.isLeadInstance()) {
            LOGGER.info("Executing daily tasks for " + new Date());
            long startTime = System.currentTimeMillis();

            if (!deploymentType.isStandalone()) {
                reportScheduleService.sendScheduledAdminReports(false);
            }

            LOGGER.info("Executing daily tasks for " + new Date());
            //Save last schedule time for daily scheduled tasks
            systemSettingService.setSetting(SystemSetting.SystemSettingKey.LAST_DAILY_SCHEDULE_TASK_TIME, DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date()));

            // Standalone installs start a backup, and cloud installs send the customer feedback
            // email instead. An exception from the admin reports above ends the run before the run
            // time is saved.
            if (deploymentType.isStandalone()) {
                customerService.takeScheduledBackupAsync();
            } else {
                reportScheduleService.sendCustomerFeedbackEmail();
            }
            LOGGER.info("Daily schedule time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Runs at Sunday 00:00:00 on every instance, because responses is a static map in this
     * process's memory. A dispatch still waiting when the maps are cleared times out with a blank
     * reply.
     */
    @Scheduled(cron = "0 0 0 * * SUN")
    public void runWeeklyTasks() {
        if (!deploymentType.isStandalone()) {
            ResponseService.responses.clear();
            nServerKafkaMatcher.delayedMessages.clear();
            LOGGER.info("Executing response map clearance for " + new Date());
        }
    }

    @Scheduled(cron = "0 0 0 1 * *")
    public void runMonthlyTasks() {
        // Event data deletion runs only on cloud deployments, while the notification cleanup also
        // runs on standalone installs.
        if (hostInstanceService.isLeadInstance()) {
            if (!deploymentType.isStandalone()) {
                LOGGER.info("Executing monthly tasks for " + new Date());
            /*
            Deletes old records from EventLog table
             */
                eventService.deleteOldEventDataAsync();
            }
/*
            Deletes old records from Notification table
             */
            notificationService.deleteOldNotificationDataAsync();
        }
    }

    //every 30 seconds
    @Scheduled(initialDelay = 30000, fixedDelay = 30000)
    public void runNotifications() {
        // fixedDelay counts 30 s from the end of the previous run, so sends never overlap. The
        // first run starts 30 s after startup.
        if (hostInstanceService.isLeadInstance()) {
            notificationService.sendNotifications();
        }
    }

    @Scheduled(initialDelay = 30000, fixedRate = 3600000)
    public void cleanupUnidentifiedEventlogs() {
        LOGGER.info("Cleanup Unidentfied eventlogs");

        // Standalone cleans its single on-premise customer each hour. Otherwise customers are
        // spread by id modulo 24: at hour 5, ids 5, 29 and 53 are picked, so over 24 hourly runs
        // covering hours 0 to 23 each id comes up once. There is no lead check here.
        List<Long> customerIds = new ArrayList<>();
        if (deploymentType.isStandalone()) {
            customerIds.add(customerService.getOnPremiseCustomer().getCustomerId());
        } else {
            int currentHour = DateUtil.getHourOfCurrentTime();
            customerIds = customerRepository.findAllCustomerIds().stream().filter(id -> id % 24 == currentHour).collect(Collectors.toList());
        }

        for (Long id : customerIds) {
            // Customers are processed one at a time, and an exception stops the remaining
            // customers for this run.
            Customer customer = customerService.getCustomer(id);
            authenticationService.deleteOldUnIdentifiedData(customer);
            eventService.cleanupOldEventIdData(customer);
        }
    }
}
