// Replacement for the base-data module's organisation helper.
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class OrgHelper {
    /**
     * The organisations of the tax number: the invoicing organisations (bdm_org) whose enterprise has
     * it, and the organisation of its enterprise (bdm_enterprise_baseinfo "org"), without repeats.
     */
    public List<Long> getOrgIdsByTaxNo(String taxNo) {
        List<Long> orgIds = new ArrayList<>();
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return orgIds;
        }
        for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo.trim()).toArray())) {
            add(orgIds, org.get("id"));
        }
        for (DynamicObject enterprise : QueryServiceHelper.query(EnterpriseHelper.ENTITY, "org",
                new QFilter("number", "=", taxNo.trim()).toArray())) {
            add(orgIds, enterprise.get("org"));
        }
        return orgIds;
    }

    private static void add(List<Long> orgIds, Object id) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(id);
        if (orgId != 0L && !orgIds.contains(orgId)) {
            orgIds.add(orgId);
        }
    }
}
