/*
 * Routes the all-electronic invoicing workbench's custom control events, toolbar clicks,
 * confirmation answers and closed-dialog results to tab-specific event classes. Custom events are
 * chosen by event-name prefix, toolbar items by key, and dialog callbacks by callback id or action
 * id. A new handler instance is created for each call, so anything carried between steps goes
 * through the page cache, such as the negativeBillDiffAllE flag. Match bills returned by a dialog
 * or a dispatched task are turned into sim_match_bill objects and saved through the negative-tab
 * handler.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;

/**
 * 全电开票工作台：按事件前缀把自定义控件事件、按钮和回调交给对应的事件类
 */
public class OriginalBillAllEWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only the toolbarap toolbar is wired, so clicks on any other toolbar never reach
        // itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        // Prefixes are tested in this order. A process/ event that is neither positive nor
        // negative, and any unknown name, falls through to the common handler.
        if (event.startsWith("bill/")) {
            new AllEBillTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("process/positive/")) {
            new AllEBillProcessPositiveTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("process/negative/")) {
            new AllEBillProcessNegativeTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("preview/positive/")) {
            new AllEBillPreviewPositiveTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("result/")) {
            new AllEBillIssueResultTabCustomEvent().customEvent(this, e);
        } else {
            new AllEBillCommonCustomEvent().customEvent(this, e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "nextstep_bill":
                new AllEBillTabCustomEvent().nextStep(this);
                break;
            case "issue_positive":
                new AllEBillPreviewPositiveTabCustomEvent().positiveIssue(this, true);
                break;
            case "nextstep_negative":
                new AllEBillProcessNegativeTabCustomEvent().nextStep(this, true);
                break;
            default:
                // Keys not listed above are acted on only if they start with prestep_. The whole
                // key, e.g. prestep_x, is passed on to positivePreStep.
                if (itemKey.startsWith("prestep_")) {
                    new AllEBillPreviewPositiveTabCustomEvent().positivePreStep(this, itemKey);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes ends here, so none of the callbacks below act on a refusal.
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        switch (e.getCallBackId()) {
            case "cancel_match":
                new AllEBillProcessNegativeTabCustomEvent().cancelMatch(this);
                break;
            case "negativeBillDiffAllE":
                // Records the Yes answer in the page cache under negativeBillDiffAllE, then runs
                // the negative next step again with true.
                getPageCache().put("negativeBillDiffAllE", "1");
                new AllEBillProcessNegativeTabCustomEvent().nextStep(this, true);
                break;
            case "onlypositive":
                // On this path mergeBill receives null as its second argument.
                new AllEBillTabCustomEvent().mergeBill(this, null);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // This check runs before the null test on return data, so this action reloads and saves
        // the match bill even when the dialog returns nothing. modifyId must be in the page cache
        // as a numeric id, otherwise Long.valueOf throws NumberFormatException.
        if ("process/negative/modifyMatchBill".equals(e.getActionId())) {
            String modifyId = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "modifyId");
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(modifyId), "sim_match_bill");
            new AllEBillProcessNegativeTabCustomEvent().saveMatchInvioce(this, Collections.singletonList(matchBill), true);
            return;
        }
        Object returnData = e.getReturnData();
        // Every other action needs data from the closed form, so a null return does nothing.
        if (returnData == null) {
            return;
        }
        switch (e.getActionId()) {
            case "specify":
                new AllEBillProcessNegativeTabCustomEvent().saveMatchInvioce(this, (List<DynamicObject>) returnData, true);
                break;
            case "chooseRedReason":
                // The returned red reason becomes the payload of an auto-match task dispatched
                // from this form. The task gets a localized title and the task class name.
                new AutoBillMatchTask().formDispatchTaskFromSim(this, returnData, ResManager.loadKDString("自动匹配", "OriginalBillAllEWorkbenchProcessPlugin_2", "imc-sim-formplugin"), AutoBillMatchTask.class.getName());
                break;
            case "dispatchTask":
                Map<String, Object> result = (Map<String, Object>) returnData;
                // Boolean.TRUE.equals treats a missing or non-Boolean success entry as failure,
                // and errMsg is then shown as a tip.
                if (!Boolean.TRUE.equals(result.get("success"))) {
                    getView().showTipNotification((String) result.get("errMsg"));
                    return;
                }
                List<DynamicObject> matchBills = new ArrayList<>(8);
                // Each matchBillList entry is a JSON string, rebuilt into a new sim_match_bill
                // together with its entry rows.
                for (String matchBillStr : (List<String>) result.get("matchBillList")) {
                    DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
                    DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
                    matchBills.add(matchBill);
                }
                // Unlike the specify and modifyMatchBill paths, these bills are saved with false
                // as the last argument.
                new AllEBillProcessNegativeTabCustomEvent().saveMatchInvioce(this, matchBills, false);
                break;
            default:
                break;
        }
    }
}
