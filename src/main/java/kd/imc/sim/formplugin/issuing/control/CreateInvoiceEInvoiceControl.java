/*
 * Adjusts the invoice-entry form for all-electronic invoices; paper-electronic invoices are
 * handled the same way. updateViewByEInvoice switches between device fields and
 * account/special-type fields, and rebuilds the special-type drop-down from a label-to-code map.
 * initAllEInvoice runs it first and then shows, hides and locks controls based on the selected
 * special type and on whether a batch invoice id is given. warpAllEData copies operator, address
 * and lease values from a stored invoice into the model. All of these methods read and write the
 * same view model and page cache.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

/**
 * 全电发票页面控制
 */
public class CreateInvoiceEInvoiceControl {

    public static final String MORE = "more";
    public static final String FLEX_OPERATOR = "flexoperator";
    public static final String OPERATOR_NAME = "operatorname";
    public static final String OPERATOR_NO = "operatorno";
    public static final String OPERATOR_TAXNO = "operatortaxno";
    public static final String OPERATOR_CARD_TYPE = "operatorcardtype";
    public static final String OPERATOR_REGION = "operatorregion";

    /**
     * isNewSingleIssue only matters for non-all-electronic types: when it is true, the operator
     * and account panels and the operator name are left untouched. Callers that pass false, such
     * as initAllEInvoice, get them hidden and cleared.
     */
    public static void updateViewByEInvoice(AbstractFormPlugin plugin, boolean isNewSingleIssue) {
        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        String isElePaper = (String)plugin.getView().getModel().getValue("iselepaper");
        boolean isEInvoice  = InvoiceUtils.isAllEInvoice(invoiceType);
        //电子纸质发票按全电处理
        if(AllEleAuthHelper.isElePaper(isElePaper)){
            isEInvoice = true;
        }

        // From here on the flag alone drives the layout: the device panel and the "more" panel are
        // always shown in opposite states.
        plugin.getView().setVisible(!isEInvoice, new String[]{"flexdev"});
        plugin.getView().setVisible(isEInvoice, new String[]{MORE});
        String saleTaxNo = (String) plugin.getView().getModel().getValue("salertaxno");
        if (isEInvoice) {
            // Device fields are cleared so values picked under a device-based invoice type do not
            // stay once the device panel is hidden.
            plugin.getView().getModel().setValue("jqbh", null);
            plugin.getView().getModel().setValue("terminalno", null);

            plugin.getView().setVisible(Boolean.TRUE, new String[]{"flexaccount"});
            SelectDeviceUtil.setAccount(plugin, saleTaxNo, (String) plugin.getView().getModel().getValue("drawer"),(String) plugin.getView().getModel().getValue("specialtype"));

            // The keys are localized labels and the values are the codes stored in specialtype;
            // the drop-down is rebuilt from this map each time the type is all-electronic.
            Map<String, String> selectMap = new HashMap<>();
            selectMap.put(ResManager.loadKDString("建筑服务", "CreateInvoiceEInvoiceControl_0", "imc-sim-service"), "E03");
            selectMap.put(ResManager.loadKDString("不动产经营租赁", "CreateInvoiceEInvoiceControl_1", "imc-sim-service"), "E06");
            selectMap.put(ResManager.loadKDString("非特殊行业票种", "CreateInvoiceEInvoiceControl_2", "imc-sim-service"), "00");
            selectMap.put(ResManager.loadKDString("不动产销售", "CreateInvoiceEInvoiceControl_3", "imc-sim-service"), "E05");
            selectMap.put(ResManager.loadKDString("货物运输", "CreateInvoiceEInvoiceControl_4", "imc-sim-service"), "E04");
            selectMap.put(ResManager.loadKDString("自产农产品销售", "CreateInvoiceEInvoiceControl_9", "imc-sim-service"), "E12");
            selectMap.put(ResManager.loadKDString("旅客运输", "CreateInvoiceEInvoiceControl_10", "imc-sim-service"), "E09");
            // This extra option is offered only for the ALL_E_NORMAL type code, so other
            // all-electronic types never see it.
            if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                selectMap.put(ResManager.loadKDString("代收车船税", "CreateInvoiceEInvoiceControl_11", "imc-sim-service"), "E07");
            }
            selectMap.put(ResManager.loadKDString("机动车（数电发票）", "CreateInvoiceEInvoiceControl_8", "imc-sim-service"), "E14");
            selectMap.put(ResManager.loadKDString("成品油", "CreateInvoiceEInvoiceControl_5", "imc-sim-service"), "E01");
            // Both page-cache flags are written whenever this branch runs, without any check on
            // the organisation.
            plugin.getPageCache().put("oil_enterprise","1");
            selectMap.put(ResManager.loadKDString("卷烟", "CreateInvoiceEInvoiceControl_6", "imc-sim-service"), "E18");
            plugin.getPageCache().put("tobacco_enterprise","1");
            selectMap.put(ResManager.loadKDString("收购类", "CreateInvoiceEInvoiceControl_7", "imc-sim-service"), "02");
            ViewUtil.setDropDownViewData(plugin,"specialtype", selectMap);
        } else {
            if(!isNewSingleIssue){
                plugin.getView().setVisible(Boolean.FALSE,FLEX_OPERATOR,"flexaccount");
                setOperatorValue(plugin,null);
            }
            // For other types, the special-type options come from CreateInvoiceBaseControl, based
            // on the seller tax number and invoice type, and any chosen account is cleared.
            CreateInvoiceBaseControl.initSpecialTypeView(plugin,saleTaxNo,invoiceType);
            plugin.getView().getModel().setValue("account", null);
        }
        plugin.getView().setVisible(!isEInvoice, new String[]{"inventorymark"});
        // This reads specialtype after the drop-down may have been rebuilt, so cardtype is shown
        // only for ALL_E_NORMAL with a purchase-type value still selected; a null special type
        // hides it.
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                && InvoiceSpecialType.isPurchaseType((String) plugin.getView().getModel().getValue("specialtype"))) {
            plugin.getView().setVisible(Boolean.TRUE, new String[]{"cardtype"});
        } else {
            plugin.getView().setVisible(Boolean.FALSE, new String[]{"cardtype"});
        }
    }

    /**
     * waitInvoice must be non-null. When it carries an operator, the operator name is filled and
     * locked so it cannot be edited. The address and lease values are always copied, even when
     * they are null.
     */
    public static void warpAllEData(AbstractFormPlugin plugin, DynamicObject waitInvoice) {
        if (waitInvoice.getDynamicObject("operator") != null) {
            DynamicObject operatorDO = waitInvoice.getDynamicObject("operator");
            setOperatorValue(plugin,operatorDO);
            plugin.getView().setEnable(Boolean.FALSE, OPERATOR_NAME);
        }
        plugin.getView().getModel().setValue("simpleaddress", waitInvoice.get("simpleaddress"));
        plugin.getView().getModel().setValue("startleasedate", waitInvoice.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate", waitInvoice.get("endleasedate"));
    }

    /**
     * Despite the parameter name, any object is written to operatorname; passing null clears it.
     */
    public static void setOperatorValue(AbstractFormPlugin plugin ,Object operatorName) {
        plugin.getView().getModel().setValue(OPERATOR_NAME, operatorName);
    }

    /**
     * 初始化全电页面
     */
    public static void initAllEInvoice(AbstractFormPlugin plugin, boolean newInitView, Object copyIssueId,Object invoiceBatchFid) {
        // Passing false here means a non-all-electronic type also hides the operator and account
        // panels. The operator panel is then hidden anyway and re-shown only when editing an
        // existing all-electronic invoice (newInitView false), which also hides "more" and
        // specialtype.
        CreateInvoiceEInvoiceControl.updateViewByEInvoice(plugin,false);
        plugin.getView().setVisible(Boolean.FALSE,FLEX_OPERATOR);
        if(!newInitView && InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))){
            plugin.getView().setVisible(Boolean.FALSE,MORE,"specialtype");
            plugin.getView().setVisible(Boolean.TRUE,FLEX_OPERATOR);
        }
        // landinfo starts hidden; showLandInfo is the method that re-shows it for E03.
        plugin.getView().setVisible(Boolean.FALSE,"landinfo");
        //按特殊类型显示对应的补充信息
        String specialType = (String) plugin.getView().getModel().getValue("specialtype");
        // Comparison ignores case, so "e03" also matches; a null or unlisted code leaves the
        // supplementary panels as they are.
        if("E03".equalsIgnoreCase(specialType)){
            CreateInvoicePropertyChangeControl.buildSpecialTypeView(plugin);
        }else if ("E06".equalsIgnoreCase(specialType)){
            CreateInvoicePropertyChangeControl.estateSpecialType(plugin);
        }else if ("E09".equalsIgnoreCase(specialType)){
            CreateInvoicePropertyChangeControl.dealTravelerTypeMethod(plugin);
        }else if ("E05".equalsIgnoreCase(specialType)){
            CreateInvoicePropertyChangeControl.estateSale(plugin);
        }else if ("E07".equalsIgnoreCase(specialType)){
            CreateInvoicePropertyChangeControl.dealVesselVehicheMethod(plugin);
        }

        setInventoryMarkView(plugin, invoiceBatchFid);

        // A batch invoice id locks both the taxation type and the special type, so a batch-sourced
        // invoice keeps the values it was created with.
        if(invoiceBatchFid != null){
            plugin.getView().setEnable(Boolean.FALSE, "taxedtype");
        }

        if (null != invoiceBatchFid) {
            plugin.getView().setEnable(Boolean.FALSE,"specialtype");
        }
        //减按计税时开放减按计税类别编辑
        if(TaxedTypeEnum.all_e_reduced_tax.getValue().equals(plugin.getView().getModel().getValue("taxedtype"))){
            // Nothing in this method disables it again, so it stays editable for the rest of the
            // page's life unless other code changes it.
            plugin.getView().setEnable(Boolean.TRUE,"reductiontaxtype");
        }
    }

    /**
     * landinfo is visible only for E03, ignoring case; any other value, including null, hides it.
     */
    public static void showLandInfo(AbstractFormPlugin plugin) {
        String specialType = (String) plugin.getView().getModel().getValue("specialtype");
        boolean showLandInfo = "E03".equalsIgnoreCase(specialType);
        plugin.getView().setVisible(showLandInfo, new String[]{"landinfo"});
    }

    /**
     * Has no effect for types that are not all-electronic. For all-electronic types the inventory
     * mark is hidden, and with a batch id specialtype is shown but read-only.
     */
    public static void setInventoryMarkView(AbstractFormPlugin plugin, Object invoiceBatchFid) {
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))) {
            plugin.getView().setVisible(Boolean.FALSE, new String[]{"inventorymark"});
            if (null != invoiceBatchFid) {
                plugin.getView().setVisible(Boolean.TRUE, new String[]{"specialtype"});
                plugin.getView().setEnable(Boolean.FALSE,"specialtype");
            }
        }
    }

}
