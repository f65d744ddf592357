/*
 * Carries an issued-invoice query result that says whether a serial number may be reset, together
 * with the invoice code and number.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电已开发票查询的返回：resetFlag 为 true 时该流水号没有在开票中，可以重置（回退、删除）
 */
public class AlleQueryIssuedResponseDTO {

    /**
     * Primitive, so an unset flag reads as false, which means not resettable.
     */
    private boolean resetFlag;

    private String invoiceCode;

    private String invoiceNo;

    public boolean isResetFlag() {
        return resetFlag;
    }

    public void setResetFlag(boolean resetFlag) {
        this.resetFlag = resetFlag;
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
}
