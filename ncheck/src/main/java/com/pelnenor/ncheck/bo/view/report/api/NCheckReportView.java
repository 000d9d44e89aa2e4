/*
 * Copies a ReportView's time and check-in figures into a serializable report row. It inherits the
 * person fields by passing the same ReportView to the PersonView constructor of NCheckPersonView,
 * which the compiler only accepts if ReportView is a PersonView. The getters return the copied
 * values unchanged.
 */
package com.pelnenor.ncheck.bo.view.report.api;

import com.pelnenor.ncheck.bo.view.report.ReportView;

import java.util.Date;
import java.util.Map;

public class NCheckReportView extends NCheckPersonView {

	private Long shiftHours;
	private Long shiftWorkTime;
	private Long workTime;
	private Long inOuttime;
	private Long productiveTime;
	private Long productiveWorkTime;
	private Long overtime;
	private Long earlyArrival;
	private Long lateArrival;
	private Long earlyDepature;
	private Long lateDepature;
	private Long totalUnProductiveTime;
	private Long breakHours;
	private Date firstCheckin;
	private Date lastCheckout;
	private Map<String, String> calculatedColumns;

	/**
	 * Copies once at construction, so changes made later to these fields of the ReportView are not
	 * seen here.
	 */
	public NCheckReportView(ReportView reportView) {
		super(reportView);

		this.shiftHours = reportView.getShiftHours();
		// Several getters on the source are named "Hours" but are stored under "Time" names here
		// (shift work, work, productive, productive work, total unproductive); breakHours comes
		// from getActualBreakHours.
		this.shiftWorkTime = reportView.getShiftWorkHours();
		this.workTime = reportView.getWorkHours();
		this.inOuttime = reportView.getInOuttime();
		this.productiveTime = reportView.getProductiveHours();
		this.productiveWorkTime = reportView.getProductiveWorkHours();
		this.overtime = reportView.getOvertime();
		this.earlyArrival = reportView.getEarlyArrival();
		this.lateArrival = reportView.getLateArrival();
		this.earlyDepature = reportView.getEarlyDepature();
		this.lateDepature = reportView.getLateDepature();
		this.totalUnProductiveTime = reportView.getTotalUnProductiveHours();
		this.breakHours = reportView.getActualBreakHours();
		this.firstCheckin = reportView.getFirstCheckin();
		this.lastCheckout = reportView.getLastCheckout();
		this.calculatedColumns = reportView.getCalculatedColumns();
	}

	public Long getShiftHours() {
		return shiftHours;
	}

	public Long getShiftWorkTime() {
		return shiftWorkTime;
	}

	public Long getWorkTime() {
		return workTime;
	}

	public Long getInOuttime() {
		return inOuttime;
	}

	public Long getProductiveTime() {
		return productiveTime;
	}

	public Long getProductiveWorkTime() {
		return productiveWorkTime;
	}

	public Long getOvertime() {
		return overtime;
	}

	public Long getEarlyArrival() {
		return earlyArrival;
	}

	public Long getLateArrival() {
		return lateArrival;
	}

	public Long getEarlyDepature() {
		return earlyDepature;
	}

	public Long getLateDepature() {
		return lateDepature;
	}

	public Long getTotalUnProductiveTime() {
		return totalUnProductiveTime;
	}

	public Long getBreakHours() {
		return breakHours;
	}

	public Date getFirstCheckin() {
		return firstCheckin;
	}

	public Date getLastCheckout() {
		return lastCheckout;
	}

	/**
	 * Overrides an inherited getter so it returns the map taken from the ReportView at
	 * construction.
	 */
	@Override
	public Map<String, String> getCalculatedColumns() {
		return calculatedColumns;
	}
}
