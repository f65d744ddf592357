/*
 * Top-level reply of a ticketing system, holding an int status code, a message and the order.
 * Because the code is an int, a reply without it reads as 0, which can never equal the success
 * value 200.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 新票务系统接口的返回结果：code 为 200 时成功
 */
public class NewTaxQueryOrderVO {

    /** 状态编码 */
    private int code;

    /** 提示信息 */
    private String message;

    /** 订单数据 */
    private NewTaxQueryOrderDataVO data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public NewTaxQueryOrderDataVO getData() {
        return data;
    }

    public void setData(NewTaxQueryOrderDataVO data) {
        this.data = data;
    }
}
