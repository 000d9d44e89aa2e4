package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.LongSummaryStatistics;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * This entity class contains the duration statistics (in milliseconds) of one kind of operation
 * over one reporting period: how many samples there were and their average, minimum and maximum
 * time. createdAt marks the end of the period. A period without samples has count 0, average 0,
 * minimum Long.MAX_VALUE and maximum Long.MIN_VALUE, as LongSummaryStatistics reports them.
 */
@Entity
@Table(name = "application_statistics")
public class ApplicationStatistics extends BaseTimestampEntity {

    private static final long serialVersionUID = -2964187407391160825L;

    /**
     * The measured operation and its outcome; stored by name.
     */
    public enum Type {
        REGISTER_EVENT_SUCCESS,
        REGISTER_EVENT_FAILURE,
        IDENTIFY_NSERVER_SUCCESS,
        IDENTIFY_NSERVER_FAILURE,
        IDENTIFY_KAFKA_SUCCESS,
        IDENTIFY_KAFKA_FAILURE,
        SEND_MAIL_SUCCESS,
        SEND_MAIL_FAILURE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Enumerated(EnumType.STRING)
    private Type statisticsType;

    private long count;

    private double averageTime;

    private long minTime;

    private long maxTime;

    public ApplicationStatistics() {
    }

    /**
     * Copies count, average, minimum and maximum from the summary of the period.
     */
    public void initStats(LongSummaryStatistics summary) {
        this.count = summary.getCount();
        this.averageTime = summary.getAverage();
        this.minTime = summary.getMin();
        this.maxTime = summary.getMax();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Type getStatisticsType() {
        return statisticsType;
    }

    public void setStatisticsType(Type statisticsType) {
        this.statisticsType = statisticsType;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public double getAverageTime() {
        return averageTime;
    }

    public void setAverageTime(double averageTime) {
        this.averageTime = averageTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }
}
