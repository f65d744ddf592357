/*
 * Holds the error block of a dining bill reply, made of a code and a message; the bill object
 * carries it in its error field.
 */
package kd.imc.sim.billcenter.domain;

/**
 * Hero、Gourmet 接口返回的错误
 */
public class HeroGourmetErrorVO {

    /** 错误编码 */
    private String code;

    /** 错误信息 */
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
