/*
 * Carries one downloaded line of a red confirmation bill, and each field is bound by its
 * DynamicField annotation to the named column of the bill's item entries. The class only stores
 * values. It derives nothing and sets no defaults, so a column missing from the download leaves
 * its field null, including every BigDecimal amount.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.DynamicField;

/**
 * 下载的红字确认单明细，属性按 DynamicField 对应红字确认单明细（items）的字段
 */
public class AllEleRedConfirmItemDownLoadResponseDTO {

    /**
     * 序号
     */
    @DynamicField("seq")
    private Integer index;

    /**
     * 对应原蓝票明细序号
     */
    @DynamicField("originseq")
    private Integer blueInvoiceItemIndex;

    /**
     * 税收分类编码
     */
    @DynamicField("goodscode")
    private String goodsCode;

    /**
     * 商品名称
     */
    @DynamicField("goodsname")
    private String goodsName;

    /**
     * 规格型号
     */
    @DynamicField("specification")
    private String specModel;

    /**
     * 单位
     */
    @DynamicField("unit")
    private String unit;

    /**
     * 不含税单价
     */
    @DynamicField("unitprice")
    private BigDecimal unitPrice;

    /**
     * 数量
     */
    @DynamicField("num")
    private BigDecimal num;

    /**
     * 金额
     */
    @DynamicField("amount")
    private BigDecimal detailAmount;

    /**
     * 税额
     */
    @DynamicField("tax")
    private BigDecimal taxAmount;

    /**
     * 税率
     */
    @DynamicField("taxrate")
    private BigDecimal taxRate;

    /**
     * This is the line's sequence within the red confirmation bill. It is separate from
     * blueInvoiceItemIndex, which points at the line of the original blue invoice, and the two
     * need not be equal.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * This is an Integer rather than an int, so it stays null when the download gives no blue
     * invoice line, and unboxing it without a check would throw.
     */
    public Integer getBlueInvoiceItemIndex() {
        return blueInvoiceItemIndex;
    }

    public void setBlueInvoiceItemIndex(Integer blueInvoiceItemIndex) {
        this.blueInvoiceItemIndex = blueInvoiceItemIndex;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Unit price, quantity, amount and tax are each kept exactly as the source gave them. Nothing
     * here recomputes amount from unit price times quantity.
     */
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }
}
