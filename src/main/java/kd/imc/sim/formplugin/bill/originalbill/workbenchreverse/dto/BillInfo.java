/*
 * Mutable holder for one original bill as the reverse workbench shows it: primary key and number
 * as strings, plus amount, tax and total as BigDecimal values. The setters do no validation and do
 * not derive one value from another.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto;

import java.math.BigDecimal;

/**
 * 逆向工作台展示的原始单据信息
 */
public class BillInfo {

    /**
     * 单据主键
     */
    private String billPk;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 金额
     */
    private BigDecimal invoiceAmount;

    /**
     * 税额
     */
    private BigDecimal totalTax;

    /**
     * 价税合计
     */
    private BigDecimal totalAmount;

    public String getBillPk() {
        return billPk;
    }

    public void setBillPk(String billPk) {
        this.billPk = billPk;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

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

    /**
     * Setting invoiceAmount or totalTax does not update totalAmount, so whoever fills the object
     * must keep the total equal to amount plus tax.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
