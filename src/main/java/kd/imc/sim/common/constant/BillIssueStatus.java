/*
 * Gives the issue status codes a bill's linked invoice can carry: "0" for issued and "2" for not
 * issued.
 */
package kd.imc.sim.common.constant;

/**
 * 单据关联票据的开具状态，编码同发票的开票状态（issuestatus）
 */
public enum BillIssueStatus {

    ISSUE_SUCCESS("0"),

    NOT_ISSUE("2");

    private final String statusCode;

    BillIssueStatus(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
