// Replacement for the base-data module's helper for bills pushed from other modules (conversion settings).
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * A bill pushed from another module carries its source bills in the entry "billhead_lk"
 * ("billhead_lk_sbillid" the source bill id). The system sources whose bills come by conversion are
 * AR_ZANGU and those listed (comma-separated) in the setting "botp/system_source".
 */
public class BotpHelper {
    /** The system source of bills pushed from the receivables module's estimated receivables. */
    public static final String AR_ZANGU = "AR_ZANGU";
    private static final String BILL_ENTITY = "sim_original_bill";
    private static final String LINK_ENTRY = "billhead_lk";
    private static final String LINK_SOURCE = "billhead_lk_sbillid";

    /** Whether the system source is the receivables' estimated receivables. */
    public static boolean isFromArZANGU(Object systemSource) {
        return systemSource != null && AR_ZANGU.equals(systemSource.toString());
    }

    /** Whether the system source is the receivables module ("AR_...", e.g. AR_ZANGU, AR_ISSUE). */
    public static boolean isFromAr(Object systemSource) {
        return systemSource != null && systemSource.toString().trim().toUpperCase().startsWith("AR_");
    }

    /** Whether bills of the system source come by conversion: AR_ZANGU or one listed in "botp/system_source". */
    public static boolean isBotpSystemSource(String systemSource) {
        if (systemSource == null || systemSource.trim().isEmpty()) {
            return false;
        }
        if (isFromArZANGU(systemSource)) {
            return true;
        }
        String listed = ImcConfigUtil.getValue("botp", "system_source");
        if (listed == null) {
            return false;
        }
        for (String source : listed.split(",")) {
            if (source.trim().equals(systemSource.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Whether pushed bills must match goods info: the setting "botp/force_goods_match" is "1". */
    public static boolean isForceGoodsMatch() {
        return "1".equals(ImcConfigUtil.getValue("botp", "force_goods_match"));
    }

    /**
     * Whether the bill's conversion setting ("botpparamconfig", a referenced row) asks for the submit
     * check only ("onlysubmitcheck").
     */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        DynamicObject config = bill.getDynamicObject("botpparamconfig");
        return config != null && config.getBoolean("onlysubmitcheck");
    }

    /**
     * Checks that bills merged together are complete: for every source bill the selected bills were
     * pushed from, each stored original bill pushed from it must be among the selected ones. Throws
     * KDBizException naming the missing bill numbers; bills not pushed from another module pass.
     */
    public static void checkBillsComplete(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        Set<Object> selected = new HashSet<>();
        Set<Object> sources = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            selected.add(String.valueOf(bill.getPkValue()));
            if (!bill.containsProperty(LINK_ENTRY)) {
                continue;
            }
            for (DynamicObject link : bill.getDynamicObjectCollection(LINK_ENTRY)) {
                Object source = link.get(LINK_SOURCE);
                if (source != null && !"0".equals(source.toString()) && !source.toString().isEmpty()) {
                    sources.add(source);
                }
            }
        }
        if (sources.isEmpty()) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(BILL_ENTITY, "id,billno",
                new kd.bos.orm.query.QFilter(LINK_ENTRY + "." + LINK_SOURCE, "in", new ArrayList<>(sources)).toArray())) {
            if (!selected.contains(String.valueOf(row.get("id"))) && !missing.contains(row.getString("billno"))) {
                missing.add(row.getString("billno"));
            }
        }
        if (!missing.isEmpty()) {
            throw new KDBizException(String.format("同一来源单据下推的开票申请单需一起合并开票，未选择的单据编号：%s。",
                    String.join(",", missing)));
        }
    }

    /**
     * Whether the bill open in the form was created by conversion from another module: its link entry
     * ("billhead_lk") holds a source bill, or its system source ("systemsource") is one whose bills come by
     * conversion.
     */
    public static boolean isBotpCreateBill(AbstractFormPlugin plugin) {
        DynamicObject bill = plugin.getView().getModel().getDataEntity();
        if (bill.containsProperty(LINK_ENTRY)) {
            for (DynamicObject link : bill.getDynamicObjectCollection(LINK_ENTRY)) {
                Object source = link.get(LINK_SOURCE);
                if (source != null && !source.toString().isEmpty() && !"0".equals(source.toString())) {
                    return true;
                }
            }
        }
        Object systemSource = bill.get("systemsource");
        return systemSource != null && isBotpSystemSource(systemSource.toString());
    }

    /**
     * Whether the bill came from the receivables module (see isFromAr) and is marked complete
     * ("billcomplete" true or "1").
     */
    public static boolean isArBotpCompleteBill(Object systemSource, Object billComplete) {
        if (!isFromAr(systemSource) || billComplete == null) {
            return false;
        }
        String complete = billComplete.toString().trim();
        return "1".equals(complete) || "true".equalsIgnoreCase(complete);
    }

    /** The mark ("cancelredlable" "1") an invoice gets once the receivables bills behind it were reversed. */
    public static final String CANCEL_RED_MARKED = "1";

    /**
     * The receivables bills to reverse when the invoices are voided or reversed: for the invoices from the
     * receivables module (see isFromAr), the source bills ("billhead_lk_sbillid") of the original bills
     * they were issued from (relations "sim_bill_inv_relation", tbillid the invoice). The answer is JSON
     * {type (the reason's code), invoicePks, billPks, billPksSize}.
     */
    public static com.alibaba.fastjson.JSONObject cancelOrRedArInvoice(DynamicObject[] invoices,
            kd.imc.bdm.common.enums.CancelRedEum type) {
        List<Object> invoicePks = new ArrayList<>();
        Set<Object> billPks = new LinkedHashSet<>();
        if (invoices != null) {
            for (DynamicObject invoice : invoices) {
                invoicePks.add(invoice.getPkValue());
                if (!isFromAr(invoice.get("systemsource")) || invoice.getPkValue() == null) {
                    continue;
                }
                List<Object> originalIds = new ArrayList<>();
                for (DynamicObject relation : QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                        new kd.bos.orm.query.QFilter("tbillid", "=", invoice.getPkValue()).toArray())) {
                    originalIds.add(relation.getLong("sbillid"));
                }
                if (originalIds.isEmpty()) {
                    continue;
                }
                for (DynamicObject link : QueryServiceHelper.query(BILL_ENTITY, LINK_ENTRY + "." + LINK_SOURCE + " as source",
                        new kd.bos.orm.query.QFilter("id", "in", originalIds).toArray())) {
                    Object source = link.get("source");
                    if (source != null && !source.toString().isEmpty() && !"0".equals(source.toString())) {
                        billPks.add(source);
                    }
                }
            }
        }
        com.alibaba.fastjson.JSONObject param = new com.alibaba.fastjson.JSONObject(true);
        param.put("type", type == null ? null : type.getCode());
        param.put("invoicePks", invoicePks);
        param.put("billPks", new ArrayList<>(billPks));
        param.put("billPksSize", billPks.size());
        return param;
    }

    /**
     * Whether the invoice is from the receivables module and the receivables bills behind it were reversed
     * already (the stored invoice's "cancelredlable" is CANCEL_RED_MARKED).
     */
    public static boolean isSrcCancelRedMarked(DynamicObject invoice) {
        if (invoice == null || !isFromAr(invoice.get("systemsource")) || invoice.getPkValue() == null) {
            return false;
        }
        DynamicObject stored = QueryServiceHelper.queryOne("sim_vatinvoice", "cancelredlable",
                new kd.bos.orm.query.QFilter("id", "=", invoice.getPkValue()).toArray());
        return stored != null && CANCEL_RED_MARKED.equals(stored.getString("cancelredlable"));
    }
}
