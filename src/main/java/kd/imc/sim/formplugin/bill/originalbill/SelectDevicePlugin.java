/*
 * Device selection dialog. On bind it fills in the device, terminal, account and quota. On OK it
 * returns the chosen values to its opener as a map and closes. The opener receives that map in its
 * closed callback.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

/**
 * 选择开票设备：打开时带出设备、终端、账号与额度，确定时把所选返回给列表
 */
public class SelectDevicePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        SelectDeviceUtil.initSelectDeviceView(this);
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // The map's keys are is2MQ, always TRUE, then the device number from jqbh, the
            // terminal, the account and the two merge flags, all read from the model as they
            // stand.
            Map<String, Object> returnData = new HashMap<>(8);
            returnData.put("is2MQ", Boolean.TRUE);
            returnData.put("deviceNo", getModel().getValue("jqbh"));
            returnData.put("terminalNo", getModel().getValue("terminalno"));
            returnData.put("account", getModel().getValue("account"));
            returnData.put("isMergeBill", getModel().getValue("ismergebill"));
            returnData.put("isMergeBillDetail", getModel().getValue("ismergebilldetail"));
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }
}
