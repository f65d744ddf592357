/*
 * Handles the OK button of a dialog that syncs one invoice. It reads the device, terminal, invoice
 * code, invoice number and invoice type fields, adds the current request's org id, passes them all
 * to InvoiceSyncControl.codeSync and shows the returned string as a message.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;

/**
 * 发票同步弹窗：按设备、发票代码号码同步一张发票
 */
public class InvoiceSyncDialogPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // btnok is the only click listener registered, so click never receives another key.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            IDataModel model = getModel();
            String message = InvoiceSyncControl.codeSync((String) model.getValue("devno"), (String) model.getValue("terminalno"),
                    (String) model.getValue("invoicecode"), (String) model.getValue("invoiceno"),
                    (String) model.getValue("invoicetype"), RequestContext.get().getOrgId());
            getView().showMessage(message);
        }
    }
}
