// Replacement for the base-data module's reader of the sales-invoice app parameters (entity "sim_sysparameter", one row per organisation).
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * The app parameters of the sales-invoice module are the fields of the organisation's row of
 * "sim_sysparameter" (field "org"); the row with org 0 holds the defaults of organisations without one.
 */
public class SystemParameterHelper {
    public static final String ENTITY = "sim_sysparameter";

    /** The parameter's value as text ("" when the parameter is not set). */
    public static String getSimParameter(long orgId, String key) {
        Object value = getValue(orgId, key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }

    /** Whether the parameter is on: true, "true" or "1". */
    public static boolean getSimParameterBoolean(long orgId, String key) {
        Object value = getValue(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** The parameter as a decimal (zero when not set or not numeric). */
    public static BigDecimal getSimParameterBigDecimal(long orgId, String key) {
        return BigDecimalUtil.transDecimal(getValue(orgId, key));
    }

    private static Object getValue(long orgId, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("org", "=", orgId).toArray());
        if (row == null || !row.containsProperty(key)) {
            row = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("org", "=", 0L).toArray());
        }
        return row != null && row.containsProperty(key) ? row.get(key) : null;
    }
}
