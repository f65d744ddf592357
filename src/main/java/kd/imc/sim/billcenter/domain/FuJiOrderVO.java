/*
 * Top-level reply of a retail interface, holding status, info text, a compression flag, a
 * signature and the data block. The value field goes through JsonTextDeserializer, so the block
 * may arrive either as a nested object or as JSON text, and blank text or a non-object value
 * leaves it null.
 */
package kd.imc.sim.billcenter.domain;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 富基零售接口的返回结果：status 为 1 时成功
 */
public class FuJiOrderVO {

    /** 状态 */
    private String status;

    /** 信息 */
    private String info;

    /** 是否压缩 */
    private String compression;

    /** 签名 */
    private String sign;

    /** 数据内容（接口以 JSON 文本返回） */
    @JSONField(deserializeUsing = JsonTextDeserializer.class)
    private FuJiOrderDataVO value;

    /**
     * Status is kept as text, so a success test compares strings such as "1" rather than numbers.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public FuJiOrderDataVO getValue() {
        return value;
    }

    public void setValue(FuJiOrderDataVO value) {
        this.value = value;
    }
}
