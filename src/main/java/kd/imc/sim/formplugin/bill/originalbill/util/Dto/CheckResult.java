/*
 * Holds the outcome of a bill check: one error message per failing bill, plus the bills whose
 * fields were filled in during the check and must be saved. Both lists start empty.
 */
package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据校验结果：错误信息，及校验中补全了字段、需要保存的单据
 */
public class CheckResult {

    /**
     * 错误信息，每条对应一张单据
     */
    private List<String> errMsgList = new ArrayList<>();

    /**
     * 需要更新的单据
     */
    private List<DynamicObject> updateList = new ArrayList<>();

    public List<String> getErrMsgList() {
        return errMsgList;
    }

    public void setErrMsgList(List<String> errMsgList) {
        this.errMsgList = errMsgList;
    }

    public List<DynamicObject> getUpdateList() {
        return updateList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up here.
     */
    public void setUpdateList(List<DynamicObject> updateList) {
        this.updateList = updateList;
    }
}
