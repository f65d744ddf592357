/*
 * Records one blue invoice line that a bill item was matched against. It holds which invoice and
 * line this is, that line's prices and goods details, and how much amount, tax and quantity this
 * match takes from it. The identifiers and prices are nullable wrappers with no default, while the
 * three matched quantities start at BigDecimal.ZERO so they can be added to.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 单据明细匹配到的一条蓝票明细
 */
public class MatchInvoiceDTO {

    /**
     * 蓝票ID
     */
    private Long invoiceid;

    /**
     * 蓝票代码
     */
    private String invoicecode;

    /**
     * 蓝票号码
     */
    private String invoiceno;

    /**
     * 蓝票明细ID
     */
    private Long itemid;

    /**
     * 蓝票明细序号（从1开始）
     */
    private Long itemseq;

    /**
     * 蓝票流水号
     */
    private String orderno;

    /**
     * 蓝票明细不含税单价
     */
    private BigDecimal itemUnitprice;

    /**
     * 蓝票明细含税单价
     */
    private BigDecimal itemTaxUnitprice;

    /**
     * 商品名称
     */
    private String goodsName;

    /**
     * 规格型号
     */
    private String specification;

    /**
     * 单位
     */
    private String unit;

    /**
     * 商品编码
     */
    private String spbm;

    /**
     * 本次匹配金额
     */
    private BigDecimal itemAmount = BigDecimal.ZERO;

    /**
     * 本次匹配税额
     */
    private BigDecimal itemTax = BigDecimal.ZERO;

    /**
     * 本次匹配数量
     */
    private BigDecimal itemNum = BigDecimal.ZERO;

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    /**
     * This is the line sequence counted from 1, held as a Long. It is separate from itemid, which
     * is the id of the same line.
     */
    public Long getItemseq() {
        return itemseq;
    }

    public void setItemseq(Long itemseq) {
        this.itemseq = itemseq;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    /**
     * The price without tax and the price with tax are stored independently. Neither is derived
     * from the other here, and both stay null unless the matched line's prices are set.
     */
    public BigDecimal getItemUnitprice() {
        return itemUnitprice;
    }

    public void setItemUnitprice(BigDecimal itemUnitprice) {
        this.itemUnitprice = itemUnitprice;
    }

    public BigDecimal getItemTaxUnitprice() {
        return itemTaxUnitprice;
    }

    public void setItemTaxUnitprice(BigDecimal itemTaxUnitprice) {
        this.itemTaxUnitprice = itemTaxUnitprice;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    /**
     * itemAmount, itemTax and itemNum hold only what this one match takes, not the blue line's
     * full amounts. Starting from zero, a line matched for 80.00 and then 20.00 more reads 100.00
     * after both additions.
     */
    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(BigDecimal itemAmount) {
        this.itemAmount = itemAmount;
    }

    public BigDecimal getItemTax() {
        return itemTax;
    }

    public void setItemTax(BigDecimal itemTax) {
        this.itemTax = itemTax;
    }

    public BigDecimal getItemNum() {
        return itemNum;
    }

    public void setItemNum(BigDecimal itemNum) {
        this.itemNum = itemNum;
    }
}
