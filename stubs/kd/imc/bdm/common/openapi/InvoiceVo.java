// Replacement for the sibling base-data module's InvoiceVo: an issued invoice as reported back to the system its bill came from.
package kd.imc.bdm.common.openapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.imc.bdm.common.dto.DynamicField;

/**
 * Bean fields map to the fields of the invoice (sim_vatinvoice) by name, or by their DynamicField
 * (DynamicObjectUtil).
 */
public class InvoiceVo {

    /** The number of the invoice's bill (the source system's order). */
    private String billNo;
    /** The batch of the source bills: their numbers joined with commas. */
    private String batch;
    /** The source system's code. */
    private String systemSource;
    /** The status reported: the invoice status, or the issue result the caller puts in ("9999" failed). */
    private String invoiceStatus;
    /** The reason of a failed issue. */
    @DynamicField("result")
    private String issueErrorMessage;
    /** 0 blue invoice, 1 red invoice. */
    @DynamicField("issuetype")
    private int invoiceProperty;
    /** The invoice-type code. */
    private String invoiceType;
    private String invoiceCode;
    @DynamicField("invoiceno")
    private String invoiceNum;
    @DynamicField("issuetime")
    private Date invoiceDate;
    private String checkCode;
    @DynamicField("salertaxno")
    private String sellerTaxpayerId;
    /** Amount excluding tax. */
    @DynamicField("invoiceamount")
    private BigDecimal totalAmount;
    @DynamicField("totaltax")
    private BigDecimal totalTaxAmount;
    /** Amount including tax. */
    @DynamicField("totalamount")
    private BigDecimal includeTaxAmount;
    /** The blue invoice of a red one. */
    private String originalInvoiceCode;
    @DynamicField("originalinvoiceno")
    private String originalInvoiceNumber;
    private String redReason;
    /** The invoice file (OFD). */
    @DynamicField("fileurl")
    private String invoiceFileUrl;
    @DynamicField("pdffileurl")
    private String invoicePdfFileUrl;
    @DynamicField("xmlfileurl")
    private String invoiceXmlFileUrl;
    @DynamicField("snapshoturl")
    private String invoiceImageUrl;
    @DynamicField("items")
    private List<InvoiceDetailVo> invoiceDetail = new ArrayList<>();

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getIssueErrorMessage() {
        return issueErrorMessage;
    }

    public void setIssueErrorMessage(String issueErrorMessage) {
        this.issueErrorMessage = issueErrorMessage;
    }

    public int getInvoiceProperty() {
        return invoiceProperty;
    }

    public void setInvoiceProperty(int invoiceProperty) {
        this.invoiceProperty = invoiceProperty;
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

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public void setOriginalInvoiceNumber(String originalInvoiceNumber) {
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getInvoiceFileUrl() {
        return invoiceFileUrl;
    }

    public void setInvoiceFileUrl(String invoiceFileUrl) {
        this.invoiceFileUrl = invoiceFileUrl;
    }

    public String getInvoicePdfFileUrl() {
        return invoicePdfFileUrl;
    }

    public void setInvoicePdfFileUrl(String invoicePdfFileUrl) {
        this.invoicePdfFileUrl = invoicePdfFileUrl;
    }

    public String getInvoiceXmlFileUrl() {
        return invoiceXmlFileUrl;
    }

    public void setInvoiceXmlFileUrl(String invoiceXmlFileUrl) {
        this.invoiceXmlFileUrl = invoiceXmlFileUrl;
    }

    public String getInvoiceImageUrl() {
        return invoiceImageUrl;
    }

    public void setInvoiceImageUrl(String invoiceImageUrl) {
        this.invoiceImageUrl = invoiceImageUrl;
    }

    public List<InvoiceDetailVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<InvoiceDetailVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
