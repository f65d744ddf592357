// Replacement for the base-data module's message-settings reader (entity "bdm_msg_auth_setting", one row per organisation).
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

public class MsgAuthSettingCacheHelper {
    public static final String ENTITY = "bdm_msg_auth_setting";

    /** The organisation's phone-check setting ("checkphone"); without a setting, DEFAULT. */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        DynamicObject setting = QueryServiceHelper.queryOne(ENTITY, "checkphone",
                new QFilter("org", "=", orgId).toArray());
        if (setting == null || setting.getString("checkphone").isEmpty()) {
            return CheckPhoneEnum.DEFAULT.getCode();
        }
        return setting.getString("checkphone");
    }

    /** Whether the organisation checks the recipient's phone format (its setting is DEFAULT). */
    public static boolean isCheckPhone(Long orgId) {
        return CheckPhoneEnum.DEFAULT.getCode().equals(getCacheCheckPhoneByOrgId(orgId));
    }
}
