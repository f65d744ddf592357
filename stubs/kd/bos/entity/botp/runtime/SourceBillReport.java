// Stand-in for the platform host's report of one source bill of a push.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return billId + ": " + failMessage;
    }
}
