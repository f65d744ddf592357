package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseReIssueResultCustomEvent;

/**
 * 逆向（红冲/作废重开）工作台：按事件前缀把自定义控件事件交给对应的事件类
 */
public class OriginalBillReverseWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        if (e.getEventName().startsWith("reverseBill/")) {
            new BillReverseCustomEvent().customEvent(this, e);
        } else {
            new BillReverseReIssueResultCustomEvent().customEvent(this, e);
        }
    }
}
