// Replacement for the base-data module's configuration reader: settings are rows of entity "imc_config" in the store.
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

public class ImcConfigUtil {
    /** The configuration entity: one row per setting with "configtype", "configkey" and "value". */
    public static final String CONFIG_ENTITY = "imc_config";

    /** All settings of a type as key -> value; an unknown type gives an empty map. */
    public static Map<String, String> getValue(String configType) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "configkey,value",
                new QFilter("configtype", "=", configType).toArray())) {
            values.put(row.getString("configkey"), row.getString("value"));
        }
        return values;
    }

    /** The value of one setting, or null when it is not configured. */
    public static String getValue(String configType, String configKey) {
        QFilter filter = new QFilter("configtype", "=", configType).and("configkey", "=", configKey);
        DynamicObject row = QueryServiceHelper.queryOne(CONFIG_ENTITY, "value", filter.toArray());
        return row == null ? null : row.getString("value");
    }

    public static String getValue(CacheKeyEnum key) {
        return getValue(key.getConfigType(), key.getConfigKey());
    }
}
