// Replacement for the base-data module's buyer-title mapping settings (entity "bdm_invtitle_setting", one row per organisation).
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvTitleSettingHelper {
    public static final String ENTITY = "bdm_invtitle_setting";

    /** The switches of the title-mapping setting: the setting's field of each. */
    public enum InvTitleMappingEnum {
        /** Map buyer titles of bills pushed in. */
        TIT_MAPP_BILL_PUSH("titmappbillpush");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The organisation's title-mapping setting ("org"), or null when it has none. */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("org", "=", orgId).toArray());
    }
}
