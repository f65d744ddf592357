// Replacement for the base-data module's cached configuration reader (settings in entity "imc_config").
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class ConfigCacheHelper {
    /**
     * The value of the setting with this key ("configkey", of any configuration type; the first row
     * found), or null when it is not configured.
     */
    public static String getCacheValue(String configKey) {
        DynamicObject row = QueryServiceHelper.queryOne(ImcConfigUtil.CONFIG_ENTITY, "value",
                new QFilter("configkey", "=", configKey).toArray());
        return row == null ? null : row.getString("value");
    }
}
