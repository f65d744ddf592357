/*
 * Three null-aware zero tests built on signum, so scale does not matter. They differ only for
 * null: isNullOrZero treats null as zero, while isZero and isNotZero both return false for it.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * BigDecimal 的零值判断，按数值比较，不看精度（0.00 也是零）
 */
public class MathUtils {

    private MathUtils() {
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    public static boolean isNotZero(BigDecimal value) {
        return value != null && value.signum() != 0;
    }
}
