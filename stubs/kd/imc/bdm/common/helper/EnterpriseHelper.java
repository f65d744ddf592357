// Replacement for the base-data module's enterprise helper (entity "bdm_enterprise_baseinfo", keyed by tax number).
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnterpriseHelper {
    public static final String ENTITY = "bdm_enterprise_baseinfo";
    /** The issue channel of enterprises that issue directly on the tax platform. */
    public static final String LQPT_CHANNEL = "lqpt";

    /** Whether the enterprise with this tax number issues through the tax platform ("issuechannel" is "lqpt"). */
    public static boolean isLqptChannel(String taxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne(ENTITY, "issuechannel",
                new QFilter("number", "=", taxNo).toArray());
        return enterprise != null && LQPT_CHANNEL.equals(enterprise.getString("issuechannel"));
    }
}
