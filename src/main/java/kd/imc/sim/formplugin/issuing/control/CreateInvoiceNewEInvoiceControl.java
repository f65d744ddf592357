/*
 * Adapts the invoice-issuing form to all-electronic invoices and to invoices flagged as electronic
 * paper. initAllEInvoice is the main entry: it calls updateViewByEInvoice, hides land information,
 * applies the inventory-mark rule, and locks taxed type and special type when an edit batch id is
 * given. updateViewByEInvoice reads invoicetype, iselepaper, salertaxno, drawer and specialtype
 * from the form model, so these must already be set before it is called. It also fills the
 * special-type dropdown and writes the oil and tobacco flags into the page cache.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

/**
 * 开票切换到全电时产生的数据交互
 *
 */
public class CreateInvoiceNewEInvoiceControl {

    public static void warpAllEData(AbstractFormPlugin plugin, DynamicObject waitInvoice) {
        // 操作员
        if (waitInvoice.getDynamicObject("operator") != null) {
        }
        // Copies the simple address and the lease start and end dates from the given record onto
        // the form.
        plugin.getView().getModel().setValue("simpleaddress", waitInvoice.get("simpleaddress"));

        //租赁开始、结束日期
        plugin.getView().getModel().setValue("startleasedate", waitInvoice.get("startleasedate"));
        plugin.getView().getModel().setValue("endleasedate", waitInvoice.get("endleasedate"));
    }

    /**
     * 全电或电子纸质发票时隐藏清单标识，编辑时特定业务不可修改
     *
     * @param plugin
     * @param invoiceBatchFid
     */
    public static void setInventoryMarkView(AbstractFormPlugin plugin, Object invoiceBatchFid) {
        // The inventory mark is hidden for all-electronic types or when the electronic-paper flag
        // is set. When an edit batch id is supplied, special type is also shown but made
        // read-only.
        if (InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper((String) plugin.getView().getModel().getValue("iselepaper"))) {
            plugin.getView().setVisible(false, "inventorymark");
            if (null != invoiceBatchFid) {
                plugin.getView().setVisible(true, "specialtype");
                plugin.getView().setEnable(Boolean.FALSE, "specialtype");
            }
        }
    }

    /**
     * 全电的相关界面调整
     *
     * @param plugin
     * @param newInitView    true，初始化;false,更新界面元素
     * @param copyIssueId    复制开票的ID
     * @param invoiceBatchFid 编辑的ID
     */
    public static void initAllEInvoice(AbstractFormPlugin plugin, boolean newInitView, Object copyIssueId, Object invoiceBatchFid) {
        // This runs first, so the enable and visibility calls below override anything it set for
        // the same controls.
        updateViewByEInvoice(plugin);

        if (!newInitView && InvoiceUtils.isAllEInvoice((String) plugin.getView().getModel().getValue("invoicetype"))) {
        }
        plugin.getView().setVisible(Boolean.FALSE, "landinfo");
        setInventoryMarkView(plugin, invoiceBatchFid);

        // A non-null batch id means an existing pending invoice is being edited. In that case
        // taxed type and special type cannot be changed.
        if (invoiceBatchFid != null) {
            plugin.getView().setEnable(false, "taxedtype");
        }

        if (null != invoiceBatchFid) {
            plugin.getView().setEnable(false, "specialtype");
        }

        // 若当前的征税类型为全电减按征收，减按征收标识可编辑
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(plugin.getView().getModel().getValue("taxedtype"))) {
            plugin.getView().setEnable(Boolean.TRUE, "reductiontaxtype");
        }

    }

    /**
     * 全电开票界面展示
     */
    public static void updateViewByEInvoice(AbstractFormPlugin plugin) {
        String invoiceType = (String) plugin.getView().getModel().getValue("invoicetype");
        //导入了电子纸质发票
        String isElePaper = (String) plugin.getView().getModel().getValue("iselepaper");

        boolean isEInvoice = InvoiceUtils.isAllEInvoice(invoiceType);
        // The electronic-paper flag forces the electronic layout even when the invoice type itself
        // is not all-electronic.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            isEInvoice = true;
        }
        String saleTaxNo = (String) plugin.getView().getModel().getValue("salertaxno");

        // On the non-electronic path, the operator name and account are cleared, and the
        // special-type view is rebuilt from the seller tax number and invoice type.
        if (!isEInvoice) {
            setOperatorValue(plugin, null);
            CreateInvoiceBaseControl.initSpecialTypeView(plugin, saleTaxNo, invoiceType);
            plugin.getView().getModel().setValue("account", null);
        } else {
            // 全电不使用税控设备信息
            plugin.getView().getModel().setValue("jqbh", null);
            plugin.getView().getModel().setValue("jqbhshow", null);
            plugin.getView().getModel().setValue("terminalno", null);
            plugin.getView().getModel().setValue("terminalnoshow", null);
            plugin.getView().setVisible(Boolean.TRUE, "flexaccount");
            // The account choices are loaded using the seller tax number, drawer and special type
            // currently on the form.
            SelectDeviceUtil.setAccount(plugin, saleTaxNo, (String) plugin.getView().getModel().getValue("drawer"), (String) plugin.getView().getModel().getValue("specialtype"));
            // 全电特定业务下拉选项
            HashMap<String, String> selectMap = new HashMap<>();
            selectMap.put(ResManager.loadKDString("建筑服务", "CreateInvoiceEInvoiceControl_0", "imc-sim-service", new Object[0]), "E03");
            selectMap.put(ResManager.loadKDString("不动产经营租赁", "CreateInvoiceEInvoiceControl_1", "imc-sim-service", new Object[0]), "E06");
            selectMap.put(ResManager.loadKDString("非特殊行业票种", "CreateInvoiceEInvoiceControl_2", "imc-sim-service", new Object[0]), "00");
            selectMap.put(ResManager.loadKDString("不动产销售", "CreateInvoiceEInvoiceControl_3", "imc-sim-service", new Object[0]), "E05");
            selectMap.put(ResManager.loadKDString("货物运输", "CreateInvoiceEInvoiceControl_4", "imc-sim-service", new Object[0]), "E04");
            selectMap.put(ResManager.loadKDString("自产农产品销售", "CreateInvoiceEInvoiceControl_9", "imc-sim-service", new Object[0]), "E12");
            selectMap.put(ResManager.loadKDString("旅客运输", "CreateInvoiceEInvoiceControl_10", "imc-sim-service", new Object[0]), "E09");
            // The collected vehicle-and-vessel-tax option (E07) is offered only for the
            // ALL_E_NORMAL invoice type.
            if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                selectMap.put(ResManager.loadKDString("代收车船税", "CreateInvoiceEInvoiceControl_11", "imc-sim-service", new Object[0]), "E07");
            }

            selectMap.put(ResManager.loadKDString("机动车（数电发票）", "CreateInvoiceEInvoiceControl_8", "imc-sim-service", new Object[0]), "E14");
            selectMap.put(ResManager.loadKDString("成品油", "CreateInvoiceEInvoiceControl_5", "imc-sim-service", new Object[0]), "E01");
            // The oil and tobacco page-cache flags are set to "1" every time the electronic path
            // runs, independent of the seller.
            plugin.getPageCache().put("oil_enterprise", "1");
            selectMap.put(ResManager.loadKDString("卷烟", "CreateInvoiceEInvoiceControl_6", "imc-sim-service", new Object[0]), "E18");
            plugin.getPageCache().put("tobacco_enterprise", "1");
            selectMap.put(ResManager.loadKDString("收购类", "CreateInvoiceEInvoiceControl_7", "imc-sim-service", new Object[0]), "02");
            ViewUtil.setDropDownViewData(plugin, "specialtype", selectMap);
        }

        // The inventory mark is visible only on the non-electronic path. This repeats for every
        // call, not just the first.
        plugin.getView().setVisible(!isEInvoice, "inventorymark");


        // The card type field appears only for ALL_E_NORMAL invoices whose special type is "02",
        // the purchase option in the dropdown above.
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType) && "02".equals(plugin.getView().getModel().getValue("specialtype"))) {
            plugin.getView().setVisible(Boolean.TRUE, "cardtype");
        } else {
            plugin.getView().setVisible(Boolean.FALSE, "cardtype");
        }
    }

    /**
     * 设置开票人名称
     *
     * @param operatorName 开票人名称
     */
    public static void setOperatorValue(AbstractFormPlugin plugin, Object operatorName) {
        // Writes the given value to operatorname; passing null clears the field.
        plugin.getView().getModel().setValue("operatorname", operatorName);
    }
}
