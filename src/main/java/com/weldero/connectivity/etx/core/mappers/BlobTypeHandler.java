/*
 * Converts binary columns between byte arrays and JDBC streams for MyBatis, with an optional
 * per-thread mode that copies read results into a caller's OutputStream instead of returning them.
 * A caller calls setStream on its thread, runs the query, then calls removeStream to get the byte
 * total and clear the mode. While the mode is set, ResultSet reads yield null, and every streamed
 * column adds to one running total.
 */
package com.weldero.connectivity.etx.core.mappers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class BlobTypeHandler extends BaseTypeHandler<Object> {
  /**
   * Pairs the target stream with the count of bytes copied into it since setStream; the count is a
   * long, so totals above 2 GiB still fit.
   */
  private static final class StreamData {
    OutputStream os;
    long total;

    private StreamData(OutputStream os) {
      this.os = os;
      this.total = 0;
    }
  }

  // When set for the current thread, binary results are written to this stream instead of being returned
  private static final ThreadLocal<StreamData> outStreamThreadLocal = new ThreadLocal<BlobTypeHandler.StreamData>();

  /**
   * Replaces any stream already set on this thread, so the total restarts at 0; the stream is not
   * closed here or in removeStream.
   */
  public static void setStream(OutputStream os) {
    outStreamThreadLocal.set(new StreamData(os));
  }

  /**
   * Returns the bytes written since setStream and clears the thread's entry; two streamed 40 KiB
   * columns give 81920. Returns 0 when nothing was set.
   */
  public static long removeStream() {
    StreamData sd = outStreamThreadLocal.get();
    if (sd != null) {
      outStreamThreadLocal.remove();
      return sd.total;
    }
    return 0;
  }

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Object parameter,
      JdbcType jdbcType) throws SQLException {
    // Only byte[] parameters are accepted, and any other type fails with ClassCastException; the
    // length is passed so the driver knows the stream size up front.
    final byte[] bytes = (byte[]) parameter;
    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
    ps.setBinaryStream(i, bis, bytes.length);
  }

  @Override
  public Object getNullableResult(ResultSet resultSet, String columnName)
      throws SQLException {
    byte[] returnValue = null;

    returnValue = returnBinaryStream(resultSet.getBinaryStream(columnName));
    return returnValue;
  }

  @Override
  public Object getNullableResult(ResultSet resultSet, int columnIndex)
      throws SQLException {
    byte[] returnValue = null;

    returnValue = returnBinaryStream(resultSet.getBinaryStream(columnIndex));
    return returnValue;
  }

  @Override
  public Object getNullableResult(CallableStatement cs, int columnIndex)
      throws SQLException {
    byte[] returnValue = null;

    // Stored-procedure output is returned as bytes; the thread's stream mode does not apply on
    // this path.
    returnValue = cs.getBytes(columnIndex);
    return returnValue;
  }

  private Object pumpOrReturnBlob(Blob blob) throws SQLException {
    byte[] returnValue = null;
    if (null != blob) {
      if (outStreamThreadLocal.get() != null) {
        pumpToStream(blob.getBinaryStream(), outStreamThreadLocal.get());
      } else {
        returnValue = blob.getBytes(1, (int) blob.length());
      }

      blob.free();
    }
    return returnValue;
  }

  private void pumpToStream(InputStream bis, StreamData sd) throws SQLException {
    int count;
    // Copies in 32 KiB chunks until read returns -1; a 70 KiB value takes writes of 32, 32 and 6
    // KiB, and total grows by 71680.
    byte[] buf = new byte[32 * 1024];
    try {
      while ((count = bis.read(buf)) >= 0) {
        sd.os.write(buf, 0, count);
        sd.total += count;
      }
    } catch (Exception e) {
      // I/O failures from either stream surface as SQLException, so MyBatis reports them like
      // driver errors.
      throw new SQLException(e);
    }
  }

  private byte[] returnBinaryStream(InputStream binaryStream)
      throws SQLException {
    try {
      // A SQL NULL column gives a null stream and a null result in both modes.
      if (binaryStream == null) {
        return null;
      } else if (outStreamThreadLocal.get() != null) {
        pumpToStream(binaryStream, outStreamThreadLocal.get());
        return null;
      } else {
        return IOUtils.toByteArray(binaryStream);
      }
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }
}
