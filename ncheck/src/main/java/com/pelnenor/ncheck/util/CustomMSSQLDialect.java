/*
 * Hibernate dialect for SQL Server 2012 that maps strings to Unicode column types. It also
 * registers portable function names so HQL can call the same helpers on each database.
 */
package com.pelnenor.ncheck.util;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2012Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.StringType;

public class CustomMSSQLDialect extends SQLServer2012Dialect {

	public CustomMSSQLDialect() {
		super();

		// A VARBINARY of up to 8000 bytes is created as varbinary(MAX).
		registerColumnType(Types.VARBINARY, 8000, "varbinary(MAX)");

		registerColumnType(Types.VARCHAR, "nvarchar($l)"); // Ensuring varchar is mapped to nvarchar
		registerColumnType(Types.CHAR, "nchar(1)"); // Ensuring char is mapped to nchar
		registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)"); // Ensuring varchar is mapped to nvarchar
		registerColumnType(Types.VARCHAR, "nvarchar(max)");// Ensuring varchar is mapped to nvarchar(max)

		// Renders concat as its arguments joined by the "||" separator.
		this.registerFunction("concat", new VarArgsSQLFunction(StringType.INSTANCE, "", "||", ""));

		// customized mod function
		this.registerFunction("MOD", new SQLFunctionTemplate(StringType.INSTANCE, "(?1) % (?2)"));
		this.registerFunction("substr", new StandardSQLFunction("substr", StringType.INSTANCE));
		// substring is an alias that renders the same SQL as substr.
		this.registerFunction("substring", new StandardSQLFunction("substr", StringType.INSTANCE));

		// Swaps the arguments, so DATEDIFF(a, b) counts the days from b to a. A date seven days
		// after b gives 7.
		this.registerFunction("DATEDIFF", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "DATEDIFF(DAY,?2,?1)"));
		// ADD_DAYS(d, n) becomes DATEADD(DAY, n, d), and ADD_TIME adds n seconds the same way.
		this.registerFunction("ADD_DAYS", new SQLFunctionTemplate(StandardBasicTypes.DATE, "DATEADD(DAY,?2,?1)"));
		this.registerFunction("ADD_TIME", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "DATEADD(SECOND , ?2, ?1)"));
		// TO_DATE drops the time part by converting to DATE, while TO_DATETIME converts to
		// DATETIME.
		this.registerFunction("TO_DATE", new SQLFunctionTemplate(StandardBasicTypes.DATE, "CONVERT(DATE, (?1))"));
        this.registerFunction("TO_DATETIME", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "CONVERT(DATETIME, (?1))"));

	}

}
