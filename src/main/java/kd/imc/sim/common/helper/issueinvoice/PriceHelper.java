/*
 * Computes unit prices, tax-inclusive prices and quantities as BigDecimals that fit the length
 * limit of the invoice kind, and turns price fields in invoice maps into plain text. Each price
 * calculation works at high precision and then goes through getValue. getValue derives the number
 * of decimals from intLength and the limit, which is 16 for tax-control invoices and 25 for
 * all-electronic ones. The ByBHS and ByHS methods prefer amount divided by quantity and fall back
 * to a tax-rate conversion only when the quantity is zero or null.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 单价计算。单价的文本长度（含符号和小数点）税控发票最多16位，数电发票最多25位，
 * 小数位按整数位剩下的长度保留，四舍五入。
 */
public class PriceHelper {

    private static final int MAX_LENGTH = 16;

    private static final int ALL_ELE_MAX_LENGTH = 25;

    /**
     * Only values under these keys are rewritten to text by convertMapPrice2Str; BigDecimals under
     * other keys stay numeric.
     */
    private static final Set<String> PRICE_FIELDS = new HashSet<>(Arrays.asList("unitprice", "taxunitprice", "num"));

    private PriceHelper() {
    }

    /**
     * 金额 / 数量 得单价（或 金额 / 单价 得数量），例如 10.00 / 3 得 3.33333333333333（税控）。
     * 除数为空或为0时抛出 KDBizException。
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal num, boolean isAllEle) {
        // A null or zero divisor is rejected with a business message before dividing.
        if (MathUtils.isNullOrZero(num)) {
            throw new KDBizException(ResManager.loadKDString("数量或单价为0，不能计算。", "PriceHelper_0", "imc-sim-service"));
        }
        // The quotient is first rounded to 20 decimals, and getValue then rounds it to the length
        // limit. For example, 10.00 / 3 under the 16-character limit keeps 14 decimals.
        return getValue(amount.divide(num, 20, RoundingMode.HALF_UP), isAllEle);
    }

    /**
     * 按单价的最大长度保留小数并去掉末尾的0；整数位超过最大长度时抛出 KDBizException。
     */
    public static BigDecimal getValue(BigDecimal value, boolean isAllEle) {
        int maxLength = isAllEle ? ALL_ELE_MAX_LENGTH : MAX_LENGTH;
        // A minus sign counts toward the length, so -1234 has an integer length of 5.
        int intLength = intLength(value);
        if (intLength > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("单价%1$s的整数位超过%2$s位。", "PriceHelper_1", "imc-sim-service"),
                    value.setScale(0, RoundingMode.DOWN).toPlainString(), maxLength));
        }
        // Decimals are whatever the limit leaves after the integer part and the decimal point,
        // never below zero. With limit 16, 3.333… keeps 14 decimals, while a 15- or 16-digit
        // integer part keeps none.
        BigDecimal result = value.setScale(Math.max(maxLength - intLength - 1, 0), RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale, such as 1E+2 for 100. Resetting to scale
        // 0 keeps the plain form 100.
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /**
     * 不含税单价算含税单价：单价 * (1 + 税率)，按单价的最大长度保留小数，例如 10、0.13 得 11.3
     */
    public static BigDecimal calTaxUnitPrice(BigDecimal unitPrice, BigDecimal taxRate, boolean isAllEle) {
        // BigDecimal multiplication is exact, so the length limit in getValue is the only rounding
        // step.
        return getValue(unitPrice.multiply(BigDecimal.ONE.add(taxRate)), isAllEle);
    }

    /**
     * 按不含税单价计算后的含税单价：数量不为0时为 含税金额 / 数量，
     * 数量为0时为 不含税单价 * (1 + 税率)，两者都为0（或空）时为0
     */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount, BigDecimal unitPrice,
            boolean isAllEle) {
        // When a quantity is present, the tax-inclusive amount divided by quantity is used even if
        // unitPrice is set.
        if (!MathUtils.isNullOrZero(num)) {
            return calcPriceOrNum(taxAmount, num, isAllEle);
        }
        if (MathUtils.isNullOrZero(unitPrice)) {
            return BigDecimal.ZERO;
        }
        return calTaxUnitPrice(unitPrice, taxRate, isAllEle);
    }

    /**
     * 按含税单价计算后的不含税单价：数量不为0时为 不含税金额 / 数量，
     * 数量为0时为 含税单价 / (1 + 税率)，两者都为0（或空）时为0
     */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount, BigDecimal taxUnitPrice,
            boolean isAllEle) {
        if (!MathUtils.isNullOrZero(num)) {
            return calcPriceOrNum(amount, num, isAllEle);
        }
        if (MathUtils.isNullOrZero(taxUnitPrice)) {
            return BigDecimal.ZERO;
        }
        // For example, 11.3 and 0.13 give 10 once trailing zeros are removed. A taxRate of -1
        // makes the divisor zero, and the division throws ArithmeticException.
        return getValue(taxUnitPrice.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP), isAllEle);
    }

    /**
     * 单价按换算率换算（单价 / 换算率）后最多可保留的小数位
     */
    public static int getMaxPointLength(BigDecimal price, BigDecimal conversionRate, boolean isAllEle) {
        int maxLength = isAllEle ? ALL_ELE_MAX_LENGTH : MAX_LENGTH;
        // Only the integer part of the converted price matters, so it is rounded down to scale 0.
        // For example, 100 / 3 gives 33, which leaves 16 - 2 - 1 = 13 decimals. A zero
        // conversionRate throws ArithmeticException.
        BigDecimal converted = price.divide(conversionRate, 0, RoundingMode.DOWN);
        return Math.max(maxLength - intLength(converted) - 1, 0);
    }

    /**
     * 开票的明细中的单价、含税单价、数量转为不带科学计数法的文本（去掉末尾的0），便于序列化后页面原样显示。
     * invoices 为发票的 Map，明细在 items 中；发票上直接带的这些字段也一并转换。
     */
    public static void convertInvoicePrice2Str(List<Map<String, Object>> invoices) {
        // Invoice maps and their item lists are handled by the same recursive walk.
        convertMapPrice2Str(invoices);
    }

    /**
     * 每个 Map 及其明细列表（值为 Map 列表的字段，如 items）中的单价（unitprice）、含税单价（taxunitprice）、
     * 数量（num）由 BigDecimal 转为文本，例如 3.33333333333333000 得 "3.33333333333333"
     */
    @SuppressWarnings("unchecked")
    public static void convertMapPrice2Str(List<Map<String, Object>> rows) {
        if (rows == null) {
            return;
        }
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                Object value = entry.getValue();
                // Only BigDecimal values are replaced, so values already converted to text are
                // left alone on a second call.
                if (value instanceof BigDecimal && PRICE_FIELDS.contains(entry.getKey())) {
                    // toPlainString avoids the exponent form that stripTrailingZeros can produce,
                    // so 100.00 becomes "100" rather than 1E+2.
                    entry.setValue(((BigDecimal) value).stripTrailingZeros().toPlainString());
                } else if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
                    convertMapPrice2Str((List<Map<String, Object>>) value);
                }
            }
        }
    }

    /**
     * 整数部分的文本长度，负数含负号
     */
    private static int intLength(BigDecimal value) {
        // For example, -12.7 gives "12" of length 2 plus one for the sign, which makes 3. Values
        // below one count the single digit 0.
        int length = value.abs().setScale(0, RoundingMode.DOWN).toPlainString().length();
        return value.signum() < 0 ? length + 1 : length;
    }
}
