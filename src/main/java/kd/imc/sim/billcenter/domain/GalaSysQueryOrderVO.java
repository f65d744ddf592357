/*
 * Top-level reply of an order query, holding a result code, a message and the order. The order
 * goes through JsonTextDeserializer, so it may arrive as a nested object or as JSON text, and it
 * stays null when the text is blank or the value is an array or a scalar.
 */
package kd.imc.sim.billcenter.domain;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 石基环企接口的返回结果：result 为 0 时成功
 */
public class GalaSysQueryOrderVO {

    /** 结果编码 */
    private String result;

    /** 结果信息 */
    private String resultMsg;

    /** 订单数据（接口可能以 JSON 文本返回） */
    @JSONField(deserializeUsing = JsonTextDeserializer.class)
    private GalaSysQueryOrderDataVO resultJson;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public GalaSysQueryOrderDataVO getResultJson() {
        return resultJson;
    }

    public void setResultJson(GalaSysQueryOrderDataVO resultJson) {
        this.resultJson = resultJson;
    }
}
