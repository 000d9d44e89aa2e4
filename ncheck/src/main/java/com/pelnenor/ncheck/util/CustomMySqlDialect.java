/*
 * Hibernate dialect for MySQL 8 that adjusts column types, adds portable date functions and sets a
 * table character set.
 */
package com.pelnenor.ncheck.util;

import java.sql.Types;

import org.hibernate.dialect.MySQL8Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

public class CustomMySqlDialect extends MySQL8Dialect {

	public CustomMySqlDialect() {
		super();
		// A VARBINARY of up to 255 bytes becomes blob, and a VARCHAR of up to 65535 characters
		// becomes LONGTEXT.
		registerColumnType(Types.VARBINARY, 255, "blob");
		registerColumnType(Types.VARCHAR, 65535, "LONGTEXT");

		this.registerFunction("ADDDATE", new SQLFunctionTemplate(StandardBasicTypes.DATE, "ADDDATE(?1, ?2)"));
		// ADD_DAYS(d, n) adds n days, and ADD_TIME(t, n) adds n seconds.
		this.registerFunction("ADD_DAYS", new SQLFunctionTemplate(StandardBasicTypes.DATE, "DATE_ADD(?1, INTERVAL ?2 DAY)"));
		this.registerFunction("ADD_TIME", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "DATE_ADD((?1), INTERVAL (?2) SECOND)"));
		// TO_DATE keeps only the date part, and TO_DATETIME yields a timestamp.
		this.registerFunction("TO_DATE", new SQLFunctionTemplate(StandardBasicTypes.DATE, "DATE(?1)"));
        this.registerFunction("TO_DATETIME", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "TIMESTAMP(?1)"));
	}

	@Override
	public String getTableTypeString() {
		// Created tables use utf8mb4 with binary collation, so string comparisons are
		// case-sensitive. The parent's table string, usually the engine clause, is appended after
		// it.
		return " DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_bin " + super.getTableTypeString();
	}
}
