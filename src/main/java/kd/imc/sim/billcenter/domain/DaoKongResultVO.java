/*
 * Holds one reply of an external order interface as fastjson reads it: a success flag, a message,
 * a reply time and the list of order records. The JSONField names tie the capitalised keys of the
 * reply to these fields, so a renamed key has to be changed in the annotation and not in the field
 * name.
 */
package kd.imc.sim.billcenter.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 道控系统接口的返回结果
 */
public class DaoKongResultVO {

    /** 是否成功 */
    @JSONField(name = "IsTrue")
    private boolean isTrue;

    /** 结果信息 */
    @JSONField(name = "ResultMsg")
    private String resultMsg;

    /** 返回时间 */
    @JSONField(name = "ResultDate")
    private String resultDate;

    /** 订单数据 */
    @JSONField(name = "Datas")
    private List<DaoKongOrderInfo> datas;

    public boolean isTrue() {
        return isTrue;
    }

    public void setTrue(boolean isTrue) {
        this.isTrue = isTrue;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getResultDate() {
        return resultDate;
    }

    public void setResultDate(String resultDate) {
        this.resultDate = resultDate;
    }

    public List<DaoKongOrderInfo> getDatas() {
        return datas;
    }

    public void setDatas(List<DaoKongOrderInfo> datas) {
        this.datas = datas;
    }
}
