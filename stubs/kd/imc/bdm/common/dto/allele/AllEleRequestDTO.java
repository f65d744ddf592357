// Replacement for the sibling base-data module's AllEleRequestDTO: the common part of every request to the all-electronic tax platform.
package kd.imc.bdm.common.dto.allele;

public class AllEleRequestDTO {

    /** The platform call (see AllEleInterfaceTypeEnum#getRequestPath). */
    private String request_path;
    /** The call's path on the combined (lq_combine) channel (see AllEleInterfaceTypeEnum#getCombinePath). */
    private String combinePatch;
    /** The electronic tax bureau account the call runs under. */
    private String account;
    /** The platform's serial (batch) number of an earlier asynchronous call. */
    private String batchNo;
    /** The order (serial) number of the invoice or bill concerned. */
    private String orderNo;
    /** Whether the platform may answer from what it already holds (a query of an earlier call). */
    private boolean historySync;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getCombinePatch() {
        return combinePatch;
    }

    public void setCombinePatch(String combinePatch) {
        this.combinePatch = combinePatch;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public boolean isHistorySync() {
        return historySync;
    }

    public void setHistorySync(boolean historySync) {
        this.historySync = historySync;
    }
}
