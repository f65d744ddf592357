/*
 * Holds one paper invoice queued for printing from the workbench: its id, type, code, number,
 * buyer name, total amount and jqbh. All of these are plain fields with no defaults.
 */
package kd.imc.sim.common.dto.bill.workbench;

import java.math.BigDecimal;

/**
 * 工作台打印：一张待打印的纸质发票
 */
public class WorkbenchPrintInvoiceDTO {

    /**
     * The id is a String, matching the String entries held in
     * WorkbenchPrintInvoiceGroupDTO.invoiceIds.
     */
    private String id;

    private String invoiceType;

    private String invoiceCode;

    private String invoiceNo;

    private String buyerName;

    /**
     * totalAmount starts null, unlike the group total, which starts at zero. Adding it to a group
     * sum therefore needs a null check first.
     */
    private BigDecimal totalAmount;

    private String jqbh;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }
}
