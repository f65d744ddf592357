/*
 * Warning result of pulling bills in the bill center. It adds a warning message and a warning
 * count, which starts at zero, to BillVo.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 账单中心拉单的提示结果：提示信息与提示数
 */
public class BillWarnVo extends BillVo {

    private String warnMsg;

    private int warnNum;

    public String getWarnMsg() {
        return warnMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }

    public int getWarnNum() {
        return warnNum;
    }

    public void setWarnNum(int warnNum) {
        this.warnNum = warnNum;
    }
}
