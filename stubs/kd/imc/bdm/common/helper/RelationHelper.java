// Replacement for the base-data module's helper that follows bill relations (rows with sbillid -> tbillid) to the records made.
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RelationHelper {
    /** The invoices ("sim_vatinvoice") the relation rows point to (their tbillid). */
    public static DynamicObject[] loadInvoiceByRelation(DynamicObject[] relations) {
        return loadTargets("sim_vatinvoice", relations);
    }

    /** The red-confirm bills ("sim_red_confirm_bill") the relation rows point to (their tbillid). */
    public static DynamicObject[] loadRedConfirmByRelation(DynamicObject[] relations) {
        return loadTargets("sim_red_confirm_bill", relations);
    }

    /**
     * The system source of the red-letter information the (red) invoice was issued on (its "infocode"): the
     * red information table ("sim_red_info", e.g. one the buyer applied for and the seller downloaded) or
     * the red-confirm bill ("sim_red_confirm_bill", by "number") with that code; "" when there is none.
     */
    public static String getSystemSourceFromBuyerDownloadRedInfo(DynamicObject invoice) {
        String infoCode = invoice == null ? "" : invoice.getString("infocode").trim();
        if (infoCode.isEmpty()) {
            return "";
        }
        DynamicObject redInfo = kd.bos.servicehelper.QueryServiceHelper.queryOne("sim_red_info", "systemsource",
                new QFilter("infocode", "=", infoCode).toArray());
        if (redInfo != null && !redInfo.getString("systemsource").trim().isEmpty()) {
            return redInfo.getString("systemsource");
        }
        DynamicObject redConfirm = kd.bos.servicehelper.QueryServiceHelper.queryOne("sim_red_confirm_bill", "systemsource",
                new QFilter("number", "=", infoCode).toArray());
        return redConfirm == null ? "" : redConfirm.getString("systemsource");
    }

    private static DynamicObject[] loadTargets(String entity, DynamicObject[] relations) {
        List<Object> ids = new ArrayList<>();
        if (relations != null) {
            for (DynamicObject relation : relations) {
                long id = relation.getLong("tbillid");
                if (id != 0L && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(entity, "", new QFilter("id", "in", ids).toArray());
    }
}
