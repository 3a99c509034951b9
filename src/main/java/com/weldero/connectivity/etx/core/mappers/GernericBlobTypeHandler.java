/*
 * Converts binary columns between byte arrays and JDBC streams for MyBatis, reading every result
 * fully into memory. Unlike BlobTypeHandler, it has no per-thread output stream, and it turns a
 * SQL NULL read through a ResultSet into an empty array.
 */
package com.weldero.connectivity.etx.core.mappers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class GernericBlobTypeHandler extends BaseTypeHandler<Object> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
			throws SQLException {
		// Only byte[] parameters are accepted; the length lets the driver size the stream.
		final byte[] bytes = (byte[]) parameter;
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ps.setBinaryStream(i, bis, bytes.length);
	}

	@Override
	public Object getNullableResult(ResultSet resultSet, String columnName) throws SQLException {
		byte[] returnValue = null;
		
		returnValue = returnBinaryStream(resultSet.getBinaryStream(columnName));
		return returnValue;
	}

	@Override
	public Object getNullableResult(ResultSet resultSet, int columnIndex) throws SQLException {
		byte[] returnValue = null;
		
		returnValue = returnBinaryStream(resultSet.getBinaryStream(columnIndex));
		return returnValue;
	}

	@Override
	public Object getNullableResult(CallableStatement resultSet, int columnIndex) throws SQLException {
		byte[] returnValue = null;
		
		// Stored-procedure output goes straight through getBytes, so a SQL NULL on this path is
		// returned as null, not as an empty array.
		returnValue = resultSet.getBytes(columnIndex);		
		return returnValue;
	}

	private byte[] returnBlob(Blob blob) throws SQLException {
		byte[] returnValue = null;
	    if (null != blob) {
	        returnValue = blob.getBytes(1, (int) blob.length());
	        blob.free();
	    }
	    return returnValue;
	}

	// Null streams yield an empty array rather than null
	private byte[] returnBinaryStream(InputStream binaryStream) throws SQLException {
		byte returnValue[] = new byte[0];
		try {
			if (binaryStream != null) {
				// IOUtils reads the stream to its end into one array, and read failures are
				// rethrown as SQLException.
				returnValue = IOUtils.toByteArray(binaryStream);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
		return returnValue;
	}

}
