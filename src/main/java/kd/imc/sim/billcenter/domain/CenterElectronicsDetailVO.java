/*
 * Carries one order line of a seller's group, with amount and price held as nested objects and the
 * tax-inclusive flag held as an int; it has no logic beyond getters and setters.
 */
package kd.imc.sim.billcenter.domain;

import java.math.BigDecimal;

/**
 * 直销中台的订单明细
 */
public class CenterElectronicsDetailVO {

    /** 订单编号 */
    private String orderId;

    /** 子订单编号 */
    private String subOrderId;

    /** 商品名称 */
    private String productName;

    /** 单位 */
    private String unit;

    /** 数量 */
    private int quantity;

    /** 金额 */
    private CenterElectronicsAmountVO amount;

    /** 单价 */
    private CenterElectronicsPriceVO price;

    /** 税收分类编码 */
    private String taxNo;

    /** 税率 */
    private BigDecimal taxRate;

    /** 是否含税，1 含税 */
    private int withTax;

    /** 销方税号（取自所属数据块） */
    private String sellerTaxId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSubOrderId() {
        return subOrderId;
    }

    public void setSubOrderId(String subOrderId) {
        this.subOrderId = subOrderId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * quantity is a primitive int, so an unset value reads as 0 rather than null, and fractional
     * quantities cannot be held.
     */
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * amount and price are null until set, so reading getAmount().getValue() or
     * getPrice().getValue() first needs a null check on the wrapper.
     */
    public CenterElectronicsAmountVO getAmount() {
        return amount;
    }

    public void setAmount(CenterElectronicsAmountVO amount) {
        this.amount = amount;
    }

    public CenterElectronicsPriceVO getPrice() {
        return price;
    }

    public void setPrice(CenterElectronicsPriceVO price) {
        this.price = price;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * withTax is an int that defaults to 0; its comment names 1 as tax-inclusive.
     */
    public int getWithTax() {
        return withTax;
    }

    public void setWithTax(int withTax) {
        this.withTax = withTax;
    }

    /**
     * Holds the seller tax number on the line itself, which its comment says comes from the
     * enclosing block.
     */
    public String getSellerTaxId() {
        return sellerTaxId;
    }

    public void setSellerTaxId(String sellerTaxId) {
        this.sellerTaxId = sellerTaxId;
    }
}
