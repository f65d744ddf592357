// Replacement for the base-data module's pre-assigned number service of the direct tax-platform channel.
package kd.imc.bdm.lqpt.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The numbers handed out are rows of "bdm_lqpt_invoiceno"
 * (nsrsbh, fphm, status: "1" handed out, "2" used by an issued invoice, "0" given back).
 */
public class InvoiceNoService {
    public static final String NUMBER_ENTITY = "bdm_lqpt_invoiceno";
    public static final String USED = "2";
    public static final String GIVEN_BACK = "0";

    /** Gives a handed-out number back, so it is handed out again; a used number stays used. */
    public synchronized void sendBack(String taxNo, String invoiceNo) {
        DynamicObject row = find(taxNo, invoiceNo);
        if (row == null) {
            save(taxNo, invoiceNo, GIVEN_BACK);
        } else if (!USED.equals(row.getString("status"))) {
            row.set("status", GIVEN_BACK);
            SaveServiceHelper.save(row);
        }
    }

    /** Marks the number used by an issued invoice (it leaves the numbers to hand out). */
    public synchronized void invoiceSuccess(String taxNo, String invoiceNo) {
        DynamicObject row = find(taxNo, invoiceNo);
        if (row == null) {
            save(taxNo, invoiceNo, USED);
        } else {
            row.set("status", USED);
            SaveServiceHelper.save(row);
        }
    }

    private static DynamicObject find(String taxNo, String invoiceNo) {
        return BusinessDataServiceHelper.loadSingle(NUMBER_ENTITY, "nsrsbh,fphm,status",
                new QFilter("nsrsbh", "=", taxNo).and("fphm", "=", invoiceNo).toArray());
    }

    private static void save(String taxNo, String invoiceNo, String status) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(NUMBER_ENTITY);
        row.set("nsrsbh", taxNo);
        row.set("fphm", invoiceNo);
        row.set("status", status);
        SaveServiceHelper.save(row);
    }
}
