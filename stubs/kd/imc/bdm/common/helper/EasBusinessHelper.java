// Replacement for the sibling base-data module's EasBusinessHelper: whether the business bills behind an invoice allow it to change.
package kd.imc.bdm.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An invoice's source bills are the original bills ("sim_original_bill") its relation rows
 * ("sim_bill_inv_relation", tbillid the invoice) point to (sbillid); a bill with "closestatus" "1" is closed.
 */
public class EasBusinessHelper {
    public static final String CLOSED = "1";

    private EasBusinessHelper() {
    }

    /** Whether the invoice may be voided: none of its source bills is closed (an invoice without source bills may). */
    public static boolean billCanCancel(DynamicObject invoice) {
        if (invoice == null || invoice.getPkValue() == null) {
            return true;
        }
        Set<Object> billIds = new HashSet<>();
        for (DynamicObject relation : QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).toArray())) {
            if (relation.getLong("sbillid") != 0L) {
                billIds.add(relation.getLong("sbillid"));
            }
        }
        if (billIds.isEmpty()) {
            return true;
        }
        return !QueryServiceHelper.exists("sim_original_bill",
                new QFilter("id", "in", billIds).and("closestatus", "=", CLOSED).toArray());
    }
}
