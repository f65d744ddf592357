// Replacement for the base-data module's red-confirm bill helper (bills are rows of "sim_red_confirm_bill").
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

public class RedConfirmHelper {
    public static final String ENTITY = "sim_red_confirm_bill";

    /**
     * Whether the bill is red and all-electronic (or electronic paper), so it is issued on a
     * red-confirm bill: an all-electronic type or "iselepaper", and a negative bill ("billproperties"
     * "-1", or a negative total).
     */
    public static boolean isRedConfirmBill(DynamicObject bill) {
        if (bill == null) {
            return false;
        }
        boolean allE = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.get("iselepaper"));
        boolean red = "-1".equals(bill.getString("billproperties")) || bill.getBigDecimal("totalamount").signum() < 0;
        return allE && red;
    }

    /** The red-confirm bill with this number of the organisation ("org"; any organisation when null or 0), or null. */
    public static DynamicObject loadConfirmBill(String number, Long orgId) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", number.trim());
        if (orgId != null && orgId != 0L) {
            filter.and("org", "=", orgId);
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, filter.toArray());
    }

    /**
     * Replaces the invoice's items with copies of the red-confirm bill's items (new ids, numbered from
     * 1) and takes over the bill's amount, tax and total with tax.
     */
    public static void replaceItems(DynamicObject confirmBill, DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        items.clear();
        int seq = 1;
        for (DynamicObject confirmItem : confirmBill.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(confirmItem, item, false);
            item.set("id", DBServiceHelper.genGlobalLongId());
            item.set("seq", seq++);
        }
        BigDecimal amount = confirmBill.getBigDecimal("invoiceamount");
        BigDecimal tax = confirmBill.getBigDecimal("totaltax");
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", confirmBill.containsProperty("totalamount") ? confirmBill.getBigDecimal("totalamount") : amount.add(tax));
    }

    /**
     * The bill's red reason ("redreason", see RedReasonEnum type codes) for a red-confirm bill's red
     * reason (the reason's red-confirm code), else "".
     */
    public static String matchBillRedReason(String confirmRedReason) {
        if (confirmRedReason == null) {
            return "";
        }
        String code = confirmRedReason.trim();
        for (RedReasonEnum reason : RedReasonEnum.values()) {
            if (reason.getEleTypeCode().equals(code)) {
                return reason.getTypeCode();
            }
        }
        return "";
    }
}
