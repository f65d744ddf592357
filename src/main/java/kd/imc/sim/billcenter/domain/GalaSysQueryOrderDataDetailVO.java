/*
 * Holds one order detail line: name, model, quantity, amount, unit price, tax classification code,
 * tax rate, tax-inclusive flag and seller tax id. Unlike most replies here the numbers arrive
 * already typed, with quantity and the flag as int and money and rate as BigDecimal.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 石基环企订单明细
 */
public class GalaSysQueryOrderDataDetailVO {

    /** 商品名称 */
    private String name;

    /** 规格型号 */
    private String type;

    /** 数量 */
    private int qty;

    /** 金额 */
    private BigDecimal amount;

    /** 单价 */
    private BigDecimal price;

    /** 税收分类编码 */
    private String taxCode;

    /** 税率 */
    private BigDecimal taxRate;

    /** 是否含税，1 含税 */
    private int hasTax;

    /** 销方税号 */
    private String sellerTaxId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * An int, so a missing qty key reads as 0 rather than null, and a fractional quantity cannot
     * be held.
     */
    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Also an int that reads as 0 when the key is absent; per the field note only 1 marks a
     * tax-inclusive line.
     */
    public int getHasTax() {
        return hasTax;
    }

    public void setHasTax(int hasTax) {
        this.hasTax = hasTax;
    }

    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }
}
