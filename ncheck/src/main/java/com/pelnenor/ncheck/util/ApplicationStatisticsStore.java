/*
 * Process-wide, static collector of timing samples for four operations: register event, NServer
 * identify, Kafka identify and email. Each operation has one success accumulator and one failure
 * accumulator. An update method routes a time value to one of its pair, depending on the success
 * flag. A pop method swaps in a fresh accumulator and wraps the detached one in a typed
 * ApplicationStatistics. Each pop therefore reports only the samples recorded since the previous
 * pop of that same accumulator.
 */
package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.bo.ApplicationStatistics;

import java.util.LongSummaryStatistics;

public class ApplicationStatisticsStore {

    /**
     * Only static members, so instances are never created.
     */
    private ApplicationStatisticsStore() {
    }

    /**
     * A pop method replaces each field rather than resetting it. A pop with no updates since the
     * last swap sees an empty summary: count 0, sum 0, average 0.0, min Long.MAX_VALUE and max
     * Long.MIN_VALUE.
     */
    private static LongSummaryStatistics successRegisterEventStatistics = new LongSummaryStatistics();
    private static LongSummaryStatistics failureRegisterEventStatistics = new LongSummaryStatistics();
    private static LongSummaryStatistics successIdentifyNServerStatistics = new LongSummaryStatistics();
    private static LongSummaryStatistics failureIdentifyNServerStatistics = new LongSummaryStatistics();
    private static LongSummaryStatistics successIdentifyKafkaStatistics = new LongSummaryStatistics();
    private static LongSummaryStatistics failureIdentifyKafkaStatistics = new LongSummaryStatistics();
    private static LongSummaryStatistics successEmailStatistics = new LongSummaryStatistics();
    private static LongSummaryStatistics failureEmailStatistics = new LongSummaryStatistics();

    /**
     * The unit of time is whatever callers pass in. Both this method and the two register-event
     * pops are synchronized on the class. Because of that, a sample cannot be added to an
     * accumulator that a concurrent pop has already detached.
     */
    public static synchronized void updateRegisterEventStats(long time, boolean success) {
        if (success) {
            successRegisterEventStatistics.accept(time);
        } else {
            failureRegisterEventStatistics.accept(time);
        }
    }

    /**
     * Same routing as for register events, here for NServer identify timings.
     */
    public static void updateIdentifyNServerStats(long time, boolean success) {
        if (success) {
            successIdentifyNServerStatistics.accept(time);
        } else {
            failureIdentifyNServerStatistics.accept(time);
        }
    }

    /**
     * Same routing, here for Kafka identify timings.
     */
    public static void updateIdentifyKafkaStats(long time, boolean success) {
        if (success) {
            successIdentifyKafkaStatistics.accept(time);
        } else {
            failureIdentifyKafkaStatistics.accept(time);
        }
    }

    /**
     * Same routing, here for email sending timings.
     */
    public static void updateEmailStats(long time, boolean success) {
        if (success) {
            successEmailStatistics.accept(time);
        } else {
            failureEmailStatistics.accept(time);
        }
    }
    
    /**
     * Detaches the current accumulator before wrapping it, so the next update starts a new window.
     * Example: after updates of 10 and 30, the detached summary holds count 2, sum 40 and average
     * 20.0. An immediate second pop would then see count 0.
     */
    public static synchronized ApplicationStatistics popSuccessRegisterEventStatistics() {
        LongSummaryStatistics statsSummary = successRegisterEventStatistics;
        successRegisterEventStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.REGISTER_EVENT_SUCCESS);
        stats.initStats(statsSummary);
        
        return stats;
    }

    /**
     * Same swap as above, for the failure accumulator, tagged REGISTER_EVENT_FAILURE.
     */
    public static synchronized ApplicationStatistics popFailedRegisterEventStatistics() {
        LongSummaryStatistics statsSummary = failureRegisterEventStatistics;
        failureRegisterEventStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.REGISTER_EVENT_FAILURE);
        stats.initStats(statsSummary);

        return stats;
    }

    /**
     * Same swap for NServer identify successes.
     */
    public static ApplicationStatistics popSuccessIdentifyNServerStatistics() {
        LongSummaryStatistics statsSummary = successIdentifyNServerStatistics;
        successIdentifyNServerStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.IDENTIFY_NSERVER_SUCCESS);
        stats.initStats(statsSummary);

        return stats;
    }

    /**
     * Same swap for NServer identify failures.
     */
    public static ApplicationStatistics popFailedIdentifyNServerStatistics() {
        LongSummaryStatistics statsSummary = failureIdentifyNServerStatistics;
        failureIdentifyNServerStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.IDENTIFY_NSERVER_FAILURE);
        stats.initStats(statsSummary);

        return stats;
    }

    /**
     * Same swap for Kafka identify successes.
     */
    public static ApplicationStatistics popSuccessIdentifyKafkaStatistics() {
        LongSummaryStatistics statsSummary = successIdentifyKafkaStatistics;
        successIdentifyKafkaStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.IDENTIFY_KAFKA_SUCCESS);
        stats.initStats(statsSummary);

        return stats;
    }

    /**
     * Same swap for Kafka identify failures.
     */
    public static ApplicationStatistics popFailedIdentifyKafkaStatistics() {
        LongSummaryStatistics statsSummary = failureIdentifyKafkaStatistics;
        failureIdentifyKafkaStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.IDENTIFY_KAFKA_FAILURE);
        stats.initStats(statsSummary);

        return stats;
    }

    /**
     * Same swap for email successes.
     */
    public static ApplicationStatistics popSuccessEmailStatistics() {
        LongSummaryStatistics statsSummary = successEmailStatistics;
        successEmailStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.SEND_MAIL_SUCCESS);
        stats.initStats(statsSummary);

        return stats;
    }

    /**
     * Same swap for email failures.
     */
    public static ApplicationStatistics popFailedEmailStatistics() {
        LongSummaryStatistics statsSummary = failureEmailStatistics;
        failureEmailStatistics = new LongSummaryStatistics();

        ApplicationStatistics stats = new ApplicationStatistics();
        stats.setStatisticsType(ApplicationStatistics.Type.SEND_MAIL_FAILURE);
        stats.initStats(statsSummary);

        return stats;
    }

}
