/*
 * Routes the invoice query list's toolbar clicks, hyperlink clicks, dialog returns and
 * confirmation answers to static methods of InvoiceQueryControl and InvalidInvoiceControl. It
 * passes the plugin itself so those methods can reach the list's view and page cache. The plugin
 * keeps no fields of its own. The one value shared across calls is the "fileType" page cache
 * entry, which is read when the tax bureau login form closes.
 */
package kd.imc.sim.formplugin.issuing;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * 发票查询列表：按钮、超链接和弹窗返回交给 InvoiceQueryControl
 */
public class InvoiceQueryListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent e) {
        // Each toolbar key maps to exactly one control call, and an unknown key falls to default
        // and does nothing. The print buttons pass "0" for the plain action and "1" for the
        // matching select variant.
        switch (e.getItemKey()) {
            case "resend":
                InvoiceQueryControl.reSend(this);
                break;
            case "export":
                InvoiceQueryControl.export(this);
                break;
            case "invoiceimport":
                InvoiceQueryControl.invoiceImport(this);
                break;
            case "invoicesync":
                InvoiceQueryControl.invoicesync(this);
                break;
            case "download":
                InvoiceQueryControl.download(this);
                break;
            case "invprint":
                InvoiceQueryControl.invPrint(this, "0");
                break;
            case "invprintselect":
                InvoiceQueryControl.invPrint(this, "1");
                break;
            case "listprint":
                InvoiceQueryControl.listPrint(this, "0");
                break;
            case "listprintselect":
                InvoiceQueryControl.listPrint(this, "1");
                break;
            case "abolish":
                InvoiceQueryControl.listAbolish(this);
                break;
            case "elecprint":
                InvoiceQueryControl.elecPrint(this);
                break;
            case "callback":
                InvoiceQueryControl.callback(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Every hyperlink click in the list goes to the same handler, whichever column was
        // clicked.
        InvoiceQueryControl.handleHyperLinkClick(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 选择文件类型后下载；登录电子税局后按暂存的文件类型继续下载
        if ("sim_choose_invoice_type".equals(e.getActionId()) && e.getReturnData() != null) {
            InvoiceQueryControl.downloadAllEleFile(this, (String) e.getReturnData());
        } else if (AllEleServiceHelper.LOGIN_FORM.equals(e.getActionId()) && getPageCache().get("fileType") != null) {
            InvoiceQueryControl.downloadAllEleFile(this, getPageCache().get("fileType"));
        } else if (InvalidInvoiceControl.MSG_INV_ABOLISH.equals(e.getActionId()) && e.getReturnData() != null) {
            InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(this, e.getReturnData());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 确认冲销应收后打开作废弹窗
        if (InvalidInvoiceControl.CANCEL_OR_RED_AR_INVOICE.equals(e.getCallBackId())) {
            // True is passed only when the user answered Yes. Any other result, including closing
            // the box, passes false.
            InvoiceQueryControl.abolishWithArInvoice(this, e.getResult() == MessageBoxResult.Yes);
        }
    }
}
