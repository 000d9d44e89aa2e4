package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.util.dialect.DateStringTypeDescriptor;
import com.pelnenor.ncheck.util.dialect.TimeStampStringTypeDescriptor;

import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.JDBCException;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.function.AnsiTrimEmulationFunction;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.dialect.identity.IdentityColumnSupport;
import org.hibernate.dialect.identity.IdentityColumnSupportImpl;
import org.hibernate.dialect.pagination.AbstractLimitHandler;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitHelper;
import org.hibernate.dialect.unique.DefaultUniqueDelegate;
import org.hibernate.dialect.unique.UniqueDelegate;
import org.hibernate.engine.spi.RowSelection;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.DataException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.exception.spi.SQLExceptionConversionDelegate;
import org.hibernate.exception.spi.TemplatedViolatedConstraintNameExtracter;
import org.hibernate.exception.spi.ViolatedConstraintNameExtracter;
import org.hibernate.internal.util.JdbcExceptionHelper;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.UniqueKey;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.StringType;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;
import org.hibernate.type.descriptor.sql.VarbinaryTypeDescriptor;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

/**
 * Hibernate dialect for SQLite, the embedded database of the stand-alone installation.
 * <ul>
 * <li>Dates and timestamps are stored as text ("yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss") through
 * DateStringTypeDescriptor and TimeStampStringTypeDescriptor, so SQLite's date functions and
 * plain text comparison both work on them. Byte arrays and large strings are bound as plain
 * bytes and text.</li>
 * <li>Identity columns are the table's rowid ("integer" primary key); the new key is read with
 * last_insert_rowid().</li>
 * <li>Paging uses "limit ? offset ?".</li>
 * <li>The database functions the queries call through the other dialects (ADDDATE, ADD_DAYS,
 * ADD_TIME, DATEDIFF, TO_DATE, TO_DATETIME, MOD, concat, substr/substring) are written with
 * SQLite's date(), datetime(), julianday() and operators, with the same argument order.</li>
 * <li>SQLite cannot add constraints to an existing table, so foreign keys are not generated and
 * unique keys become unique indexes.</li>
 * </ul>
 */
public class CustomSQLiteDialect extends Dialect {

    /** SQLite primary result codes (the low byte of an extended code). */
    private static final int SQLITE_BUSY = 5;
    private static final int SQLITE_LOCKED = 6;
    private static final int SQLITE_IOERR = 10;
    private static final int SQLITE_CORRUPT = 11;
    private static final int SQLITE_CANTOPEN = 14;
    private static final int SQLITE_TOOBIG = 18;
    private static final int SQLITE_CONSTRAINT = 19;
    private static final int SQLITE_MISMATCH = 20;
    private static final int SQLITE_NOTADB = 26;

    private static final IdentityColumnSupport IDENTITY_COLUMN_SUPPORT = new SQLiteIdentityColumnSupport();

    private static final LimitHandler LIMIT_HANDLER = new AbstractLimitHandler() {
        @Override
        public String processSql(String sql, RowSelection selection) {
            return sql + (LimitHelper.hasFirstRow(selection) ? " limit ? offset ?" : " limit ?");
        }

        @Override
        public boolean supportsLimit() {
            return true;
        }

        @Override
        public boolean supportsLimitOffset() {
            return true;
        }

        // "limit ? offset ?" takes the row count first, the offset second.
        @Override
        public boolean bindLimitParametersInReverseOrder() {
            return true;
        }
    };

    private static final ViolatedConstraintNameExtracter CONSTRAINT_NAME_EXTRACTER = new TemplatedViolatedConstraintNameExtracter() {
        @Override
        protected String doExtractConstraintName(SQLException sqle) throws NumberFormatException {
            // SQLite names the failing columns, e.g. "UNIQUE constraint failed: person.email".
            String message = sqle.getMessage();
            if (message == null) {
                return null;
            }
            int start = message.indexOf("constraint failed: ");
            if (start < 0) {
                return null;
            }
            String name = message.substring(start + "constraint failed: ".length());
            int end = name.indexOf(')');
            return (end >= 0 ? name.substring(0, end) : name).trim();
        }
    };

    private final UniqueDelegate uniqueDelegate = new SQLiteUniqueDelegate(this);

    public CustomSQLiteDialect() {
        super();
        registerColumnType(Types.BIT, "boolean");
        registerColumnType(Types.BOOLEAN, "boolean");
        registerColumnType(Types.TINYINT, "tinyint");
        registerColumnType(Types.SMALLINT, "smallint");
        registerColumnType(Types.INTEGER, "integer");
        registerColumnType(Types.BIGINT, "bigint");
        registerColumnType(Types.FLOAT, "float");
        registerColumnType(Types.REAL, "real");
        registerColumnType(Types.DOUBLE, "double");
        registerColumnType(Types.NUMERIC, "numeric($p, $s)");
        registerColumnType(Types.DECIMAL, "decimal($p, $s)");
        registerColumnType(Types.CHAR, "char");
        registerColumnType(Types.NCHAR, "char");
        registerColumnType(Types.VARCHAR, "varchar($l)");
        registerColumnType(Types.NVARCHAR, "varchar($l)");
        registerColumnType(Types.LONGVARCHAR, "text");
        registerColumnType(Types.LONGNVARCHAR, "text");
        registerColumnType(Types.DATE, "date");
        registerColumnType(Types.TIME, "time");
        registerColumnType(Types.TIMESTAMP, "datetime");
        registerColumnType(Types.BINARY, "blob");
        registerColumnType(Types.VARBINARY, "blob");
        registerColumnType(Types.LONGVARBINARY, "blob");
        registerColumnType(Types.BLOB, "blob");
        registerColumnType(Types.CLOB, "text");
        registerColumnType(Types.NCLOB, "text");

        // String functions
        registerFunction("concat", new VarArgsSQLFunction(StringType.INSTANCE, "(", "||", ")"));
        registerFunction("substr", new StandardSQLFunction("substr", StringType.INSTANCE));
        // substring is routed to substr, as in the SQL Server dialect.
        registerFunction("substring", new StandardSQLFunction("substr", StringType.INSTANCE));
        // locate(search, text) is instr(text, search).
        registerFunction("locate", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "instr(?2, ?1)"));
        registerFunction("trim", new AnsiTrimEmulationFunction());
        registerFunction("str", new SQLFunctionTemplate(StandardBasicTypes.STRING, "cast(?1 as text)"));
        registerFunction("bit_length", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "(length(cast(?1 as blob)) * 8)"));

        // Numeric functions
        registerFunction("mod", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "((?1) % (?2))"));
        registerFunction("random", new NoArgSQLFunction("random", StandardBasicTypes.LONG));

        // Date parts of the stored "yyyy-MM-dd[ HH:mm:ss]" text
        registerFunction("year", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "cast(strftime('%Y', ?1) as integer)"));
        registerFunction("month", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "cast(strftime('%m', ?1) as integer)"));
        registerFunction("day", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "cast(strftime('%d', ?1) as integer)"));
        registerFunction("hour", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "cast(strftime('%H', ?1) as integer)"));
        registerFunction("minute", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "cast(strftime('%M', ?1) as integer)"));
        registerFunction("second", new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "cast(strftime('%S', ?1) as integer)"));

        // Functions shared with the other custom dialects. Amounts may be negative; SQLite
        // accepts "-3 days" as well as "3 days".
        registerFunction("ADDDATE", new SQLFunctionTemplate(StandardBasicTypes.DATE, "date((?1), (?2) || ' days')"));
        // Date first, amount second. The time of day is kept, as DATE_ADD keeps it for a
        // DATETIME in MySQL; a date-only value reads back as that day at 00:00:00.
        registerFunction("ADD_DAYS", new SQLFunctionTemplate(StandardBasicTypes.DATE, "datetime((?1), (?2) || ' days')"));
        // The second argument is a number of seconds added to the first.
        registerFunction("ADD_TIME", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "datetime((?1), (?2) || ' seconds')"));
        // Whole days from the second date to the first, ignoring the time of day:
        // DATEDIFF('2024-01-10', '2024-01-03') is 7.
        registerFunction("DATEDIFF", new SQLFunctionTemplate(StandardBasicTypes.INTEGER,
                "cast(julianday(date(?1)) - julianday(date(?2)) as integer)"));
        // Drops the time part.
        registerFunction("TO_DATE", new SQLFunctionTemplate(StandardBasicTypes.DATE, "date(?1)"));
        registerFunction("TO_DATETIME", new SQLFunctionTemplate(StandardBasicTypes.TIMESTAMP, "datetime(?1)"));
    }

    /**
     * Dates and timestamps are bound and read as text; LOBs are bound and read as plain bytes and
     * strings (setBytes/setString), because the SQLite driver does not take LOB streams.
     */
    @Override
    protected SqlTypeDescriptor getSqlTypeDescriptorOverride(int sqlCode) {
        switch (sqlCode) {
            case Types.DATE:
                return DateStringTypeDescriptor.INSTANCE;
            case Types.TIMESTAMP:
                return TimeStampStringTypeDescriptor.INSTANCE;
            case Types.BLOB:
                return VarbinaryTypeDescriptor.INSTANCE;
            case Types.CLOB:
            case Types.NCLOB:
                return VarcharTypeDescriptor.INSTANCE;
            default:
                return super.getSqlTypeDescriptorOverride(sqlCode);
        }
    }

    @Override
    public IdentityColumnSupport getIdentityColumnSupport() {
        return IDENTITY_COLUMN_SUPPORT;
    }

    @Override
    public LimitHandler getLimitHandler() {
        return LIMIT_HANDLER;
    }

    @Override
    public boolean supportsLimit() {
        return true;
    }

    @Override
    public boolean bindLimitParametersInReverseOrder() {
        return true;
    }

    @Override
    protected String getLimitString(String query, boolean hasOffset) {
        return query + (hasOffset ? " limit ? offset ?" : " limit ?");
    }

    // Locking: SQLite locks the whole database file and has no SELECT ... FOR UPDATE.

    @Override
    public boolean supportsLockTimeouts() {
        return false;
    }

    @Override
    public String getForUpdateString() {
        return "";
    }

    @Override
    public boolean supportsOuterJoinForUpdate() {
        return false;
    }

    @Override
    public boolean doesReadCommittedCauseWritersToBlockReaders() {
        return true;
    }

    @Override
    public boolean doesRepeatableReadCauseReadersToBlockWriters() {
        return true;
    }

    // Current time, in the JVM's local time like the stored timestamps.

    @Override
    public boolean supportsCurrentTimestampSelection() {
        return true;
    }

    @Override
    public boolean isCurrentTimestampSelectStringCallable() {
        return false;
    }

    @Override
    public String getCurrentTimestampSelectString() {
        return "select datetime('now', 'localtime')";
    }

    @Override
    public String getSelectGUIDString() {
        return "select hex(randomblob(16))";
    }

    // Schema: SQLite's ALTER TABLE can add columns but cannot add or drop constraints.

    @Override
    public boolean hasAlterTable() {
        return false;
    }

    @Override
    public boolean dropConstraints() {
        return false;
    }

    @Override
    public boolean qualifyIndexName() {
        return false;
    }

    @Override
    public String getAddColumnString() {
        return "add column";
    }

    @Override
    public String getDropForeignKeyString() {
        throw new UnsupportedOperationException("SQLite cannot drop foreign keys from an existing table");
    }

    @Override
    public String getAddForeignKeyConstraintString(String constraintName, String[] foreignKey, String referencedTable,
            String[] primaryKey, boolean referencesPrimaryKey) {
        throw new UnsupportedOperationException("SQLite cannot add foreign keys to an existing table");
    }

    @Override
    public String getAddPrimaryKeyConstraintString(String constraintName) {
        throw new UnsupportedOperationException("SQLite cannot add a primary key to an existing table");
    }

    @Override
    public boolean supportsIfExistsBeforeTableName() {
        return true;
    }

    @Override
    public boolean supportsCascadeDelete() {
        return false;
    }

    @Override
    public boolean supportsCommentOn() {
        return false;
    }

    @Override
    public UniqueDelegate getUniqueDelegate() {
        return uniqueDelegate;
    }

    // Queries

    @Override
    public boolean supportsUnionAll() {
        return true;
    }

    @Override
    public boolean supportsTupleDistinctCounts() {
        return false;
    }

    /**
     * SQLite's default limit on bound parameters in one statement is 999.
     */
    @Override
    public int getInExpressionCountLimit() {
        return 999;
    }

    @Override
    public String getNoColumnsInsertString() {
        return "default values";
    }

    // Errors

    @Override
    public ViolatedConstraintNameExtracter getViolatedConstraintNameExtracter() {
        return CONSTRAINT_NAME_EXTRACTER;
    }

    /**
     * Maps SQLite's result codes (busy and locked, I/O and corrupt files, constraint failures,
     * oversized or mistyped values) to Hibernate's exception types.
     */
    @Override
    public SQLExceptionConversionDelegate buildSQLExceptionConversionDelegate() {
        return new SQLExceptionConversionDelegate() {
            @Override
            public JDBCException convert(SQLException sqlException, String message, String sql) {
                final int errorCode = JdbcExceptionHelper.extractErrorCode(sqlException) & 0xFF;
                switch (errorCode) {
                    case SQLITE_BUSY:
                    case SQLITE_LOCKED:
                        return new LockAcquisitionException(message, sqlException, sql);
                    case SQLITE_IOERR:
                    case SQLITE_CORRUPT:
                    case SQLITE_CANTOPEN:
                    case SQLITE_NOTADB:
                        return new JDBCConnectionException(message, sqlException, sql);
                    case SQLITE_CONSTRAINT:
                        return new ConstraintViolationException(message, sqlException, sql,
                                getViolatedConstraintNameExtracter().extractConstraintName(sqlException));
                    case SQLITE_TOOBIG:
                    case SQLITE_MISMATCH:
                        return new DataException(message, sqlException, sql);
                    default:
                        return null;
                }
            }
        };
    }

    /**
     * Identity columns are "integer" primary keys, which SQLite makes the rowid; the key of the
     * row just inserted is last_insert_rowid().
     */
    private static class SQLiteIdentityColumnSupport extends IdentityColumnSupportImpl {
        @Override
        public boolean supportsIdentityColumns() {
            return true;
        }

        @Override
        public boolean hasDataTypeInIdentityColumn() {
            return false;
        }

        @Override
        public String getIdentityColumnString(int type) {
            return "integer";
        }

        @Override
        public String getIdentitySelectString(String table, String column, int type) {
            return "select last_insert_rowid()";
        }
    }

    /**
     * Unique keys are created as unique indexes, which SQLite can add to an existing table, and
     * dropped as indexes.
     */
    private static class SQLiteUniqueDelegate extends DefaultUniqueDelegate {

        SQLiteUniqueDelegate(Dialect dialect) {
            super(dialect);
        }

        @Override
        public String getAlterTableToAddUniqueKeyCommand(UniqueKey uniqueKey, Metadata metadata,
                SqlStringGenerationContext context) {
            final String tableName = context.format(uniqueKey.getTable().getQualifiedTableName());
            final StringBuilder sql = new StringBuilder("create unique index if not exists ")
                    .append(dialect.quote(uniqueKey.getName()))
                    .append(" on ")
                    .append(tableName)
                    .append(" (");
            boolean first = true;
            for (Column column : uniqueKey.getColumns()) {
                if (!first) {
                    sql.append(", ");
                }
                sql.append(column.getQuotedName(dialect));
                first = false;
            }
            return sql.append(')').toString();
        }

        @Override
        public String getAlterTableToDropUniqueKeyCommand(UniqueKey uniqueKey, Metadata metadata,
                SqlStringGenerationContext context) {
            return "drop index if exists " + dialect.quote(uniqueKey.getName());
        }
    }
}
