/*
 * Writes success and failure counters for register events, NServer identification, email and Kafka
 * identification from ApplicationStatisticsStore to the database, and reads back system event
 * statistics. Each save method pops the success and then the failure record from the store and
 * persists both in one saveAll call. getSystemEventStats queries the repository for rows after a
 * given date and folds them into one SystemEventStatistics object.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.ApplicationStatistics;
import com.pelnenor.ncheck.bo.view.SystemEventStatistics;
import com.pelnenor.ncheck.bo.view.SystemStatView;
import com.pelnenor.ncheck.repository.ApplicationStatisticsRepository;
import com.pelnenor.ncheck.service.StatisticsService;
import com.pelnenor.ncheck.util.ApplicationStatisticsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatisticsServiceBean implements StatisticsService {

    @Autowired
    private ApplicationStatisticsRepository applicationStatisticsRepository;

    /** Save Register event successful and failed statistics to Database. */
    @Override
    public void saveRegisterEventStatistics() {
        List<ApplicationStatistics> appStats = new ArrayList<>();
        // The success record is popped first, then the failure one; both go into the same list so
        // they are written together.
        ApplicationStatistics successRegisterEventStats = ApplicationStatisticsStore.popSuccessRegisterEventStatistics();
        appStats.add(successRegisterEventStats);
        ApplicationStatistics failedRegisterEventStats = ApplicationStatisticsStore.popFailedRegisterEventStatistics();
        appStats.add(failedRegisterEventStats);
        applicationStatisticsRepository.saveAll(appStats);
    }

    /** Save Identify Nserver successfull and failed statistics in Database. */
    @Override
    public void saveIdentifyNServerStatistics() {
        List<ApplicationStatistics> appStats = new ArrayList<>();
        // Same pattern as the register-event method: both popped records go into one saveAll call.
        ApplicationStatistics successIdentifyNServerStats = ApplicationStatisticsStore.popSuccessIdentifyNServerStatistics();
        appStats.add(successIdentifyNServerStats);
        ApplicationStatistics failedIdentifyNServerStats = ApplicationStatisticsStore.popFailedIdentifyNServerStatistics();
        appStats.add(failedIdentifyNServerStats);
        applicationStatisticsRepository.saveAll(appStats);
    }

    /** Save Email successfull and failed statistics in Database. */
    @Override
    public void saveEmailStatistics() {
        List<ApplicationStatistics> appStats = new ArrayList<>();
        // Email success and failure records are popped from the shared store and saved together.
        ApplicationStatistics successEmailStats = ApplicationStatisticsStore.popSuccessEmailStatistics();
        appStats.add(successEmailStats);
        ApplicationStatistics failedEmailStats = ApplicationStatisticsStore.popFailedEmailStatistics();
        appStats.add(failedEmailStats);
        applicationStatisticsRepository.saveAll(appStats);
    }

    /** Save Identify Kafka successfull and failed statistics in Database. */
    @Override
    public void saveIdentifyKafkaStatistics() {
        List<ApplicationStatistics> appStats = new ArrayList<>();
        // Kafka identification counters follow the same two-pop, single-save sequence.
        ApplicationStatistics successIdentifyKafkaStats = ApplicationStatisticsStore.popSuccessIdentifyKafkaStatistics();
        appStats.add(successIdentifyKafkaStats);
        ApplicationStatistics failedIdentifyKafkaStats = ApplicationStatisticsStore.popFailedIdentifyKafkaStatistics();
        appStats.add(failedIdentifyKafkaStats);
        applicationStatisticsRepository.saveAll(appStats);
    }

    /**
     * This API retrieve successfull and failed system event count.
     *
     * @param after Created time of entry.
     * @return Total success and failed count.
     */
    @Override
    public SystemEventStatistics getSystemEventStats(final Date after) {
        SystemEventStatistics systemEventStatistics = new SystemEventStatistics();

        // Rows are limited to those the repository returns after the given date; an empty result
        // leaves the returned object as freshly constructed.
        List<SystemStatView> systemStatView = applicationStatisticsRepository.getSystemEventStatistics(after);
        for (SystemStatView statView : systemStatView) {
            // Each view row is handed to setStatistics on the same result object, so what the
            // object holds at the end depends on how setStatistics combines rows.
            systemEventStatistics.setStatistics(statView);
        }
        return systemEventStatistics;
    }
}
