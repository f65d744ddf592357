package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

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

    private PriceHelper() {
    }

    /**
     * 金额 / 数量 得单价（或 金额 / 单价 得数量），例如 10.00 / 3 得 3.33333333333333（税控）。
     * 除数为空或为0时抛出 KDBizException。
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal num, boolean isAllEle) {
        if (MathUtils.isNullOrZero(num)) {
            throw new KDBizException(ResManager.loadKDString("数量或单价为0，不能计算。", "PriceHelper_0", "imc-sim-service"));
        }
        return getValue(amount.divide(num, 20, RoundingMode.HALF_UP), isAllEle);
    }

    /**
     * 按单价的最大长度保留小数并去掉末尾的0；整数位超过最大长度时抛出 KDBizException。
     */
    public static BigDecimal getValue(BigDecimal value, boolean isAllEle) {
        int maxLength = isAllEle ? ALL_ELE_MAX_LENGTH : MAX_LENGTH;
        int intLength = intLength(value);
        if (intLength > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("单价%1$s的整数位超过%2$s位。", "PriceHelper_1", "imc-sim-service"),
                    value.setScale(0, RoundingMode.DOWN).toPlainString(), maxLength));
        }
        BigDecimal result = value.setScale(Math.max(maxLength - intLength - 1, 0), RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /**
     * 单价按换算率换算（单价 / 换算率）后最多可保留的小数位
     */
    public static int getMaxPointLength(BigDecimal price, BigDecimal conversionRate, boolean isAllEle) {
        int maxLength = isAllEle ? ALL_ELE_MAX_LENGTH : MAX_LENGTH;
        BigDecimal converted = price.divide(conversionRate, 0, RoundingMode.DOWN);
        return Math.max(maxLength - intLength(converted) - 1, 0);
    }

    /**
     * 整数部分的文本长度，负数含负号
     */
    private static int intLength(BigDecimal value) {
        int length = value.abs().setScale(0, RoundingMode.DOWN).toPlainString().length();
        return value.signum() < 0 ? length + 1 : length;
    }
}
