/*
 * Holds one service charge of a bill, a code and a text amount, kept apart from the dish lines.
 */
package kd.imc.sim.billcenter.domain;

/**
 * Hero、Gourmet 账单服务费
 */
public class HeroGourmetServiceChargeVO {

    /** 服务费编码 */
    private String code;

    /** 服务费金额 */
    private String amount;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
