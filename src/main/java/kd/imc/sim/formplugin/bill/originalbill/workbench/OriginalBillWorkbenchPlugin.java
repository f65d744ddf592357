/*
 * Routes the invoicing workbench's custom control events, confirmation answers and closed-dialog
 * results to event classes and helpers. Custom events are dispatched by event-name prefix, and
 * preview events are further split on the workbenchtype page-cache value. Confirmation callbacks
 * read data staged earlier in the page cache and act only on Yes. The one exception is data_save,
 * which clears being_save_bill whatever the answer. The discount dialog opened from one callback
 * reports back through closedCallBack, and its result is pushed to the custom control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 开票工作台：按事件前缀把自定义控件事件交给对应的事件类
 */
public class OriginalBillWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        if (event.startsWith("bill/")) {
            new BillTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("process/")) {
            // Every process/ event goes to the split processing handler; there are no separate
            // positive and negative prefixes here.
            new BillSplitProcessTabCustomEvent().customEvent(this, e);
        } else if (event.startsWith("preview/")) {
            // 部分开票（按拆分规则处理）工作台的预览页
            if ("partiallyopen".equals(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "workbenchtype"))) {
                new BillSplitPreviewTabCustomEvent().customEvent(this, e);
            } else {
                new BillPreviewTabCustomEvent().customEvent(this, e);
            }
        } else {
            new BillCommonCustomEvent().customEvent(this, e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The answer is computed once because data_save must clean up on either answer, while the
        // other cases act only on Yes.
        boolean yes = e.getResult() == MessageBoxResult.Yes;
        switch (e.getCallBackId()) {
            case "workbrach_checkout":
            // Both callback ids close the workbench when the answer is Yes.
            case "bill/mergebill":
                if (yes) {
                    getView().close();
                }
                break;
            case "data_save":
                if (yes) {
                    JSONObject jsonArs = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "saveDataJsonArs"));
                    // Rebuilds the invoices from the JSON staged under saveDataJsonArs, grouped by
                    // key, and saves them.
                    Map<String, List<DynamicObject>> invoices = BillProcessTabUtil.json2Array(this, jsonArs);
                    BillProcessTabUtil.saveInvoiceData(invoices);
                }
                // Runs after Yes and No alike, so on this path being_save_bill is always removed
                // once the save prompt closes.
                getPageCache().remove("being_save_bill");
                break;
            case "process/nextStep":
                if (yes) {
                    // The step argument is the value staged under the same key as the callback id.
                    BillSplitWorkBenchUtil.processNextStep(this, AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "process/nextStep"));
                }
                break;
            case "sim_process_discounttip":
                if (yes) {
                    // Deserializes the staged sim_process_discount map as the dialog's parameters.
                    // Closing that dialog returns through closedCallBack with action id
                    // process/specifiedDiscount.
                    ViewUtil.openDialog(this, SerializationUtils.fromJsonString(
                            AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "sim_process_discount"), Map.class),
                            "sim_process_discount", "process/specifiedDiscount");
                }
                break;
            case "onlypositive":
                if (yes) {
                    // Reads the staged onlypositive map with getBigObject rather than
                    // getPageCacheVal, and sends it to the control as a bill/mergebill event.
                    AbstractBillWorkbenchCustomEvent.updateCustomControl(this,
                            SerializationUtils.fromJsonString(getPageCache().getBigObject("onlypositive"), Map.class), "bill/mergebill");
                }
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // The instanceof test also rejects null, so a dialog closed without a result map sends
        // nothing.
        if ("process/specifiedDiscount".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            AbstractBillWorkbenchCustomEvent.updateCustomControl(this, (Map<String, Object>) e.getReturnData(), "process/specifiedDiscount");
        }
    }
}
