/*
 * Describes one document linked to a business bill, which may be an invoice, a red information
 * sheet or a red confirmation bill. The type field tells them apart by holding one of the three
 * TYPE_ constants. Invoice details, amounts, issue status, source and write-back serial number sit
 * side by side in plain get/set fields with no defaults, so any field a caller does not set stays
 * null.
 */
package kd.imc.sim.common.dto.bill;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.sim.common.constant.BillIssueStatus;
import kd.imc.sim.common.constant.InvoiceSource;

/**
 * 单据关联的票据（发票、红字信息表、红字确认单）一行
 */
public class ConfrimBillInvoiceDTO {

    /**
     * 发票
     */
    public static final String TYPE_INVOICE = "invoice";

    /**
     * 红字信息表
     */
    public static final String TYPE_REDINFO = "redinfo";

    /**
     * 红字确认单
     */
    public static final String TYPE_REDCONFIRMBILL = "redconfirmbill";

    private String invoiceCode;

    private String invoiceNo;

    private String invoiceType;

    private String invoiceStatus;

    /**
     * Issue time is a mutable java.util.Date, and the getter hands back the same instance the
     * setter stored.
     */
    private Date issuetime;

    /**
     * invoiceAmount, totalTax and totalAmount are independent BigDecimals with no default. They
     * start null and must be set before any arithmetic, and the class does not derive totalAmount
     * from the other two.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal totalTax;

    private BigDecimal totalAmount;

    private BillIssueStatus billIssueStatus;

    /**
     * 开票单据编号
     */
    private String issueBillNo;

    /**
     * 票据主键（发票、红字信息表或红字确认单）
     */
    private Object batchOrInfoId;

    /**
     * 票据类型：TYPE_INVOICE、TYPE_REDINFO、TYPE_REDCONFIRMBILL
     */
    private String type;

    /**
     * source is a plain String and invoiceSource is the InvoiceSource enum. They are separate
     * fields, and setting one does not update the other.
     */
    private String source;

    private InvoiceSource invoiceSource;

    /**
     * 回写流水号
     */
    private String writeBackSerialNo;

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

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public Date getIssuetime() {
        return issuetime;
    }

    public void setIssuetime(Date issuetime) {
        this.issuetime = issuetime;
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

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BillIssueStatus getBillIssueStatus() {
        return billIssueStatus;
    }

    public void setBillIssueStatus(BillIssueStatus billIssueStatus) {
        this.billIssueStatus = billIssueStatus;
    }

    public String getIssueBillNo() {
        return issueBillNo;
    }

    public void setIssueBillNo(String issueBillNo) {
        this.issueBillNo = issueBillNo;
    }

    /**
     * The key is typed Object because it belongs to whichever of the three document kinds type
     * names, so a caller casts it according to type.
     */
    public Object getBatchOrInfoId() {
        return batchOrInfoId;
    }

    public void setBatchOrInfoId(Object batchOrInfoId) {
        this.batchOrInfoId = batchOrInfoId;
    }

    /**
     * type is a free String, and any value other than the three TYPE_ constants is stored as
     * given.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public InvoiceSource getInvoiceSource() {
        return invoiceSource;
    }

    public void setInvoiceSource(InvoiceSource invoiceSource) {
        this.invoiceSource = invoiceSource;
    }

    public String getWriteBackSerialNo() {
        return writeBackSerialNo;
    }

    public void setWriteBackSerialNo(String writeBackSerialNo) {
        this.writeBackSerialNo = writeBackSerialNo;
    }
}
