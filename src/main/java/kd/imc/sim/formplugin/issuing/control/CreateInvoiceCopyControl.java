/*
 * Prepares the issue form for copying an existing sim_vatinvoice: it loads the source record,
 * copies its fields into the view model and resets identifiers so that saving produces a new
 * invoice. initCopyIssueView is the entry point and calls viewControl, manualViewInit and helpers
 * from the base class and other controls in a fixed order. Later steps read model values set by
 * earlier ones; for example, specialtype is written before being read back to choose the traveler
 * or vessel labels.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * The unqualified static helpers called here, such as autoBaseInit, changeInvoiceType and
 * updateInvoiceTypeView, are not defined in this class and resolve to CreateInvoiceBaseControl.
 */
public class CreateInvoiceCopyControl extends CreateInvoiceBaseControl {
    /**
     * 复制开票初始化视图
     * @param plugin
     * @param copyIssueId
     * @param model
     */
    public static void initCopyIssueView(AbstractFormPlugin plugin,Object copyIssueId,IDataModel model){
        //加载复制单据信息
        DynamicObject copyInvoiceDO = BusinessDataServiceHelper.loadSingle(copyIssueId,"sim_vatinvoice");
        // Every later step reads copyInvoiceDO, so it must be the loaded source record.
        showTobaccoLabel(plugin, copyInvoiceDO ,Boolean.FALSE);
        //设置租赁时间
        plugin.getView().getModel().setValue("startleasedate",copyInvoiceDO.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate",copyInvoiceDO.get("endleasedate"));
        //自动基本信息处理
        autoBaseInit(copyInvoiceDO,plugin);
        // 电子发票判断一下
        if(AllEleAuthHelper.elePaperSetValue(copyInvoiceDO.get("salertaxno"), copyInvoiceDO.get("invoicetype"))){
            // AllEleAuthHelper decides from the source seller tax number and invoice type whether
            // iselepaper becomes "1" or "0".
            plugin.getView().getModel().setValue("iselepaper","1");
        }else{
            plugin.getView().getModel().setValue("iselepaper","0");
        }
        CreateInvoiceBaseControl.initInvoiceTaxationStyle(plugin, copyInvoiceDO.getString("invoicetype"));
        //定制化开票视图初始化
        CreateInvoiceCustomViewControl.initCustomInvalidViewData(plugin,copyInvoiceDO);
        //视图控制
        viewControl(plugin.getView());
        //手工视图初始化
        manualViewInit(model,copyInvoiceDO,plugin);
        //设置机构和购买方属性
        plugin.getView().getModel().setValue("orgid",copyInvoiceDO.getDynamicObject("orgid"));
        plugin.getView().getModel().setValue("buyerproperty",copyInvoiceDO.getString("buyerproperty"));
        // A blank source special type defaults to "00".
        plugin.getView().getModel().setValue("specialtype",
                StringUtils.isEmpty(copyInvoiceDO.getString("specialtype"))?"00":copyInvoiceDO.getString("specialtype"));
        // 收购发票特殊处理
        if(InvoiceSpecialType.isPurchaseType(copyInvoiceDO.getString("specialtype"))){
            // Purchase invoices get their buyer handling from handleViewPurchase; seller tax
            // number and invoice type stay editable, while issuetype is locked.
            CreateInvoiceWaitControl.handleViewPurchase(plugin, plugin.getView(),copyInvoiceDO,false);
            plugin.getView().setEnable(Boolean.TRUE, new String[]{"salertaxno", "invoicetype"});
            plugin.getView().setEnable(Boolean.FALSE, new String[]{"issuetype"});
        }else {
            // For all other types the custom buyer-name field is shown in place of the flex one,
            // and specialtype stays editable.
            plugin.getView().setVisible(Boolean.FALSE, new String[]{"flexbuyername"});
            plugin.getView().setVisible(Boolean.TRUE, new String[]{"custombuyername"});
            plugin.getView().setEnable(Boolean.TRUE, new String[]{"specialtype"});
        }

        // Device and terminal number come from the source invoice. The system source is then
        // cleared so the copy does not carry over the source's origin.
        setEquipmentAndTerminalNoByInvoiceDynamicObject(plugin,copyInvoiceDO);
        //开具系统来源
        model.setValue("systemsource", "");
        //初始化开票人
        CreateInvoiceControl.initDrawer(plugin);
        //缓存全电视图配置
        CreateInvoiceEInvoiceControl.warpAllEData(plugin, copyInvoiceDO);
        //设置清单标志视图
        CreateInvoiceEInvoiceControl.setInventoryMarkView(plugin,null);
        //可修改开票人
        plugin.getView().setEnable(Boolean.TRUE,new String[]{"operatorname"});
        // 发票种类为客运时，重新判断是否显示 出发地等
        String specialtype = (String) plugin.getView().getModel().getValue("specialtype");
        // Reads back the special type written above, which handleViewPurchase may also have set,
        // to switch labels for E09 or E07.
        if("E09".equals(specialtype)){
            CreateInvoiceControl.changeTravelerTypeLabel(plugin);
        }else if("E07".equals(specialtype)){
            CreateInvoiceControl.changeVesselVehicheTypeLabel(plugin);
        }
        // The account is overwritten only when the source has a non-blank one.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(copyInvoiceDO.getString("account"))){
            plugin.getView().getModel().setValue("account",copyInvoiceDO.getString("account"));
        }
        //减按征税显示
        plugin.getView().setVisible(copyInvoiceDO.get(
                "taxedtype").equals(
                TaxedTypeEnum.all_e_reduced_tax.getValue()),new String[]{"reductiontaxtype"});
        // 添加不动产信息
        CreateInvoiceBaseControl.setCreateInvoiceEstateTime(copyInvoiceDO,plugin);
    }

    /**
     * 视图控制
     * @param view
     */
    public static void viewControl(IFormView view){
        //隐藏保存、冲红按钮
        view.setVisible(Boolean.FALSE, new String[]{"btnsave","btnred"});
    }

    /**
     * 手工初始化
     * @param model
     * @param copyInvoiceDO
     */
    public static void manualViewInit(IDataModel model,DynamicObject copyInvoiceDO,AbstractFormPlugin plugin){
        // Stamps the current time and clears invoice code and number, so the copy starts as an
        // unissued draft.
        model.setValue("issuetime",new Date());
        model.setValue("invoicecode",null);
        model.setValue("invoiceno",null);
        String  taxedType=copyInvoiceDO.getString("taxedtype");
        model.setValue("taxedtype",taxedType);
        // 差额征税：备注需要回显差额征税额 差额征税：2
        if("2".equals(taxedType)){
            // For example, a deduction of 12.345 rounds half-up to 12.35, giving the remark
            // "差额征税：12.35。".
            DecimalFormat formatter = new DecimalFormat("#0.00");
            BigDecimal deduction = copyInvoiceDO.getBigDecimal("deduction");
            BigDecimal scaleDeduction = deduction.setScale(2, BigDecimal.ROUND_HALF_UP);
            String formatDeduction = formatter.format(scaleDeduction);
            model.setValue("redremark","差额征税："+formatDeduction+"。");
        }
        // A fresh order number and a bill number of the form "200_" + batch number + "_0001" keep
        // the copy from sharing identifiers with its source.
        model.setValue("orderno", UUID.next());
        model.setValue("issuesource",null);
        model.setValue("billno","200_"+ UUID.getBatchNumber()+"_0001");
        CreateInvoiceEInvoiceControl.showLandInfo(plugin);
        // All-electronic types are set up through initAllEInvoice and then updateInvoiceTypeView;
        // every other type goes through changeInvoiceType.
        if(InvoiceUtils.isAllEInvoice(copyInvoiceDO.getString("invoicetype"))){
            CreateInvoiceEInvoiceControl.initAllEInvoice(plugin,true,null,null);
            //重新设置视图控制
            updateInvoiceTypeView(Boolean.FALSE, copyInvoiceDO.getString("invoicetype"), plugin.getView());
        }else {
            //初始化一下发票类型控制
            changeInvoiceType(copyInvoiceDO.getString("invoicetype"),plugin);
        }
    }
}
