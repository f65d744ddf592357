/*
 * Handles the Edit button on the invoice form. clickEdit checks the edit permission, loads the
 * invoice named by the invoiceBatchShowFid show parameter, and stops with an error if checkIssue
 * finds it issued, issuing or submitted. It then swaps the Edit button for Cancel/Save and opens
 * fields in one of two ways, depending on the waitFromBill page-cache entry. Several page-cache
 * flags are set or removed here for later steps of the form.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

/**
 *
 * 编辑相关
 */
public class CreateInvoiceEditControl {

    /**
     * 点击编辑按钮
     *
     * @param plugin
     */
    public static void clickEdit(AbstractFormPlugin plugin) {
        // The permission check runs before any record is loaded.
        PermissionHelper.checkPermission("sim", "sim_vatinvoice", ImcPermItemEnum.ITEM_EDIT);
        Object invoiceBatchShowFid = plugin.getView().getFormShowParameter().getCustomParam("invoiceBatchShowFid");
        // Without the show parameter there is no record to reload, so editing is refused with a
        // business exception.
        if (null == invoiceBatchShowFid) {
            throw new KDBizException(ResManager.loadKDString("数据异常无法编辑。", "CreateInvoiceEditControl_0", "imc-sim-service"));
        }
        DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(invoiceBatchShowFid, "sim_vatinvoice");
        checkIssue(waitInvoice);
        plugin.getView().setVisible(Boolean.TRUE, new String[]{"cancel","btnsave"});
        plugin.getView().setVisible(Boolean.FALSE, new String[]{"edit"});
        // The click_edit flag records in the page cache that the form is in edit mode.
        plugin.getPageCache().put("click_edit", "1");
        // A non-empty waitFromBill marks a bill-sourced invoice. A value of "1" gives edit type
        // "2", with a notice that amount and rate cannot change; any other non-empty value gives
        // edit type "1", where only the tax amount can change.
        if (StringUtils.isNotEmpty(plugin.getPageCache().get("waitFromBill"))) {
            plugin.getPageCache().put("taxAdjustMode", "2");
            String editType = "1";
            if ("1".equals(plugin.getPageCache().get("waitFromBill"))) {
                editType = "2";
                plugin.getView().showSuccessNotification(ResManager.loadKDString("单据来源的发票，不能调整“金额”、“税率”。", "CreateInvoiceEditControl_5", "imc-sim-service"), 6000);
            } else {
                plugin.getView().showSuccessNotification(ResManager.loadKDString("单据来源的发票只能调整“税额”。","CreateInvoiceEditControl_6", "imc-sim-service"), 6000);
            }
            // issuetype is read from the loaded record, not from the form model.
            CreateInvoiceCustomViewControl.initCustomViewData(plugin, editType, waitInvoice.getString("issuetype"), null);
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"issuetype", "invoicetype", "hsbz", "checkboxtobacco","taxedtype"});
        } else {
            // The fid is cached as a string before batchJumpEditView fills the view.
            plugin.getPageCache().put("invoiceBatchFid", String.valueOf(invoiceBatchShowFid));
            CreateInvoiceControl.batchJumpEditView(invoiceBatchShowFid,plugin);

            // taxedtype ends up disabled in this branch whatever these checks do, because it is
            // locked again unconditionally a few lines below.
            if("1".equals(plugin.getView().getModel().getValue("issuetype"))){
                plugin.getView().setEnable(Boolean.FALSE, new String[]{"taxedtype"});
            }
            if("007".equals(plugin.getView().getModel().getValue("invoicetype")) || "026".equals(plugin.getView().getModel().getValue("invoicetype"))){
                plugin.getView().setEnable(Boolean.TRUE, new String[]{"invoicetype", "hsbz","taxedtype"});
            }
            // The tobacco check uses the organisation of the current request, not the organisation
            // stored on the invoice.
            boolean tobaccoEnterprise = TaxUtils.isTobaccoEnterprise(Long.valueOf(RequestContext.get().getOrgId()));
            if(tobaccoEnterprise){
                plugin.getView().setEnable(Boolean.TRUE, new String[]{"checkboxtobacco"});
            }else{
                plugin.getView().setEnable(Boolean.FALSE, new String[]{"checkboxtobacco"});
            }
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"specialtype"});
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"taxedtype"});
            // 收购类发票开放销售方信息编辑
            if (InvoiceSpecialType.isPurchaseType((String) plugin.getView().getModel().getValue("specialtype"))) {
                plugin.getView().setVisible(Boolean.TRUE, new String[]{"customsalername"});
                plugin.getView().setVisible(Boolean.FALSE, new String[]{"flexsalername"});
                plugin.getView().setEnable(Boolean.TRUE,"salertaxno");
                plugin.getPageCache().put("batchPurchaseInit", "1");
            }
        }

        // These steps run in both branches: flush and open buttons are hidden, any pending
        // batchSave flag is dropped, and remark is always editable.
        plugin.getView().setVisible(Boolean.FALSE, new String[]{"btnflush", "openinvoice"});
        plugin.getPageCache().remove("batchSave");

        plugin.getView().setEnable(Boolean.TRUE, "remark");

        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        String specialType = (String) plugin.getView().getModel().getValue("specialtype");
        // Item-level enabling is adjusted only when both the invoice type and the special type are
        // all-electronic.
        if (InvoiceUtils.isAllEInvoice(invoiceType) && InvoiceUtils.isAllESpecialType(specialType)) {
            CreateInvoiceCustomViewControl.updateItemEnable(plugin);
        }

    }

    /**
     * Throws a KDBizException for blocked states and returns quietly otherwise. The blocked codes
     * come from IssueStatusEnum.getCode applied to the localized labels for issued and issuing,
     * plus the submit code.
     */
    public static void checkIssue(DynamicObject waitInvoice) {
        String invoiceState = waitInvoice.getString("issuestatus");
        String billNo = waitInvoice.getString("billno");
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("单据编号","CreateInvoiceEditControl_1", "imc-sim-service"));
        String name = IssueStatusEnum.getName(invoiceState);
        boolean yetBill = (IssueStatusEnum.getCode(ResManager.loadKDString("已开票","CreateInvoiceEditControl_2", "imc-sim-service")).equals(invoiceState))
                || (IssueStatusEnum.getCode(ResManager.loadKDString("开票中","CreateInvoiceEditControl_3", "imc-sim-service")).equals(invoiceState))
                || IssueStatusEnum.submit.getCode().equals(invoiceState);

        if (yetBill) {
            // The message fills its placeholders with the bill-number label, the bill number and
            // the status name from IssueStatusEnum.getName.
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s%2$s”开票状态为“%3$s”，不能进行编辑。","CreateInvoiceEditControl_4", "imc-sim-service")
                    ,sb,billNo,name));
        }
    }

}
