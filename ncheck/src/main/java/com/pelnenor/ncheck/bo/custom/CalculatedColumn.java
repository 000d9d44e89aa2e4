package com.pelnenor.ncheck.bo.custom;

/**
 * A report column whose value is computed per report row: the column name and the script
 * expression that computes it (the row is referred to as "obj" in the expression). Read with
 * Jackson from the customer's report configuration.
 */
public class CalculatedColumn {

	private String columnName;
	private String columnExpression;

	/**
	 * Empty constructor for deserialization
	 */
	public CalculatedColumn() {
		super();
	}

	public CalculatedColumn(String columnName, String columnExpression) {
		this.columnName = columnName;
		this.columnExpression = columnExpression;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnExpression() {
		return columnExpression;
	}

	public void setColumnExpression(String columnExpression) {
		this.columnExpression = columnExpression;
	}

}
