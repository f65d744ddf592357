/*
 * Holds one payment of a bill with its payment code, name and amount. The amount is text, so any
 * total needs it parsed, and a missing key leaves it null.
 */
package kd.imc.sim.billcenter.domain;

/**
 * Hero、Gourmet 账单支付
 */
public class HeroGourmetPaymentVO {

    /** 支付编码 */
    private String code;

    /** 支付名称 */
    private String name;

    /** 支付金额 */
    private String amount;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
