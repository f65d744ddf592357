// Replacement for the base-data module's pre-assigned number service of the direct tax-platform channel (ranges in "bdm_lqpt_yfm").
package kd.imc.bdm.lqpt.service;

import java.math.BigInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The platform assigns each tax number ranges of invoice numbers, rows of "bdm_lqpt_yfm" (nsrsbh,
 * fpqshm the first number, fpzzhm the last). The numbers handed out are rows of "bdm_lqpt_invoiceno"
 * (nsrsbh, fphm, status: "1" handed out, "2" used by an issued invoice, "0" given back).
 */
public class InvoiceNoService {
    public static final String RANGE_ENTITY = "bdm_lqpt_yfm";
    public static final String NUMBER_ENTITY = "bdm_lqpt_invoiceno";
    public static final String HANDED_OUT = "1";
    public static final String USED = "2";
    public static final String GIVEN_BACK = "0";

    /**
     * The next number for the tax number: a number given back first, else the first number of its
     * ranges not handed out yet; null when the ranges are used up.
     */
    public synchronized String getInvoiceNo(String taxNo) {
        DynamicObject[] back = BusinessDataServiceHelper.load(NUMBER_ENTITY, "nsrsbh,fphm,status",
                new QFilter("nsrsbh", "=", taxNo).and("status", "=", GIVEN_BACK).toArray(), "fphm");
        if (back.length > 0) {
            back[0].set("status", HANDED_OUT);
            SaveServiceHelper.save(back[0]);
            return back[0].getString("fphm");
        }
        for (DynamicObject range : BusinessDataServiceHelper.load(RANGE_ENTITY, "nsrsbh,fpqshm,fpzzhm",
                new QFilter("nsrsbh", "=", taxNo).toArray(), "fpqshm")) {
            String first = range.getString("fpqshm");
            BigInteger last = new BigInteger(range.getString("fpzzhm"));
            for (BigInteger n = new BigInteger(first); n.compareTo(last) <= 0; n = n.add(BigInteger.ONE)) {
                String number = String.format("%0" + first.length() + "d", n);
                if (find(taxNo, number) == null) {
                    save(taxNo, number, HANDED_OUT);
                    return number;
                }
            }
        }
        return null;
    }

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
