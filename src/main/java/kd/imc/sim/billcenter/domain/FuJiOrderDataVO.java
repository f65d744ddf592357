/*
 * Carries the two result blocks that can sit inside the reply's value: the receipt query result
 * and the invoice send-back result. Each is read from the upper-case key named in its JSONField,
 * and both share one tabular block shape.
 */
package kd.imc.sim.billcenter.domain;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 富基零售接口返回的 value 内容
 */
public class FuJiOrderDataVO {

    /** 小票查询结果 */
    @JSONField(name = "GETINVOICE")
    private FuJiOrderDetailVO GETINVOICE;

    /** 发票回传结果 */
    @JSONField(name = "SENDINVOICEDATA")
    private FuJiOrderDetailVO SENDINVOICEDATA;

    public FuJiOrderDetailVO getGETINVOICE() {
        return GETINVOICE;
    }

    public void setGETINVOICE(FuJiOrderDetailVO GETINVOICE) {
        this.GETINVOICE = GETINVOICE;
    }

    public FuJiOrderDetailVO getSENDINVOICEDATA() {
        return SENDINVOICEDATA;
    }

    public void setSENDINVOICEDATA(FuJiOrderDetailVO SENDINVOICEDATA) {
        this.SENDINVOICEDATA = SENDINVOICEDATA;
    }
}
