/*
 * Handles the single-invoice form by passing lifecycle, field, custom-control, button and callback
 * events to static methods of the CreateInvoice*Control classes. afterCreateNewData initializes a
 * fresh blue invoice only when none of the opening parameters is present. Otherwise afterBindData
 * fills the form from the first parameter found. The page cache flag "has_change_issue_type" links
 * afterBindData and propertyChanged, so the issue type change made while loading a red invoice is
 * ignored once instead of opening the red-invoice dialog.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.model.TailCheckResult;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCopyControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEditControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceRedControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceScanControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.issuing.helper.TailDifferenceHelper;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * 单张开票：明细在自定义控件（html）中录入，事件交给 CreateInvoice*Control 处理
 */
public class CreateInvoicePlugin extends AbstractFormPlugin {

    /**
     * These custom parameters mean the form was opened from an existing source; afterBindData
     * checks them in the same order.
     */
    private static final String[] OPEN_PARAMS = {"redInvoiceFid", "copyIssueId", "invoiceBatchShowFid", "scanInvoiceId", "reIssueInvoiceId"};

    @Override
    public void afterCreateNewData(EventObject e) {
        // If any one is present, fresh-data initialization is skipped because afterBindData fills
        // the form from that source.
        for (String param : OPEN_PARAMS) {
            if (getView().getFormShowParameter().getCustomParam(param) != null) {
                return;
            }
        }
        CreateInvoiceControl.normalBlueInvoiceInitData(this);
        // Sale info comes from the org of the view; seller fields are initialized only when it is
        // found.
        SaleInfo saleInfo = CreateInvoiceBaseControl.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this), getView());
        if (saleInfo != null) {
            CreateInvoiceBaseControl.initSellerData(this, saleInfo, false);
        }
        // The invoice type handler runs on the value now in the model so that dependent settings
        // match the default, then all-electronic setup and the drawer follow.
        CreateInvoiceBaseControl.changeInvoiceType((String) getModel().getValue("invoicetype"), this);
        CreateInvoiceEInvoiceControl.initAllEInvoice(this, true, null, null);
        CreateInvoiceControl.initDrawer(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        // This is an else-if chain, so only the first parameter found is used, in the order red,
        // copy, batch, scan, reissue.
        if (parameter.getCustomParam("redInvoiceFid") != null) {
            // 红冲打开时开票类型由代码置为负数，不弹红字窗口
            getPageCache().put("has_change_issue_type", "yes");
            CreateInvoiceRedControl.initRedInvoice(this, parameter.getCustomParam("redInvoiceFid"));
        } else if (parameter.getCustomParam("copyIssueId") != null) {
            CreateInvoiceCopyControl.initCopyIssueView(this, parameter.getCustomParam("copyIssueId"), getModel());
        } else if (parameter.getCustomParam("invoiceBatchShowFid") != null) {
            CreateInvoiceControl.batchJumpShowView(parameter.getCustomParam("invoiceBatchShowFid"), this);
        } else if (parameter.getCustomParam("scanInvoiceId") != null) {
            CreateInvoiceScanControl.initScanInvoice(parameter.getCustomParam("scanInvoiceId"), this, getView());
        } else if (parameter.getCustomParam("reIssueInvoiceId") != null) {
            // 作废重开
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("reIssueInvoiceId"), "sim_vatinvoice");
            // The source invoice is checked before the reissue copy is built with a new batch
            // number; "REISSUE_INVALID" marks the page, and the view is bound from the copy's
            // orderno and the source pk.
            InvalidInvoiceControl.checkInvalidData(invoice);
            DynamicObject reIssueInvoice = InvalidInvoiceControl.getReIssueInvoice(invoice, UUID.getBatchNumber());
            getPageCache().put("REISSUE_INVALID", "1");
            CreateInvoiceControl.bindViewFromReIssue(reIssueInvoice.getString("orderno"), invoice.getPkValue(), this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read; the invoicetype and taxedtype cases cast
        // its new value to String.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "specialtype":
                CreateInvoicePropertyChangeControl.changeSpecialType(this, e);
                break;
            case "orgid":
                CreateInvoicePropertyChangeControl.changeOrg(this, e);
                break;
            case "invoicetype":
                CreateInvoiceBaseControl.changeInvoiceType((String) newValue, this);
                break;
            case "taxedtype":
                CreateInvoiceControl.changeZsff((String) newValue, this, getView());
                break;
            case "issuetype":
                // 代码回写开票类型时已置标记：跳过这一次变更
                if ("yes".equals(getPageCache().get("has_change_issue_type"))) {
                    // Clearing the flag means only one change is skipped, and later user changes
                    // go through the normal path.
                    getPageCache().put("has_change_issue_type", "");
                    break;
                }
                // The old value is stored for every user-made change, whether or not the new type
                // is red.
                getPageCache().put("issue_type_old_value", (String) e.getChangeSet()[0].getOldValue());
                // The dialog opens only for the red type code, and its close event returns with
                // the action id "callback_sim_input_red_invoice", which closedCallBack passes on.
                if (IssueType.RED_INVOICE.getTypeCode().equals(newValue)) {
                    ViewUtil.openDialog(this, null, "sim_input_red_invoice", "callback_sim_input_red_invoice");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The raw argument string from the custom control goes unchanged to each handler.
        String args = e.getEventArgs();
        switch (e.getEventName()) {
            case "putItemsCacheFromArs":
                CreateInvoiceBaseControl.putItemsCacheFromArs(args, this);
                break;
            case "queryGoods":
                CreateInvoiceControl.queryGoods(args, this);
                break;
            case "queryLikeGoodsByName":
                CreateInvoiceControl.queryLikeGoodsByName(this, args);
                break;
            case "queryBuyerTitle":
                // Buyer title lookups also get the event key and page id.
                CreateInvoiceControl.queryBuyerTitle(args, e.getKey(), this, getView().getPageId());
                break;
            case "updateBuyerTaxNo":
                // The key "salernamediy" sends the update to the seller fields; any other key
                // updates the buyer fields.
                if ("salernamediy".equals(e.getKey())) {
                    CreateInvoiceControl.updateBuyerTaxNo(args, this, "salertaxno", "salername");
                } else {
                    CreateInvoiceControl.updateBuyerTaxNo(args, this, "buyertaxno", "buyername");
                }
                break;
            case "getDiscount":
                CreateInvoiceControl.getDiscount(args, this);
                break;
            case "addDeduction":
                CreateInvoiceControl.addDeduction(args, this);
                break;
            case "queryDeductionedAmount":
                CreateInvoiceControl.queryDeductionedAmount(this, args);
                break;
            case "fixTaxDiff":
                CreateInvoiceControl.fixTaxDiff(this, args);
                break;
            case "checkTailDifference":
                // Items are taken out of the arguments by getItemsArs and parsed as a JSON array;
                // a failed check only shows a notification.
                TailCheckResult result = TailDifferenceHelper.checkTailDifference(this,
                        JSONArray.parseArray(CreateInvoiceBaseControl.getItemsArs(args)));
                if (!result.isCheckSuccess()) {
                    getView().showErrorNotification(result.getFailDescription());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        switch (e.getItemKey()) {
            case "openinvoice":
                // Issuing starts with an empty extra-parameter map.
                CreateInvoiceControl.doIssueInvoice(this, new HashMap<>());
                break;
            case "btnflush":
                CreateInvoiceBaseControl.flushPageData(this);
                break;
            case "edit":
                CreateInvoiceEditControl.clickEdit(this);
                break;
            case "btnsave":
                // A new wait control is created on every save click.
                new CreateInvoiceWaitControl().batchEditSave(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Every close callback is passed on whatever its action id.
        CreateInvoiceViewCloseCallBackControl.handleCloseCallBack(this, e);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the next-code-number callback is handled; this form passes false, and
        // CreateInvoicePluginNew passes true.
        if (CreateInvoiceBaseControl.SET_NEXT_INVOICE_CODE_NO.equals(e.getName())) {
            CreateInvoiceControl.setNextInvoiceCodeNo(getView(), false);
        }
    }
}
