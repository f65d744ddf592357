/*
 * Handles the newer single-invoice form, whose items are entry rows, by passing events to the
 * CreateInvoice*NewControl helpers. afterCreateNewData either loads a copy source and stops, or
 * sets up a new blue invoice plus, for all-electronic or electronic-paper types, the credit quota.
 * afterBindData fills the view of a pending invoice. Field changes go to per-field handlers unless
 * the DOES_NOT_CHANGE cache key holds a value. Issue type and taxed type changes that ask for
 * confirmation are finished in confirmCallBack using old and new values read from the page cache.
 */
package kd.imc.sim.formplugin.issuing;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewChangeZSFSControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewCopyControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewEInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewEditControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewScanControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewWaitControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePluginNewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeNewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceRedControl;

/**
 * 单张开票（新）：明细在分录 items 中录入，事件交给 CreateInvoice*NewControl 处理
 */
public class CreateInvoicePluginNew extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object copyIssueId = parameter.getCustomParam("copyIssueId");
        // Opening from a copy skips all the initialization below, including the credit quota and
        // default scan items.
        if (copyIssueId != null) {
            CreateInvoiceNewCopyControl.initCopyIssueView(this, copyIssueId, getModel());
            return;
        }
        CreateInvoiceNewControl.normalBlueInvoiceInitData(this);
        // Seller data is built from the org of the view through TaxUtils, after the blue invoice
        // defaults are in place.
        CreateInvoiceNewBaseControl.initSellerData(this, TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this)), false);
        CreateInvoiceNewBaseControl.setElePaperLable(this);
        CreateInvoiceNewBaseControl.initSpecialType(this);
        CreateInvoiceNewBaseControl.initJqbhAccount(this);
        CreateInvoiceNewControl.initDrawer(this);
        // The taxation style is set from the invoice type now in the model, after the seller,
        // label, special type, jqbh account and drawer setup.
        CreateInvoiceNewBaseControl.initInvoiceTaxationStyle(this, (String) getModel().getValue("invoicetype"));
        // 授信额度只属于数电开票（数电票或数电纸票）
        if (InvoiceUtils.isAllEInvoice(getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
            CreateInvoiceNewControl.setCreditQuota(this);
        }
        // 扫描静态二维码进入
        if (parameter.getCustomParam("scanIssue") != null) {
            // Default items are inserted last, after all other initialization, only when
            // "scanIssue" is present.
            CreateInvoiceNewScanControl.insertDefaultItems(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 查看待开发票
        Object invoiceBatchShowFid = getView().getFormShowParameter().getCustomParam("invoiceBatchShowFid");
        if (invoiceBatchShowFid != null) {
            // Only a pending-invoice view is handled here: the data entity is loaded into the view
            // first, then all-electronic setup runs with false and the batch id.
            CreateInvoiceNewWaitControl.handleViewPurchase(this, getView(), getModel().getDataEntity(true), true);
            CreateInvoiceNewEInvoiceControl.initAllEInvoice(this, false, null, invoiceBatchShowFid);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While this cache key holds any value, every field change is ignored, so values set by
        // code do not trigger further handlers.
        if (getPageCache().get(CreateInvoicePropertyChangeNewControl.DOES_NOT_CHANGE) != null) {
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // The row index matters only to entry fields; header handlers either get it unused or do
        // not take it.
        int row = changeData.getRowIndex();
        switch (e.getProperty().getName()) {
            case "num":
                CreateInvoicePropertyChangeNewControl.modifyNum(this, oldValue, newValue, row);
                break;
            case "unitprice":
                CreateInvoicePropertyChangeNewControl.modifyUnitPrice(this, oldValue, newValue, row);
                break;
            case "taxunitprice":
                CreateInvoicePropertyChangeNewControl.modifyTaxUnitPrice(this, oldValue, newValue, row);
                break;
            case "amount":
                CreateInvoicePropertyChangeNewControl.modifyAmount(this, oldValue, newValue, row);
                break;
            case "taxamount":
                CreateInvoicePropertyChangeNewControl.modifyTaxAmount(this, oldValue, newValue, row);
                break;
            case "tax":
                CreateInvoicePropertyChangeNewControl.modifyTax(this, oldValue, newValue, row);
                break;
            case "taxrate":
                CreateInvoicePropertyChangeNewControl.modifyTaxRate(this, oldValue, newValue, row);
                break;
            case "zzstsgl":
                // changeZzstsgl takes the new value before the old one, unlike most handlers here.
                CreateInvoicePropertyChangeNewControl.changeZzstsgl(this, newValue, oldValue, row);
                break;
            case "goodsname":
                CreateInvoicePropertyChangeNewControl.changeGoodsName(this, oldValue, newValue, row);
                break;
            case "goodscode":
                CreateInvoicePropertyChangeNewControl.changeGoodsCode(this, oldValue, newValue, row);
                break;
            case "taxpremarkshow":
                CreateInvoicePropertyChangeNewControl.changeTaxPremark(this, oldValue, newValue, row);
                break;
            case "simplegoodsname":
                CreateInvoicePropertyChangeNewControl.changeSimpleGoodsName(this, oldValue, newValue, row);
                break;
            case "invoicetype":
                CreateInvoicePropertyChangeNewControl.changeInvoiceType((String) oldValue, (String) newValue, this);
                break;
            case "issuetype":
                CreateInvoicePropertyChangeNewControl.changeIssueType(this, oldValue, newValue);
                break;
            case "specialtype":
                CreateInvoicePropertyChangeNewControl.changeSpecialType(this, oldValue, newValue);
                break;
            case "taxedtype":
                // changeZsfs also takes the new value before the old one; confirmCallBack calls it
                // the same way with cached strings.
                CreateInvoicePropertyChangeNewControl.changeZsfs(this, (String) newValue, oldValue, row);
                break;
            case "deduction":
                // Both values are cast to BigDecimal, so the deduction field must hold decimals.
                CreateInvoiceNewChangeZSFSControl.editDeduction(this, getView(), (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "jqbh":
                CreateInvoiceNewBaseControl.changeJqbh((String) newValue, this);
                break;
            case "evidencetype":
                // The three deduction-evidence handlers receive the whole ChangeData instead of
                // the separate values.
                CreateInvoicePropertyChangeNewControl.editEvidenceType(this, changeData);
                break;
            case "deductionamount":
                CreateInvoicePropertyChangeNewControl.editItemDeductionAmount(this, row, changeData);
                break;
            case "evidenceamount":
                CreateInvoicePropertyChangeNewControl.editEvidenceAmount(this, row, changeData);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        switch (e.getItemKey()) {
            case "copyrow":
                // Row copy and discount-row buttons work on the items entry through
                // CreateInvoicePluginNewControl.
                CreateInvoicePluginNewControl.copyRow(this, getView());
                break;
            case "newdiscountrow":
                CreateInvoicePluginNewControl.addDiscountRow(this, getView());
                break;
            case CreateInvoiceNewEditControl.EDIT:
                CreateInvoiceNewEditControl.clickEdit(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            case "selectGoodsId":
                // The selection list's return data is cast to ListSelectedRowCollection.
                CreateInvoiceNewCloseCallBackControl.selectGoodsId((ListSelectedRowCollection) e.getReturnData(), this);
                break;
            case "callback_sim_input_red_invoice":
                // The red-invoice dialog result is confirmed with the true flag.
                CreateInvoiceRedControl.confirmInputRedInvoice(e, this, getView(), true);
                break;
            case "bdm_tax_login":// 税务登录：成功后按 request_path 刷新授信额度
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) e.getReturnData();
                // A null result means the login failed, and an error is shown.
                if (response == null) {
                    getView().showErrorNotification(ResManager.loadKDString("登录失败，请检查数电账号",
                            "CreateInvoiceViewCloseCallBackControl_0", "imc-sim-service", new Object[0]));
                } else if (AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath().equals(response.getCustomParams().get("request_path"))) {
                    CreateInvoiceNewControl.setCreditQuota(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any result other than Yes counts as a refusal.
        boolean yes = e.getResult() == MessageBoxResult.Yes;
        IPageCache pageCache = getPageCache();
        switch (e.getCallBackId()) {
            case "changeIssueTypeCallBack":
                if (yes) {
                    // Items are deleted before the red dialog opens, and the dialog opens only
                    // when the cached new issue type is red.
                    CreateInvoicePropertyChangeNewControl.deleteInvoiceItem(getView());
                    // 切换为红字时打开红字输入窗口
                    if (IssueType.RED_INVOICE.getTypeCode().equals(pageCache.get("changeIssueTypeCallBackNewIssueType"))) {
                        ViewUtil.openDialog(this, null, "sim_input_red_invoice", "callback_sim_input_red_invoice");
                    }
                } else {
                    // On refusal the issue type is put back to the cached old value.
                    CreateInvoicePropertyChangeNewControl.updateViewFiledValue(getView(), "issuetype",
                            pageCache.get("changeIssueTypeCallBackOldIssueType"));
                }
                break;
            case "taxedtype":
                if (yes) {
                    // 明细清空后按新的征收方式继续处理
                    CreateInvoicePropertyChangeNewControl.deleteInvoiceItem(getView());
                    // The header taxed type is reapplied with row 0 and the cached new and old
                    // values.
                    CreateInvoicePropertyChangeNewControl.changeZsfs(this, pageCache.get("changeZsfsNewValue"),
                            pageCache.get("changeZsfsOldValue"), 0);
                } else {
                    // On refusal the taxed type is put back to the cached old value.
                    CreateInvoicePropertyChangeNewControl.updateViewFiledValue(getView(), "taxedtype",
                            pageCache.get("changeZsfsOldValue"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (CreateInvoiceNewBaseControl.SET_NEXT_INVOICE_CODE_NO.equals(e.getName())) {
            // This form passes true for the next invoice code number, and CreateInvoicePlugin
            // passes false.
            CreateInvoiceControl.setNextInvoiceCodeNo(getView(), true);
        }
    }
}
