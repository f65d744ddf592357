/*
 * Top-level reply of the image-service order query, holding an error number, a message and the
 * order list. Both the error number and the message are text, so the success test in the class
 * note compares "0" and "success" as strings.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * 富士影像接口的返回结果：err_no 为 0 且 message 为 success 时成功
 */
public class FuShiImageOrderVO {

    /** 错误号 */
    private String err_no;

    /** 信息 */
    private String message;

    /** 订单数据 */
    private List<FuShiImageDataVO> data;

    public String getErr_no() {
        return err_no;
    }

    public void setErr_no(String err_no) {
        this.err_no = err_no;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<FuShiImageDataVO> getData() {
        return data;
    }

    public void setData(List<FuShiImageDataVO> data) {
        this.data = data;
    }
}
