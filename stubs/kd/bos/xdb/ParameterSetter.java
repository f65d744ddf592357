// Stand-in for the platform host's JDBC parameter binder.
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class ParameterSetter {
    /** Binds one value to the 1-based placeholder; dates become timestamps. */
    public static void set(PreparedStatement stmt, Object value, int index) throws SQLException {
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            stmt.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else {
            stmt.setObject(index, value);
        }
    }
}
