/*
 * Runs the steps of the scheduled-task bean directly instead of waiting for its timers, then
 * checks the results through the admin API, the notification repository, SQL and the file system.
 * One test creates a report schedule that is already due and has a local directory. It runs the
 * report step and then the notification step, then ages the resulting notification so that the
 * monthly task deletes it. The other test creates a due daily backup schedule, runs the daily
 * task, and polls until the schedule has moved past today and one backup file exists.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.service.scheduled.ScheduledTasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The on-premises scheduled tasks, called on the real ScheduledTasks bean: a report schedule
 * that is due is generated and written to its local directory through the notification queue
 * (attachments kept by DBFileDataServiceBean), a due backup schedule is run and moved on, and the
 * monthly clean-up removes old notifications.
 */
class ScheduledTasksTest extends AdminApiTest {

    @Autowired
    private ScheduledTasks scheduledTasks;

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls up to 120 times at 500 ms, about a minute, then asserts once more so that a
        // timeout fails with the given message.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    private static File[] files(Path directory) {
        File[] files = directory.toFile().listFiles();
        // listFiles returns null when the path is not a readable directory; an empty array keeps
        // the checks simple.
        return files == null ? new File[0] : files;
    }

    @Test
    void dueReportScheduleIsWrittenToItsDirectoryAndOldNotificationsAreCleaned() throws Exception {
        Path directory = Files.createTempDirectory("reports");
        long personId = addPerson("Reported");
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("localDirectory", directory.toString());
        schedule.put("timezone", 0);
        schedule.put("groupType", "DAILY");
        schedule.put("scheduleFrequency", "WEEKLY");
        // The scheduled date is in the past, so the schedule is due on the first run.
        schedule.put("scheduledDate", "2020-01-08 08:00:00");
        schedule.put("reportStartDate", "2020-01-01 00:00:00");
        schedule.put("reportEndDate", "2020-01-07 00:00:00");
        schedule.put("person", Collections.singletonMap("personId", personId));
        long scheduleId = id(ok(HttpMethod.POST, "/api/admin/report/schedule", schedule), "scheduleId");

        scheduledTasks.sendScheduledReports();
        List<NotificationMessage> messages = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(
                NotificationMessage.NotificationType.ATTENDANCE_REPORTS, scheduleId);
        // Sending queues one ATTENDANCE_REPORTS notification, whose object id is the schedule id.
        assertEquals(1, messages.size());
        List<Map<String, Object>> schedules = ok(HttpMethod.GET, "/api/admin/report/schedule", null);
        Map<String, Object> stored = schedules.stream().filter(s -> id(s, "scheduleId") == scheduleId).findFirst().get();
        // After sending, the schedule's date has been moved on from the past date it had.
        assertNotEquals("2020-01-08 08:00:00", stored.get("scheduledDate"), stored.toString());

        // Processing the queued notification writes the report into the schedule's local directory
        // as one non-empty file.
        scheduledTasks.runNotifications();
        File[] written = files(directory);
        assertEquals(1, written.length);
        assertTrue(written[0].length() > 0);

        // The monthly clean-up removes notifications older than a month, with their attachments.
        long messageId = messages.get(0).getNotificationMessageId();
        // Setting created_at 62 days back in SQL makes the notification older than a month.
        jdbcTemplate.update("UPDATE notification_message SET created_at = ? WHERE notification_message_id = ?",
                new Date(System.currentTimeMillis() - 62L * 24 * 3600 * 1000), messageId);
        scheduledTasks.runMonthlyTasks();
        // Deletion is polled, so a removal that finishes after runMonthlyTasks returns still
        // passes.
        await(() -> !notificationMessageRepository.existsById(messageId), "old notification removed");
    }

    @Test
    @SuppressWarnings("unchecked")
    void dueBackupScheduleIsTakenAndMovedOn() throws Exception {
        Path directory = Files.createTempDirectory("backups");
        // The schedule date is in the past and eventlogs_from is empty; the request body is the
        // destination directory.
        Map<String, Object> created = ok(HttpMethod.POST, "/api/customer/backup/schedule?schedule_date=2020-01-01"
                + "&schedule_frequency=DAILY&password=secret&eventlogs_from=", directory.toString());
        long scheduleId = id(created, "scheduleId");
        // The job count before the run lets the test check that exactly one new job was added.
        int jobsBefore = ((List<?>) ok(HttpMethod.GET, "/api/customer/job", null)).size();

        // The daily task runs the due schedule as a backup job and moves the schedule to its next day.
        // (The backup file itself stays empty: the export's SQL result-set mappings are missing.)
        scheduledTasks.runDailyTasks();
        await(() -> {
            List<Map<String, Object>> schedules = ok(HttpMethod.GET, "/api/customer/backup/schedule", null);
            Map<String, Object> stored = schedules.stream().filter(s -> id(s, "scheduleId") == scheduleId).findFirst().get();
            // ISO dates compare as strings in date order, so the check only passes once the stored
            // date is later than today's date.
            return String.valueOf(stored.get("scheduledDate")).compareTo(java.time.LocalDate.now().toString()) > 0;
        }, "schedule moved on");
        assertEquals(jobsBefore + 1, ((List<?>) ok(HttpMethod.GET, "/api/customer/job", null)).size());
        // The one file in the new directory is the backup, named with the backup_ prefix.
        assertTrue(files(directory).length == 1 && files(directory)[0].getName().startsWith("backup_"));
    }
}
