/*
 * Holds one row of a parking-order table: company id and name, car park, order id, vehicle number,
 * charge and entry times, collected and after-tax amounts, tax rate, tax classification code,
 * seller tax number and an invoiced flag. Money and rate are typed as BigDecimal while ids, times
 * and the flag stay text.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 捷顺停车订单（JIESHUN_TAX 表的一行）
 */
public class JieShunOrderVO {

    /** 公司编码 */
    private String companyId;

    /** 公司名称 */
    private String companyName;

    /** 停车场 */
    private String parkName;

    /** 订单编号 */
    private String orderId;

    /** 车牌号 */
    private String voucherNo;

    /** 收费时间 */
    private String chargeTime;

    /** 入场时间 */
    private String inTime;

    /** 实收金额 */
    private BigDecimal actualMoney;

    /** 税后金额 */
    private BigDecimal afterTaxMoney;

    /** 税率（百分数） */
    private BigDecimal taxRate;

    /** 税收分类编码 */
    private String taxCode;

    /** 销方税号 */
    private String taxNum;

    /** 是否已开票，0 未开 1 已开 */
    private String invoiced;

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getParkName() {
        return parkName;
    }

    public void setParkName(String parkName) {
        this.parkName = parkName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    /**
     * Both times stay as text in whatever format the table column converts to, because nothing
     * here parses them.
     */
    public String getChargeTime() {
        return chargeTime;
    }

    public void setChargeTime(String chargeTime) {
        this.chargeTime = chargeTime;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public BigDecimal getActualMoney() {
        return actualMoney;
    }

    public void setActualMoney(BigDecimal actualMoney) {
        this.actualMoney = actualMoney;
    }

    /**
     * Kept as its own BigDecimal next to actualMoney and taxRate; nothing here derives any of the
     * three from the others, so each is stored exactly as read.
     */
    public BigDecimal getAfterTaxMoney() {
        return afterTaxMoney;
    }

    public void setAfterTaxMoney(BigDecimal afterTaxMoney) {
        this.afterTaxMoney = afterTaxMoney;
    }

    /**
     * Per the field note this is a percentage, not a fraction: a value of 6 means 6 percent, so
     * tax arithmetic has to divide it by 100 first, giving 0.06.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    /**
     * A text flag that is compared with "0" or "1" as a string, and a null value equals neither.
     */
    public String getInvoiced() {
        return invoiced;
    }

    public void setInvoiced(String invoiced) {
        this.invoiced = invoiced;
    }
}
