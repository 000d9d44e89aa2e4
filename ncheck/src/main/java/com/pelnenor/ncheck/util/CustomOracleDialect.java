/*
 * Hibernate dialect for Oracle 10g that maps booleans to char(1) and strings and binaries to LOB
 * types, and adds date functions.
 */
package com.pelnenor.ncheck.util;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

public class CustomOracleDialect extends Oracle10gDialect {

	public CustomOracleDialect() {
		super();
		registerColumnType(Types.BOOLEAN, "char(1)");
		// With no length-specific mapping, every VARCHAR column is created as CLOB.
		registerColumnType(Types.VARCHAR, "CLOB");
		registerColumnType(Types.BINARY, "BLOB");
		registerColumnType(Types.VARBINARY, "BLOB");
		registerColumnType(Types.LONGVARBINARY, "BLOB");

		// The first argument is parsed with the 'YYYY-MM-DD' pattern, and subtracting two dates
		// gives a day count.
		this.registerFunction("DATEDIFF", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "TO_DATE(?1, 'YYYY-MM-DD') - CAST(?2 AS DATE) "));
		// Adding a number to a date in Oracle adds that many days.
		this.registerFunction("ADD_DAYS", new SQLFunctionTemplate(StandardBasicTypes.DATE, "TO_DATE(?1, 'YYYY-MM-DD') + ?2"));
		this.registerFunction("ADD_TIME", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "DATE_ADD((?1), INTERVAL (?2) SECOND)"));
	}

}
