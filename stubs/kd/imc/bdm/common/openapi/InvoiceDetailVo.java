// Replacement for the sibling base-data module's InvoiceDetailVo: one line of an issued invoice as reported back to the source system.
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.DynamicField;

/** Bean fields map to the fields of the invoice's "items" rows. */
public class InvoiceDetailVo {

    /** Amount excluding tax. */
    private BigDecimal amount;
    @DynamicField("tax")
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
