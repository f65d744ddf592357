/*
 * Static helpers for the invoice issuing form that fill and reset fields on an
 * AbstractFormPlugin's data model: seller data, device (jqbh) and terminal fields, the
 * special-type (specialtype) and taxation-style (taxedtype) dropdowns, and the account field. Most
 * methods first decide whether the invoice is all-electronic (InvoiceUtils.isAllEInvoice) or
 * electronic paper (AllEleAuthHelper.isElePaper on iselepaper). In that case device and terminal
 * fields are skipped or cleared and the account dropdown is used; otherwise device and terminal
 * fields are loaded through EquipmentUtil. The page cache is shared state: it supplies a preferred
 * device number and receives the oil_enterprise and tobacco_enterprise flags. changeInvoiceType
 * writes iselepaper before rebuilding the taxation style, and both changeInvoiceType and
 * changeJqbh queue the SET_NEXT_INVOICE_CODE_NO client callback.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

/**
 *@description: 开票页面，基础方法
 */
public class CreateInvoiceNewBaseControl {

    /**
     * 客户端回调标识，设置下一张发票代码号码
     */
    public static final String SET_NEXT_INVOICE_CODE_NO = "setNextInvoiceCodeNo";
    /**
     * page cache存的key，当前页面开票机设备
     */
    public static final String PAGE_CACHE_EQUIPMENT = "pageCacheEquipment";

    /**
     * page cache存的key，当前页面开票机对应设备的设备类型
     */
    public static final String PAGE_CACHE_NEW_EQUIPMENT_TYPE = "pageCacheNewEquipmentType";

    /**
     * page cache存的key，是否从单张开具点击进入
     */
    public static final String FROM_SINGLE = "fromSingleIssue";

    /**
     * 设置销货方相关字段
     *
     * @param formPlugin 开票插件
     * @param saleInfo   销方信息
     */
    public static void initSellerData(AbstractFormPlugin formPlugin, SaleInfo saleInfo, boolean disableDevNo) {
        // Device and terminal fields are filled from saleInfo before the seller name and tax
        // number reach the model, so they do not depend on the form's current salertaxno; for
        // all-electronic or electronic-paper invoices that step returns without touching them.
        setEquipmentAndTerminalNoBySaleInfo(formPlugin, saleInfo);
        // Only jqbh is disabled here; updateView refreshes that control so the disabled state
        // shows at once.
        if (disableDevNo) {
            formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"jqbh"});
            formPlugin.getView().updateView("jqbh");
        }
        formPlugin.getView().getModel().setValue("salername", saleInfo.getSaleName());
        formPlugin.getView().getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());

        // 设置地址、银行账号
        DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);

        // When no address or bank record exists for the seller, both fields are blanked so values
        // from a previously selected seller do not remain on the form.
        if (saleDynamicObject != null) {
            CreateInvoiceViewCloseCallBackControl.updateSaleAddressView(saleDynamicObject, formPlugin.getView());
        } else {
            formPlugin.getView().getModel().setValue("saleraddr", "");// 销方地址
            formPlugin.getView().getModel().setValue("salerbank", "");// 销方银行
        }
    }

    /**
     * 开票界面按传进来的发票设置租赁时间字段
     *
     * @param waitInvoice 发票
     */
    public static void setCreateInvoiceEstateTime(DynamicObject waitInvoice, AbstractFormPlugin plugin) {
        // Only special type E06 carries lease rows. Row i of estatesales is copied into row i of
        // the form entry, so the form entry must already hold at least as many rows as the source
        // collection; the dates are copied as strings.
        if ("E06".equals(waitInvoice.getString("specialtype"))) {
            DynamicObjectCollection leases = waitInvoice.getDynamicObjectCollection("estatesales");
            for (int i = 0; i < leases.size(); i++) {
                plugin.getView().getModel().setValue("leasestartdate", leases.get(i).getString("leasestartdate"), i);// 开始日期
                plugin.getView().getModel().setValue("leaseenddate", leases.get(i).getString("leaseenddate"), i);// 结束日期
            }
        }
    }

    /**
     * 根据销方信息 设置设备号等字段
     *
     * @param plugin 开票插件
     * @param saleInfo 销方信息
     */
    private static void setEquipmentAndTerminalNoBySaleInfo(AbstractFormPlugin plugin, SaleInfo saleInfo) {
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");//是否电子纸发票
        Object sellerTaxNo = saleInfo.getSaleTaxNo();
        Object invoiceType = plugin.getView().getModel().getValue("invoicetype");
        // The first return covers a seller and invoice type that elePaperSetValue accepts even
        // when iselepaper is not yet set; the second covers all-electronic types and forms already
        // flagged as electronic paper.
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
            return;
        }
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }
        // 获取设备号数据
        EquipmentUtil.initEquipmentAndTerminal(plugin, saleInfo.getOrgId(), saleInfo.getSaleTaxNo(),
                "jqbhshow", "terminalnoshow", true);
        // Both the value field and its show field receive the seller defaults, keeping jqbh with
        // jqbhshow and terminalno with terminalnoshow in step.
        plugin.getView().getModel().setValue("jqbh", saleInfo.getDefaultDev());
        plugin.getView().getModel().setValue("jqbhshow", saleInfo.getDefaultDev());
        plugin.getView().getModel().setValue("terminalno", saleInfo.getDefaultTerminal());
        plugin.getView().getModel().setValue("terminalnoshow", saleInfo.getDefaultTerminal());
        //页面缓存中的设备号
        String devNo = plugin.getPageCache().get(PAGE_CACHE_EQUIPMENT);
        // The device number cached on the page replaces the seller default only when
        // EquipmentHelper reports it as enabled for the seller tax number of the given seller info.
        // Otherwise the default set above stays.
        if (!StringUtils.isEmpty(devNo)) {
            Object sellerTaxno = saleInfo.getSaleTaxNo();
            if (EquipmentHelper.isEnable(sellerTaxno, devNo)) {//已启用
                //页面缓存中的设备号为默认设备号
                plugin.getView().getModel().setValue("jqbh", plugin.getPageCache().get(PAGE_CACHE_EQUIPMENT));
                plugin.getView().getModel().setValue("jqbhshow", plugin.getPageCache().get(PAGE_CACHE_EQUIPMENT));
            }
        }
    }


    /**
     * 初始化特殊票种
     */
    public static void initSpecialType(AbstractFormPlugin plugin) {
        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        String isElePaper = (String) plugin.getView().getModel().getValue("iselepaper");
        boolean isEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);

        // From here on, electronic paper is handled like an all-electronic invoice.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            isEInvoice = true;
        }
        String saleTaxNo = (String) plugin.getView().getModel().getValue("salertaxno");
        if (!isEInvoice) {
            // Non-electronic path: the dropdown depends on the seller's enterprise checks, and any
            // account chosen earlier is cleared because accounts are only used on the electronic
            // path.
            initSpecialTypeView(plugin, saleTaxNo, invoiceType);
            plugin.getView().getModel().setValue("account", null); // 账号
        } else {
            String drawer = (String) plugin.getView().getModel().getValue("drawer");// 开票人
            // Electronic path: device and terminal values are cleared because the account dropdown
            // takes their place.
            plugin.getView().getModel().setValue("jqbh", null); // 设备号
            plugin.getView().getModel().setValue("jqbhshow", null); // 设备号
            plugin.getView().getModel().setValue("terminalno", null); //分机号
            plugin.getView().getModel().setValue("terminalnoshow", null); //分机号
            plugin.getView().setVisible(Boolean.TRUE, new String[]{"flexaccount"});// 显示账号
            //初始化账号下拉
            SelectDeviceUtil.setAccount(plugin, saleTaxNo, drawer, (String) plugin.getView().getModel().getValue("specialtype"));
            // LinkedHashMap keeps insertion order, so the dropdown shows the options as listed;
            // keys are localized labels and values are the special-type codes.
            HashMap<String, String> selectMap = new LinkedHashMap<>();
            selectMap.put(ResManager.loadKDString("非特殊行业票种", "CreateInvoiceEInvoiceControl_2", "imc-sim-service", new Object[0]), "00");
            selectMap.put(ResManager.loadKDString("建筑服务", "CreateInvoiceEInvoiceControl_0", "imc-sim-service", new Object[0]), "E03");
            selectMap.put(ResManager.loadKDString("不动产经营租赁", "CreateInvoiceEInvoiceControl_1", "imc-sim-service", new Object[0]), "E06");
            selectMap.put(ResManager.loadKDString("不动产销售", "CreateInvoiceEInvoiceControl_3", "imc-sim-service", new Object[0]), "E05");
            selectMap.put(ResManager.loadKDString("货物运输", "CreateInvoiceEInvoiceControl_4", "imc-sim-service", new Object[0]), "E04");
            selectMap.put(ResManager.loadKDString("自产农产品销售", "CreateInvoiceEInvoiceControl_9", "imc-sim-service", new Object[0]), "E12");
            selectMap.put(ResManager.loadKDString("旅客运输", "CreateInvoiceEInvoiceControl_10", "imc-sim-service", new Object[0]), "E09");
            // Code E07 is offered only for the ALL_E_NORMAL invoice type.
            if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                selectMap.put(ResManager.loadKDString("代收车船税", "CreateInvoiceEInvoiceControl_11", "imc-sim-service", new Object[0]), "E07");
            }
            selectMap.put(ResManager.loadKDString("机动车", "CreateInvoiceEInvoiceControl_88", "imc-sim-service", new Object[0]), "E14");
            selectMap.put(ResManager.loadKDString("成品油", "CreateInvoiceEInvoiceControl_5", "imc-sim-service", new Object[0]), "E01");
            // On this path the oil and tobacco page-cache flags are set to 1 for every seller,
            // unlike initSpecialTypeView, which sets them from the TaxUtils checks.
            plugin.getPageCache().put("oil_enterprise", "1");
            selectMap.put(ResManager.loadKDString("卷烟", "CreateInvoiceEInvoiceControl_6", "imc-sim-service", new Object[0]), "E18");
            plugin.getPageCache().put("tobacco_enterprise", "1");
            selectMap.put(ResManager.loadKDString("收购类", "CreateInvoiceEInvoiceControl_7", "imc-sim-service", new Object[0]), "02");
            selectMap.put(ResManager.loadKDString("医疗服务（住院）", "CreateInvoiceEInvoiceControl_347", "imc-sim-service", new Object[0]), "E10");
            selectMap.put(ResManager.loadKDString("医疗服务（门诊）", "CreateInvoiceEInvoiceControl_412", "imc-sim-service", new Object[0]), "E11");
            // 报废产品收购
            selectMap.put(ResManager.loadKDString("报废产品收购", "CreateInvoiceEInvoiceControl_413", "imc-sim-service", new Object[0]), "E24");
            ViewUtil.setDropDownViewData(plugin, "specialtype", selectMap);
        }

        // inventorymark is shown only for non-electronic invoices. cardtype is shown only for
        // ALL_E_NORMAL with special type 02; every other combination hides it, so switching away
        // also resets its visibility.
        plugin.getView().setVisible(!isEInvoice, new String[]{"inventorymark"});
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                && "02".equals(plugin.getView().getModel().getValue("specialtype"))) {
            // 选择的票种为全电普通发票，并且特殊票种为收购类，显示卡类型字段
            plugin.getView().setVisible(Boolean.TRUE, new String[]{"cardtype"});
        } else {
            plugin.getView().setVisible(Boolean.FALSE, new String[]{"cardtype"});
        }
    }

    /**
     * 根据发票数据，设置设备号等字段
     *
     * @param plugin                开票插件
     * @param originDynamicObject 发票数据
     */
    public static void setEquipmentAndTerminalNoByInvoiceDynamicObject(AbstractFormPlugin plugin, DynamicObject originDynamicObject) {
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");//是否电子纸发票
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }

        // A red-info record (entity sim_red_info) stores the organization under org, any other
        // record under orgid. When the value resolves to 0, the organization of the current
        // RequestContext is used instead.
        boolean isRedInfo = "sim_red_info".equals(originDynamicObject.getDynamicObjectType().getName());

        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(originDynamicObject.get(isRedInfo ? "org" : "orgid"));
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;

        // Unlike setEquipmentAndTerminalNoBySaleInfo, no default device or terminal values are
        // written here; only the jqbhshow and terminalnoshow fields are prepared.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // 获取设备号数据
        EquipmentUtil.initEquipmentAndTerminal(plugin, orgId, saleInfo.getSaleTaxNo(),
                "jqbhshow", "terminalnoshow", true);
    }

    /**
     * 设置加载特殊票种视图
     *  @param formPlugin 开票插件
     * @param saleTaxNo 销方纳税人识别号
     * @param invoiceType 发票票种
     */
    private static void initSpecialTypeView(AbstractFormPlugin formPlugin, String saleTaxNo, Object invoiceType) {
        // A plain HashMap, so the option order is not fixed. The codes differ from the electronic
        // path: tobacco is 11, motor vehicle 18 and oil 08, against E18, E14 and E01 there.
        Map<String, String> selectMap = new HashMap<>();
        selectMap.put(ResManager.loadKDString("非特殊票种", "CreateInvoiceBaseControl_1", "imc-sim-service", new Object[0]), "00");
        // The tobacco and oil page-cache flags are always written here, as 0 or 1 to match the
        // seller checks, so later readers see the current seller's state.
        if (!TaxUtils.isTobaccoEnterprise(saleTaxNo)) {
            formPlugin.getPageCache().put("tobacco_enterprise", "0");
        } else {
            selectMap.put(ResManager.loadKDString("卷烟类", "CreateInvoiceBaseControl_2", "imc-sim-service", new Object[0]), "11");
            formPlugin.getPageCache().put("tobacco_enterprise", "1");
        }
        if (TaxUtils.isPurchaseEnterpriseByTaxNo(saleTaxNo)) {
            selectMap.put(ResManager.loadKDString("收购类", "CreateInvoiceBaseControl_3", "imc-sim-service", new Object[0]), "02");
        }
        // Motor vehicle (18) is added only when invoiceType is non-null and InvoiceUtils reports
        // it as a special invoice.
        if (null != invoiceType && InvoiceUtils.isSpecialInvoice(invoiceType.toString())) {
            selectMap.put(ResManager.loadKDString("机动车", "CreateInvoiceBaseControl_4", "imc-sim-service", new Object[0]), "18");
        }
        if (TaxUtils.isOilEnterpriseByTaxNo(saleTaxNo)) {
            selectMap.put(ResManager.loadKDString("成品油类", "CreateInvoiceBaseControl_5", "imc-sim-service", new Object[0]), "08");
            formPlugin.getPageCache().put("oil_enterprise", "1");
        } else {
            formPlugin.getPageCache().put("oil_enterprise", "0");
        }
        ViewUtil.setDropDownViewData(formPlugin, "specialtype", selectMap);
        // 当前特殊票种不在下拉选项中时，重置为非特殊票种
        if (!selectMap.values().contains(String.valueOf(formPlugin.getView().getModel().getValue("specialtype")))) {
            formPlugin.getView().getModel().setValue("specialtype", "00");
        }
    }

    /**
     * 初始化发票的征税方式
     *
     * @param plugin 开票插件
     * @param invoiceType 发票类型
     */
    public static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {

        // Options are read from the combo property's metadata rather than the current dropdown, so
        // each call starts from the full item list.
        ComboEdit taxationStyleComboEdit = (ComboEdit) plugin.getControl("taxedtype");
        ComboProp pros = (ComboProp) taxationStyleComboEdit.getProperty();
        List<ValueMapItem> comboItems = pros.getComboItems();
        // The key is the localized item name and the value is the code; two items with the same
        // display name would collapse into one entry.
        Map<String, String> taxationStyleMap = new HashMap<>();

        // 全电票、电子纸，过滤掉差额征收1、差额征收2
        boolean allEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);
        Object isElePaper = plugin.getView().getModel().getValue("iselepaper");//是否电子纸发票
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            allEInvoice = true;
        }
        // Example with items 0, 1, 2 and 3: an all-electronic or electronic-paper invoice keeps 0
        // and 3, and any other invoice keeps 0, 1 and 2. On the electronic path code 0 is put
        // twice under the same key and value, which leaves the map unchanged.
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            // 普通征税都保留
            if ("0".equals(value)) {
                taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
            }
            // 全电的不允许差额征收
            if (allEInvoice) {
                if (!"1".equals(value) && !"2".equals(value)) {
                    taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
                }
                continue;
            }
            // 非全电只保留差额征收
            if ("1".equals(value) || "2".equals(value)) {
                taxationStyleMap.put(comboItem.getName().getLocaleValue(), value);
            }

        }

        // String.valueOf turns a null taxedtype into "null", which is never an option, so a null
        // value is also reset to 0. The reset happens before the dropdown options are replaced.
        String taxationStyle = String.valueOf(plugin.getView().getModel().getValue("taxedtype"));
        // 当前征税方式不在可选项中时，重置为普通征税
        if (!taxationStyleMap.values().contains(taxationStyle)) {
            plugin.getView().getModel().setValue("taxedtype", "0");
        }

        ViewUtil.setDropDownViewData(plugin, "taxedtype", taxationStyleMap);
    }

    /**
     * 切换发票类型
     *
     * @param invoiceType 发票类型
     * @param plugin 开票插件
     */
    public static void changeInvoiceType(String invoiceType, AbstractFormPlugin plugin) {
        // taxedtype and salertaxno are read before anything changes, so the later special-invoice
        // check uses the values from before the switch.
        String taxedType = (String) plugin.getView().getModel().getValue("taxedtype");
        String sellerTaxNo = (String) plugin.getView().getModel().getValue("salertaxno");
        // 重新加载特殊票种
        CreateInvoiceBaseControl.initSpecialTypeView(plugin, (String) plugin.getView().getModel().getValue("salertaxno"), invoiceType);

        // iselepaper is written as 1 or 0 before updateViewByEInvoice and initInvoiceTaxationStyle
        // run, and initInvoiceTaxationStyle reads this flag to decide which taxation styles to
        // offer.
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
            plugin.getView().getModel().setValue("iselepaper", "1");//是否电子纸发票 是
        } else {
            plugin.getView().getModel().setValue("iselepaper", "0");//是否电子纸发票 否
        }

        // 对特殊票进行处理
        if (InvoiceUtils.isSpecialInvoice(invoiceType) && TaxedTypeEnum.subtract.getValue().equals(taxedType)) {
            plugin.getView().getModel().setValue("taxedtype", String.valueOf(TaxedTypeEnum.subtract));
        }
        CreateInvoiceEInvoiceControl.updateViewByEInvoice(plugin, true);
        // Estate-related fields are cleared on every type switch so that values entered for one
        // type do not carry over to another.
        clearData(plugin.getView().getModel());
        plugin.getView().addClientCallBack(SET_NEXT_INVOICE_CODE_NO, 100);
        initInvoiceTaxationStyle(plugin, invoiceType);
        // This runs after initInvoiceTaxationStyle, which may have reset taxedtype to 0. The
        // reduction tax type is kept only when taxedtype is all_e_reduced_tax.
        if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(plugin.getView().getModel().getValue("taxedtype"))) {
            plugin.getView().getModel().setValue("reductiontaxtype", null);
        }
    }

    public static void clearData(IDataModel model) {
        // Each real-estate detail field and the co-buyer flag is set to null. No other field is
        // touched, and the method does not check whether the current special type uses these
        // fields.
        model.setValue("simpleaddress", null);
        model.setValue("detailaddress", null);
        model.setValue("crosscitysign", null);
        model.setValue("areaunit", null);
        model.setValue("startleasedate", null);
        model.setValue("endleasedate", null);
        model.setValue("buildingname", null);
        model.setValue("landtaxno", null);
        model.setValue("estateid", null);
        model.setValue("approvedprice", null);
        model.setValue("actualturnover", null);
        model.setValue("estatecode", null);
        model.setValue("cobuyerflag", null);// 是否需要申请代开公司共同销售专用发票；
    }

    /**
     * 电子发票、设备号、账号初始化
     *
     * @param plugin 开票插件
     */
    public static void initJqbhAccount(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        String invoiceType = (String) model.getValue("invoicetype");
        String sellerTaxNo = (String) model.getValue("salertaxno");
        // This uses the same split as initSpecialType. Electronic-style invoices clear the device
        // and terminal fields and reload the account dropdown for the seller, drawer and special
        // type. Other invoices clear the account and load the seller defaults through initJqbh.
        if (InvoiceUtils.isAllEInvoice(invoiceType)
                || AllEleAuthHelper.isElePaper(view.getModel().getValue("iselepaper"))) {
            view.getModel().setValue("jqbh", null); // 设备号
            view.getModel().setValue("jqbhshow", null); // 设备号
            view.getModel().setValue("terminalno", null); //分机号
            view.getModel().setValue("terminalnoshow", null); //分机号
            //初始化账号下拉
            SelectDeviceUtil.setAccount(plugin, sellerTaxNo, (String) view.getModel().getValue("drawer"),
                    (String) plugin.getView().getModel().getValue("specialtype"));
        } else {
            // 非电子发票
            view.getModel().setValue("account", null); // 账号
            //默认赋值设备号、终端号
            initJqbh(plugin);
        }
    }

    /**
     * 初始化设备号
     *
     * @param plugin 开票插件
     */
    public static void initJqbh(AbstractFormPlugin plugin) {
        // Seller info comes from the org that CreateInvoiceBaseControl.getOrgIdByView reads from
        // the view. The page-cached device used by setEquipmentAndTerminalNoBySaleInfo is not
        // consulted here, so the seller's default device is what ends up in the fields.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(plugin));
        // 获取设备号数据--+设备号
        EquipmentUtil.initEquipmentAndTerminal(plugin, saleInfo.getOrgId(), saleInfo.getSaleTaxNo(),
                "jqbhshow", "terminalnoshow", true);
        plugin.getView().getModel().setValue("jqbhshow", saleInfo.getDefaultDev());
        plugin.getView().getModel().setValue("jqbh", saleInfo.getDefaultDev());
        plugin.getView().getModel().setValue("terminalnoshow", saleInfo.getDefaultTerminal());
        plugin.getView().getModel().setValue("terminalno", saleInfo.getDefaultTerminal());
    }

    /**
     * 根据条件，判定是否电子纸发票
     *
     * @param plugin 开票插件
     */
    public static void setElePaperLable(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        Object sellerTaxNo = view.getModel().getValue("salertaxno");
        Object invoiceType = view.getModel().getValue("invoicetype");
        // The flag is only ever set to 1. A form already at 1 keeps that value even when the check
        // fails, unlike changeInvoiceType, which also writes 0.
        if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
            view.getModel().setValue("iselepaper", "1");
        }
    }

    /**
     * 更改设备号
     *
     * @param newValue 新设备号
     * @param plugin 开票插件
     */
    public static void changeJqbh(String newValue, AbstractFormPlugin plugin) {
        String equipmentNo = StringUtils.isBlank(newValue) ? ""
                : newValue;
        IFormView view = plugin.getView();
        // Blank input, including whitespace only, becomes an empty string. That clears both
        // terminal fields and returns without a notification or a refresh of the next invoice
        // number.
        if (StringUtils.isEmpty(equipmentNo)) {
            view.getModel().setValue("terminalno", null);
            view.getModel().setValue("terminalnoshow", null);
            return;
        }
        //设备类型不为空，则提示当前设备切换为xxx设备
        String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
        // A notification is shown only when the device number maps to a known equipment type; an
        // unknown number still continues through the rest of the method.
        if (StringUtils.isNotEmpty(equipmentType)) {
            plugin.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("当前设备切换为%s", "CreateInvoicePlugin_5", "imc-sim-formplugin", new Object[0]),
                    EquipmentType.getNameByCode(equipmentType)));
        }
        // Terminal data is rebuilt for the new device and the form's seller tax number. Then the
        // drawer is reinitialized and the next invoice code and number are requested again, as in
        // changeInvoiceType.
        EquipmentUtil.showTerminalNo(plugin, equipmentNo, (String) view.getModel().getValue("salertaxno"),
                "terminalnoshow", false);
        CreateInvoiceControl.initDrawer(plugin);
        // 重新获取发票号码
        plugin.getView().addClientCallBack(SET_NEXT_INVOICE_CODE_NO, 100);
    }
}
