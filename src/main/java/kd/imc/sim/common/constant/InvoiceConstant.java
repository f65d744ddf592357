/*
 * Holds BigDecimal tolerances and the 1.5% rate for invoice amount checks, each built from a
 * string so the value is exact, for example 0.01 at scale 2, where new BigDecimal(0.01) would
 * carry binary error.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 发票金额误差常量
 */
public class InvoiceConstant {

    /**
     * 单价*数量与金额、合并尾差的允许误差：0.01
     */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /**
     * 税额计算的允许误差：0.06
     */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");

    /**
     * 1.5%税率（减按1.5%计征），差额征税不能使用
     */
    public static final BigDecimal TAX_015 = new BigDecimal("0.015");

    private InvoiceConstant() {
    }
}
