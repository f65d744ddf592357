/*
 * Computes quantities from an amount and a unit price and rounds them to a 16-character limit. The
 * limit covers the sign and the decimal point, and the decimals are whatever the integer part
 * leaves. calcNum divides at 20 decimals and passes the result to getNumValue. getMaxPointLength
 * estimates the available decimals from the operands alone.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 数量计算。数量的文本长度（含符号和小数点）最多16位，小数位按整数位剩下的长度保留，四舍五入。
 */
public class UnitPriceHelper {

    private static final int MAX_LENGTH = 16;

    private UnitPriceHelper() {
    }

    /**
     * 金额 / 单价 得数量，例如 30 / 6 得 5。单价为空或为0时抛出 KDBizException。
     */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal price) {
        if (MathUtils.isNullOrZero(price)) {
            throw new KDBizException(ResManager.loadKDString("单价为0，不能计算数量。", "UnitPriceHelper_0", "imc-sim-service"));
        }
        return getNumValue(amount.divide(price, 20, RoundingMode.HALF_UP));
    }

    /**
     * 金额 / 单价 得到的数量最多可保留的小数位：数量最大长度减去整数位长度和小数点，例如 100、3 得 13；
     * 单价为空或为0时按数量等于金额算
     */
    public static int getMaxPointLength(BigDecimal amount, BigDecimal price) {
        // A null or zero price falls back to dividing by one, so the quantity is taken to be the
        // amount itself instead of throwing.
        BigDecimal divisor = MathUtils.isNullOrZero(price) ? BigDecimal.ONE : price;
        BigDecimal num = amount.divide(divisor, 0, RoundingMode.DOWN);
        int length = num.abs().toPlainString().length();
        // The sign comes from the operands rather than from num, so a result truncated to 0, such
        // as -1 / 3, still counts a minus sign and gives length 2.
        int intLength = amount.signum() * divisor.signum() < 0 ? length + 1 : length;
        return Math.max(MAX_LENGTH - intLength - 1, 0);
    }

    public static BigDecimal getNumValue(BigDecimal num) {
        return getNumValue(num, null);
    }

    /**
     * 按数量的最大长度保留小数并去掉末尾的0，例如 0.83333333333333333333 得 0.83333333333333。
     * 整数位超过最大长度时抛出 KDBizException，name 为提示中的名称，为空时提示“数量”。
     */
    public static BigDecimal getNumValue(BigDecimal num, String name) {
        int length = num.abs().setScale(0, RoundingMode.DOWN).toPlainString().length();
        // For example, -123.45 gives 3 digits plus the sign, 4, which leaves 16 - 4 - 1 = 11
        // decimals.
        int intLength = num.signum() < 0 ? length + 1 : length;
        if (intLength > MAX_LENGTH) {
            // A null name uses the localized default label, while an empty name is used as given.
            String label = name == null ? ResManager.loadKDString("数量", "UnitPriceHelper_1", "imc-sim-service") : name;
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s的整数位超过%3$s位。", "UnitPriceHelper_2", "imc-sim-service"),
                    label, num.setScale(0, RoundingMode.DOWN).toPlainString(), MAX_LENGTH));
        }
        BigDecimal result = num.setScale(Math.max(MAX_LENGTH - intLength - 1, 0), RoundingMode.HALF_UP).stripTrailingZeros();
        // A negative scale from stripTrailingZeros, such as 5E+1 for 50, is reset to 0 so the
        // value prints as 50.
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
