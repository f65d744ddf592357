/*
 * Handles the custom events sent from the issue-result tab of the original-bill workbench, each
 * carrying an invoice-id string that BillIssueResultTabCustomEventUtil loads into invoice objects.
 * customEvent picks the action by event name. Showing results builds a result map and pushes it to
 * the custom control. Re-issuing resets invoices that are not yet issued to submitted, queues them
 * and then shows the results again. Paper printing hands the loaded invoices to
 * WorkbenchPrintUtil. Errors while building results are logged, shown to the user and reported to
 * the control as an error for the same event.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.BillIssueResultTabCustomEventUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.WorkbenchPrintUtil;

/**
 * 原始单据工作台 - 开票结果 自定义事件。
 * 事件参数为发票id（JSON 数组或逗号分隔，即提交开票返回的 blueinvoiceid / invoiceIds）
 */
public class BillIssueResultTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillIssueResultTabCustomEvent.class);

    /**
     * 查看开票结果
     */
    public static final String SHOW_DETAIL = "issue/showDetail";

    /**
     * 重新开票
     */
    public static final String RE_ISSUE = "issue/reIssue";

    /**
     * 纸票打印
     */
    public static final String PAPER_INV_PRINT = "issue/paperInvPrint";

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // The argument string is passed on without parsing. Event names other than the three
        // constants reach the default branch and are ignored.
        String event = e.getEventName();
        String params = e.getEventArgs();
        switch (event) {
            case SHOW_DETAIL:
                showDetail(that, params);
                break;
            case RE_ISSUE:
                reIssue(that, params);
                break;
            case PAPER_INV_PRINT:
                // Printing loads the invoices itself and is not wrapped in the try/catch that
                // showDetail uses, so an exception from loading or printing propagates out of
                // customEvent.
                WorkbenchPrintUtil.dealInvPrint(that, BillIssueResultTabCustomEventUtil.getInvObjsByInvId(params));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the result map from the invoices for the given ids and sends it to the custom control
     * under SHOW_DETAIL. Any exception along the way is logged and its message shown, and an error
     * update with no data is sent for the same event instead.
     */
    private void showDetail(AbstractFormPlugin that, String invoiceIds) {
        try {
            Map<String, Object> resultMap = BillIssueResultTabCustomEventUtil.buildIssuesResult(
                    BillIssueResultTabCustomEventUtil.getInvObjsByInvId(invoiceIds));
            updateCustomControl(that, resultMap, SHOW_DETAIL);
        } catch (Exception ex) {
            LOGGER.error("工作台构建开票结果报错", ex);
            that.getView().showErrorNotification(ex.getMessage());
            updateCustomControlError(that, null, SHOW_DETAIL);
        }
    }

    /**
     * 未开具成功的发票置为已提交后重新提交开票，再刷新开票结果
     */
    private void reIssue(AbstractFormPlugin that, String invoiceIds) {
        DynamicObject[] invoices = BillIssueResultTabCustomEventUtil.getInvObjsByInvId(invoiceIds);
        List<DynamicObject> submitInvoices = new ArrayList<>(invoices.length);
        List<DynamicObject> updateObjs = new ArrayList<>(invoices.length);
        // Invoices whose issuestatus is already ok are skipped. Every other invoice gets a new
        // sim_vatinvoice object with only id and the submit status set, for the status update. The
        // full invoice goes to the submission list.
        for (DynamicObject invoice : invoices) {
            if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            obj.set("id", invoice.getLong("id"));
            obj.set("issuestatus", IssueStatusEnum.submit.getCode());
            updateObjs.add(obj);
            submitInvoices.add(invoice);
        }
        // When every invoice is already issued, or the ids load no invoices at all, only a tip is
        // shown and nothing is updated or queued.
        if (submitInvoices.isEmpty()) {
            that.getView().showTipNotification(ResManager.loadKDString("没有需要重新开票的发票。",
                    "BillIssueResultTabCustomEvent_0", "imc-sim-service"));
            return;
        }
        // The status update is persisted first and the invoices are sent to the message queue
        // afterwards. The success tip is shown for 3000 ms. The results are then rebuilt from the
        // original id string, so invoices that were already issued still appear in them.
        ImcSaveServiceHelper.update(updateObjs);
        IssueInvoiceMqHelper.submitInvoice2MQ(submitInvoices.toArray(new DynamicObject[0]));
        that.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票", "BillIssueResultTabCustomEvent_1",
                "imc-sim-service"), 3000);
        showDetail(that, invoiceIds);
    }
}
