/*
 * Prepares the invoice-creation form: the default blue-invoice layout, drawer, payee and reviewer,
 * the credit quota for the seller tax number, and which controls may be edited after a batch jump.
 * batchJumpEditView marks the page cache with editType "0", swaps the buyer name controls and
 * calls initBatchJumpDataAndView, which applies toolbar, seller, buyer and remaining-field
 * settings in that order. The remaining-field step leaves a fixed set of header fields alone and
 * decides item-row fields from the hsbz flag.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.enums.PayeeStrategyEnum;
import kd.imc.bdm.common.enums.ReviewerStrategyEnum;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;

public class CreateInvoiceNewControl {
    private static final String REMAIN_INVOICE_NUM = "remaininvoicenum";
    private static final String CREDIT_QUOTA_VIEW = "creditquotaview";
    
    /**
     * Shows the free-text buyer name, hides the lookup and red-invoice controls, resets
     * invoicetype to its combo default and sets issuetype to the blue value as an Integer.
     */
    public static void normalBlueInvoiceInitData(AbstractFormPlugin plugin) {
        plugin.getView().setVisible(Boolean.TRUE, "custombuyername");
        plugin.getView().setVisible(Boolean.FALSE, "flexbuyername", "btnred", "tipnsrsbh", "tipdzdh", "tipyhzh");
        plugin.getView().setEnable(Boolean.TRUE, "specialtype", "buyerproperty");
        ComboEditUtil.setComboEditDefault(plugin, "invoicetype");
        plugin.getView().getModel().setValue("issuetype", Integer.valueOf(IssueTypeEnum.blue.getValue()));
    }

    public static void initDrawer(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        // An organisation id cached under invOrg takes precedence; an empty one falls back to the
        // id resolved from the view, and a non-numeric one makes parseLong throw.
        String invOrg = plugin.getPageCache().get("invOrg");
        long org = StringUtils.isEmpty(invOrg) ? CreateInvoiceBaseControl.getOrgIdByView(plugin) : Long.parseLong(invOrg);
        DrawerInfo drawerInfo = DrawerStrategyHelper.getDrawerInfoNonOriginalBill(null, null, null, org, model.getValue("jqbh"));
        model.setValue("drawer", drawerInfo.getDrawer());
        model.setValue("payee", drawerInfo.getPayee());
        model.setValue("reviewer", drawerInfo.getReviewer());
        // Runs after the three setValue calls so that its clearing of payee and reviewer overrides
        // the values just loaded.
        initPayeeReviewerMethod(org, model);
    }

    /**
     * 全电票种，根据开票人策略，清空收款人、复核人
     */
    private static void initPayeeReviewerMethod(long org, IDataModel model) {
        String invoiceType = (String) model.getValue("invoicetype");
        // Other invoice types keep the loaded payee and reviewer; for all-electronic types each is
        // cleared separately when its own strategy code is DEVICE_DEFAULT.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            DrawerStrategyDTO strategy = DrawerStrategyHelper.getDrawerStrategyMethod(org);
            if (PayeeStrategyEnum.DEVICE_DEFAULT.getCode().equals(strategy.getPayeeStrategy())) {
                model.setValue("payee", null);
            }
            if (ReviewerStrategyEnum.DEVICE_DEFAULT.getCode().equals(strategy.getReviewerStrategy())) {
                model.setValue("reviewer", null);
            }
        }
    }

    /**
     * 设置信用额度
     */
    public static void setCreditQuota(AbstractFormPlugin formPlugin) {
        // The quota is looked up by the seller tax number currently on the form and stored as a
        // string in the display field.
        String creditQuota = CreditQuotaHelper.getCreditQuota(formPlugin, (String) formPlugin.getView().getModel().getValue("salertaxno"));
        formPlugin.getView().getModel().setValue(CREDIT_QUOTA_VIEW, creditQuota);
    }
    /**
     * 初始化 跳转的数据
     */
    public static void initBatchJumpDataAndView(Object batchFid,boolean editFlag,AbstractFormPlugin formPlugin,IFormView view) {
        //发票工具栏
        disableInvoiceToolBar(editFlag, formPlugin, view);
        //销售方 字段
        disableOrEnableSaler(editFlag, view);
        //购买方 字段
        disableOrEnableBuyer(editFlag, formPlugin);
        // Runs last and sets every unlocked header property to editFlag, so any buyer or seller
        // field that is such a property ends with editFlag as well.
        disableOtherField(editFlag, view);

    }
    /**
     * 锁定字段以外的表头字段按editFlag设置可编辑，明细行按含税标志设置可编辑
     * @param editFlag 是否可编辑
     * @param view 发票页面
     */
    private static void disableOtherField(boolean editFlag, IFormView view){


        // Names skipped by the header editFlag pass; the same set also keeps matching item-row
        // fields from being enabled.
        HashSet<String> lockFields = new HashSet<>();
        Collections.addAll(lockFields,
                "salername",
                "salertaxno",
                "invoicetype",
                "specialtype",
                "hsbz",
                "taxedtype",
                "issuetype",
                "orgid",
                "totalamount",
                "invoiceamount",
                "totaltax",
                CREDIT_QUOTA_VIEW,
                REMAIN_INVOICE_NUM,
                "simplegoodsname"
                );
        // The properties of the form's main data entity drive the header loop, each unlocked one
        // being enabled or disabled by editFlag.
        DynamicObject entryEntity = view.getModel().getDataEntity(true);

        DataEntityPropertyCollection dataEntityPropertyCollection = entryEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityPropertyCollection) {
            if (!lockFields.contains(dataEntityProperty.getName())) {
                view.setEnable(editFlag, dataEntityProperty.getName());
            }
        }
        //明细行
        DynamicObjectCollection goodsItems = view.getModel().getEntryEntity("items");
        Object hsbz = view.getModel().getValue("hsbz");
        if(!goodsItems.isEmpty()){
            // Property names come from the first row's type and are applied to every row; an empty
            // items list skips row handling entirely.
            DynamicObject rowData = (DynamicObject)goodsItems.get(0);
            DataEntityPropertyCollection properties = rowData.getDataEntityType().getProperties();
            for (int i = 0; i < goodsItems.size(); i++) {
                ArrayList<String> lockFieldList = new ArrayList<>();
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    //含税时不启用不含税单价、金额，不含税时不启用含税单价、价税合计
                    if (("1".equals(hsbz) && ("unitprice".equals(name) || "amount".equals(name))) || (("0".equals(hsbz) && ("taxunitprice".equals(name) || "taxamount".equals(name))))) {
                        continue;
                    }
                    if(!lockFields.contains(name)){
                        lockFieldList.add(name);
                    }
                }
                // Rows are always enabled, whatever editFlag is; only the header follows editFlag.
                view.setEnable(Boolean.TRUE, i, lockFieldList.toArray(new String[]{}));
            }
        }
    }

    /**
     * 批量跳转
     */
    public static void batchJumpEditView(Object batchFid, AbstractFormPlugin formPlugin) {
        // editType "0" is stored before the view is rebuilt; the plain buyer name field is hidden
        // and the epnamequery control shown.
        formPlugin.getPageCache().put("editType", "0");
        formPlugin.getView().setVisible(Boolean.FALSE, "buyername");
        formPlugin.getView().setVisible(Boolean.TRUE, "epnamequery");
        initBatchJumpDataAndView(batchFid,true,formPlugin, formPlugin.getView());
    }

    public static void disableOrEnableBuyer(Boolean flag, AbstractFormPlugin formPlugin) {
        formPlugin.getView().setEnable(flag, "buyername");
        formPlugin.getView().setEnable(flag, "buyertaxno");
        formPlugin.getView().setEnable(flag, "buyeraddr");
        formPlugin.getView().setEnable(flag, "buyerbank");
    }

    public static void disableOrEnableSaler(Boolean flag, IFormView view) {
        view.setEnable(flag, "saleraddr");
        view.setEnable(flag, "salerbank");
    }

    public static void disableInvoiceToolBar(Boolean flag, AbstractFormPlugin formPlugin, IFormView view) {
        // invoicetype is reset to its default and locked, taxedtype and hsbz are locked and the
        // red button hidden whatever flag is; only btnsave visibility follows flag.
        ComboEditUtil.setComboEditDefault(formPlugin, "invoicetype");
        formPlugin.getView().setEnable(Boolean.FALSE, "invoicetype");
        view.setEnable(Boolean.FALSE, "taxedtype");
        view.setEnable(Boolean.FALSE, "hsbz");
        view.setVisible(Boolean.FALSE, "btnred");
        view.setVisible(flag, "btnsave");
    }

}
