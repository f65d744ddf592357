/*
 * Validates invoices selected for batch issuing or invalidation, stamps device data onto them and
 * passes them to message-queue submission. checkSelectData runs a per-record check on each
 * selected record and derives one invoice type for the selection. For batch issuing that check is
 * checkBatchData, which rejects statuses outside the shared status set and records still in
 * asynchronous issuing. checkAsyncInvoiceIssuing queries the async-issue and invoice-file tables
 * and may save a corrected issue status as a side effect. doBatchInvoice and doBatchVehicleInvoice
 * run after validation, filling device fields before submitting to the queue.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * @desc 批量开票校验及业务处理
 */
public class BatchInvoiceControl {
    private static final Log LOGGER = LogFactory.getLog(BatchInvoiceControl.class);
    /**
     * Statuses from which batch issuing may start: none, underway, failed and submit. The set is
     * immutable, so it can be shared and handed out directly.
     */
    private static final Set<String> invoiceStatusSet = new ImmutableSet.Builder<String>()
            .add(IssueStatusEnum.none.getCode())
            .add(IssueStatusEnum.underway.getCode())
            .add(IssueStatusEnum.failed.getCode())
            .add(IssueStatusEnum.submit.getCode()).build();

    /**
     * Returns the shared instance itself; ImmutableSet rejects any attempt by callers to modify
     * it.
     */
    public static Set<String> getInvoiceStatusSet() {
        return invoiceStatusSet;
    }

    /**
     * @desc 批量开票业务处理，并提交MQ
     * @param jqbh 税控设备编号
     * @param termerialNo 传输盘号
     * @param vatInvoiceList 待开票发票列表
     */
    public static void doBatchInvoice(Object jqbh, Object termerialNo, DynamicObject[] vatInvoiceList) {
        long start = System.currentTimeMillis();
        LOGGER.info("开始处理发票数据" + start);
        // With a blank device number the invoices are left as they are, but they are still
        // submitted at the end.
        if (StringUtils.isNotBlank(jqbh)) {
            // Looked up once for the whole batch, since every invoice receives the same jqbh.
            String equipmentType = EquipmentHelper.getEquipmentTypeByNo((String) jqbh);
            for (DynamicObject vatInvoiceDynamicObject : vatInvoiceList) {
                vatInvoiceDynamicObject.set("jqbh", jqbh);
                if (StringUtils.isNotBlank(equipmentType)) {
                    // The terminal number is kept only for type "8" and cleared for every other
                    // non-blank type. A blank type leaves both terminalno and issuesource
                    // unchanged.
                    if (!"8".equals(equipmentType)) {
                        vatInvoiceDynamicObject.set("terminalno", "");
                    }
                    vatInvoiceDynamicObject.set("issuesource", equipmentType);
                }
            }
        }
        LOGGER.info("结束处理发票数据，耗时:" + (System.currentTimeMillis() - start));
        // Runs whether or not any record was modified; the field changes above are not saved here,
        // only passed on to the queue helper.
        IssueInvoiceMqHelper.submitInvoice2MQ(vatInvoiceList);
    }

    /**
     * @desc 校验批量开票数据有效性
     *  1.业务状态判断
     *  2.是否异步开票
     * @param dObject 发票信息
     */
    public static void checkBatchData(DynamicObject dObject) {
        //开票状态
        String issueStatus = dObject.getString("issuestatus");
        String billNo = dObject.getString("billno");
        // For example, a status that is not one of the four allowed codes throws with the bill
        // number and that status's display name.
        if (!invoiceStatusSet.contains(issueStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s,开票状态是“%2$s”，不能进行开具。",
                    "BatchInvoiceControl_0", "imc-sim-service", new Object[0]),
                    billNo, IssueStatusEnum.getName(issueStatus)));
        }
        //异步开票
        if (checkAsyncInvoiceIssuing(dObject)) {
            // By the time this throws, checkAsyncInvoiceIssuing may already have saved an ok or
            // failed status for the record.
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s流水号%2$s正在“异步开票中”，请重新选择。",
                    "BatchInvoiceControl_1", "imc-sim-service", new Object[0]),
                    billNo, dObject.getString("orderno")));
        }
    }

    /**
     * @desc 校验批量开票选中数据
     * @param dynamicObjects 选中数据
     * @param checkBatch 是否为批量开票，true批量
     * @return java.lang.String
     */
    public static String checkSelectData(DynamicObject[] dynamicObjects, boolean checkBatch) {
        // Collects the distinct invoice types while validating each record; the first record that
        // fails validation throws and aborts the whole selection.
        Set<String> invoiceTypeSet = new HashSet<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            invoiceTypeSet.add(dynamicObject.getString("invoicetype"));
            if (checkBatch) {
                checkBatchData(dynamicObject);
            } else {
                InvalidInvoiceControl.checkInvalidData(dynamicObject);
            }
        }
        // A type is returned when the set holds exactly one type or contains either all-electronic
        // type. Mixed non-all-electronic types, such as {A, B}, give an empty string, and so does
        // an empty array. An all-electronic type present in the set is returned, normal before
        // special; otherwise the single type is returned.
        if (invoiceTypeSet.contains(InvoiceType.ALL_E_NORMAL.getTypeCode()) ||
                invoiceTypeSet.contains(InvoiceType.ALL_E_SPECIAL.getTypeCode()) ||
                invoiceTypeSet.size() == 1) {
            if (invoiceTypeSet.contains(InvoiceType.ALL_E_NORMAL.getTypeCode())) {
                return InvoiceType.ALL_E_NORMAL.getTypeCode();
            }
            if (invoiceTypeSet.contains(InvoiceType.ALL_E_SPECIAL.getTypeCode())) {
                return InvoiceType.ALL_E_SPECIAL.getTypeCode();
            }
            return invoiceTypeSet.iterator().next();
        }
        return "";
    }

    /**
     * @desc 车辆发票提交MQ
     * @param jqbh 税控设备编号
     * @param account 开票账号
     * @param vehicleInvoices 待开票发票列表
     */
    public static void doBatchVehicleInvoice(String jqbh,String account,DynamicObject[] vehicleInvoices){
        // Each vehicle invoice is reset to submit status with result and issuesource cleared. It
        // is saved before queue submission, so the stored status already shows the submission.
        for (DynamicObject vehicle : vehicleInvoices) {
            vehicle.set("jqbh",jqbh);
            vehicle.set("account",account);
            vehicle.set("issuestatus", IssueStatusEnum.submit.getCode());
            vehicle.set("result","");
            vehicle.set("issuesource","");
        }
        ImcSaveServiceHelper.update(vehicleInvoices);
        IssueInvoiceMqHelper.submitVehicleInvoice2MQ(vehicleInvoices);
    }

    /**
     * Only records in underway or submit status are examined, and only when they are
     * all-electronic or have an LyServer or "4" issue source. Every other record returns false
     * without any query.
     */
    public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
        // 判断是否为“异步开票中”
        if (!IssueStatusEnum.underway.getCode().equals(invoice.getString("issuestatus"))
                && !IssueStatusEnum.submit.getCode().equals(invoice.getString("issuestatus"))) {
            return false;
        }
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                || EquipmentType.isLyServer(invoice.getString("issuesource"))
                || "4".equals(invoice.getString("issuesource"))) {
            // A row in sim_async_issue_invoice with the same order number counts as issuing still
            // in progress.
            boolean exists = QueryServiceHelper.exists("sim_async_issue_invoice",
                    new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
            if (exists) {
                return true;
            }
            // 如果是全电增值税票 判断invoiceno 是否已经开票完成
            if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                return false;
            }
            // From here only all-electronic invoices remain; without an invoice number there is
            // nothing to match against a file record.
            String invoiceNo = invoice.getString("invoiceno");
            if (StringUtils.isBlank(invoiceNo)) {
                return false;
            }
            // A null result means no file exists for this number, so the method falls through to
            // return false.
            DynamicObject invoiceFile = QueryServiceHelper.queryOne("sim_vatinvoice_file", "orderno",
                    new QFilter("invoiceno", "=", invoiceNo).toArray());
            if (invoiceFile != null) {
                //批量开票中，修改开票结果为成功
                if (invoice.getString("orderno").equals(invoiceFile.getString("orderno"))) {
                    // The file belongs to this very order, so the issue is treated as finished: ok
                    // is saved and true is returned, which still makes checkBatchData reject the
                    // record.
                    updateInvoiceIssueStatus(invoice, IssueStatusEnum.ok.getCode());
                    return true;
                }
                // 单独开票，在此判断是否为“发票号码”已存在
                QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", invoiceNo)
                        .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                        .and("issuesource", "in", new String[]{"13", "12"})
                        .and("id", "!=", invoice.get("id"));
                // Another record already issued with this number from source 13 or 12 exists. The
                // number and issue time are cleared only on this in-memory object, not saved, and
                // false lets issuing continue.
                if (QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray())) {//判断是否存在已开票结果
                    invoice.set("invoiceno", "");
                    invoice.set("issuetime", null);
                    return false;
                }
                // The file points at a different order and no matching issued record exists, so
                // failed is saved and the record is still reported as busy.
                updateInvoiceIssueStatus(invoice, IssueStatusEnum.failed.getCode());
                return true;
            }
        }
        return false;
    }

    /**
     * Saves through a new object carrying only id and status fields, so the caller's invoice
     * object is not changed in memory. Save errors are logged and swallowed, so callers' results
     * never depend on the save succeeding.
     */
    private static void updateInvoiceIssueStatus(DynamicObject invoice, String issueStatus) {
        try {
            DynamicObject updateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            updateInvoice.set("id", invoice.getPkValue());
            updateInvoice.set("issuestatus", issueStatus);
            if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                String invoiceStatus = invoice.getString("invoicestatus");
                // invoicestatus is set to "0" only for an ok status and only when the record has
                // none.
                if (StringUtils.isBlank(invoiceStatus)) {
                    updateInvoice.set("invoicestatus", "0");
                }
            }
            SaveServiceHelper.update(updateInvoice);
        } catch (Exception e) {
            LOGGER.error("设置开票状态失败" + e.getMessage(), e);
        }
    }
}
