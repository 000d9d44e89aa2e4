package com.pelnenor.ncheck.bo.view.report;

/**
 * This view class contains the configuration of one report column as read (with Jackson) from
 * config/ColumnConfig.json and its reseller and customer overrides: the report property it shows
 * ("field"), its header, the format of its value, whether it is visible by default and, for
 * calculated columns, the expression that computes it.
 */
public class ColumnConfig {

	/**
	 * How the value of a column is written in a CSV report.
	 */
	public enum ColumnFormat {
		STRING,
		LONG,
		BOOLEAN,
		/**
		 * Date as year-month-day.
		 */
		YMD,
		/**
		 * Date with time.
		 */
		YMD_HMS,
		/**
		 * A duration given as a Long, written as hours, minutes and seconds.
		 */
		HMS,
		/**
		 * A timezone offset given as a Long.
		 */
		TIMEZONE
	}

	private String field;
	private String header;
	/**
	 * Defaults to STRING when the configuration does not name a format.
	 */
	private ColumnFormat format = ColumnFormat.STRING;
	private boolean visible;
	/**
	 * Null or empty for columns that are not calculated.
	 */
	private String expression;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public ColumnFormat getFormat() {
		return format;
	}

	public void setFormat(ColumnFormat format) {
		this.format = format;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

}
