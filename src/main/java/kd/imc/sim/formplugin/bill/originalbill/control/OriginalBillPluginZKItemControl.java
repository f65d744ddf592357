/*
 * Guards edits to a line's amount and tax-inclusive amount, where a discount line pairs with the
 * goods line just above it. A discount line must be negative and must not exceed the goods line's
 * value. A goods line must match the bill's sign and must not be zero when isCETaxStyle holds. On
 * a positive bill with a discount line below it, the goods line must also be non-zero and at least
 * as large as the discount. Each failure goes through reject, and the two public methods run the
 * same checks on their own fields.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 原票据折扣行（rowtype 为 1）及被折扣商品行（rowtype 为 2）修改金额时的校验。
 * 校验不通过时提示并还原原值，返回 false，调用方不再继续计算；普通行（rowtype 为 0）直接通过。
 */
public class OriginalBillPluginZKItemControl extends OriginalBillPluginBaseControl {

    /**
     * 修改不含税金额时折扣行逻辑校验
     */
    public static boolean handleZKItemByChangeAmount(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int rowIndex, BigDecimal newAmount) {
        Object rowType = view.getModel().getValue(ROW_ROW_TYPE, rowIndex);
        if (!"1".equals(rowType) && !"2".equals(rowType)) {
            return true;
        }
        // Messages use a 1-based row number, so index 0 is shown as row 1.
        int showRowIndex = rowIndex + 1;
        if ("1".equals(rowType)) {
            // 折扣行金额不能为0
            if (MathUtils.isZero(newAmount)) {
                // Zero is rejected first and then any positive value, so only strictly negative
                // amounts reach the comparison with the goods line.
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("第%d行折扣行金额不能为0",
                        "OriginalBillPluginZKItemControl_0", "imc-sim-service", new Object[0]), showRowIndex));
            }
            if (newAmount.compareTo(BigDecimal.ZERO) > 0) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("第%d行折扣行金额不能大于0",
                        "OriginalBillPluginZKItemControl_1", "imc-sim-service", new Object[0]), showRowIndex));
            }
            // 折扣金额不能超过被折扣行金额
            BigDecimal goodsAmount = (BigDecimal) view.getModel().getValue(ROW_AMOUNT, rowIndex - 1);
            // The goods line is read from the row just above, and the sum must not fall below
            // zero. Goods 100 with a discount of -120 gives -20 and is rejected, while -100 gives
            // 0 and is allowed.
            if (newAmount.add(goodsAmount).compareTo(BigDecimal.ZERO) < 0) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("第%d行折扣金额不能超过原商品行金额",
                        "OriginalBillPluginZKItemControl_2", "imc-sim-service", new Object[0]), showRowIndex));
            }
            return true;
        }
        // From here on the row is a goods line, and billproperties 1 or -1 decides which sign its
        // amount may have.
        Object billProperties = view.getModel().getValue("billproperties");
        // A bill with billproperties 1 rejects a negative amount such as -5. Zero passes this
        // check and the next one.
        if (newAmount.compareTo(BigDecimal.ZERO) < 0 && "1".equals(billProperties)) {
            return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("正数发票第%d行商品行不含税金额不能小于0",
                    "OriginalBillPluginZKItemControl_3", "imc-sim-service", new Object[0]), showRowIndex));
        }
        if (newAmount.compareTo(BigDecimal.ZERO) > 0 && "-1".equals(billProperties)) {
            return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("负数发票第%d行商品行不含税金额不能大于0",
                    "OriginalBillPluginZKItemControl_4", "imc-sim-service", new Object[0]), showRowIndex));
        }
        // Zero is rejected only when isCETaxStyle holds for the view. Otherwise a zero goods
        // amount may still be stopped below if a discount line follows.
        if (newAmount.compareTo(BigDecimal.ZERO) == 0 && isCETaxStyle(view)) {
            return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("差额征税第%d行商品行金额不能为0",
                    "OriginalBillPluginZKItemControl_5", "imc-sim-service", new Object[0]), showRowIndex));
        }
        // Only bills with billproperties 1 check the discount pairing, and hasDiscountRow looks at
        // the row below.
        if ("1".equals(billProperties) && hasDiscountRow(view, rowIndex)) {
            // 存在折扣行时商品行金额不能为0，且不能小于折扣金额
            if (MathUtils.isZero(newAmount)) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("第%d行商品行存在折扣行，金额不能为0",
                        "OriginalBillPluginZKItemControl_6", "imc-sim-service", new Object[0]), showRowIndex));
            }
            BigDecimal discountAmount = (BigDecimal) view.getModel().getValue(ROW_AMOUNT, rowIndex + 1);
            // The discount below is negative, so the sum tests whether the goods amount covers it.
            // Goods 50 with a discount of -60 gives -10 and is rejected.
            if (newAmount.add(discountAmount).compareTo(BigDecimal.ZERO) < 0) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_AMOUNT, ROW_AMOUNT, String.format(ResManager.loadKDString("第%d行商品行金额不能小于折扣金额",
                        "OriginalBillPluginZKItemControl_7", "imc-sim-service", new Object[0]), showRowIndex));
            }
        }
        return true;
    }

    /**
     * 修改含税金额时折扣行逻辑校验
     */
    public static boolean handleZKItemByChangeTaxAmount(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int rowIndex, BigDecimal newTaxAmount) {
        // Runs the same checks as handleZKItemByChangeAmount, but on the tax-inclusive field, and
        // restores the old value under the tax-amount cache key.
        Object rowType = view.getModel().getValue(ROW_ROW_TYPE, rowIndex);
        if (!"1".equals(rowType) && !"2".equals(rowType)) {
            return true;
        }
        int showRowIndex = rowIndex + 1;
        if ("1".equals(rowType)) {
            if (MathUtils.isZero(newTaxAmount)) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("第%d行折扣行含税金额不能为0",
                        "OriginalBillPluginZKItemControl_8", "imc-sim-service", new Object[0]), showRowIndex));
            }
            if (newTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("第%d行折扣行含税金额不能大于0",
                        "OriginalBillPluginZKItemControl_9", "imc-sim-service", new Object[0]), showRowIndex));
            }
            BigDecimal goodsTaxAmount = (BigDecimal) view.getModel().getValue(ROW_TAX_AMOUNT, rowIndex - 1);
            // A tax-inclusive goods value of 113 with a discount of -113 sums to 0 and passes,
            // while a discount of -114 sums to -1 and is rejected.
            if (newTaxAmount.add(goodsTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("第%d行折扣行含税金额不能超过原商品行含税金额",
                        "OriginalBillPluginZKItemControl_10", "imc-sim-service", new Object[0]), showRowIndex));
            }
            return true;
        }
        Object billProperties = view.getModel().getValue("billproperties");
        if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0 && "1".equals(billProperties)) {
            return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("正数发票第%d行商品行含税金额不能小于0",
                    "OriginalBillPluginZKItemControl_11", "imc-sim-service", new Object[0]), showRowIndex));
        }
        if (newTaxAmount.compareTo(BigDecimal.ZERO) > 0 && "-1".equals(billProperties)) {
            return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("负数发票第%d行商品行含税金额不能大于0",
                    "OriginalBillPluginZKItemControl_12", "imc-sim-service", new Object[0]), showRowIndex));
        }
        if (newTaxAmount.compareTo(BigDecimal.ZERO) == 0 && isCETaxStyle(view)) {
            return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("差额征税第%d行商品行含税金额不能为0",
                    "OriginalBillPluginZKItemControl_13", "imc-sim-service", new Object[0]), showRowIndex));
        }
        if ("1".equals(billProperties) && hasDiscountRow(view, rowIndex)) {
            if (MathUtils.isZero(newTaxAmount)) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("第%d行商品行存在折扣行，含税金额不能为0",
                        "OriginalBillPluginZKItemControl_14", "imc-sim-service", new Object[0]), showRowIndex));
            }
            BigDecimal discountTaxAmount = (BigDecimal) view.getModel().getValue(ROW_TAX_AMOUNT, rowIndex + 1);
            // On a positive bill, a goods line of 100 with -90 on the discount line below passes,
            // while 80 gives -10 and is rejected.
            if (newTaxAmount.add(discountTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
                return reject(formPlugin, view, oldValue, rowIndex, DO_NOT_CHANGE_TAX_AMOUNT, ROW_TAX_AMOUNT, String.format(ResManager.loadKDString("第%d行商品行含税金额不能小于折扣行含税金额",
                        "OriginalBillPluginZKItemControl_15", "imc-sim-service", new Object[0]), showRowIndex));
            }
        }
        return true;
    }

    /**
     * 下一行是否是本行的折扣行
     */
    private static boolean hasDiscountRow(IFormView view, int rowIndex) {
        DynamicObjectCollection items = view.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        // The bounds check keeps the last row from reading past the entry. A row of type 1
        // directly below counts as this row's discount.
        return rowIndex + 1 < items.size() && "1".equals(view.getModel().getValue(ROW_ROW_TYPE, rowIndex + 1));
    }

    /**
     * 提示并还原原值，还原时不再触发金额计算
     */
    private static boolean reject(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int rowIndex, String cacheKey,
            String fieldKey, String message) {
        view.showTipNotification(message, 3000);
        // The cache key and field key always come in pairs, DO_NOT_CHANGE_AMOUNT with ROW_AMOUNT
        // or DO_NOT_CHANGE_TAX_AMOUNT with ROW_TAX_AMOUNT, so the flag matches the field being
        // restored.
        setRowValueWithCache(formPlugin, view, oldValue, rowIndex, cacheKey, fieldKey);
        return false;
    }
}
