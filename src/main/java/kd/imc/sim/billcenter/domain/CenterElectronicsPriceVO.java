/*
 * Holds a detail line's unit price as a nested object with one value field, read through
 * CenterElectronicsDetailVO.getPrice.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 直销中台订单明细的单价
 */
public class CenterElectronicsPriceVO {

    /** 单价 */
    private BigDecimal value;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
