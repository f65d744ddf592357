/*
 * Gathers static helpers for bill handling: releasing workbench locks held in the cache,
 * classifying negative bills by invoice type, and checking that they carry enough original
 * blue-invoice data. It also formats batch suffixes and status names and reads a configured
 * approval status. The red-bill checks share the private isRed test, which treats only a strictly
 * negative invoice amount as red.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 开票申请单通用方法
 */
public class BillHelper {

    /**
     * 异步处理中的批次状态：0 待处理，1 处理中
     */
    public static final Set<String> dealBatchStatusSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("0", "1")));

    /**
     * 新建单据审批状态的配置类型：配置键为 表单标识_来源，值为审批状态编码
     */
    private static final String BILL_STATUS_CONFIG = "sim_bill_status";

    /**
     * Private, so the class serves only as a holder of static methods.
     */
    private BillHelper() {
    }

    /**
     * 清除工作台对单据的占用（键为 单据id + "workbench"，值为占用人）；他人占用的不清除
     */
    public static void clearWorkbench(Object[] pks) {
        // A null array does nothing; a null element still builds a key, "nullworkbench".
        if (pks == null) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        for (Object pk : pks) {
            String key = pk + "workbench";
            String holder = CacheHelper.get(key);
            // Removes the entry when it is blank or held by the current user, so a lock held by
            // anyone else survives this call.
            if (StringUtils.isBlank(holder) || holder.equals(userId)) {
                CacheHelper.remove(key);
            }
        }
    }

    /**
     * 是否红字信息表单据：负数的税控专票（数电纸票除外）
     */
    public static boolean isRedInfo(DynamicObject bill) {
        // A negative e-paper special invoice fails this check and passes isAllERedConfirm instead.
        return isRed(bill) && InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
    }

    /**
     * 是否红字确认单单据：负数的数电票或数电纸票
     */
    public static boolean isAllERedConfirm(DynamicObject bill) {
        return isRed(bill) && (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(bill.getString("iselepaper")));
    }

    /**
     * 负数单据是否已填写红冲所需的原蓝票信息：
     * 数电票（含数电纸票）需原蓝票号码或红字确认单编号；
     * 税控专票需红字信息表编号，销方申请时也可填写原蓝票代码号码；
     * 其他税控发票需原蓝票代码及号码
     */
    public static boolean isFilledBlue(DynamicObject bill) {
        String blueCode = bill.getString("blueinvoicecode");
        String blueNo = bill.getString("blueinvoiceno");
        String infoCode = bill.getString("infocode");
        String invoiceType = bill.getString("invoicetype");
        // The all-electronic and e-paper branch is tested first, so an e-paper bill of special
        // type needs only a blue number or a confirmation code and never reaches the
        // special-invoice rules.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            return StringUtils.isNotBlank(blueNo) || StringUtils.isNotBlank(infoCode);
        }
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            if (StringUtils.isNotBlank(infoCode)) {
                return true;
            }
            // Without an info code, a special invoice counts as filled only when the applicant is
            // the seller and both blue code and number are present; any other applicant needs the
            // info code.
            return RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getString("applicant"))
                    && StringUtils.isNotBlank(blueCode) && StringUtils.isNotBlank(blueNo);
        }
        return StringUtils.isNotBlank(blueCode) && StringUtils.isNotBlank(blueNo);
    }

    /**
     * 批次单号的序号后缀，4位补零，如 1 为 "0001"
     */
    public static String getBatchNumbersuffix(int index) {
        // Width 4 pads but never truncates: 7 gives "0007", 12345 gives "12345", and -1 gives
        // "-001" because the sign counts toward the width.
        return String.format("%04d", index);
    }

    /**
     * 未作废的单据补录发票关系
     */
    public static QFilter notCancelFilter() {
        return new QFilter("iscancel", "!=", BillRelateInvoicesConstant.IsCancelEnum.YES);
    }

    /**
     * 按来源新建的单据的审批状态：按“表单标识_来源”配置，未配置时无需审批
     *
     * @param tableName 表单标识
     * @param source    单据来源
     * @return 审批状态编码
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        // For form T and source S the lookup key is "T_S"; a null source yields "T_null".
        String billStatus = ImcConfigUtil.getValue(BILL_STATUS_CONFIG, tableName + "_" + source);
        if (StringUtils.isNotBlank(billStatus)) {
            return billStatus;
        }
        // A blank configured value falls back just as a missing one does.
        return BillStatusEnum.NO_APPROVAL_REQUIRED.getCode();
    }

    /**
     * 批次状态的名称：0 待处理，1 处理中，2 处理成功，3 处理失败
     */
    public static String getBatchStatusDescription(String batchStatus) {
        // Null gives an empty string. An unknown code such as "9" is returned unchanged rather
        // than translated.
        if (batchStatus == null) {
            return "";
        }
        switch (batchStatus) {
            case "0":
                return ResManager.loadKDString("待处理", "BillHelper_0", "imc-sim-service");
            case "1":
                return ResManager.loadKDString("处理中", "BillHelper_1", "imc-sim-service");
            case "2":
                return ResManager.loadKDString("处理成功", "BillHelper_2", "imc-sim-service");
            case "3":
                return ResManager.loadKDString("处理失败", "BillHelper_3", "imc-sim-service");
            default:
                return batchStatus;
        }
    }

    private static boolean isRed(DynamicObject bill) {
        BigDecimal invoiceAmount = bill.getBigDecimal("invoiceamount");
        // Both a null amount and zero count as not red.
        return invoiceAmount != null && invoiceAmount.compareTo(BigDecimal.ZERO) < 0;
    }
}
