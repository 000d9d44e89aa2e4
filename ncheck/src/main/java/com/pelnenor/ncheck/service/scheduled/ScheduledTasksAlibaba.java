/*
 * Runs a periodic health check of the biometric matching server and queues an admin email when the
 * test result reports an exception; otherwise it logs the result. It overrides the parent
 * scheduler's matchingServerHealthCheck with its own schedule and alert text, and the bean exists
 * only when the application.instance property equals the value named in the annotation.
 */
package com.pelnenor.ncheck.service.scheduled;

import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.view.BiometricServerView;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.SystemSettingService;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Because of the property condition, only deployments whose application.instance has this value
 * get this subclass and its overridden check.
 */
@Component
@ConditionalOnProperty(name = "application.instance", havingValue = "ALIBABA")
public class ScheduledTasksAlibaba extends ScheduledTasksAWS {


    private static final Logger LOGGER = LogManager.getLogger(ScheduledTasksAlibaba.class);

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private NotificationService notificationService;


    /**
     * fixedRate 600000 ms starts a run every ten minutes, timed from the start of the previous
     * run.
     */
    @Override
    @Scheduled(fixedRate = 600000)
    public void matchingServerHealthCheck() {
        try {
            // The -1 argument is passed as is; only the returned view's isException flag decides
            // between alerting and logging.
            BiometricServerView nserverServer = authenticationService.testBiometricServer(-1);
            if (nserverServer.isException()) {
                LOGGER.error("Issues in Matching server");
                RecipientView recipientView = new RecipientView();
                // The recipient gets a fixed address, plus the CC taken from the
                // SYSTEM_NOTIFICATION_CC setting.
                recipientView.setEmail("ops@service.example", systemSettingService.getSetting(SystemSetting.SystemSettingKey.SYSTEM_NOTIFICATION_CC), null);
                // The email is queued through the notification service rather than sent here, as
                // plain text to a single recipient.
                notificationService.queueAdminEmailNotification("NServer Alibaba Failure notification", "NServer matcher may encounter issues when testing, Please check the logs!", NotificationMessage.MessageFormat.PLAIN_TEXT, null, null, Collections.singletonList(recipientView));
            } else {
                LOGGER.info(nserverServer.toString());
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to test biometric servers", ex);
        }
    }


}
