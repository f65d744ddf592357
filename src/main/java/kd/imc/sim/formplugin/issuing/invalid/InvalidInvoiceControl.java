/*
 * Supports reissuing voided invoices and reporting void results. checkInvalidData decides whether
 * an invoice may be reissued. getReIssueInvoice then returns the reissue copy: it either reuses
 * the record linked through the original's reorderno, or has newReIssueInvoice build a fresh copy,
 * save it and write the link back in one transaction. Because that link is saved on the original,
 * repeated calls return the same copy instead of creating another.
 * handlerInvalidSuccessOrErrorReturn separately turns a JSON void result into a confirmation
 * dialog.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.service.InvoiceCheckService;

public class InvalidInvoiceControl {
    private static final Log logger = LogFactory.getLog(InvalidInvoiceControl.class);

    /**
     * Callback id passed to both dialogs opened in handlerInvalidSuccessOrErrorReturn.
     */
    public static final String MSG_INV_ABOLISH = "msg_inv_abolish";

    public static final String CANCEL_OR_RED_AR_INVOICE = "cancelOrRedArInvoice";

    /**
     * 获取重开的发票数据
     *
     * @param invoiceDynamicObject
     * @param belongNo
     */
    public static DynamicObject getReIssueInvoice(DynamicObject invoiceDynamicObject, String belongNo) {
        DynamicObject newReIssueInvoice;
        // 判断重开发票池是否存在发票
        String reOrderNo = invoiceDynamicObject.getString("reorderno");
        // An empty reorderno means no copy has been linked to this invoice yet.
        if (StringUtils.isEmpty(reOrderNo)) {
            // 不存在就直接复制
            newReIssueInvoice = newReIssueInvoice(invoiceDynamicObject, belongNo);
        } else {
            // 存在就直接从发票池中获取
            QFilter invoiceFilter = new QFilter("orderno", "=", invoiceDynamicObject.get("reorderno"));
            // Only the id is loaded to test existence; the full record is then loaded by primary
            // key.
            DynamicObject reIssueInvoice = BusinessDataServiceHelper
                    .loadSingle("sim_vatinvoice", "id", invoiceFilter.toArray());
            // 取不到重开的发票时重新复制
            if (reIssueInvoice == null) {
                // A link whose orderno is no longer found falls back to copying, and the new copy
                // overwrites the link.
                newReIssueInvoice = newReIssueInvoice(invoiceDynamicObject, belongNo);
            } else {
                newReIssueInvoice = BusinessDataServiceHelper.loadSingle(reIssueInvoice.getPkValue(), "sim_vatinvoice");
            }
        }
        return newReIssueInvoice;
    }

    /**
     * 复制并保存发票数据
     *
     * @param invoiceDynamicObject
     * @param belongNo
     * @return
     */
    private static DynamicObject newReIssueInvoice(DynamicObject invoiceDynamicObject, String belongNo) {
        // Parameters are validated before anything is copied or saved, and any non-empty message
        // aborts with that text.
        String errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, true);
        if (!StringUtils.isEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
        DynamicObject newReIssueInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(invoiceDynamicObject, newReIssueInvoice);
        newReIssueInvoice.set("orgid", invoiceDynamicObject.get("orgid"));
        if (logger.isInfoEnabled()) {
            logger.info("copyNewReIssueInvoice_" + newReIssueInvoice.getString("salertaxno"));
        }
        // A billno is generated only when the source has none, as ZF_ plus the current org id plus
        // a batch number. Otherwise the copied billno is kept.
        if (StringUtils.isEmpty(invoiceDynamicObject.getString("billno"))) {
            newReIssueInvoice.set("billno",
                    String.format("ZF_%d_%s", RequestContext.get().getOrgId(), UUID.getBatchNumber()));
        }

        // This fresh orderno is both the copy's key and the value written to the original's
        // reorderno, which getReIssueInvoice looks up on later calls.
        String reOrderNo = UUID.next();
        // 新发票的orderno为重开发票池的orderno
        newReIssueInvoice.set("orderno", reOrderNo);
        // Issue identifiers and times are cleared and the issue status is reset, so the copy
        // starts as an unissued invoice.
        newReIssueInvoice.set("invoicecode", "");
        newReIssueInvoice.set("invoiceno", "");
        newReIssueInvoice.set("issuetime", "");
        newReIssueInvoice.set("invaliddate", "");
        newReIssueInvoice.set("issuestatus", IssueStatusEnum.none.getCode());
        newReIssueInvoice.set("batchbelong", belongNo);
        newReIssueInvoice.set("billdate", new Date());
        newReIssueInvoice.set("createtime", new Date());
        newReIssueInvoice.set("buyertype", "5");
        newReIssueInvoice.set("thirdserialno", "");
        // 保存原票据跟新票据
        try (TXHandle requiredHandle = TX.required()) {
            try {
                ImcSaveServiceHelper.save(newReIssueInvoice);
                invoiceDynamicObject.set("reorderno", reOrderNo);
                invoiceDynamicObject.set("reissuestatus", "2");
                ImcSaveServiceHelper.save(invoiceDynamicObject);
            } catch (Exception e) {
                // 事务回滚
                requiredHandle.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return newReIssueInvoice;
    }

    /**
     * 校验发票状态
     *
     * @param invoiceDynamicObject
     */
    public static void checkInvalidData(DynamicObject invoiceDynamicObject) {
        // Checks run in this order and the first failure throws. Only invoicestatus "6" passes,
        // abolishtype "1" is rejected, reissuestatus "1" means the invoice was already reissued,
        // and invoices from the receivable issue bill source must be reissued there.
        if (!"6".equals(invoiceDynamicObject.getString("invoicestatus"))) {
            throw new KDBizException(ResManager.loadKDString("状态为“作废”的发票才能重开。", "InvalidInvoiceControl_0", "imc-sim-service", new Object[0]));
        }
        if ("1".equals(invoiceDynamicObject.getString("abolishtype"))) {
            throw new KDBizException(ResManager.loadKDString("请选择“数据来源”为非“空白作废”状态的数据进行重开。", "InvalidInvoiceControl_1", "imc-sim-service", new Object[0]));
        }
        if ("1".equals(invoiceDynamicObject.get("reissuestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码“ %s ”已重开，不可继续重开。", "InvalidInvoiceControl_2", "imc-sim-service", new Object[0]),
                    invoiceDynamicObject.getString("invoiceno")));
        }
        if (CallbackHelperUtil.isFromArIssueBill(invoiceDynamicObject.getString("systemsource"))) {
            throw new KDBizException(ResManager.loadKDString("“应收开票单”开具的发票，请到“应收开票单”进行重开。", "InvalidInvoiceControl_3", "imc-sim-service", new Object[0]));
        }
    }

    /**
     * 判断返回的作废是否成功
     * <p>
     * { "success": "1", "defeat": "1", "errmsg": "作废失败。【输入的作废原因应定义为DXP字典“WFYY.22”，实际内容为：“（TESTASDF）”】" }
     *
     * @param plugin
     * @param returnData
     */
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        // The string form of returnData must be JSON with numeric success and defeat fields, or
        // parsing throws.
        JSONObject objMsg = JSONObject.parseObject(returnData.toString());
        Integer success = Integer.parseInt(objMsg.getString("success"));
        Integer defeat = Integer.parseInt(objMsg.getString("defeat"));
        // success is shown as the total and success - defeat as the succeeded count. For example,
        // success 3 and defeat 1 shows 3 voided, 2 succeeded and 1 failed.
        if (defeat == 0) {
            ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString("本次共作废%1$s张发票：成功%2$s张，失败%3$s张。", "InvalidInvoiceControl_4", "imc-sim-service", new Object[]{}), success, success - defeat, defeat), MSG_INV_ABOLISH);
        } else {
            // When any void failed, a confirm dialog is shown with cancel and confirm labels, and
            // errmsg is passed along with it.
            String errMsg = objMsg.getString("errmsg");
            ViewUtil.openConfirm(MSG_INV_ABOLISH, String.format(ResManager.loadKDString("本次共作废%1$s张发票：成功%2$s张，失败%3$s张。", "InvalidInvoiceControl_4", "imc-sim-service", new Object[]{}), success, success - defeat, defeat), plugin, ResManager.loadKDString("取消", "InvalidInvoiceControl_5", "imc-sim-service", new Object[]{}), ResManager.loadKDString("确认", "InvalidInvoiceControl_6", "imc-sim-service", new Object[]{}), errMsg);
        }
    }

}
