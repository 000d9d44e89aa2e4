package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.ApplicationStatistics;

/**
 * Totals of one statistics type over a time range, built by the JPQL constructor expression of
 * ApplicationStatisticsRepository: the summed sample count and the average of the stored averages.
 * A null sum or average (no rows) reads as zero.
 */
public class SystemStatView {

	private final ApplicationStatistics.Type type;

	private final long count;

	private final double average;

	public SystemStatView(ApplicationStatistics.Type type, Long count, Double average) {
		this.type = type;
		this.count = count != null ? count : 0L;
		this.average = average != null ? average : 0d;
	}

	public ApplicationStatistics.Type getType() {
		return type;
	}

	public long getCount() {
		return count;
	}

	public double getAverage() {
		return average;
	}
}
