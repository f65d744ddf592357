/*
 * Checks rounding gaps ("tail differences") between the stated tax and the recomputed tax of
 * invoice lines held in a fastjson array. checkTailDifference runs checkItems first, which walks
 * the lines in order, recomputes each tax through calculateOriginalTax and stops at the first line
 * whose gap exceeds 0.06. Only if every line passes does checkTotal test the summed gap against
 * 1.27. One TailCheckResult is carried through both stages, so checkTotal reads the sum that
 * checkItems stored.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.TailCheckResult;

/**
 * @desc: 尾差校验
 */
public class TailDifferenceHelper {

    /**
     * 尾差校验
     *
     * @param plugin
     * @param invoiceItems
     * @return
     */
    public static TailCheckResult checkTailDifference(AbstractFormPlugin plugin, JSONArray invoiceItems) {
        // The total stage runs only after all lines pass, because rowTailDifferenceTotal is set
        // only on that path.
        TailCheckResult tailCheckResult = checkItems(invoiceItems);
        if (!tailCheckResult.isCheckSuccess()) {
            return tailCheckResult;
        } else {
            return checkTotal(tailCheckResult);
        }
    }

    /**
     * 校验发票行尾差
     *
     * @param invoiceItems
     * @return
     */
    private static TailCheckResult checkItems(JSONArray invoiceItems) {
        TailCheckResult tailCheckResult = new TailCheckResult();
        // 行尾差总和
        BigDecimal itemTaxTotalDifference = BigDecimal.ZERO;
        // 发票项目金额
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < invoiceItems.size(); i++) {
            JSONObject itemObj = invoiceItems.getJSONObject(i);
            String kce = itemObj.getString("kce");
            String xmje = itemObj.getString("xmje");
            // xmje must hold a numeric string, or the BigDecimal constructor throws. A non-blank
            // kce is subtracted only from a positive amount: 100.00 with kce 20.00 gives 80.00,
            // while a negative amount is kept whole.
            amount = new BigDecimal(xmje);
            if (StringUtils.isNotBlank(kce)) {
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    amount = amount.subtract(new BigDecimal(kce));
                }
            }

            String se = itemObj.getString("se");
            String taxRate = itemObj.getString("slText");
            // A missing rate, or one starting with "0.00", becomes zero so the parsing below gets
            // a plain number.
            if (null == taxRate || taxRate.startsWith("0.00")) {
                taxRate = "0";
            }
            BigDecimal editTax = new BigDecimal(se);
            // 计算原始行税额
            BigDecimal orginalTaxRate = calculateOriginalTax("0", amount, taxRate);
            BigDecimal subtract = orginalTaxRate.subtract(editTax);
            // The gap is absolute and rounded to two places. With se 13.05 it is 0.05 and passes;
            // with 13.07 it is 0.07 and fails below.
            BigDecimal abs = subtract.abs().setScale(2, BigDecimal.ROUND_HALF_UP);
            itemTaxTotalDifference = itemTaxTotalDifference.add(abs);

            // 尾差判断
            if (abs.compareTo(new BigDecimal("0.06"))>0) {
                // The row index is zero-based and the message shows i + 1. Returning here leaves
                // the running total unset.
                tailCheckResult.setRowIndex(i);
                tailCheckResult.setFailDescription(String.format(ResManager.loadKDString("发票数据不合法，第%s行不含税金额乘以税率与税额误差大于±0.06。", "TailDifferenceHelper_0", "imc-sim-service", new Object[0]), i + 1));
                tailCheckResult.setCheckSuccess(false);
                return  tailCheckResult;
            }
        }
        tailCheckResult.setRowTailDifferenceTotal(itemTaxTotalDifference);
        tailCheckResult.setCheckSuccess(true);
        return tailCheckResult;
    }

    /**
     * 获取原税额
     *
     * @param hsbz
     * @param amount
     * @param taxRate
     * @return
     */
    private static BigDecimal calculateOriginalTax(String hsbz, BigDecimal amount, String taxRate) {
        BigDecimal originalTax;
        BigDecimal rateDecimalValue = new BigDecimal(taxRate);
        // 含税
        if ("1".equals(hsbz)) {
            // With "1", the amount is reduced by dividing by (1 + rate) at 8 places, then
            // multiplied by the rate and rounded to 2.
            originalTax = amount.divide(BigDecimal.ONE.add(rateDecimalValue), 8, BigDecimal.ROUND_HALF_UP).
                    multiply(rateDecimalValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            originalTax = amount.multiply(rateDecimalValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        return originalTax;
    }
    /**
     * 校验发票总尾差
     *
     * @param itemCheckResult
     * @return
     */
    private static TailCheckResult checkTotal(TailCheckResult itemCheckResult) {
        // The bound is inclusive: a summed gap of exactly 1.27 passes, while 1.28 marks the same
        // result object as failed.
        boolean totalCheck = new BigDecimal("1.27").compareTo(itemCheckResult.getRowTailDifferenceTotal()) >= 0;
        if (totalCheck) {
            return itemCheckResult;
        }
        itemCheckResult.setCheckSuccess(false);
        itemCheckResult.setFailDescription(ResManager.loadKDString("发票数据不合法，发票合计税额误差大于1.27。", "TailDifferenceHelper_1", "imc-sim-service", new Object[0]));

        return itemCheckResult;
    }


}
