/*
 * Sends the delete button of the pending-invoice list, and the confirmation of the
 * "issuedInvoiceListDelete" message box, to one WaitInvoiceControl instance, passing this plugin
 * as context.
 */
package kd.imc.sim.formplugin.invoicebatch;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;

/**
 * 待开发票列表：删除及已开发票确认交给 WaitInvoiceControl
 */
public class WaitInvoiceListPlugin extends AbstractListPlugin {

    /**
     * One control instance per plugin serves both the delete click and the later confirmation
     * callback.
     */
    private final WaitInvoiceControl control = new WaitInvoiceControl();

    @Override
    public void itemClick(ItemClickEvent e) {
        if ("delete".equals(e.getItemKey())) {
            control.deleteWaitInvoice(this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer to that callback id submits; any other answer or callback id does
        // nothing.
        if ("issuedInvoiceListDelete".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            control.submitIssueMQ(this, e.getCallBackId());
        }
    }
}
