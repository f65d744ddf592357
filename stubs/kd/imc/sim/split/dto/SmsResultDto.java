// Replacement for the separately shipped split engine's result: the invoices and the outcome per bill.
package kd.imc.sim.split.dto;

import java.util.ArrayList;
import java.util.List;

public class SmsResultDto {
    /** Whether the engine ran. */
    private boolean success;
    private String errorMsg;
    /** Bills handled. */
    private int totals;
    /** Bills split without error. */
    private int doSucc;
    private List<BillDealResultDto> bdrList = new ArrayList<>();
    private List<InvoiceSubjectDto> invoiceSList = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getTotals() {
        return totals;
    }

    public void setTotals(int totals) {
        this.totals = totals;
    }

    public int getDoSucc() {
        return doSucc;
    }

    public void setDoSucc(int doSucc) {
        this.doSucc = doSucc;
    }

    public List<BillDealResultDto> getBdrList() {
        return bdrList;
    }

    public void setBdrList(List<BillDealResultDto> bdrList) {
        this.bdrList = bdrList;
    }

    public List<InvoiceSubjectDto> getInvoiceSList() {
        return invoiceSList;
    }

    public void setInvoiceSList(List<InvoiceSubjectDto> invoiceSList) {
        this.invoiceSList = invoiceSList;
    }
}
