/*
 * Holds two BigDecimal totals for one invoice, the amount excluding tax and the tax amount, with
 * no arithmetic of its own; both are null until set.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 回传直销中台时按发票汇总的金额与税额
 */
public class CenterElectronicsInvoiceDetailVO {

    /** 不含税金额 */
    private BigDecimal amount;

    /** 税额 */
    private BigDecimal taxAmount;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
