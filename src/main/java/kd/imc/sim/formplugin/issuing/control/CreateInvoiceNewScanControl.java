/*
 * Turns a scanned static QR code into goods lines on the invoice form. insertDefaultItems resolves
 * the form's organisation to its seller tax number and loads the audited, enabled static QR code
 * setting for that number. It appends one row to the items entry for each default issue line in
 * that setting. fillGoodsItem fills each new row inside a beginInit/endInit block while a
 * page-cache marker is set. A missing organisation, seller tax number, setting, default line entry
 * or tax classification code stops the process with a KDBizException.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;

public class CreateInvoiceNewScanControl {

    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceNewScanControl.class);
    /**
     * Page-cache key and value that mark the span in which fillGoodsItem writes a row; they are
     * put before the first write and removed in the finally block.
     */
    private static final String DOES_NOT_CHANGE = "DOES_NOT_CHANGE";

    /**
     * 扫描静态二维码后,插入商品明细
     */
    public static void insertDefaultItems(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        Object orgIdObj = view.getModel().getValue("orgid");
        if (orgIdObj == null) {
            throw new KDBizException(ResManager.loadKDString("组织不存在", "CreateInvoiceBaseControl_0", "imc-sim-service", new Object[0]));
        }
        // Reached only after the null check above, so the shared util always receives a real orgid
        // value.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgIdObj);

        // 获取组织对应的销方信息
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // The seller tax number is required because it is the only key used to look up the QR code
        // setting.
        if (saleInfo == null || StringUtils.isBlank(saleInfo.getSaleTaxNo())) {
            throw new KDBizException(ResManager.loadKDString("当前组织未配置销方税号，无法匹配静态二维码设置，请先到“发票云>基础资料>开票组织”维护销方信息。", "CreateInvoiceNewScanControl_487", "imc-sim-service", new Object[0]));
        }

        // 查询已审核且已启用的静态二维码设置
        QFilter qFilter = new QFilter("taxno", "=", saleInfo.getSaleTaxNo())
                .and("status", "=", "C")
                .and("enable", "=", "1");

        // Filters on tax number, status C and enable 1, so a setting that is saved but not audited
        // or not enabled yields null here.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_static_qrcode_setting", qFilter.toArray());
        if (setting == null) {
            LOGGER.error("不存在对应组织的开票项设置 taxNo={}", saleInfo.getSaleTaxNo());
            throw new KDBizException(String.format(ResManager.loadKDString("销方税号【%s】未找到已审核且启用的静态二维码设置，请到“发票云>基础资料>开票参数设置>静态二维码设置”新增并启用。", "CreateInvoiceNewScanControl_612", "imc-sim-service", new Object[0]), saleInfo.getSaleTaxNo()));
        }

        // 取“默认开票项”分录
        DynamicObjectCollection items = setting.getDynamicObjectCollection("static_qrcode_issue_entry");
        // An empty entry would add no rows, so it is treated as an error rather than as a silent
        // no-op.
        if (items == null || items.isEmpty()) {
            LOGGER.error("不存在对应组织的开票项明细行 taxNo={}", saleInfo.getSaleTaxNo());
            throw new KDBizException(String.format(ResManager.loadKDString("销方税号【%s】对应的静态二维码设置未维护“默认开票项”分录，请到“发票云>基础资料>开票参数设置>静态二维码设置”补充。", "CreateInvoiceNewScanControl_756", "imc-sim-service", new Object[0]), saleInfo.getSaleTaxNo()));
        }

        String specialType = (String) view.getModel().getValue("specialtype");
        // Computed once from the form's special type and applied to every row, choosing between
        // forced tax exemption and the rates in the setting.
        boolean isPurchase = TaxUtils.isPurchaseInvoice(specialType);

        IDataModel model = view.getModel();
        for (DynamicObject item : items) {
            // The new row is appended after any existing rows, and its tax field is locked before
            // it is filled; a setting with three default lines adds three rows.
            int rowIndex = model.createNewEntryRow("items");
            view.setEnable(Boolean.FALSE, rowIndex, "tax");
            fillGoodsItem(view, rowIndex, item, isPurchase);
        }
        // The grid is refreshed once after all rows are filled, not once per row.
        view.updateView("items");
    }

    /**
     * 填充一条商品明细
     */
    private static void fillGoodsItem(IFormView view, int rowIndex, DynamicObject good, boolean isPurchase) {
        // The classification code is mandatory: its mergecode becomes the row's goods code, and
        // its simplename becomes the wrapped short name.
        DynamicObject taxClassCode = good.getDynamicObject("taxcode");
        if (taxClassCode == null) {
            throw new KDBizException(ResManager.loadKDString("默认开票项的税收分类编码不存在，请到静态二维码设置页面检查。", "CreateInvoiceNewScanControl_321", "imc-sim-service", new Object[0]));
        }
        String mergeCode = taxClassCode.getString("mergecode");
        String simpleName = taxClassCode.getString("simplename");
        // 构造商品名称：若录入项商品名称为空，则用 *简称*；否则以 *简称* 开头
        String simpleNameWrap = String.format("*%s*", simpleName);
        String goodsName = good.getString("goodsname");
        // With simplename Fuel: a blank goodsname gives *Fuel*, diesel gives *Fuel*diesel, and a
        // name that already contains *Fuel* anywhere is left unchanged.
        if (StringUtils.isBlank(goodsName)) {
            goodsName = simpleNameWrap;
        } else if (!goodsName.contains(simpleNameWrap)) {
            goodsName = simpleNameWrap + goodsName;
        }

        IDataModel model = view.getModel();
        // 初始化
        model.beginInit();
        view.getPageCache().put(DOES_NOT_CHANGE, DOES_NOT_CHANGE);
        try {
            model.setValue("rowtype", "0", rowIndex);
            model.setValue("goodsname", goodsName, rowIndex);
            model.setValue("goodscode", mergeCode, rowIndex);
            model.setValue("simplegoodsname", simpleNameWrap, rowIndex);
            model.setValue("specification", good.get("specification"), rowIndex);
            model.setValue("unit", good.get("unit"), rowIndex);

            // 税率与优惠：采购发票按免税处理，销项按录入
            String taxRateStr = good.getString("taxrate");
            // Purchase lines ignore the setting's privilege fields and tax rate: flag 1, the text
            // 免税 and the zero-percent rate are always forced.
            if (isPurchase) {
                model.setValue("taxpremark", "1", rowIndex);
                model.setValue("taxpremarkshow", "1", rowIndex);
                model.setValue("zzstsgl", "免税", rowIndex);
                model.setValue("zzstsglshow", "免税", rowIndex);
                model.setValue("taxrate", TaxRate.ZERO_PERCENT.getRateValue(), rowIndex);
            } else {
                String yhzcbs = good.getString("privilegeflag");
                String yhzcnr = good.getString("privilegetype");
                model.setValue("taxpremark", yhzcbs, rowIndex);
                model.setValue("taxpremarkshow", yhzcbs, rowIndex);
                model.setValue("zzstsgl", yhzcnr, rowIndex);
                model.setValue("zzstsglshow", yhzcnr, rowIndex);
                // For sales lines a blank rate in the setting leaves whatever rate the row already
                // holds.
                if (StringUtils.isNotBlank(taxRateStr)) {
                    model.setValue("taxrate", taxRateStr, rowIndex);
                }
            }

            // 价格：按含税价回推不含税价（若存在）
            BigDecimal hsPrice = good.getBigDecimal("taxunitprice");
            // A null or zero tax-inclusive price skips all pricing, so unitprice is not set.
            if (hsPrice != null && BigDecimal.ZERO.compareTo(hsPrice) != 0) {
                model.setValue("taxunitprice", hsPrice, rowIndex);
                // The rate is read back from the row, so the forced zero rate, the setting's rate
                // or a rate already on the row is used; a non-numeric string would make new
                // BigDecimal throw.
                String currentTaxRate = (String) model.getValue("taxrate", rowIndex);
                if (StringUtils.isNotBlank(currentTaxRate)) {
                    BigDecimal rate = new BigDecimal(currentTaxRate);
                    // Net price is gross / (1 + rate) to 8 decimals, rounded half-up; for example,
                    // 113 at rate 0.13 gives 100.00000000.
                    BigDecimal unitPrice = hsPrice.divide(BigDecimal.ONE.add(rate), 8, RoundingMode.HALF_UP);
                    model.setValue("unitprice", unitPrice, rowIndex);
                }
            }
        } finally {
            view.getPageCache().remove(DOES_NOT_CHANGE);
            model.endInit();
        }
    }
}
