/*
 * Hibernate SQL type descriptor for date columns kept as text. The binder writes each
 * java.util.Date as a string in DateUtil's YMD_FORMAT, and the extractors read the column as a
 * string, parse it with the same format and pass the Date to the Java type descriptor's wrap.
 * Because binding and extraction share one format, changing it on one side alone breaks round
 * trips of stored values. INSTANCE is a shared instance for registration.
 */
package com.pelnenor.ncheck.util.dialect;

import com.pelnenor.ncheck.util.DateUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaTypeDescriptor;
import org.hibernate.type.descriptor.sql.BasicBinder;
import org.hibernate.type.descriptor.sql.BasicExtractor;
import org.hibernate.type.descriptor.sql.DateTypeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateStringTypeDescriptor extends DateTypeDescriptor {

	private final Logger logger = LoggerFactory.getLogger(DateStringTypeDescriptor.class);
	public static final DateStringTypeDescriptor INSTANCE = new DateStringTypeDescriptor();
	private static final long serialVersionUID = 2416451961439530683L;
	private static final String TAG = DateStringTypeDescriptor.class.getSimpleName();


	@Override
	public int getSqlType() {
		// Reports DATE to Hibernate even though values travel as strings through setString and
		// getString.
		return java.sql.Types.DATE;

	}

	@Override
	public boolean canBeRemapped() {
		// Returning true allows a dialect to remap this descriptor.
		return true;
	}

	@Override
	public <X> ValueBinder<X> getBinder(final JavaTypeDescriptor<X> javaTypeDescriptor) {
		return new BasicBinder<X>(javaTypeDescriptor, this) {
			@Override
			protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options)
					throws SQLException {
				// The value is cast to Date, so binding a value of any other type throws
				// ClassCastException.
				st.setString(index, DateUtil.formatDate(DateUtil.DateFormat.YMD_FORMAT, (Date) value));
			}

			@Override
			protected void doBind(CallableStatement callableStatement, X x, String s, WrapperOptions wrapperOptions)
					throws SQLException {
			}
		};
	}

	@Override
	public <X> ValueExtractor<X> getExtractor(final JavaTypeDescriptor<X> javaTypeDescriptor) {
		return new BasicExtractor<X>(javaTypeDescriptor, this) {
			@Override
			protected X doExtract(ResultSet rs, String name, WrapperOptions options) throws SQLException {
				try {
					// A ParseException from a malformed stored value is caught and the column
					// reads as null instead of failing the query, and the callable-statement
					// variants below follow the same rule.
					return javaTypeDescriptor.wrap(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, rs.getString(name)), options);
				} catch (ParseException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
				try {
					return javaTypeDescriptor.wrap(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, statement.getString(index)), options);
				} catch (ParseException e) {
					logger.error("Invalid date format", e);
					return null;
				}
			}

			@Override
			protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
				try {
					return javaTypeDescriptor.wrap(DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, statement.getString(name)), options);
				} catch (ParseException e) {
					logger.error("Invalid date format", e);
					return null;
				}
			}
		};
	}
}
