/*
 * Holds one detail line of an image-service order: item code and name, price, quantity,
 * tax-inclusive amount, tax rate, tax-inclusive flag and tax classification code. Price, quantity
 * and amount arrive as text while the tax rate is already a BigDecimal, so any arithmetic has to
 * convert the text fields first.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 富士影像订单明细
 */
public class FuShiImageDetailVO {

    /** 商品编码 */
    private String oid;

    /** 商品名称 */
    private String name;

    /** 单价 */
    private String price;

    /** 数量 */
    private String quantity;

    /** 含税金额 */
    private String amount;

    /** 税率 */
    private BigDecimal taxrate;

    /** 是否含税，1 含税 */
    private String hastax;

    /** 税收分类编码 */
    private String taxcode;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(BigDecimal taxrate) {
        this.taxrate = taxrate;
    }

    /**
     * The flag is text, so the "1" test from the field note is a string comparison, and a missing
     * key leaves it null.
     */
    public String getHastax() {
        return hastax;
    }

    public void setHastax(String hastax) {
        this.hastax = hastax;
    }

    public String getTaxcode() {
        return taxcode;
    }

    public void setTaxcode(String taxcode) {
        this.taxcode = taxcode;
    }
}
