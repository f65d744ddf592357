/*
 * Helpers around the red info table (sim_red_info). They check the red info numbers typed on a
 * bill, build red info serial numbers, look up the org of a tax number, build the filter for
 * choosing red info records, and turn one red info record into a new red VAT invoice object. Each
 * method is static and independent. The only shared state is the serial counter used by
 * generateRedInfoSerialNo.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 红字信息表（sim_red_info）通用方法
 */
public class RedInfoHelper {

    /**
     * Counter shared by all callers in this JVM. It starts at 0 and is advanced atomically.
     */
    private static final AtomicInteger SERIAL_SEQ = new AtomicInteger();

    private RedInfoHelper() {
    }

    /**
     * 校验单据填写的红字信息表编号（逗号分隔）：系统中已有的信息表须为审核通过、购销方税号与单据一致，
     * 且未开具过红字发票；系统中没有的编号按新增处理，不在此校验
     *
     * @param infoCodes 红字信息表编号
     * @param bill      开票申请单
     */
    public static void checkRedInfo(String infoCodes, DynamicObject bill) {
        if (StringUtils.isBlank(infoCodes)) {
            return;
        }
        // Blank pieces are dropped, codes are trimmed, and the set removes duplicates while
        // keeping input order. For example, "A, A,,B" checks A and then B.
        Set<String> codes = new LinkedHashSet<>();
        for (String code : infoCodes.split(",")) {
            if (StringUtils.isNotBlank(code)) {
                codes.add(code.trim());
            }
        }
        // When the bill has no org (0), the lookup is not limited by org.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        for (String infoCode : codes) {
            QFilter filter = new QFilter("infocode", "=", infoCode);
            if (orgId != 0L) {
                filter.and("org", "=", orgId);
            }
            // A code with no record is skipped. The first failing code throws, and later codes are
            // not checked.
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info",
                    "id,infocode,infostatus,status,buyertaxno,salertaxno", filter.toArray());
            if (redInfo == null) {
                continue;
            }
            // Both conditions are required: infostatus must be audit success and status must be
            // "3".
            if (!RedInfoConstant.isAuditSuccess(redInfo.getString("infostatus")) || !"3".equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表“%s”为非“审核通过”状态，不能开票。",
                        "RedInfoHelper_0", "imc-sim-service"), infoCode));
            }
            // isDifferent ignores a blank value on either side, so a tax number mismatch is
            // reported only when both sides have a value.
            if (isDifferent(redInfo.getString("salertaxno"), bill.getString("salertaxno"))
                    || isDifferent(redInfo.getString("buyertaxno"), bill.getString("buyertaxno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表“%s”的购销方税号与单据不一致。",
                        "RedInfoHelper_1", "imc-sim-service"), infoCode));
            }
            // The code counts as already used only if an invoice with this infocode has
            // issuestatus ok and an invoicestatus other than 3 or 6.
            boolean issued = QueryServiceHelper.exists("sim_vatinvoice", new QFilter("infocode", "=", infoCode)
                    .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                    .and("invoicestatus", "not in", new String[]{"3", "6"}).toArray());
            if (issued) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表“%s”已开具红字发票。",
                        "RedInfoHelper_2", "imc-sim-service"), infoCode));
            }
        }
    }

    /**
     * 红字信息表流水号：机器编号 + 年月日时分秒 + 3位序号
     */
    public static String generateRedInfoSerialNo(String jqbh) {
        // Cycles 1, 2 … 999, then back to 1. A value of 999 becomes 1, and the first call returns
        // 1.
        int seq = SERIAL_SEQ.updateAndGet(value -> value >= 999 ? 1 : value + 1);
        // A null or blank jqbh becomes "". The result is the machine number, 14 digits of the
        // current local time to the second, and the counter padded to 3 digits (7 becomes "007").
        return StringUtils.trimToEmpty(jqbh) + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", seq);
    }

    /**
     * 申请税号对应企业的组织id，找不到时为0
     */
    public static Long getTaxOrgId(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return 0L;
        }
        // Looks up EnterpriseHelper.ENTITY by number equal to the trimmed tax number and reads
        // only its org.
        DynamicObject enterprise = QueryServiceHelper.queryOne(EnterpriseHelper.ENTITY, "org",
                new QFilter("number", "=", taxNo.trim()).toArray());
        return enterprise == null ? 0L : enterprise.getLong("org");
    }

    /**
     * 按申请方查询可用红字信息表的条件：销方申请时按销方税号，购方申请时按购方及销方税号，限于本组织
     */
    public static QFilter getRedInfoFromFilter(Object applicant, Object buyerTaxNo, long orgId, Object salesTaxNo) {
        // The org condition is always added, even when orgId is 0.
        QFilter filter = new QFilter("org", "=", orgId);
        if (StringUtils.isNotBlank(salesTaxNo)) {
            filter.and("salertaxno", "=", salesTaxNo.toString());
        }
        // The applicant is compared through String.valueOf, so null becomes "null". Any applicant
        // other than SALER also filters on the buyer tax number, if one is given.
        if (!RedInfoConstant.ApplicantEnum.SALER.getCode().equals(String.valueOf(applicant)) && StringUtils.isNotBlank(buyerTaxNo)) {
            filter.and("buyertaxno", "=", buyerTaxNo.toString());
        }
        return filter;
    }

    /**
     * 由红字信息表生成待开红字发票：复制表头及明细，明细与发票使用新的id，发票性质为红字
     */
    public static DynamicObject redInfoToInvoice(DynamicObject redInfo) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // Header fields are copied without items. The id is then replaced, so the invoice never
        // reuses the red info record's id.
        DynamicObjectUtil.copyDynamicObjectWithOutItems(redInfo, invoice);
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        // The red info's org is used first, and its orgid only when org is empty or 0.
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")) != 0L
                ? DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")) : DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("orgid")));
        invoice.set("issuetype", "1");
        invoice.set("infocode", redInfo.getString("infocode"));
        invoice.set("originalinvoicecode", redInfo.getString("originalinvoicecode"));
        invoice.set("originalinvoiceno", redInfo.getString("originalinvoiceno"));
        invoice.set("originalissuetime", redInfo.get("originalissuetime"));
        invoice.set("remark", redInfo.getString("remark"));

        DynamicObjectCollection redItems = redInfo.getDynamicObjectCollection("items");
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // Cleared so the copied red items are the only invoice items.
        invoiceItems.clear();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject redItem : redItems) {
            DynamicObject invoiceItem = invoiceItems.addNew();
            DynamicObjectUtil.copyDynamicObject(redItem, invoiceItem);
            invoiceItem.set("id", DBServiceHelper.genGlobalLongId());
            amount = amount.add(redItem.getBigDecimal("amount"));
            tax = tax.add(redItem.getBigDecimal("tax"));
        }
        // Totals are set only when there are items; otherwise the copied header values stay. Items
        // 100/13 and 50/6.5 give invoiceamount 150, totaltax 19.5 and totalamount 169.5.
        if (!redItems.isEmpty()) {
            invoice.set("invoiceamount", amount);
            invoice.set("totaltax", tax);
            invoice.set("totalamount", amount.add(tax));
        }
        return invoice;
    }

    /**
     * True only when both values are non-blank and differ after trimming. A blank value on either
     * side never counts as different.
     */
    private static boolean isDifferent(String a, String b) {
        return StringUtils.isNotBlank(a) && StringUtils.isNotBlank(b) && !a.trim().equals(b.trim());
    }
}
