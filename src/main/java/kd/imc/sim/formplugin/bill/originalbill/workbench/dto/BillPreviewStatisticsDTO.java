/*
 * Holds one row of the billing preview statistics: an invoice type with its invoice count, untaxed
 * amount, tax and tax-inclusive total. The three amount fields start at BigDecimal.ZERO and the
 * count at 0, so a row created for a type can be added to without first setting its values. The
 * getters and setters only read and replace the values; none of them adds anything.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import java.math.BigDecimal;

/**
 * 开票预览统计：按发票种类汇总张数及金额
 */
public class BillPreviewStatisticsDTO {

    /**
     * 发票种类
     */
    private String invoiceType;

    /**
     * 发票张数
     */
    private int invoiceCount;

    /**
     * 金额（不含税）
     */
    private BigDecimal invoiceAmount = BigDecimal.ZERO;

    /**
     * 税额
     */
    private BigDecimal totalTax = BigDecimal.ZERO;

    /**
     * 价税合计
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getInvoiceCount() {
        return invoiceCount;
    }

    public void setInvoiceCount(int invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * Replaces the zero default outright rather than adding to it, so code that sums several
     * invoices into one row must add to getInvoiceAmount() itself and pass the sum here.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
