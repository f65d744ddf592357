/*
 * Validates and performs row operations on the invoice item entry "items": copying selected rows,
 * inserting a discount row under a goods row, and setting tax fields on a purchase item. Row kinds
 * live in the rowtype field: "0" is a plain goods row, "2" is a goods row followed by its
 * discount, and "1" is the discount row itself, so a "1" row belongs directly below a "2" row.
 * copyRow and addDiscountRow both call beforeAddRowCheck on the row above the insert point before
 * writing anything. Each then edits the model between beginInit and endInit and refreshes the
 * changed rows with updateView. copyRow ends with updateItemsRowType to repair goods/discount
 * pairs left incomplete.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 开票控制
 */
public class CreateInvoicePluginNewControl {

    /**
     * Fields that addDiscountRowCopy copies from the goods row to its new discount row; most of
     * the numeric ones and specification/unit are overwritten with zero or empty right after, so
     * in effect the names, goods code and tax rate carry over.
     */
    public static final List<String> FIELDS = Lists.newArrayList("goodsname", "goodscode", "simplegoodsname",
            "specification", "unit", "taxrate", "tax", "num", "unitprice", "taxunitprice", "amount", "taxamount");

    /**
     * 不允许修改数量
     */
    public static final String DO_NOT_CHANGE_NUM = "do_not_change_num";
    /**
     * 不允许修改金额
     */
    public static final String DO_NOT_CHANGE_AMOUNT = "do_not_change_amount";
    /**
     * 不允许修改价税合计
     */
    public static final String DO_NOT_CHANGE_TAX_AMOUNT = "do_not_change_tax_amount";
    /**
     * 不允许修改单价
     */
    public static final String DO_NOT_CHANGE_UNIT_PRICE = "do_not_change_unit_price";
    /**
     * 不允许修改税率
     */
    public static final String DO_NOT_CHANGE_TAX_RATE = "do_not_change_tax_rate";
    /**
     * 不允许修改含税单价
     */
    public static final String DO_NOT_CHANGE_TAX_UNIT_PRICE = "do_not_change_tax_unit_price";
    /**
     * 不允许修改税额
     */
    public static final String DO_NOT_CHANGE_TAX = "do_not_change_tax";
    /**
     * 不允许修改优惠政策
     */
    public static final String DO_NOT_CHANGE_YHZC = "do_not_change_yhzc";
    /**
     * 不允许修改优惠政策内容
     */
    public static final String DO_NOT_CHANGE_YHZCNR = "do_not_change_yhzcnr";
    /**
     * 不允许修改征税方式
     */
    public static final String DO_NOT_CHANGE_ZSFS = "do_not_change_zsfs";

    /**
     * 行类型
     */
    public static final String ROW_ROW_TYPE = "rowtype";
    /**
     * 税额
     */
    public static final String ROW_TAX = "tax";
    /**
     * 数量
     */
    public static final String ROW_NUM = "num";
    /**
     * 是否含税标志
     */
    public static final String SWITCH_TAX_FLAG = "hsbz";
    /**
     * 不含税单价
     */
    public static final String ROW_UNIT_PRICE = "unitprice";
    /**
     * 含税单价
     */
    public static final String ROW_TAX_UNIT_PRICE = "taxunitprice";
    /**
     * 明细金额
     */
    public static final String ROW_AMOUNT = "amount";
    /**
     * 价税合计
     */
    public static final String ROW_TAX_AMOUNT = "taxamount";
    /**
     * 税率
     */
    public static final String ROW_TAX_RATE = "taxrate";
    /**
     * 剩余可用数量
     */
    public static final String ROW_REMAIN_NUM = "remainvalidnum";
    /**
     * 剩余可用金额
     */
    public static final String ROW_REMAIN_AMOUNT = "remainvalidamount";
    /**
     * 剩余可用税额
     */
    public static final String ROW_REMAIN_TAX = "remainvalidtax";
    /**
     * Header field holding the deduction amount that beforeAddRowCheck reads in deduction (差额征税)
     * mode.
     */
    public static final String DEDUCTION = "deduction";
    public static final String TAXATIONSTYLE = "taxationstyle";

    /**
     * Sets the given row's tax rate to 0 and taxpremark to "1"; only a plain goods row (rowType
     * "0") also gets zzstsgl set to the "免税" label, so other row types keep their current zzstsgl.
     */
    public static void updatePurchaseInvoiceItem(IFormView view, int rowIndex, String rowType) {
        view.getModel().setValue(ROW_TAX_RATE, 0, rowIndex);
        view.getModel().setValue("taxpremark", "1", rowIndex);
        if ("0".equals(rowType)) {
            view.getModel().setValue("zzstsgl", "免税", rowIndex);
        }
    }

    /**
     * Validates the row just above the insert point (newRowIndex - 1), whose 1-based number in the
     * messages equals newRowIndex; e.g. inserting at index 3 checks index 2 and reports "row 3".
     * type is 0 for a copied row and 1 for a discount row, and it only matters in deduction mode.
     * Returns false after showing a tip on the first failed rule.
     */
    public static boolean beforeAddRowCheck(IFormView view, int newRowIndex, int type) {
        IDataModel model = view.getModel();
        if (StringUtils.isEmpty(String.valueOf(model.getValue("goodscode", newRowIndex - 1)))) {
            view.showTipNotification(String.format(ResManager.loadKDString("请填写第%1$s行“税收分类编码”。", "OriginalBillPluginBaseControl_1", "imc-sim-service"), newRowIndex), 3000);
            return false;
        }
        String taxRate = (String) model.getValue("taxrate", newRowIndex - 1);
        // The tax-rate rule is skipped when inserting at index 0, where there is no row above.
        if (StringUtils.isEmpty(taxRate) && newRowIndex > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行“税率”不能为空。", "OriginalBillPluginBaseControl_2", "imc-sim-service"), newRowIndex), 3000);
            return false;
        }
        String taxationStyle = (String) model.getValue("taxedtype");
        // Deduction-mode rules apply when taxedtype is the plain deduction value or any value
        // alleTaxedTypeDeduction accepts.
        if (TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle)) {
            BigDecimal amount = (BigDecimal) view.getModel().getValue(ROW_AMOUNT, newRowIndex - 1);
            if (MathUtils.isZero(amount)) {
                view.showTipNotification(String.format(ResManager.loadKDString("“差额征税”，第%1$s行“明细金额”不能为0。", "OriginalBillPluginBaseControl_3", "imc-sim-service"), newRowIndex), 3000);
                return false;
            }
            BigDecimal deduction = (BigDecimal) model.getValue(DEDUCTION);
            // A zero deduction is allowed only for all_e_deduction_full; all_e_deduction gets its
            // own message asking for the deduction details first.
            if (MathUtils.isZero(deduction) && !TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxationStyle)) {
                if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
                    view.showTipNotification(ResManager.loadKDString("差额征税-差额开票时，请先录入差额明细，并输入本次扣除金额。", "OriginalBillPluginBaseControl_4", "imc-sim-service"));
                } else {
                    view.showTipNotification(ResManager.loadKDString("“差额征税”，扣除额不能为0。", "OriginalBillPluginBaseControl_5", "imc-sim-service"));
                }
                return false;
            }
            // Deduction mode allows a single goods row: a copied row may only go to index 0, and a
            // discount row only to index 1, i.e. under the first row. Example: type 1 with
            // newRowIndex 1 passes, type 0 with newRowIndex 1 fails.
            if ((type == 0 && newRowIndex > 0) || (type == 1 && newRowIndex > 1)) {
                view.showTipNotification(ResManager.loadKDString("差额征税只支持维护一行商品明细。", "OriginalBillPluginBaseControl_6", "imc-sim-service"));
                return false;
            }
            deduction = (BigDecimal) view.getModel().getValue(DEDUCTION);
            // With the tax-inclusive flag hsbz set to "1", the deduction is compared with the
            // row's taxamount instead of its amount.
            if ("1".equals(view.getModel().getValue(SWITCH_TAX_FLAG))) {
                amount = (BigDecimal) view.getModel().getValue(ROW_TAX_AMOUNT, newRowIndex - 1);
            }
            // Rejects the row when the compared value equals the deduction exactly, e.g. amount
            // 100 and deduction 100.
            if (MathUtils.isZero(amount.subtract(deduction))) {
                view.showTipNotification(ResManager.loadKDString("金额减去扣除额为0，不能增加折扣行。", "OriginalBillPluginBaseControl_236", "imc-sim-service"));
                return false;
            }
        }
        return true;
    }

    /**
     * Appends copies of the selected rows to the end of "items", one by one in the order
     * getSelectRows returns them, with at most 50 per call.
     */
    public static void copyRow(AbstractFormPlugin formPlugin, IFormView view) {
        EntryGrid entryGrid = view.getControl("items");
        Object rowCount = view.getModel().getEntryEntity("items").size();
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中一行进行操作。", "OriginalBillPluginRowControl_0", "imc-sim-service"));
            return;
        }
        if (rows.length > 50) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("一次性最多复制50行。", "OriginalBillPluginRowControl_9", "imc-sim-service"));
            return;
        }
        // Copies are appended after the current last row, so the first copy goes to index
        // rowCount.
        int newRowIndex = (int) rowCount;
        for (int row : rows) {
            Object rowType = view.getModel().getValue(ROW_ROW_TYPE, row);
            // A discount row ("1") may only be copied when the row above it is also selected and
            // is a "2" goods row, so the pair travels together; a discount at index 0 has no such
            // row and is rejected.
            if ("1".equals(rowType)) {
                if (row == 0) {
                    formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“折扣行”与“商品行”需要同时复制，不能单独复制“折扣行”。", "OriginalBillPluginRowControl_1", "imc-sim-service"), row + 1));
                    return;
                } else {
                    boolean copyLastRow = false;
                    for (int rowIndex : rows) {
                        if (rowIndex == row - 1 && "2".equals(view.getModel().getValue(ROW_ROW_TYPE, (row - 1)))) {
                            copyLastRow = true;
                        }
                    }
                    if (!copyLastRow) {
                        formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“折扣行”与“商品行”需要同时复制，不能单独复制“折扣行”。", "OriginalBillPluginRowControl_1", "imc-sim-service"), row + 1));
                        return;
                    }
                }
            }
            // Each copy is checked against the row currently last in the grid; a failure returns
            // at once, leaving copies already appended in place but skipping the row-type repair
            // and the success message.
            if (!CreateInvoicePluginNewControl.beforeAddRowCheck(view, newRowIndex, 0)) {
                return;
            }
            view.getModel().beginInit();
            view.getModel().createNewEntryRow("items");
            DynamicObject[] dataEntryList = entryGrid.getEntryData().getDataEntitys();
            // Copies the source row's data entity into the new row at newRowIndex, rowtype
            // included.
            DynamicObjectUtil.copyDynamicObject2View(dataEntryList[row], formPlugin, true, newRowIndex);
            view.getModel().endInit();
            view.updateView("items", newRowIndex);

            newRowIndex++;
        }
        // A "2" row copied without its discount would otherwise end up with no "1" row below it;
        // the repair turns such rows back into "0".
        CreateInvoicePluginNewControl.updateItemsRowType(view);
        // Reselects the originally selected rows and passes the index of the last appended copy.
        entryGrid.selectRows(rows, newRowIndex - 1);
        formPlugin.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "OriginalBillPluginRowControl_10", "imc-sim-service"));
    }

    /**
     * 更新明细行类型。
     *
     * @param view 表单视图
     */
    public static void updateItemsRowType(IFormView view) {
        // Walks from the last row upward so lastRowType always holds the type of the row directly
        // below i. Any "2" row not followed by a "1" becomes "0". Example: types [2, 1, 2] become
        // [2, 1, 0]. A single remaining row is always forced to "0", whatever its type.
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        String lastRowType = null;
        for (int i = items.size() - 1; i >= 0; i--) {
            String rowType = items.get(i).getString(ROW_ROW_TYPE);
            if (!"1".equals(lastRowType) && "2".equals(rowType)) {
                CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, ROW_ROW_TYPE, "0", i);
            }
            lastRowType = rowType;
        }
        if (items.size() == 1) {
            CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, ROW_ROW_TYPE, "0", 0);
        }
    }

    /**
     * Inserts a discount row directly below the first selected row, after checking the invoice is
     * not a red (negative) invoice, the grid is not empty, a row is selected and that row is a
     * plain goods row.
     */
    public static void addDiscountRow(AbstractFormPlugin formPlugin, IFormView view) {
        if (IssueType.RED_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
            view.showTipNotification(ResManager.loadKDString("“负数”发票不能添加“折扣行”。", "OriginalBillPluginRowControl_4", "imc-sim-service"), 3000);
            return;
        }

        EntryGrid grid = formPlugin.getControl("items");
        // The row count comes from the grid's entry data map under "rowcount", not from the model.
        int newRowIndex = Integer.parseInt(String.valueOf(grid.getEntryData().getData().get("rowcount")));
        if (newRowIndex == 0) {
            view.showTipNotification(ResManager.loadKDString("“折扣行”应跟在“普通商品行”后面且每一行“普通行”后面只能跟一行“折扣行”。", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }

        if (grid.getSelectRows().length <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一行“商品行”添加“折扣行”。", "OriginalBillPluginRowControl_6", "imc-sim-service"), 3000);
            return;
        }
        int bzkItemIndex, zkItemIndex;

        bzkItemIndex = grid.getSelectRows()[0];
        // Only a "0" row may get a discount; a "2" row already has one.
        if (!"0".equals(view.getModel().getValue(ROW_ROW_TYPE, bzkItemIndex))) {
            view.showTipNotification(ResManager.loadKDString("“折扣行”应跟在“普通商品行”后面且每一行“普通行”后面只能跟一行“折扣行”。", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }

        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        // The row after the selected one, if there is one, must not be a "1" discount row. Otherwise
        // the discount would break an existing goods/discount pair.
        if ((bzkItemIndex + 1) < items.getRowCount() && "1".equals(view.getModel().getValue(ROW_ROW_TYPE, (bzkItemIndex + 1)))) {
            view.showTipNotification(ResManager.loadKDString("“折扣行”应跟在“普通商品行”后面且每一行“普通行”后面只能跟一行“折扣行”。", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }

        // zkItemIndex is where the discount goes; zkItemIndex - 1 is the selected goods row, shown
        // 1-based as zkItemIndex in the message.
        zkItemIndex = bzkItemIndex + 1;
        BigDecimal amount = (BigDecimal) view.getModel().getValue(ROW_AMOUNT, (zkItemIndex - 1));
        // A null amount passes this check; only an explicit zero blocks the discount.
        if (amount != null && MathUtils.isZero(amount)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行明细“金额”为0时，不能添加“折扣行”。", "OriginalBillPluginRowControl_8", "imc-sim-service"), zkItemIndex), 3000);
            return;
        }

        // Type 1 makes the deduction-mode rule accept only a discount under the first row.
        if (!CreateInvoicePluginNewControl.beforeAddRowCheck(view, zkItemIndex, 1)) {
            return;
        }

        view.getModel().beginInit();
        view.getModel().createNewEntryRow("items", zkItemIndex, null);
        // The goods row is switched to "2" and the new row to "1" together, so the pair stays
        // consistent with what updateItemsRowType expects.
        view.getModel().setValue(ROW_ROW_TYPE, "2", zkItemIndex - 1);
        view.getModel().setValue(ROW_ROW_TYPE, "1", zkItemIndex);

        addDiscountRowCopy(view, bzkItemIndex, zkItemIndex, FIELDS);

        view.getModel().endInit();
        // Both the new discount row and the goods row above it changed, so both are redrawn.
        view.updateView("items", zkItemIndex);
        view.updateView("items", zkItemIndex - 1);
    }

    /**
     * Fills the discount row from the goods row: first every field in fields, then the
     * tax-preference fields (taxpremark, zzstsgl and their show variants). It then zeroes num,
     * unitprice, taxamount, amount, tax and taxunitprice and blanks specification and unit. A
     * negative row index, or an empty or null field list, throws KDBizException.
     */
    private static void addDiscountRowCopy(IFormView view, int bzkItemIndex, Integer zkItemIndex, List<String> fields) {
        if (bzkItemIndex >= 0 && zkItemIndex >= 0) {
            if (CollectionUtils.isEmpty(fields)) {
                throw new KDBizException(ResManager.loadKDString("复制字段不能为空。", "OriginalBillPluginRowControl_3", "imc-sim-service"));
            }

            for (String field : fields) {
                view.getModel().setValue(field, view.getModel().getValue(field, bzkItemIndex), zkItemIndex);
            }
            // Name and code fields are written again from the goods row; the later writes set the
            // final values.
            view.getModel().setValue("simplegoodsname", view.getModel().getValue("simplegoodsname", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("goodscode", view.getModel().getValue("goodscode", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("goodsname", view.getModel().getValue("goodsname", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("taxpremark", view.getModel().getValue("taxpremark", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("taxpremarkshow", view.getModel().getValue("taxpremarkshow", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("zzstsgl", view.getModel().getValue("zzstsgl", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("zzstsglshow", view.getModel().getValue("zzstsglshow", bzkItemIndex), zkItemIndex);
            // All amounts start at zero so the discount value is entered afresh rather than
            // inherited from the goods row.
            view.getModel().setValue("num", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("unitprice", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("taxamount", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("amount", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("tax", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("taxunitprice", BigDecimal.ZERO, zkItemIndex);
            view.getModel().setValue("specification", "", zkItemIndex);
            view.getModel().setValue("unit", "", zkItemIndex);
        } else {
            throw new KDBizException(ResManager.loadKDString("“行数”应大于等于0。", "OriginalBillPluginRowControl_2", "imc-sim-service"));
        }
    }
}
