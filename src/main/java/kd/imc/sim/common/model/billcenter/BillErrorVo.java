/*
 * Error result of pulling bills in the bill center. It adds an error message and failure and
 * success counts to BillVo as plain properties, and the counts start at zero until set.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 账单中心拉单的错误结果：错误信息、失败数与成功数
 */
public class BillErrorVo extends BillVo {

    private String errorMsg;

    private int failNum;

    private int successNum;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }
}
