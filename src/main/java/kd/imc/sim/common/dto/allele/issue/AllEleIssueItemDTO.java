/*
 * Describes one goods line of a fully digital invoice request: its position, its link to the
 * original blue invoice line, the goods identity, and the quantity, price, amount and tax.
 * Quantities and money are BigDecimal, while taxRate is text. No field is computed from another.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;

/**
 * 数电开票（红字确认单录入）请求的明细行
 */
public class AllEleIssueItemDTO {

    /**
     * 序号，从1开始
     */
    private Integer seq;

    /**
     * 对应原蓝票明细序号
     */
    private Integer originalSeq;

    /**
     * 行性质：0 正常行，1 折扣行，2 被折扣行
     */
    private String rowType;

    /**
     * 商品名称
     */
    private String goodsName;

    /**
     * 税收分类编码
     */
    private String goodsCode;

    /**
     * 规格型号
     */
    private String specification;

    /**
     * 单位
     */
    private String unit;

    /**
     * 数量
     */
    private BigDecimal num;

    /**
     * 不含税单价
     */
    private BigDecimal unitPrice;

    /**
     * 不含税金额
     */
    private BigDecimal amount;

    /**
     * 税率
     */
    private String taxRate;

    /**
     * 税额
     */
    private BigDecimal tax;

    /**
     * 优惠政策标识
     */
    private String privilegeFlag;

    /**
     * 增值税特殊管理
     */
    private String privilegeContent;

    /**
     * Returns a boxed Integer that is null until set; unboxing it into an int throws
     * NullPointerException.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * Null until set. The value is not checked here against any line of the original invoice.
     */
    public Integer getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(Integer originalSeq) {
        this.originalSeq = originalSeq;
    }

    /**
     * Any string is accepted, and nothing ties a discount row to the row it discounts.
     */
    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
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

    /**
     * No arithmetic happens here. num 2 and unitPrice 50.00 do not fill amount with 100.00, and
     * amount does not fill tax; the caller sets each one.
     */
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * This is a string while amount and tax are BigDecimal, so it must be parsed before it can be
     * multiplied by amount.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    /**
     * privilegeFlag and privilegeContent are stored independently; setting one does not set or
     * clear the other.
     */
    public String getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(String privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }
}
