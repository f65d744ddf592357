/*
 * Handles the reverse workbench's reissue-result tab: it shows the issue results for the bills
 * whose ids are cached under billIds, resubmits chosen invoices for issuing, and prints paper
 * invoices. Every event first needs that billIds cache entry, and only the result display turns
 * its errors into a notification.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.BillIssueResultTabCustomEventUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.WorkbenchPrintUtil;

/**
 * 逆向工作台 - 重开开票结果 自定义事件
 */
public class BillReverseReIssueResultCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static Log LOGGER = LogFactory.getLog(BillIssueResultTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs eventKey) {
        // 事件
        String event = eventKey.getEventName();
        // 参数
        String params = eventKey.getEventArgs();
        // Checked before the switch, so even events that do not use billIds throw when it is
        // blank.
        String billIds = that.getPageCache().get("billIds");
        if (StringUtils.isBlank(billIds)) {
            throw new KDBizException(ResManager.loadKDString("查看开票结果“BillIds”不能为空。", "BillReverseReIssueResultCustomEvent_0", "imc-sim-service", new Object[0]));
        }

        switch (event) {
            case "issue/showDetail":
                buildResult(that,billIds);
                break;
            case "issue/reIssue":
                // 重新开票
                DynamicObject[] invObjs = BillIssueResultTabCustomEventUtil.getInvObjsByInvId(params);
                List<DynamicObject> updateObjs = new ArrayList<>(invObjs.length);
                // Each update object is a fresh sim_vatinvoice that carries only the id and the
                // submit issue status.
                for (DynamicObject invObj : invObjs) {
                    DynamicObject obj = BusinessDataServiceHelper
                            .newDynamicObject("sim_vatinvoice");
                    obj.set("id", invObj.getLong("id"));
                    obj.set("issuestatus", IssueStatusEnum.submit.getCode());
                    updateObjs.add(obj);
                }
                // Statuses are saved before the invoices are sent to the queue, so if the update
                // throws nothing is queued; errors in this branch are not caught, unlike
                // showDetail.
                ImcSaveServiceHelper.update(updateObjs);
                IssueInvoiceMqHelper.submitInvoice2MQ(invObjs);
                // The notification stays for 3000 ms.
                that.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票", "BillReverseReIssueResultCustomEvent_1", "imc-sim-service", new Object[0]), Integer.valueOf(3000));
                break;
            case "issue/paperInvPrint":
                // 发票打印
                DynamicObject[] printInvObjs = BillIssueResultTabCustomEventUtil.getInvObjsByInvId(params);
                WorkbenchPrintUtil.dealInvPrint(that, printInvObjs);
                break;
            default:
                break;
        }
    }

    private void buildResult(AbstractFormPlugin that,String billIds) {

        // Failures are logged, shown as an error notification and reported to the front end as an
        // error update for issue/showDetail instead of propagating.
        try {
            Map<String, Object> rMap = BillIssueResultTabCustomEventUtil.buildWorkBenchReverseIssuesResult(billIds);
            updateCustomControl(that, rMap,"issue/showDetail");
        } catch (Exception e) {
            LOGGER.error("逆向工作台构建开票结果报错", e);
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, null,"issue/showDetail");
        }
    }
}
