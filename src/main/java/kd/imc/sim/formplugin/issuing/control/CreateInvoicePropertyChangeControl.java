/*
 * Applies the form changes that follow a change of special invoice type or organization on an
 * invoice-issuing form. changeSpecialType caches the new type under "hsbz" and hides the
 * special-purpose fields. It then branches on the type code, refreshes the invoice type label,
 * filters accounts and clears data. Type "02" swaps buyer and seller fields through
 * disposePurchase, and leaving "02" swaps them back, so the two swaps must stay mirror images.
 * changeOrg reloads seller data for the chosen organization, and on a business error it blanks the
 * device, account and seller fields. All shared state lives in the form model, view and page cache
 * of the plugin passed in.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

/**
 * @Description
 * 界面属性变更类
 */
public class CreateInvoicePropertyChangeControl extends CreateInvoiceBaseControl {

    public static void changeSpecialType(AbstractFormPlugin abstractFormPlugin, PropertyChangedArgs propertyChangedArgs) {
        Object specialTypeCur = propertyChangedArgs.getChangeSet()[0].getNewValue();
        abstractFormPlugin.getPageCache().put("hsbz", String.valueOf(specialTypeCur));//缓存当前特殊票种
        IDataModel formModel = abstractFormPlugin.getView().getModel();
        String specialType = (String) propertyChangedArgs.getChangeSet()[0].getNewValue();
        //选品先隐藏专用字段
        abstractFormPlugin.getView().setVisible(Boolean.FALSE, "landinfo");
        // Both fields are hidden before branching, so a branch only has to re-show what it needs;
        // disposePurchase re-shows cardtype for all-electronic invoice types.
        abstractFormPlugin.getView().setVisible(Boolean.FALSE, "cardtype");

        if ("E03".equalsIgnoreCase(specialType)) {
            buildSpecialTypeView(abstractFormPlugin);
        } else if ("E06".equalsIgnoreCase(specialType)) {
            estateSpecialType(abstractFormPlugin);
        } else if ("E05".equalsIgnoreCase(specialType)) {
            estateSale(abstractFormPlugin);
        } else if ("02".equals(specialTypeCur)) {// 收购发票
            // 收购发票，购销方互换
            disposePurchase(abstractFormPlugin, formModel, formModel.getValue("buyername").toString(), true);
        } else if ("E09".equals(specialTypeCur)) {
            CreateInvoiceControl.changeTravelerTypeLabel(abstractFormPlugin);
        } else if ("E07".equals(specialTypeCur)) {
            CreateInvoiceControl.changeVesselVehicheTypeLabel(abstractFormPlugin);
        } else {
            // Restores the non-purchase layout, which also resets taxedtype to normal and restores
            // the default invoicetype options.
            disableBuyerLayoutByChangeSpecialTypePurchase(abstractFormPlugin, false);// 其他特殊票种默认
            // Undoes the swap from disposePurchase. Example: buyer A, seller B becomes buyer B,
            // seller A under "02", and this block restores buyer A, seller B.
            if ("02".equals(propertyChangedArgs.getChangeSet()[0].getOldValue())) {// 从收购发票切换回来时，还原购销方信息
                // Seller values are captured first because the setValue calls below overwrite
                // them.
                Object preSalerName = formModel.getValue("salername");
                Object preSalerTaxno = formModel.getValue("salertaxno");
                Object preSalerAddr = formModel.getValue("saleraddr");
                Object preSalerBank = formModel.getValue("salerbank");

                formModel.setValue("salername", formModel.getValue("buyername"));
                formModel.setValue("salertaxno", formModel.getValue("buyertaxno"));
                formModel.setValue("saleraddr", formModel.getValue("buyeraddr"));
                formModel.setValue("salerbank", formModel.getValue("buyerbank"));

                formModel.setValue("buyername", preSalerName);
                // Keeps the custom buyer title in step with the restored buyer name.
                CreateInvoiceCustomViewControl.updateTitleToCustomView(abstractFormPlugin, "querytitlediy", (String) preSalerName);
                formModel.setValue("buyertaxno", preSalerTaxno);
                formModel.setValue("buyeraddr", preSalerAddr);
                formModel.setValue("buyerbank", preSalerBank);
            }
            // 成品油类型时的提示
            if ("08".equals(specialTypeCur) || "E01".equals(specialTypeCur))
                abstractFormPlugin.getView().showMessage(ResManager.loadKDString("当前已切换“成品油类”特殊票种，应使用“吨”或“升”为单位。","CreateInvoicePropertyChangeControl_0","imc-sim-service",new Object[0]));
            // 红票时复位发票类型选择
            if (IssueType.RED_INVOICE.getTypeCode().equals(formModel.getValue("issuetype"))) {
                CreateInvoiceRedControl.redInvoiceResetInvoiceTypeSelector(abstractFormPlugin, (String) formModel.getValue("invoicetype"));
            }
        }
        // Runs after every branch, including the purchase one, except E09 and E07.
        if (!"E09".equals(specialTypeCur) && !"E07".equals(specialTypeCur)) {
            // 非E09、E07类型时，还原发票类型标签
            String invoiceType = (String) abstractFormPlugin.getView().getModel().getValue("invoicetype");
            CreateInvoiceControl.bindInvoiceTypeLabel(abstractFormPlugin, invoiceType);
        }
        //账户筛选
        SelectDeviceUtil.setAccount(abstractFormPlugin, (String) formModel.getValue("salertaxno"), (String) formModel.getValue("drawer"), specialType);
        //特殊票种切换时，清空数据
        clearData(formModel);
    }


    /**
     * 处理收购相关业务
     */
    public static void disposePurchase(AbstractFormPlugin abstractFormPlugin, IDataModel formModel, String saleName, boolean needReverseBuyerSeller) {
        // 收购发票界面控制
        disableBuyerLayoutByChangeSpecialTypePurchase(abstractFormPlugin, true);
        // When called from changeSpecialType, saleName is the buyer name before the swap, which is
        // the name that becomes the seller.
        CreateInvoiceCustomViewControl.updateTitleToCustomView(abstractFormPlugin, "salernamediy", saleName);

        // When false, only the layout, title and cardtype change, and the party fields stay as
        // they are.
        if(needReverseBuyerSeller) {
            //切换购销方
            Object preBuyerName = formModel.getValue("buyername");
            Object preBuyerTaxno = formModel.getValue("buyertaxno");
            Object preBuyerAddr = formModel.getValue("buyeraddr");
            Object preBuyerBank = formModel.getValue("buyerbank");

            formModel.setValue("buyername", formModel.getValue("salername"));
            formModel.setValue("buyertaxno", formModel.getValue("salertaxno"));
            formModel.setValue("buyeraddr", formModel.getValue("saleraddr"));
            formModel.setValue("buyerbank", formModel.getValue("salerbank"));

            formModel.setValue("salername", preBuyerName);
            formModel.setValue("salertaxno", preBuyerTaxno);
            formModel.setValue("saleraddr", preBuyerAddr);
            formModel.setValue("salerbank", preBuyerBank);
        }

        // cardtype is shown only when InvoiceUtils.isAllEInvoice accepts the current invoice type,
        // and is hidden otherwise.
        if (InvoiceUtils.isAllEInvoice((String) abstractFormPlugin.getView().getModel().getValue("invoicetype"))) {
            abstractFormPlugin.getView().setVisible(Boolean.TRUE, "cardtype");
        } else {
            abstractFormPlugin.getView().setVisible(Boolean.FALSE, "cardtype");
        }

    }


    /**
     * 收购发票相关界面控制
     */
    private static void disableBuyerLayoutByChangeSpecialTypePurchase(AbstractFormPlugin abstractFormPlugin, boolean purchaseInvoice) {
        // purchaseInvoice=true shows the custom seller name and flex buyer name, enables the
        // seller tax number and locks the buyer name and tax number; false applies the exact
        // inverse to each control.
        IDataModel formModel = abstractFormPlugin.getView().getModel();
        //自定义布局
        abstractFormPlugin.getView().setVisible(purchaseInvoice, "customsalername");
        abstractFormPlugin.getView().setVisible(!purchaseInvoice, "flexsalername");
        abstractFormPlugin.getView().setVisible(purchaseInvoice, "flexbuyername");
        abstractFormPlugin.getView().setVisible(!purchaseInvoice, "custombuyername");
        abstractFormPlugin.getView().setEnable(purchaseInvoice, "salertaxno");
        abstractFormPlugin.getView().setEnable(!purchaseInvoice, "buyername", "buyertaxno");

        // 购方税号标签的展示
        abstractFormPlugin.getView().setVisible(purchaseInvoice, "tipnsrsbh");
        abstractFormPlugin.getView().setVisible(purchaseInvoice, "tipdzdh");
        abstractFormPlugin.getView().setVisible(purchaseInvoice, "tipyhzh");

        abstractFormPlugin.getView().setVisible(!purchaseInvoice, "tipsaletaxno");
        abstractFormPlugin.getView().setVisible(!purchaseInvoice, "tipsaleaddr");
        abstractFormPlugin.getView().setVisible(!purchaseInvoice, "tipsalebank");

        // 复位征税方式
        formModel.setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        // taxedtype is reset to normal in both modes, but is locked only in purchase mode.
        abstractFormPlugin.getView().setEnable(!purchaseInvoice, "taxedtype");

        // 发票类型候选
        Map<String, String> forSelect = new HashMap<String, String>();
        // Purchase mode limits invoicetype to three normal-invoice types. The map is keyed by
        // description and holds type codes as values.
        if (purchaseInvoice) {
            forSelect.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getDescription(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            forSelect.put(InvoiceType.PAPER_NOMAL_INVOICE.getDescription(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            forSelect.put(InvoiceType.ALL_E_NORMAL.getDescription(), InvoiceType.ALL_E_NORMAL.getTypeCode());
            ViewUtil.setDropDownViewData(abstractFormPlugin, "invoicetype", forSelect);
            // A current type outside the three codes falls back to paper normal. An empty value
            // becomes "null" through String.valueOf, which matches no code, so it also falls back.
            if (!forSelect.values().contains(String.valueOf(formModel.getValue("invoicetype")))) {// 当前发票类型不在候选中
                formModel.setValue("invoicetype", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());//默认纸票
            }
        } else {// 其他票种恢复默认候选
            // Non-purchase mode restores the combo's default option list.
            ComboEditUtil.setComboEditDefault(abstractFormPlugin, "invoicetype");
        }
    }


    /**
     * 组织切换时，重新加载销方信息
     *
     * @param abstractFormPlugin 界面插件
     * @param propertyChangedArgs 事件信息
     */
    public static void changeOrg(AbstractFormPlugin abstractFormPlugin, PropertyChangedArgs propertyChangedArgs) {
        // The new value is cast to DynamicObject. A null value raises a KDBizException inside the
        // try, so it gets the same cleanup as a lookup failure.
        DynamicObject orgId = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getNewValue();
        try {
            if (orgId == null) {
                throw new KDBizException(ResManager.loadKDString("组织不存在","CreateInvoicePropertyChangeControl_1","imc-sim-service",new Object[0]));
            }

            // surplus is shown here on the success path and hidden again in the catch block.
            abstractFormPlugin.getView().setVisible(Boolean.TRUE, "surplus");


            // 开票主体
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId.getLong("id"));
            initSellerData(abstractFormPlugin, saleInfo, false);
            // 特殊票种对应信息变更
            Object invoiceType = abstractFormPlugin.getView().getModel().getValue("invoicetype");
            // The special-type view is rebuilt from the newly loaded seller tax number and the
            // invoice type already on the form.
            initSpecialTypeView(abstractFormPlugin, saleInfo.getSaleTaxNo(), invoiceType);

            // 通知前端获取下一张发票代码号码
            abstractFormPlugin.getView().addClientCallBack("setNextInvoiceCodeNo", 100);

        } catch (KDBizException e) {
            // Only KDBizException is caught. Any other exception propagates and skips the
            // taxation-mode refresh that otherwise runs after both paths.
            abstractFormPlugin.getView().showErrorNotification(e.getMessage());
            // 出现异常就清空企业设备界面的内容
            abstractFormPlugin.getView().getModel().setValue("jqbh", "");
            ComboEdit jqbhComboEdit = (ComboEdit) abstractFormPlugin.getControl("jqbh");
            // Setting the combo items to null empties the device list as well as its selected
            // value.
            jqbhComboEdit.setComboItems(null);
            abstractFormPlugin.getView().getModel().setValue("account","");
            ComboEdit account = (ComboEdit) abstractFormPlugin.getControl("account");
            account.setComboItems(null);

            abstractFormPlugin.getView().setVisible(Boolean.FALSE, "surplus");
            // The seller fields are blanked so no data from the previous organization stays on the
            // form after a failed load.
            abstractFormPlugin.getView().getModel().setValue("salername", "");
            abstractFormPlugin.getView().getModel().setValue("salertaxno", "");
            abstractFormPlugin.getView().getModel().setValue("saleraddr", "");
            abstractFormPlugin.getView().getModel().setValue("salerbank", "");
        }
        // 刷新征税方式
        CreateInvoiceControl.changeZSFS(abstractFormPlugin, abstractFormPlugin.getView());
    }

}
