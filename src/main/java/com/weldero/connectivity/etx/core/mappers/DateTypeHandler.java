/*
 * Converts java.util.Date values to and from JDBC timestamps for MyBatis, always handing the
 * driver a UTC calendar so stored values are read and written as UTC wall-clock time rather than
 * in the JVM default zone. MyBatis calls setNonNullParameter when binding and the
 * getNullableResult overloads when reading columns or output parameters.
 */
package com.weldero.connectivity.etx.core.mappers;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(Date.class)
public class DateTypeHandler extends BaseTypeHandler<Date> {

	@Override
    public void setNonNullParameter(PreparedStatement ps, int index, Date parameter, JdbcType jdbcType) throws SQLException {
        if (parameter == null) {
            // A null date is bound as an SQL DATE null instead of going through the timestamp
            // path.
            ps.setNull(index, Types.DATE);
        } else {
            Timestamp sqlTimestamp = new Timestamp(parameter.getTime());
	     // The calendar tells the driver to render the instant in UTC; without it the driver would
	     // use the JVM default zone.
	     ps.setTimestamp(index, sqlTimestamp, getUTCCalendar());
        }
    }

    @Override
    public Timestamp getNullableResult(ResultSet rs, String columnName) throws SQLException {
		// Returning Timestamp is allowed because it is a subclass of Date, so callers receive a
		// Date carrying the UTC-interpreted instant.
		return rs.getTimestamp(columnName, getUTCCalendar());
	}

	@Override
	public Timestamp getNullableResult(ResultSet rs, int index) throws SQLException {
	    return rs.getTimestamp(index, getUTCCalendar());
	}

	@Override
	public Timestamp getNullableResult(CallableStatement rs, int index) throws SQLException {
	    return rs.getTimestamp(index, getUTCCalendar());
	}

	/**
	 * A new Calendar is built on every call, so no mutable instance is shared between concurrent
	 * statements.
	 */
	private static Calendar getUTCCalendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}
	
	private static Calendar getLocalCalendar() {
		return Calendar.getInstance(TimeZone.getDefault());
	}

}
