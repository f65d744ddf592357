// Replacement for the base-data module's split-rule helper (rules are rows of "bdm_split_rule").
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A rule row: "number" (its code), "name", "org" (the organisation; 0 for the preset rules every
 * organisation has), "enable" ("0" disabled) and the split settings the split engine reads.
 */
public class SplitRuleHelper {
    public static final String ENTITY = "bdm_split_rule";

    /** The enabled rule with this code: the organisation's own, else the preset one; null when there is none. */
    public static DynamicObject getRuleByCode(long orgId, String ruleCode) {
        if (ruleCode == null || ruleCode.trim().isEmpty()) {
            return null;
        }
        for (long org : new long[] {orgId, 0L}) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("number", "=", ruleCode.trim())
                    .and("org", "=", org).and("enable", "!=", "0").toArray());
            if (rule != null) {
                return rule;
            }
        }
        return null;
    }

    /** The organisation's own enabled rules (number, name), by number. */
    public static DynamicObjectCollection getRuleByOrg(long orgId) {
        return QueryServiceHelper.query(ENTITY, "id,number,name",
                new QFilter("org", "=", orgId).and("enable", "!=", "0").toArray(), "number");
    }
}
