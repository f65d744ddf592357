/*
 * Manages the rows of the "sim_original_bill_item" entry grid: loading item objects into it,
 * copying selected rows to the end, appending normal rows and inserting a discount row after a
 * goods row. Row type "2" marks a normal goods row and "1" a discount row, and a discount row must
 * directly follow its goods row. Most writes are wrapped in beginInit/endInit and followed by
 * updateView, so the grid is refreshed only after a batch of values is set. Goods and tax-code
 * dependent fields are filled through OriginalBillPluginTaxCodeControl, and beforeAddRowCheck from
 * the base control gates every insertion.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.utils.MathUtils;

public class OriginalBillPluginRowControl extends OriginalBillPluginBaseControl {
    /**
     * Fields copied from a goods row to its new discount row by addDiscountRowCopy; amounts listed
     * here are later overwritten with zero there.
     */
    public static final List<String> FIELDS = Lists.newArrayList("goodsname", "goodsid", "spbm", "materialtype", "goodssimplename", "specification", "unit", "taxrate",
            "tax", "num", "unitprice", "taxunitprice", "amount", "taxamount", "materielfield", "expenseitem");

    /**
     * The target index of each copy is the loop position i, so item k lands in row k, in the same
     * order as the collection.
     */
    public static void warpRow(DynamicObjectCollection items, AbstractFormPlugin formPlugin, IFormView view) {
        view.getModel().beginInit();

        for (int i = 0; i < items.size(); ++i) {
            //新增一行
            view.getModel().createNewEntryRow("sim_original_bill_item");

            DynamicObjectUtil.copyDynamicObject2View(items.get(i), formPlugin, true, i);

        }
        view.getModel().endInit();
        view.updateView("sim_original_bill_item");
        // billproperties is refreshed along with the grid after loading the rows.
        view.updateView("billproperties");

    }

    public static void copyRow(AbstractFormPlugin formPlugin, IFormView view) {
        EntryGrid entryGrid = view.getControl("sim_original_bill_item");
        // The current row count is where the first copy is appended, so source rows keep their
        // indices while copies are added after them.
        Object rowCount = entryGrid.getEntryData().getData().get("rowcount");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中一行进行操作。", "OriginalBillPluginRowControl_0", "imc-sim-service"));
            return;
        }
        //最大只能批量处理50行记录
        if (rows.length > 50) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("一次性最多复制50行。", "OriginalBillPluginRowControl_9", "imc-sim-service"));
            return;
        }
        // The raw rowcount value is cast straight to int, so it must be an Integer.
        int newRowIndex = (int) rowCount;

        // Example: rowcount 3 and selected rows [0, 1] with row 1 a discount row of row 0: row 0
        // is copied to 3 and row 1 to 4, keeping the discount row right after its goods row.
        for (int row : rows) {
            Object rowType = view.getModel().getValue("rowtype", row);

            // A discount row may only be copied when the goods row directly above it is selected
            // too; otherwise it is skipped with a tip and newRowIndex is not advanced.
            if ("1".equals(rowType)) {
                if (row == 0) {
                    formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“折扣行”与“商品行”需要同时复制，不能单独复制“折扣行”。", "OriginalBillPluginRowControl_1", "imc-sim-service"), row + 1));
                    continue;
                }
                // 判断复制的时候需要找到上一行进行同时复制的判断。
                boolean copyLastRow = false;
                // Scans the whole selection for row - 1 and also checks that it is a normal row.
                for (int rowIndex : rows) {
                    if (rowIndex == row - 1 && "2".equals(view.getModel().getValue("rowtype", row - 1))) {
                        copyLastRow = true;
                    }
                }
                if (!copyLastRow) {
                    formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行“折扣行”与“商品行”需要同时复制，不能单独复制“折扣行”。", "OriginalBillPluginRowControl_1", "imc-sim-service"), row + 1));
                    continue;
                }
            }

            if (beforeAddRowCheck(view, newRowIndex, 0)) {
                view.getModel().beginInit();
                //新增一行
                view.getModel().createNewEntryRow("sim_original_bill_item");

                // Entities are read after the new row is created, and the source is looked up by
                // its original index.
                DynamicObject[] dataEntryList = entryGrid.getEntryData().getDataEntitys();
                DynamicObjectUtil.copyDynamicObject2View(dataEntryList[row], formPlugin, true, newRowIndex);
                view.getModel().endInit();
                view.updateView("sim_original_bill_item", newRowIndex);

            }
            // Advances the target index for the next copy even when beforeAddRowCheck rejected
            // this one.
            newRowIndex++;
        }
        // The selection is kept and newRowIndex - 1, the last target index, is passed along with
        // it.
        entryGrid.selectRows(rows, newRowIndex - 1);
        formPlugin.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "OriginalBillPluginRowControl_10", "imc-sim-service"));

    }


    /**
     * Fills the discount row zkItemIndex from the goods row bzkItemIndex: copies the given fields,
     * refreshes goods and tax-code fields through the tax-code control, restores the name and
     * policy values and then clears quantities and amounts. Both indices must be zero or more and
     * fields must not be empty, otherwise a KDBizException is thrown.
     */
    private static void addDiscountRowCopy(IFormView view, int bzkItemIndex, Integer zkItemIndex, List<String> fields) {
        if (bzkItemIndex < 0 || zkItemIndex < 0) {
            throw new KDBizException(ResManager.loadKDString("“行数”应大于等于0。", "OriginalBillPluginRowControl_2", "imc-sim-service"));
        }
        if (CollectionUtils.isEmpty(fields)) {
            throw new KDBizException(ResManager.loadKDString("复制字段不能为空。", "OriginalBillPluginRowControl_3", "imc-sim-service"));
        }
        //根据传入字段复制
        for (String field : fields) {
            view.getModel().setValue(field, view.getModel().getValue(field, bzkItemIndex), zkItemIndex);
        }

        DynamicObject taxRateObj = (DynamicObject) view.getModel().getValue("taxratecodeid", bzkItemIndex);
        DynamicObject goodsIdObj = (DynamicObject) view.getModel().getValue("goodsid", bzkItemIndex);

        // Passing rowType "1" and "addDiscountRow" makes updateRowGoodsId keep the copied tax rate
        // and skip specification, unit and prices.
        if (goodsIdObj != null) {
            view.getModel().setValue("goodsid", goodsIdObj.get("id"), zkItemIndex);
            //更新商品编码
            OriginalBillPluginTaxCodeControl.updateRowGoodsId(view, zkItemIndex, goodsIdObj, "1", "addDiscountRow");
        }
        if (taxRateObj != null) {
            view.getModel().setValue("taxratecodeid", taxRateObj.get("id"), zkItemIndex);
            // isAddDiscount true keeps the tax rate copied from the goods row.
            OriginalBillPluginTaxCodeControl.updateRowTaxCode(view, zkItemIndex, taxRateObj, true);
        }
        // With neither goods nor tax code, the helpers do not run, so the short name and code are
        // copied directly.
        if (taxRateObj == null && goodsIdObj == null) {
            view.getModel().setValue("goodssimplename", view.getModel().getValue("goodssimplename", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("goodscode", view.getModel().getValue("goodscode", bzkItemIndex), zkItemIndex);
        }

        // Copied again after the helpers, which overwrite these fields with values from the goods
        // record, so the discount row matches its goods row.
        view.getModel().setValue("goodsname", view.getModel().getValue("goodsname", bzkItemIndex), zkItemIndex);
        view.getModel().setValue("policylogo", view.getModel().getValue("policylogo", bzkItemIndex), zkItemIndex);
        view.getModel().setValue("policycontants", view.getModel().getValue("policycontants", bzkItemIndex), zkItemIndex);

        // A new discount row starts with zero quantity, prices, amounts and tax.
        view.getModel().setValue("num", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("unitprice", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("taxamount", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("amount", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("tax", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("taxunitprice", BigDecimal.ZERO, zkItemIndex);

        view.getModel().setValue("specification", "", zkItemIndex);

        view.getModel().setValue("unit", "", zkItemIndex);
        view.getModel().setValue("orinum", "", zkItemIndex);
        view.getModel().setValue("orinum", "", zkItemIndex);
        view.getModel().setValue("oritaxamount", "", zkItemIndex);

    }


    /**
     * createNewEntryRow appends the row, so newRowIndex must equal the current row count for the
     * row type to land on the new row.
     */
    public static void addRow(IFormView view, int newRowIndex) {
        if (beforeAddRowCheck(view, newRowIndex, 0)) {
            view.getModel().createNewEntryRow("sim_original_bill_item");

            view.getModel().setValue("rowtype", 2, newRowIndex);

            String specialType = (String) view.getModel().getValue("specialtype");
            if (TaxUtils.isPurchaseInvoice(specialType)) {
                updatePurchaseInvoiceItem(view, newRowIndex, "2");
            }
        }
    }

    /**
     * Purchase invoices use a zero tax rate and policy flag "1"; only a normal row, type "2", also
     * gets the exempt policy text, and a discount row keeps its own.
     */
    public static void updatePurchaseInvoiceItem(IFormView view, int rowIndex, String rowType) {
        view.getModel().setValue("taxrate", 0, rowIndex);
        view.getModel().setValue("policylogo", "1", rowIndex);
        if ("2".equals(rowType)) {
            view.getModel().setValue("policycontants", "免税", rowIndex);
        }
    }

    /**
     * 在选中的“商品行”后面添加“折扣行”，并复制该商品行的相关字段。
     */
    public static void addDiscountRow(AbstractFormPlugin formPlugin, IFormView view) {
        // A non-empty page cache entry under "original_bill_add_row" makes this return with no
        // message.
        if (!StringUtils.isEmpty(formPlugin.getPageCache().get("original_bill_add_row"))) {
            return;
        }
        // 负数发票不能添加折扣行
        if ("-1".equals(view.getModel().getValue("billproperties"))) {
            view.showTipNotification(ResManager.loadKDString("“负数”发票不能添加“折扣行”。", "OriginalBillPluginRowControl_4", "imc-sim-service"), 3000);
            return;
        }

        EntryGrid grid = formPlugin.getControl("sim_original_bill_item");
        //获取分录行数
        int newRowIndex = Integer.parseInt(String.valueOf(grid.getEntryData().getData().get("rowcount")));

        // An empty grid has no goods row to follow.
        if (newRowIndex == 0) {
            view.showTipNotification(ResManager.loadKDString("“折扣行”应跟在“普通商品行”后面且每一行“普通行”后面只能跟一行“折扣行”。", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }
        if (grid.getSelectRows().length <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一行“商品行”添加“折扣行”。", "OriginalBillPluginRowControl_6", "imc-sim-service"), 3000);
            return;
        }
        // Only the first selected row is used; the new discount row goes right below it.
        int selectRow = grid.getSelectRows()[0];
        newRowIndex = selectRow + 1;
        // 选中行不是普通行的不可添加
        if (!"2".equals(view.getModel().getValue("rowtype", selectRow))) {
            view.showTipNotification(ResManager.loadKDString("“折扣行”应跟在“普通商品行”后面且每一行“普通行”后面只能跟一行“折扣行”。", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }
        // 选中行是赠品行的不可添加
        if ((boolean) view.getModel().getValue("gift", selectRow)) {
            view.showTipNotification(ResManager.loadKDString("“折扣行”不跟在“赠品行”后面。", "OriginalBillPluginRowControl_7", "imc-sim-service"), 3000);
            return;
        }
        // 下一行存在的话，必须是普通行
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // A following row that is not a normal row means a discount row already follows, so a
        // second one is refused; for the last row this check is skipped.
        if (selectRow + 1 < items.getRowCount() && !"2".equals(view.getModel().getValue("rowtype", selectRow + 1))) {
            view.showTipNotification(ResManager.loadKDString("“折扣行”应跟在“普通商品行”后面且每一行“普通行”后面只能跟一行“折扣行”。", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }
        // 金额为0的行不能添加折扣行
        BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", newRowIndex - 1);
        if (amount != null && MathUtils.isZero(amount)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行明细“金额”为0时，不能添加“折扣行”。", "OriginalBillPluginRowControl_8", "imc-sim-service"), newRowIndex), 3000);
            return;
        }
        if (beforeAddRowCheck(view, newRowIndex, 1)) {
            view.getModel().beginInit();
            //新增一行
            view.getModel().createNewEntryRow("sim_original_bill_item", newRowIndex, null);

            view.getModel().setValue("rowtype", 1, newRowIndex);

            addDiscountRowCopy(view, selectRow, newRowIndex, FIELDS);

            view.getModel().endInit();
            view.updateView("sim_original_bill_item", newRowIndex);
        }
    }


}
