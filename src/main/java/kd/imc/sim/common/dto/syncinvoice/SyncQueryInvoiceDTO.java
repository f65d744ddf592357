/*
 * Carries the filter for one invoice sync query as five plain strings with getters and setters and
 * no validation. A date outside the yyyy-MM-dd form, or a start date after the end date, is stored
 * unchanged.
 */
package kd.imc.sim.common.dto.syncinvoice;

/**
 * 发票同步的查询条件：查询方税号、电子税局账号、发票类型和开票日期范围（yyyy-MM-dd）
 */
public class SyncQueryInvoiceDTO {

    private String taxNo;

    private String account;

    private String invoiceType;

    /**
     * Both dates start null, so no default range is supplied.
     */
    private String startDate;

    private String endDate;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
