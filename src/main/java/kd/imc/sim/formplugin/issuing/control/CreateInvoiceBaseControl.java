/*
 * Static helpers that drive the invoice-issuing form. They read and write fields on the form
 * model, fill drop-down lists, switch controls visible or editable, and keep state in the page
 * cache under keys such as "tobacco_enterprise", "oil_enterprise", "loadItems" and
 * PAGE_CACHE_EQUIPMENT. Some call orders matter. initSellerData sets the device fields before it
 * writes salertaxno. changeInvoiceType sets iselepaper before initInvoiceTaxationStyle reads it.
 * flushPageData clears the model before sending the current type values to the custom control.
 * putItemsCacheFromArs checks imported deduction rows against stored invoices and throws on a
 * mismatch.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 开票页面基础控制
 */
public class CreateInvoiceBaseControl {

    /**
     * Key of the client callback that changeInvoiceType registers, with the value 100, after it
     * clears the type-dependent data.
     */
    public static final String SET_NEXT_INVOICE_CODE_NO = "setNextInvoiceCodeNo";

    /**
     * Page cache key for a device number. When EquipmentHelper reports that device enabled for the
     * seller, setEquipmentAndTerminalNoBySaleInfo lets it override jqbh.
     */
    public static final String PAGE_CACHE_EQUIPMENT = "pageCacheEquipment";

    public static final String PAGE_CACHE_NEW_EQUIPMENT_TYPE ="pageCacheNewEquipmentType";

    /**
     * Prefix that getSingleIssueCacheInvoiceTypeKey joins to the user id, so each user gets a
     * separate key.
     */
    public static final String FROM_SINGLE = "fromSingleIssue";

    /**
     * 根据页面获取组织ID
     */
    public static Long getOrgIdByView(AbstractFormPlugin formPlugin) {
        // The org source depends on the form. The red-info edit form reads the "org" field, the
        // split-process form parses the page cache value "currentOrg", and every other form reads
        // "orgid". A page cache value that is not numeric makes parseLong throw.
        long org;
        String entityId = formPlugin.getView().getEntityId();
        if ("sim_red_info_edit".equals(entityId)) {
            org = ((DynamicObject) formPlugin.getView().getModel().getValue("org")).getLong("id");
        } else if ("sim_split_process".equals(entityId)) {
            org = Long.parseLong(AbstractBillWorkbenchCustomEvent.getPageCacheVal(formPlugin, "currentOrg"));
        } else {
            org = ((DynamicObject) formPlugin.getView().getModel().getValue("orgid")).getLong("id");
        }
        // An id of 0 counts as no org, so the method ends in a business exception instead of
        // returning it.
        if (org == 0) {
            throw new KDBizException(ResManager.loadKDString("组织不存在", "CreateInvoiceBaseControl_0", "imc-sim-service"));
        }
        return org;
    }

    /**
     * 根据税号、发票类型选择特殊票种
     *
     * @param saleTaxNo 销方税号
     */
    public static void initSpecialTypeView(AbstractFormPlugin formPlugin, String saleTaxNo, Object invoiceType) {
        // Keys are localized labels and values are special-type codes. "00" (not special) is
        // always offered, and the branches below add the rest.
        Map<String, String> selectMap = new HashMap<>();
        selectMap.put(ResManager.loadKDString("非特殊票种", "CreateInvoiceBaseControl_1", "imc-sim-service"), "00");
        // The tobacco and oil flags are written to the page cache as "1" or "0" on every call, so
        // a later reader sees the state for the current seller tax number.
        if (!TaxUtils.isTobaccoEnterprise(saleTaxNo)) {
            formPlugin.getPageCache().put("tobacco_enterprise", "0");
        } else {
            selectMap.put(ResManager.loadKDString("卷烟类", "CreateInvoiceBaseControl_2", "imc-sim-service"), "11");
            formPlugin.getPageCache().put("tobacco_enterprise", "1");
        }

        if (TaxUtils.isPurchaseEnterpriseByTaxNo(saleTaxNo)) {
            selectMap.put(ResManager.loadKDString("收购类", "CreateInvoiceBaseControl_3", "imc-sim-service"), "02");
        }

        // The motor-vehicle option is offered only for special invoice types. A null invoice type
        // skips it.
        if (null != invoiceType && InvoiceUtils.isSpecialInvoice(invoiceType.toString())) {
            selectMap.put(ResManager.loadKDString("机动车", "CreateInvoiceBaseControl_4", "imc-sim-service"), "18");
        }

        if (TaxUtils.isOilEnterpriseByTaxNo(saleTaxNo)) {
            selectMap.put(ResManager.loadKDString("成品油类", "CreateInvoiceBaseControl_5", "imc-sim-service"), "08");
            formPlugin.getPageCache().put("oil_enterprise", "1");
        } else {
            formPlugin.getPageCache().put("oil_enterprise", "0");
        }

        ViewUtil.setDropDownViewData(formPlugin, "specialtype", selectMap);
        // After the list is rebuilt, a selection outside the offered codes is reset to "00". For
        // example, "18" stays only while the invoice type is special. A null selection becomes
        // "null" through String.valueOf, which matches no code, so it also resets.
        if(!selectMap.values().contains(String.valueOf(formPlugin.getView().getModel().getValue("specialtype")))){
            formPlugin.getView().getModel().setValue("specialtype", "00");
        }
    }

    /**
     * 重置设备及终端号
     *
     * @param waitInvoice 开票信息动态对象
     */
    public static void setEquipmentAndTerminalNoByInvoiceDynamicObject(AbstractFormPlugin plugin, DynamicObject waitInvoice) {
        Object invoiceType = plugin.getView().getModel().getValue("invoicetype");
        // Fully electronic invoices use no device or terminal number, so the fields are left as
        // they are.
        if (InvoiceUtils.isAllEInvoice((String) invoiceType)) {
            return;
        }
        // Red-info objects keep their org under "org" and all others keep it under "orgid".
        boolean isRedInfo = "sim_red_info".equals(waitInvoice.getDynamicObjectType().getName());
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(waitInvoice.get(isRedInfo ? "org" : "orgid"));
        // 组织可能为0，获取当前登录组织
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        // A failure in TaxUtils.getSaleInfoByOrg is not caught here and reaches the caller.
        // getSaleInfoByOrg further down catches it instead.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        EquipmentUtil.initEquipmentAndTerminal(plugin, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
    }

    /**
     * 根据销售信息重设设备及终端号
     */
    private static void setEquipmentAndTerminalNoBySaleInfo(AbstractFormPlugin plugin, SaleInfo saleInfo) {
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");
        Object sellerTaxNo = saleInfo.getSaleTaxNo();
        Object invoiceType = plugin.getView().getModel().getValue("invoicetype");
        // When elePaperSetValue is true for this seller and invoice type, the method returns
        // without touching jqbh or terminalno.
        boolean invoicenameSetFlag = AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType);
        if (invoicenameSetFlag) {
            return;
        }
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }

        // Defaults from the sale info are set first, and initEquipmentAndTerminal may then change
        // them. A device cached under PAGE_CACHE_EQUIPMENT wins only when EquipmentHelper reports
        // it enabled for the seller tax number in saleInfo.
        plugin.getView().getModel().setValue("jqbh", saleInfo.getDefaultDev());
        plugin.getView().getModel().setValue("terminalno", saleInfo.getDefaultTerminal());
        EquipmentUtil.initEquipmentAndTerminal(plugin, saleInfo.getOrgId(), saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
        String devno = plugin.getPageCache().get(CreateInvoiceBaseControl.PAGE_CACHE_EQUIPMENT);
        if (StringUtils.isEmpty(devno)) {
            return;
        }
        // The tax number is taken from saleInfo, not from the page. initSellerData writes the new
        // tax number to salertaxno only after this method returns.
        Object sellerTaxno = saleInfo.getSaleTaxNo();
        if (EquipmentHelper.isEnable(sellerTaxno, devno)) {
            plugin.getView().getModel().setValue("jqbh", plugin.getPageCache().get(CreateInvoiceBaseControl.PAGE_CACHE_EQUIPMENT));
        }
    }

    /**
     * 根据销售信息初始化页面销售方信息
     *
     * @param formPlugin    开票插件
     * @param saleInfo      销售信息
     * @param disableDevNo  禁用开票点
     */
    public static void initSellerData(AbstractFormPlugin formPlugin, SaleInfo saleInfo, boolean disableDevNo) {
        // 重置开票设备及终端号
        setEquipmentAndTerminalNoBySaleInfo(formPlugin, saleInfo);
        // 禁用开票点
        if (disableDevNo) {
            // The field is disabled and then refreshed with updateView, so the client shows the
            // locked state at once.
            formPlugin.getView().setEnable(false, "jqbh");
            formPlugin.getView().updateView("jqbh");
        }

        // 销方信息
        formPlugin.getView().getModel().setValue("salername", saleInfo.getSaleName());
        // Written after the device step above, which takes the tax number from saleInfo.
        formPlugin.getView().getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());
        // When no address and bank record is found, both fields are blanked so values from a
        // previous seller do not remain.
        DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);
        if (saleDynamicObject == null) {
            formPlugin.getView().getModel().setValue("saleraddr", "");
            formPlugin.getView().getModel().setValue("salerbank", "");
        } else {
            CreateInvoiceViewCloseCallBackControl.updateSaleAddressView(saleDynamicObject, formPlugin.getView());
        }
    }

    /**
     * 页面刷新
     */
    public static void flushPageData(AbstractFormPlugin formPlugin) {
        // The model and page cache are reset first. The map below then reads the invoicetype and
        // specialtype values left after that reset.
        flushPageDataExceptCustomViewDetail(formPlugin);

        Map<String, Object> showDataMap = new HashMap<>();
        showDataMap.put("eventkey", "btnflush");
        IDataModel model = formPlugin.getView().getModel();
        showDataMap.put("invoicetype", model.getValue("invoicetype"));
        showDataMap.put("specialtype", model.getValue("specialtype"));
        // The taxed type goes to the custom control under the key "zsfs", not under its model
        // field name.
        showDataMap.put("zsfs", model.getValue("taxedtype"));
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }

    public static void flushPageDataExceptCustomViewDetail(AbstractFormPlugin formPlugin) {
        // 特殊票种
        if(!TaxUtils.isPurchaseInvoice((String) formPlugin.getView().getModel().getValue("specialtype"))){
            formPlugin.getView().getModel().setValue("buyertaxno", "");
            formPlugin.getView().getModel().setValue("buyername", "");
            formPlugin.getView().getModel().setValue("buyeraddr", "");
            formPlugin.getView().getModel().setValue("buyerbank", "");
        } else {
            formPlugin.getView().getModel().setValue("specialtype", "00");
        }

        // Every refresh builds a new bill number, "200_" followed by a fresh batch number and
        // "_0001", so a refreshed page does not reuse the old number.
        formPlugin.getView().getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        formPlugin.getView().getModel().setValue("buyerphone", "");
        formPlugin.getView().getModel().setValue("buyeremail", "");
        formPlugin.getView().getModel().setValue("remark", "");
        formPlugin.getView().getModel().setValue("redremark", null);
        formPlugin.getView().getModel().setValue("originalinvoicecode", null);
        formPlugin.getView().getModel().setValue("originalinvoiceno", null);
        formPlugin.getView().getModel().setValue("operatorname", null);
        formPlugin.getView().getModel().setValue("deduction", null);

        //设置底部金额
        formPlugin.getView().getModel().setValue("labelhjse", "");
        formPlugin.getView().getModel().setValue("labelhjje", "");
        formPlugin.getView().getModel().setValue("labeljshj", "");
        formPlugin.getView().getModel().setValue("labeljshjcn", "");
        //清空已加载过的商品明细
        formPlugin.getPageCache().put("loadItems", "");
        Map<String, Object> showDataMap = new HashMap<>();
        showDataMap.put("eventkey", "btnflush");
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "querytitlediy");
        //刷新烟标识标记
        if (!TaxUtils.isTobaccoEnterprise((String) formPlugin.getView().getModel().getValue("salertaxno"))) {
            formPlugin.getView().setVisible(Boolean.FALSE, "checkboxtobacco");
        } else {
            formPlugin.getView().setVisible(Boolean.TRUE, "checkboxtobacco");
        }

        // 清空建筑服务特殊票种基础信息
        if ("E03".equals(formPlugin.getView().getModel().getValue("specialtype"))) {
            formPlugin.getView().getModel().setValue("specialindustrynumber",null);
            formPlugin.getView().getModel().setValue("crosscitytaxverifyno",null);
            formPlugin.getView().getModel().setValue("detailaddress",null);
            formPlugin.getView().getModel().setValue("buildingname",null);
            formPlugin.getView().getModel().setValue("landtaxno",null);
            formPlugin.getView().getModel().setValue("crosscitysign",null);
            formPlugin.getView().getModel().setValue("simpleaddress",null);
        }
        // 清除特殊分录
        if (!formPlugin.getView().getModel().getEntryEntity("extra").isEmpty()){
            formPlugin.getView().getModel().deleteEntryData("extra");
        }

        if (!formPlugin.getView().getModel().getEntryEntity("estatesales").isEmpty()) {
            formPlugin.getView().getModel().deleteEntryData("estatesales");
        }

        if (!formPlugin.getView().getModel().getEntryEntity("cobuyers").isEmpty()) {
            formPlugin.getView().getModel().deleteEntryData("cobuyers");
        }
    }

    /**
     * 基于卷烟标识的显示隐藏
     */
    public static void showTobaccoLabel(final AbstractFormPlugin plugin, DynamicObject invoice, final Boolean flag) {
        String type = invoice.getString("specialtype");
        // Only the code "11" checks the tobacco box. Null, blank and every other code set it to
        // "00".
        if (!StringUtils.isBlank(type) && "11".equals(type)) {
            plugin.getView().getModel().setValue("checkboxtobacco", "11");
        } else {
            plugin.getView().getModel().setValue("checkboxtobacco", "00");
        }
        plugin.getView().setEnable(flag, "checkboxtobacco");
    }

    /**
     * 按照单据给对应页面字段赋值
     */
    public static void autoBaseInit(DynamicObject waitInvoice, final AbstractFormPlugin plugin) {
        ModelUtil.setModelAndEntryValueFromDynamicObject(waitInvoice, plugin, false);
    }

    /**
     * 切换发票类型时触发的事件
     */
    public static void changeInvoiceType(String invoiceType, AbstractFormPlugin plugin) {
        // taxedType is read before any change, so the subtract test below sees the value from
        // before the switch.
        String taxedType = (String)plugin.getView().getModel().getValue("taxedtype");
        String sellerTaxNo = (String)plugin.getView().getModel().getValue("salertaxno");
        initSpecialTypeView(plugin, (String)plugin.getView().getModel().getValue("salertaxno"), invoiceType);

        // iselepaper must be written here, before initInvoiceTaxationStyle, because that method
        // reads it to decide which taxation styles to offer.
        boolean invoicenameSetFlag = AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType);
        if (invoicenameSetFlag) {
            plugin.getView().getModel().setValue("iselepaper", "1");
        } else {
            plugin.getView().getModel().setValue("iselepaper", "0");
        }

        // Special invoice types show the tip labels. Other types hide them, apart from the
        // override in updateInvoiceTypeView.
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            if (TaxedTypeEnum.subtract.getValue().equals(taxedType)) {
                plugin.getView().getModel().setValue("taxedtype", String.valueOf(TaxedTypeEnum.subtract));
            }
            updateInvoiceTypeView(Boolean.TRUE, invoiceType, plugin.getView());
        } else {
            updateInvoiceTypeView(Boolean.FALSE, invoiceType, plugin.getView());
        }

        CreateInvoiceEInvoiceControl.updateViewByEInvoice(plugin, false);

        // 切换类型时清空数据
        clearData(plugin.getView().getModel());
        // 重新获取编号、流水号
        plugin.getView().addClientCallBack(SET_NEXT_INVOICE_CODE_NO, 100);
        // This may reset taxedtype to "0", and the reduction check below reads it afterwards. A
        // reset therefore also clears reductiontaxtype.
        initInvoiceTaxationStyle(plugin, invoiceType);
        if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(plugin.getView().getModel().getValue("taxedtype"))){
            plugin.getView().getModel().setValue("reductiontaxtype", null);
        }
    }

    /**
     * 初始化征税方式
     */
    public static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {
        ComboEdit taxationStyleComboEdit = (ComboEdit) plugin.getControl("taxedtype");
        ComboProp pros = (ComboProp) taxationStyleComboEdit.getProperty();
        List<ValueMapItem> comboItems = pros.getComboItems();
        Map<String, String> taxationStyleMap = new HashMap<>();
        // An electronic-paper invoice is handled like a fully electronic one when the taxation
        // styles are chosen.
        boolean allEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            allEInvoice = true;
        }
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            // "0" is offered in both branches. For example, combo values 0, 1, 2 and 3 give 0 and
            // 3 for fully electronic invoices and 0, 1 and 2 otherwise. The map is keyed by label,
            // so adding "0" twice leaves one entry.
            if ("0".equals(value)) {
                taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
            }
            if (allEInvoice) {
                if (!"1".equals(value) && !"2".equals(value)) {
                    taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
                }
            } else {
                if ("1".equals(value) || "2".equals(value)) {
                    taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
                }
            }
        }

        String taxationStyle = String.valueOf(plugin.getView().getModel().getValue("taxedtype"));
        // If the current style is not offered, it falls back to "0". For example, "1" selected
        // before switching to a fully electronic type becomes "0". The value is set before the
        // drop-down list is replaced.
        if (!taxationStyleMap.values().contains(taxationStyle)) {
            plugin.getView().getModel().setValue("taxedtype", "0");
        }
        ViewUtil.setDropDownViewData(plugin, "taxedtype", taxationStyleMap);
    }

    /**
     * 蓝票重置
     */
    public static void selectBlueInvoice(String invoiceType, AbstractFormPlugin formPlugin, IFormView view) {
        // The model goes back to blue-invoice defaults: positive issue type, tax-inclusive, normal
        // taxation, the given invoice type and no special type.
        view.getModel().setValue("issuetype", "0");
        view.getModel().setValue("hsbz", "1");
        view.getModel().setValue("taxedtype", "0");
        view.getModel().setValue("invoicetype", invoiceType);
        view.getModel().setValue("specialtype", "00");
        Map<String, String> hsbzSelectMap = new HashMap<>();
        hsbzSelectMap.put("含税", "1");
        hsbzSelectMap.put("不含税", "0");
        ViewUtil.setDropDownViewData(formPlugin, "hsbz", hsbzSelectMap);
        Map<String, String> issueTypeSelectMap = new HashMap<>();
        issueTypeSelectMap.put(ResManager.loadKDString("正数发票", "CreateInvoiceBaseControl_15", "imc-sim-service"), "0");
        issueTypeSelectMap.put(ResManager.loadKDString("负数发票", "CreateInvoiceBaseControl_16", "imc-sim-service"), "1");
        ViewUtil.setDropDownViewData(formPlugin, "issuetype", issueTypeSelectMap);
        Map<String, String> taxedTypeSelectMap = new HashMap<>();
        taxedTypeSelectMap.put(ResManager.loadKDString("普通征税", "CreateInvoiceBaseControl_17", "imc-sim-service"), "0");
        taxedTypeSelectMap.put(ResManager.loadKDString("差额征税", "CreateInvoiceBaseControl_18", "imc-sim-service"), "2");
        ViewUtil.setDropDownViewData(formPlugin, "taxedtype", taxedTypeSelectMap);
        view.setEnable(Boolean.TRUE,"buyername");
        view.setEnable(Boolean.TRUE,"buyertaxno");
        view.setEnable(Boolean.TRUE,"buyeraddr");
        view.setEnable(Boolean.TRUE,"buyerbank");
        view.setEnable(Boolean.TRUE,"saleraddr");
        view.setEnable(Boolean.TRUE,"salerbank");
        CreateInvoiceRedControl.updateRedInvoiceView(false, view);
        // The original invoice, the items and the tax-inclusive flag are reset in the page cache
        // so later steps do not reuse red-invoice data. "hsbz" is set to "1" to match the model.
        formPlugin.getPageCache().put("originInvoice", "");
        formPlugin.getPageCache().put("invoice_items", "");
        formPlugin.getPageCache().put("hsbz", "1");
        // 重置蓝票的状态下清空html上的明细数据
        updateItemsToCustomView(String.valueOf(IssueTypeEnum.blue.getValue()), "1", "0", formPlugin);
        // Clearing these markers means later type, issue or taxation changes start with no
        // recorded change.
        formPlugin.getPageCache().put("has_change_zsfs", "");
        formPlugin.getPageCache().put("has_change_issue_type", "");
        formPlugin.getPageCache().put("has_change_invoice_type", "");
        // 恢复发票类型默认选择
        ComboEditUtil.setComboEditDefault(formPlugin,"invoicetype");
    }

    /**
     * 更新发票类型信息
     */
    public static void updateInvoiceTypeView(Boolean flag, String invoiceType, IFormView view) {
        // All three tips follow the flag first. The override below then applies to the fully
        // electronic special type whatever the flag is.
        view.setVisible(flag, new String[]{"tipnsrsbh"});
        view.setVisible(flag, new String[]{"tipdzdh"});
        view.setVisible(flag, new String[]{"tipyhzh"});
        Label invoiceTypeLabel = view.getControl("labeinvoicetype");
        invoiceTypeLabel.setText(InvoiceType.getInvoiceDescription(invoiceType));

        // For the fully electronic special type only the tax-number tip is shown. The
        // address/phone and bank tips are hidden.
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            view.setVisible(Boolean.TRUE, new String[]{"tipnsrsbh"});
            view.setVisible(Boolean.FALSE, new String[]{"tipdzdh"});
            view.setVisible(Boolean.FALSE, new String[]{"tipyhzh"});
        }
    }

    /**
     * 将商品明细信息刷新到html页面
     */
    public static void updateItemsToCustomView(String issueType, String hsbz, String qdhp, AbstractFormPlugin formPlugin) {
        // The map carries the event key "setkplx", the issue type, the tax-inclusive flag, the
        // qdhp value and the items, and is sent to customcontrolap.
        HashMap<String, Object> showDataMap = new HashMap<>(8);
        showDataMap.put("eventkey", "setkplx");
        //开票类型
        showDataMap.put("kplx", issueType);
        //含税标志
        showDataMap.put("hsbz", hsbz);
        showDataMap.put("qdhp", qdhp);
        //获取本地明细信息
        String invoiceItems = formPlugin.getPageCache().get("loadItems");
        //没有视为未加载,给一条空明细数据
        if (StringUtils.isEmpty(invoiceItems)) {
            // The default is one empty row with a 0.13 tax rate. Its single-quoted strings and
            // unquoted keys are accepted by fastjson's lenient parser.
            invoiceItems = "[{index:'',xmlx: '0',xmmc: '',ggxh: '',xmdw: '',xmsl: '',xmdj: '',xmdjhs: '',xmje: '',xmjehs: '',sl: '0.13',slText: '0.13',se: '',spbm:'',spmc:'',kce:''}]";
        }
        showDataMap.put("items", InvoiceUtils.convertField2String(JSONArray.parseArray(invoiceItems)));
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }

    /**
     * 购买方启用或禁用编辑
     */
    public static void disableOrEnableBuyer(Boolean flag, AbstractFormPlugin formPlugin){
        formPlugin.getView().setEnable(flag, "buyername");
        formPlugin.getView().setEnable(flag, "buyertaxno");
        formPlugin.getView().setEnable(flag, "buyeraddr");
        formPlugin.getView().setEnable(flag, "buyerbank");
    }

    /**
     * 销售方启用或禁用编辑
     */
    public static void disableOrEnableSaler(Boolean flag, IFormView view) {
        view.setEnable(flag, "saleraddr");
        view.setEnable(flag, "salerbank");
    }

    /**
     * 根据组织获取销方信息，获取失败时提示错误并返回null
     */
    public static SaleInfo getSaleInfoByOrg(Long orgId, IFormView view) {
        // Unlike calling TaxUtils directly, a lookup failure is shown to the user and the buyer
        // name is switched from the custom control to the flex panel. The method then returns
        // null, so callers must check for null.
        SaleInfo saleInfo;
        try {
            saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        } catch (Exception e) {
            view.showErrorNotification(e.getMessage());
            view.setVisible(Boolean.FALSE, "custombuyername");
            view.setVisible(Boolean.TRUE, "flexbuyername");
            return null;
        }
        return saleInfo;
    }

    /**
     * 获取单张开票页面存储发票蓝票类型的页面缓存key
     *
     * @return String 缓存key
     */
    public static String getSingleIssueCacheInvoiceTypeKey() {
        // For example, user id 1001 gives the key "fromSingleIssue1001".
        return FROM_SINGLE + RequestContext.get().getUserId();
    }

    /**
     * 启用存货标记
     */
    public static void enableInventoryMark(AbstractFormPlugin plugin){
        plugin.getView().setEnable(true, "inventorymark");
    }

    /**
     * Clears the construction and estate header fields of the model. Entry rows are not touched,
     * and flushPageDataExceptCustomViewDetail deletes those separately.
     */
    public static void clearData(IDataModel model){
        model.setValue("simpleaddress",null);
        model.setValue("detailaddress",null);
        model.setValue("crosscitysign",null);
        model.setValue("areaunit",null);
        model.setValue("startleasedate",null);
        model.setValue("endleasedate",null);
        model.setValue("buildingname",null);
        model.setValue("landtaxno",null);
        model.setValue("estateid",null);
        model.setValue("approvedprice",null);
        model.setValue("actualturnover",null);
        model.setValue("estatecode",null);

    }

    public static void estateSpecialType(AbstractFormPlugin plugin) {
    }

    public static void dealTravelerTypeMethod(AbstractFormPlugin plugin){
        // Hides the three land-info panels and clears the estate fields so no values stay hidden
        // and unnoticed. dealVesselVehicheMethod does the same.
        plugin.getView().setVisible(Boolean.FALSE, new String[]{"landinfo", "landinfo11", "landinfo1"});
        CreateInvoiceBaseControl.clearData(plugin.getView().getModel());
    }

    public static void dealVesselVehicheMethod(AbstractFormPlugin plugin){
        plugin.getView().setVisible(false, new String[]{"landinfo", "landinfo11", "landinfo1"});
        CreateInvoiceBaseControl.clearData(plugin.getView().getModel());
    }

    public static void estateSale(AbstractFormPlugin plugin) {

    }

    public static void buildSpecialTypeView(AbstractFormPlugin plugin){
        // The shared land-info panel is relabelled for construction services. The construction
        // fields are shown and the rental-period and estate fields are hidden.
        Label control = plugin.getView().getControl("labelap6221");
        control.setText(ResManager.loadKDString("建筑服务", "CreateInvoiceBaseControl_10", "imc-sim-service"));
        Label control2 = plugin.getView().getControl("labelap1311213121");
        control2.setText(ResManager.loadKDString("建筑服务发生地：", "CreateInvoiceBaseControl_11", "imc-sim-service"));
        Label control3 = plugin.getView().getControl("labelap131121311111");
        control3.setText(ResManager.loadKDString("发生地详细地址：", "CreateInvoiceBaseControl_12", "imc-sim-service"));
        plugin.getView().setVisible(Boolean.TRUE, new String[]{"landinfo", "simpleaddresslable", "detailaddresslable",
                "buildingnamelable", "landtaxnolable", "crosscitysignlable", "crosscitytaxverifynlable"});
        plugin.getView().setVisible(Boolean.FALSE,  new String[]{"areaunitlable", "renttimerange", "estateidlable",
                "areaunitlable11", "areaunitlable1", "areaunitlable1", "areaunitlable11", "flexpanelap28","labelap12111211112"});
    }


    /**
     * Each array found in the JSON is written to its own page cache key. A missing array leaves
     * that key's earlier cache value unchanged.
     */
    public static void putItemsCacheFromArs(String ars, AbstractFormPlugin plugin) {
        JSONObject json = JSONObject.parseObject(ars);
        JSONArray items = json.getJSONArray("items");
        if (null != items) {
            plugin.getPageCache().put("issueItemData", items.toJSONString());
        }
        JSONArray freights = json.getJSONArray("freights");
        JSONArray deducItems = json.getJSONArray("deducItems");
        if (null != deducItems) {
            // Row numbers start at 1 and are used only in the error messages of
            // setOriInvoiceAmount.
            int rowIndex = 1;
            for (Object deducItem : deducItems) {
                JSONObject row = (JSONObject)deducItem;
                // 根据发票代码和发票号码查询系统内发票，校验合计金额及开具日期
                String deductionCode = row.getString("deductioninvoicecode");
                String deductionNo = row.getString("deductioninvoiceno");
                String eInvoiceNo = row.getString("etaxinvoiceno");
                QFilter filter = null;
                // A blank invoice code or number leads to the electronic number, which is passed
                // with the deduction code as it stands. A row with neither is not checked.
                if (StringUtils.isNotBlank(deductionCode) && StringUtils.isNotBlank(deductionNo)) {
                    filter = InvoiceUtils.getInvoiceFilter(deductionCode, deductionNo);
                } else if (StringUtils.isNotBlank(eInvoiceNo)) {
                    filter = InvoiceUtils.getInvoiceFilter(deductionCode, eInvoiceNo);
                }
                if (null != filter) {
                    setOriInvoiceAmount(row, filter, rowIndex);
                }
                rowIndex++;
            }
            // The rows are cached after the loop, so the cached JSON includes the
            // orievidenceamount values added during checking. An exception in the loop leaves
            // "issueDeducItem" unchanged, while "issueItemData" was already written.
            plugin.getPageCache().put("issueDeducItem", deducItems.toJSONString());
        }

        if (null != freights) {
            plugin.getPageCache().put("freightItem", freights.toJSONString());
        }

        JSONArray travelList = json.getJSONArray("travels");
        if (null != travelList) {
            plugin.getPageCache().put("travelerItem", travelList.toJSONString());
        }

        JSONArray vesselVehicheList = json.getJSONArray("vehichevesselships");
        if (null != vesselVehicheList) {
            plugin.getPageCache().put("vesselShipItem", vesselVehicheList.toJSONString());
        }
    }

    private static void setOriInvoiceAmount(JSONObject row, QFilter filter, int rowIndex) {
        // Only the three needed fields are loaded, and the first matching invoice is used. With no
        // match the row is left as it is and raises no error.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",", "invoiceamount", "totalamount", "issuetime"), filter.toArray());
        if (invoices.length > 0) {
            row.put("orievidenceamount", invoices[0].getBigDecimal("invoiceamount"));
            BigDecimal evidenceAmount = row.getBigDecimal("evidenceamount");
            BigDecimal totalAmount = invoices[0].getBigDecimal("totalamount");
            // compareTo ignores scale, so 100.0 and 100.00 count as equal. A missing
            // evidenceamount skips the check.
            if (null != evidenceAmount && evidenceAmount.compareTo(totalAmount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行凭证“合计金额”不等于系统内发票的“合计金额”，请检查。", "CreateInvoiceBaseControl_13", "imc-sim-service"), rowIndex));
            }

            String invoiceDate = row.getString("invoicedate");
            if (StringUtils.isNotBlank(invoiceDate)) {
                Date issueTime = invoices[0].getDate("issuetime");
                String issueTimeStr = DateUtils.format(issueTime, "yyyy-MM-dd");
                // The stored issue time is formatted as yyyy-MM-dd and must appear inside the
                // row's date text. A row date with a time part after the day still passes.
                if (!invoiceDate.contains(issueTimeStr)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行“开具日期”不等于系统内发票的“开具日期”请检查，格式：yyyy-MM-dd。", "CreateInvoiceBaseControl_14", "imc-sim-service"), rowIndex));
                }
            }
        }
    }

    /**
     * Returns an empty string, not null, when the JSON has no "items" array.
     */
    public static String getItemsArs(String allArs) {
        JSONObject json = JSONObject.parseObject(allArs);
        JSONArray items = json.getJSONArray("items");
        if (null != items) {
            return items.toJSONString();
        }
        return "";
    }

    public static void setCreateInvoiceEstateTime(DynamicObject waitInvoice, AbstractFormPlugin plugin) {
        // Only special type "E06" copies lease dates. Source row i goes to model entry row i, so
        // the model must already hold at least as many rows as "estatesales".
        if ("E06".equals(waitInvoice.getString("specialtype"))) {
            DynamicObjectCollection leases = waitInvoice.getDynamicObjectCollection("estatesales");
            for (int i = 0; i < leases.size(); i++) {
                plugin.getView().getModel().setValue("leasestartdate",leases.get(i).getString("leasestartdate"),i);
                plugin.getView().getModel().setValue("leaseenddate",leases.get(i).getString("leaseenddate"),i);
            }
        }
    }

}
