/*
 * Holds a detail line's amount as a nested object with one value field, read through
 * CenterElectronicsDetailVO.getAmount.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 直销中台订单明细的金额
 */
public class CenterElectronicsAmountVO {

    /** 金额 */
    private BigDecimal value;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
