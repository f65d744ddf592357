/*
 * Form plugin for the hotel invoicing page. When the page data is created, it copies the caller's
 * currentOrg and pks show parameters into the page cache. It forwards each custom control event to
 * BillCenterProcessCustomEvent.
 */
package kd.imc.sim.billcenter.workhotel;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.billcenter.workhotel.event.BillCenterProcessCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 账单中心酒店开票处理页面：把自定义控件事件交给 BillCenterProcessCustomEvent
 */
public class BillCenterHotelWorkbenchPlugin extends AbstractFormPlugin {

    /**
     * 打开页面时传入的组织（currentOrg）和所选账单（pks）放入页面缓存，供处理事件读取
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // String.valueOf stores the text null when no currentOrg parameter was passed.
        AbstractBillWorkbenchCustomEvent.putPageCache(this, "currentOrg", String.valueOf(customParams.get("currentOrg")));
        AbstractBillWorkbenchCustomEvent.putPageCache(this, "pks", JSONArray.toJSONString(customParams.get("pks")));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // A new handler is created for every event, so the handler itself keeps nothing between
        // events.
        new BillCenterProcessCustomEvent().customEvent(this, e);
    }
}
