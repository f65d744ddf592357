/*
 * Routes the reverse workbench form's custom control events by name. Event names starting with
 * reverseBill/ go to BillReverseCustomEvent, and every other name goes to
 * BillReverseReIssueResultCustomEvent. When the page's data is first created, the billIds show
 * parameter is stored in the page cache as a string, so the result event can read it later.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse;

import java.util.EventObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event.BillReverseReIssueResultCustomEvent;

/**
 * 逆向（红冲/作废重开）工作台：按事件前缀把自定义控件事件交给对应的事件类
 */
public class OriginalBillReverseWorkbenchPlugin extends AbstractFormPlugin {

    /**
     * 打开开票结果页面时传入的重开单（billIds）放入页面缓存，供开票结果事件读取（逆向工作台的缓存值不编码），并标记工作台类型
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object billIds = getView().getFormShowParameter().getCustomParam("billIds");
        if (billIds != null) {
            getPageCache().put("billIds", billIds.toString());
            // The workbench type is marked only when billIds was passed, so a page opened without
            // it has no workbenchtype entry in its cache.
            AbstractBillWorkbenchCustomEvent.putPageCache(this, "workbenchtype", "reverseworkbench");
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (e.getEventName().startsWith("reverseBill/")) {
            new BillReverseCustomEvent().customEvent(this, e);
        } else {
            // Any event without the prefix falls to the reissue-result handler, including names
            // that neither handler recognises.
            new BillReverseReIssueResultCustomEvent().customEvent(this, e);
        }
    }
}
