// Replacement for the sibling base-data module's all-electronic tax-platform interfaces: the request path of each call (and its path on the combined channel).
package kd.imc.bdm.common.constant.allele;

public enum AllEleInterfaceTypeEnum {
    QUERY_CREDIT_QUOTA("/allele/creditquota/query", "/lqcombine/creditquota/query"),
    DOWN_FILE("/allele/file/down", "/lqcombine/file/down"),
    QUERY_INVOICE_BY_ORDERNO("/allele/invoice/queryByOrderNo", "/lqcombine/invoice/queryByOrderNo"),
    ISSUE_INVOICE_QUERY("/allele/invoice/issued/query", "/lqcombine/invoice/issued/query"),
    ASYNC_ISSUE_INVOICE_QUERY("/allele/invoice/async/query", "/lqcombine/invoice/async/query"),
    RED_CONFIRM_BILL_APPLY("/allele/redconfirm/apply", "/lqcombine/redconfirm/apply"),
    RED_CONFIRM_BILL_UPDATE("/allele/redconfirm/update", "/lqcombine/redconfirm/update"),
    RED_CONFIRM_RESULT_QUERY("/allele/redconfirm/result/query", "/lqcombine/redconfirm/result/query");

    /** The path of the call on the tax platform. */
    private final String requestPath;
    /** The path of the same call on the combined (lq_combine) channel. */
    private final String combinePath;

    AllEleInterfaceTypeEnum(String requestPath, String combinePath) {
        this.requestPath = requestPath;
        this.combinePath = combinePath;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getCombinePath() {
        return combinePath;
    }
}
