/*
 * Base report row holding a map of extra computed column values keyed by column name.
 */
package com.pelnenor.ncheck.bo.view.report;

import java.util.Map;

public class BaseReportView {
	private Map<String, String> calculatedColumns;

	public Map<String, String> getCalculatedColumns() {
		return calculatedColumns;
	}

	public void setCalculatedColumns(Map<String, String> calculatedColumns) {
		this.calculatedColumns = calculatedColumns;
	}
}
