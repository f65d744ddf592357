/*
 * Carries a serial number's issue status and, once issued, the invoice code, number, date and
 * description, all set field by field.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票的开具状态：按流水号查询的返回，也是开票结果回传的内容。
 * status 为 6 时该流水号没有开出发票，其他状态下有发票号码时发票已开具
 */
public class AllEleUpdateInvoiceStatusRequestDTO {

    private String serialNo;

    /** 开具状态，6 为未开出发票 */
    private int status;

    private String invoiceCode;

    private String invoiceNo;

    private String etaxInvoiceNo;

    /**
     * Date as text, with no format fixed here.
     */
    private String invoiceDate;

    /**
     * Free text set by the sender; nothing in this class reads it.
     */
    private String description;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * As a primitive int it defaults to 0 when never set, so a missing status reads as 0, not 6,
     * and looks like a state other than not issued.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
