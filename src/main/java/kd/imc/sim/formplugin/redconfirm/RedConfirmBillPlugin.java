/*
 * Lets the user pick the original blue invoice for a red confirmation bill. Clicking
 * originalinvoiceno opens the sim_vatinvoice list, and the close callback loads the first selected
 * row and hands it to RedConfirmBillHelper to fill the form.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字确认单：选择原蓝票后按原蓝票填充确认单
 */
public class RedConfirmBillPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("originalinvoiceno");
    }

    /**
     * Only originalinvoiceno is registered, so every click that reaches here comes from that
     * control.
     */
    @Override
    public void click(EventObject evt) {
        // 打开蓝票列表，选中后回调 sim_vatinvoice
        RedConfirmBillHelper.openListPage(this, null, "sim_vatinvoice", "sim_vatinvoice", null, null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        // Closing the list without a selection leaves the form unchanged.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Only the first selected row is used, and the callback's action id serves as the entity
        // name to load it from.
        RedConfirmBillHelper.initRedConfirmBillFromInvoice(this,
                BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), e.getActionId()), e.getActionId());
    }
}
