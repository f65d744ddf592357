/*
 * Builds a new invoice form from an existing invoice that the user chose to copy.
 * initCopyIssueView loads the source record from sim_vatinvoice and bulk-copies its header and
 * entry values onto the form. It then swaps buyer and seller for purchase-type sources and lets
 * manualViewInit assign fresh identifiers and branch on invoice type. Finally it clears the
 * issuing-result fields, so the copy starts as an unissued draft. The order of steps matters: each
 * later setValue overwrites what the bulk copy wrote, and the visibility helpers read the
 * invoicetype and iselepaper values already placed on the model.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

public class CreateInvoiceNewCopyControl {

    /**
     * 复制开票 初始化页面
     *
     * @param plugin
     * @param copyIssueId
     * @param model
     */
    public static void initCopyIssueView(AbstractFormPlugin plugin, Object copyIssueId, IDataModel model) {
        //查询复制来源的发票数据
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
        //初始化租赁开始、结束日期
        plugin.getView().getModel().setValue("startleasedate", invoiceDO.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate", invoiceDO.get("endleasedate"));
        //把复制来源的字段赋到页面上
        ModelUtil.setModelAndEntryValueFromDynamicObject(invoiceDO, plugin,false);

        // The swap runs after the bulk copy so that its values replace the copied parties. Without
        // it, a copied purchase invoice would keep buyer and seller in the source's positions.
        if (InvoiceSpecialType.isPurchaseType((String) invoiceDO.get("specialtype"))) {
            reverseBuyerSalerInfo(plugin, invoiceDO);
        }

        // 开票状态统一重置为 D
        plugin.getView().getModel().setValue("issuebillstatus", "D");

        // iselepaper is not taken from the source. It is recomputed from the source's seller tax
        // number and invoice type, so the flag reflects the helper's current answer ("1" or "0").
        if (AllEleAuthHelper.elePaperSetValue(invoiceDO.get("salertaxno"), invoiceDO.get("invoicetype"))) {
            plugin.getView().getModel().setValue("iselepaper", "1");
        } else {
            plugin.getView().getModel().setValue("iselepaper", "0");
        }

        CreateInvoiceNewBaseControl.initInvoiceTaxationStyle(plugin, invoiceDO.getString("invoicetype"));
        // Buttons that only make sense for an already saved invoice are hidden on the copy.
        plugin.getView().setVisible(false, "btnsave", "btnred", "edit", "btnflush", "cancel");

        manualViewInit(model, invoiceDO, plugin);
        // The preview button is shown only when the invoice type now on the form is an
        // all-electronic type.
        boolean isPreview = InvoiceUtils.isAllEInvoice(plugin.getView().getModel().getValue("invoicetype"));
        plugin.getView().setVisible(isPreview, "btnpreview");
        plugin.getView().getModel().setValue("orgid", invoiceDO.getDynamicObject("orgid"));
        plugin.getView().getModel().setValue("buyerproperty", invoiceDO.getString("buyerproperty"));
        // A blank source special type is stored as "00", which is the code the e-invoice dropdown
        // lists as the non-special-industry option.
        plugin.getView().getModel().setValue("specialtype",
                StringUtils.isEmpty(invoiceDO.getString("specialtype")) ? "00" : invoiceDO.getString("specialtype"));
        // This tests the raw source value, not the defaulted one, so a blank source always takes
        // the else branch. "02" is the code the e-invoice dropdown offers for purchase. A purchase
        // copy keeps seller tax number and invoice type editable but locks issue type. Any other
        // copy shows the free-entry buyer name and unlocks special type.
        if ("02".equals(invoiceDO.get("specialtype"))) {
            CreateInvoiceNewWaitControl.handleViewPurchase(plugin, plugin.getView(), invoiceDO, false);
            plugin.getView().setEnable(Boolean.TRUE, "salertaxno","invoicetype");
            plugin.getView().setEnable(Boolean.FALSE, "issuetype");
        } else {
            plugin.getView().setVisible(false, "flexbuyername");
            plugin.getView().setVisible(true, "custombuyername");
            plugin.getView().setEnable(Boolean.TRUE, "specialtype");
        }
        CreateInvoiceNewBaseControl.setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin, invoiceDO);

        // 清空复制来源的开票结果相关字段
        model.setValue("systemsource", "");

        // Each value from here down overwrites what the bulk copy brought across, so the new
        // record carries no issue status, file links, audit data, red-flush balance or write-back
        // state from the source.
        model.setValue("createtime", new Date());
        model.setValue("billdate", new Date());
        model.setValue("invoicestatus", "");
        model.setValue("buyertype", "0");
        model.setValue("pdffileurl", "");
        model.setValue("fileurl", "");
        model.setValue("snapshoturl", "");
        model.setValue("xmlfileurl", "");
        model.setValue("ofdstatus", "");
        model.setValue("pushstatus", "");
        model.setValue("uploadmark", "");
        model.setValue("issuesource", "");
        model.setValue("remainredamount", 0);
        model.setValue("issuestatus", IssueStatusEnum.none.getCode());
        model.setValue("occupystatus", "0");
        model.setValue("govorderno", "");
        model.setValue("abolishwritebackstatus", "2");
        model.setValue("issuewritebackreason", "");
        model.setValue("issuewritebackstatus", "0");
        model.setValue("redreason", "");
        model.setValue("downloadflag", "0");
        model.setValue("abolishreason", "");
        model.setValue("auditor", null);
        model.setValue("auditdate", null);
        model.setValue("auditsuggestion", "");
        model.setValue("billstatus", "");
        model.setValue("msgresendnum", 0);
        model.setValue("cancelredlable", "0");
        // Every copy gets a newly generated batch number rather than sharing the source's batch.
        model.setValue("batchbelong", UUID.getBatchNumber());
        // The invoicing operator is the current request user, whose id is parsed as a long.
        model.setValue("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));

        // 初始化开票人
        CreateInvoiceNewControl.initDrawer(plugin);

        //更新全电页面数据
        CreateInvoiceNewEInvoiceControl.warpAllEData(plugin, invoiceDO);
        // A null batch id means this helper only hides the inventory mark and never locks special
        // type.
        CreateInvoiceNewEInvoiceControl.setInventoryMarkView(plugin, null);
        // 操作员名称可以录入
        plugin.getView().setEnable(true, "operatorname");
        // The account is overwritten only when the source has a non-blank one. Otherwise the form
        // keeps whatever value the earlier initialisation left there.
        if (!StringUtils.isBlank(invoiceDO.getString("account"))) {
            plugin.getView().getModel().setValue("account", invoiceDO.getString("account"));
        }
        // 减按征收标识
        plugin.getView()
                .setVisible(invoiceDO.get("taxedtype").equals(TaxedTypeEnum.all_e_reduced_tax.getValue()),
                        "reductiontaxtype");
        CreateInvoiceNewBaseControl.setCreateInvoiceEstateTime(invoiceDO, plugin);
    }

    /**
     * 对调购销方信息
     *
     * @param plugin
     * @param invoiceDO
     */
    private static void reverseBuyerSalerInfo(AbstractFormPlugin plugin, DynamicObject invoiceDO) {
        // buyer_购方， saler_销方
        // 本次  应该设置 buyer = 复制来源销方，saler = 复制来源购方
        plugin.getView().getModel().setValue("buyername", invoiceDO.getString("salername"));
        plugin.getView().getModel().setValue("buyertaxno", invoiceDO.getString("salertaxno"));
        plugin.getView().getModel().setValue("buyerbank", invoiceDO.getString("salerbank"));
        plugin.getView().getModel().setValue("buyerbankacc", invoiceDO.getString("salerbankacc"));
        plugin.getView().getModel().setValue("buyeraddr", invoiceDO.getString("saleraddr"));
        plugin.getView().getModel().setValue("buyertelno", invoiceDO.getString("salertelno"));
        plugin.getView().getModel().setValue("showbuyeraddresstel", invoiceDO.getString("showsaleraddresstel"));
        plugin.getView().getModel().setValue("showbuyerbank", invoiceDO.getString("showsalerbank"));

        // Seller fields are read from the source object, not from the form. Because of this, the
        // buyer values just written above cannot feed back into this half of the swap.
        plugin.getView().getModel().setValue("salername", invoiceDO.getString("buyername"));
        plugin.getView().getModel().setValue("salertaxno", invoiceDO.getString("buyertaxno"));
        plugin.getView().getModel().setValue("salerbank", invoiceDO.getString("buyerbank"));
        plugin.getView().getModel().setValue("salerbankacc", invoiceDO.getString("buyerbankacc"));
        plugin.getView().getModel().setValue("saleraddr", invoiceDO.getString("buyeraddr"));
        plugin.getView().getModel().setValue("salertelno", invoiceDO.getString("buyertelno"));
        plugin.getView().getModel().setValue("showsaleraddresstel", invoiceDO.getString("showbuyeraddresstel"));
        plugin.getView().getModel().setValue("showsalerbank", invoiceDO.getString("showbuyerbank"));
    }


    /**
     * Gives the form a new issue time, order number and bill number, and clears invoice code and
     * number. It then either initialises the all-electronic view or applies the ordinary
     * invoice-type change, depending on the source's invoice type.
     */
    public static void manualViewInit(IDataModel model, DynamicObject invoice, AbstractFormPlugin plugin) {
        model.setValue("issuetime", new Date());
        model.setValue("invoicecode", null);
        model.setValue("invoiceno", null);
        String taxedType = invoice.getString("taxedtype");
        model.setValue("taxedtype", taxedType);
        model.setValue("orderno", UUID.next());
        model.setValue("issuesource", null);
        // The bill number is built as "200_", then a freshly generated batch number, then "_0001",
        // for example 200_<batch>_0001.
        model.setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            // Passing true with no copy id and no batch id runs a first-time layout. Taxed type
            // and special type therefore stay enabled.
            CreateInvoiceNewEInvoiceControl.initAllEInvoice(plugin, true, null, null);
        } else {
            CreateInvoiceNewBaseControl.changeInvoiceType(invoice.getString("invoicetype"), plugin);
        }


    }
}
