// Replacement for the base-data module's issuing-settings helper (entity "bdm_issue_inv_setting", one row per organisation).
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;

public class IssueInvSettingHelper {
    /** The organisation's issuing setting, or the default setting when it has none. */
    public static DynamicObject getIssueInvSetting(Long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(BdmIssueInvSettingConstant.TABLE_NAME,
                new QFilter("org", "=", orgId).toArray());
        return setting != null ? setting : getDefaultIssueInvSetting(orgId);
    }

    /**
     * The default issuing setting: the stored row without an organisation (org 0) if there is one, else
     * an unsaved row that rejects every over-long field (TO_LONG_HINT).
     */
    public static DynamicObject getDefaultIssueInvSetting(Long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(BdmIssueInvSettingConstant.TABLE_NAME,
                new QFilter("org", "=", 0L).toArray());
        if (setting != null) {
            return setting;
        }
        setting = BusinessDataServiceHelper.newDynamicObject(BdmIssueInvSettingConstant.TABLE_NAME);
        String hint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue();
        setting.set("org", orgId);
        setting.set("fieldtolong", hint);
        setting.set("specificationtolong", hint);
        setting.set("remarktolong", hint);
        return setting;
    }
}
