/*
 * Builds one person's totals over a set of ReportView rows: the report is itself a ReportView
 * holding the running sums, seeded from the first row and kept alongside every row added later.
 * Each row is rounded to the report's format before its durations are summed, so totals are sums
 * of rounded values. Equality and hashing rely only on the person id.
 */
package com.pelnenor.ncheck.bo.view.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WorkReport extends ReportView {

	private final List<ReportView> dailyWorkHours;
	private final Format format;
	private final int decimal;

	public enum WorkHourReportType {
		COMPLETE, ADDITIONAL, REPLACED
	}

	public enum Format {
		DECIMAL, HOUR_MIN, HOUR_MIN_SEC;
	}

	/**
	 * The base constructor copies the seed row but recomputes the unproductive total and actual
	 * break, and drops holiday and device details; copy and row are then both rounded, and the row
	 * becomes the list's first entry.
	 */
	public WorkReport(ReportView totalWorkHours, Format format, int decimal) {
		super(totalWorkHours.getPersonId(), totalWorkHours.getEmployeeCode(), totalWorkHours.getFirstName(),
		        totalWorkHours.getLastName(), totalWorkHours.getEmail(), totalWorkHours.getPrimaryTelephone(),
		        totalWorkHours.getAddress1(), totalWorkHours.getAddress2(), totalWorkHours.getCity(),
		        totalWorkHours.getCountry(), totalWorkHours.getStateProvinceRegion(),
		        totalWorkHours.getZipOrPostalCode(), totalWorkHours.getBlocked(), totalWorkHours.getCustomDataJson(),
		        totalWorkHours.getPeriod_start(), totalWorkHours.getPeriod_end(), totalWorkHours.getShiftHours(),
		        totalWorkHours.getShiftWorkHours(), totalWorkHours.getWorkHours(), totalWorkHours.getInOuttime(),
		        totalWorkHours.getProductiveHours(), totalWorkHours.getProductiveWorkHours(),
		        totalWorkHours.getOvertime(), totalWorkHours.getEarlyArrival(), totalWorkHours.getLateArrival(),
		        totalWorkHours.getEarlyDepature(), totalWorkHours.getLateDepature(), totalWorkHours.getFirstCheckin(),
		        totalWorkHours.getLastCheckout(), totalWorkHours.getMinAbsentLateCount(),
		        totalWorkHours.getMaxAbsentLateCount(), totalWorkHours.getBreakHours());
		this.decimal = decimal;
		this.format = format;
		convertValues(format, decimal);
		totalWorkHours.convertValues(format, decimal);
		this.dailyWorkHours = new ArrayList<>();
		this.dailyWorkHours.add(totalWorkHours);
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<ReportView> getDailyWorkHours() {
		return dailyWorkHours;
	}

	/**
	 * Converting before adding keeps each stored row and its share of the totals at the same
	 * rounding.
	 */
	public void addRecords(ReportView reportview) {
		reportview.convertValues(format, decimal);
		dailyWorkHours.add(reportview);
		addValues(reportview);
	}

	@Override
	public int hashCode() {
		if (getPersonId() != null) {
			return getPersonId().hashCode();
		}
		// Reports without a person id all hash to -1 and, through Objects.equals, compare equal.
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WorkReport) {
			WorkReport rep = (WorkReport) obj;
			return Objects.equals(rep.getPersonId(), getPersonId());
		}
		return false;
	}

}
