/*
 * Maps ETXID values to and from database columns of the JDBC OTHER type. On write it passes the
 * ETXID object itself to the driver; on read it rebuilds an ETXID from the java.util.UUID the
 * driver returns.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(ETXID.class)
@MappedJdbcTypes({JdbcType.OTHER})
 public class ETXIDTypeHandler extends BaseTypeHandler<ETXID> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, ETXID parameter, JdbcType jdbcType) throws SQLException {
        if (parameter == null){
            ps.setObject(i, null, Types.OTHER);
        }else{
            // The ETXID itself is given to the driver with Types.OTHER, so the driver must be able
            // to bind that object.
            ps.setObject(i, parameter, Types.OTHER);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ETXID getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // The driver must return a java.util.UUID for this column, or the cast throws
        // ClassCastException; the new ETXID takes the UUID's high and low 64 bits in that order,
        // keeping all 128 bits.
        UUID uuid = (UUID) rs.getObject(columnName);
        if (uuid == null) return null;
        else return new ETXID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ETXID getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        UUID uuid = (UUID) rs.getObject(columnIndex);
        if (uuid == null) return null;
        else return new ETXID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ETXID getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        // Applies the same conversion to stored-procedure output parameters, where a SQL NULL also
        // gives null.
        UUID uuid = (UUID) cs.getObject(columnIndex);
        if (uuid == null) return null;
        else return new ETXID (uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

}
