/*
 * Carries one blue invoice item found as a match candidate. It pairs the invoice header facts and
 * item descriptors with the amounts still open for red reversal and with running tallies of what
 * the current matching pass has taken. The class does no arithmetic of its own: the remaining and
 * current values change only through the setters, so the caller keeps them consistent. Most
 * BigDecimal fields start at zero, so adding to them needs no null check, but the four price
 * fields start null.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 查询到的一条可匹配的蓝票明细，记录本次匹配过程中已扣减的金额、税额与数量
 */
public class QueryInvoiceDTO {

    /**
     * 蓝票ID
     */
    private Long invoiceid;

    /**
     * 蓝票流水号
     */
    private String orderno;

    /**
     * 蓝票代码
     */
    private String invoicecode;

    /**
     * 蓝票号码
     */
    private String invoiceno;

    /**
     * 开票日期
     */
    private Date issueTime;

    /**
     * 蓝票金额
     */
    private BigDecimal invoiceAmount = BigDecimal.ZERO;

    /**
     * 蓝票明细可红单价
     */
    private BigDecimal oriRedPrice;

    /**
     * 蓝票明细原单价
     */
    private BigDecimal oriUnitPrice;

    /**
     * 蓝票明细ID
     */
    private Long itemid;

    /**
     * 蓝票明细序号
     */
    private Long itemseq;

    /**
     * 税收分类编码
     */
    private String goodscode;

    /**
     * 商品名称
     */
    private String goodsname;

    /**
     * 税率
     */
    private String taxrate;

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
     * 明细剩余可红金额
     */
    private BigDecimal itemCanRedAmount = BigDecimal.ZERO;

    /**
     * 明细剩余可红税额
     */
    private BigDecimal itemCanRedTax = BigDecimal.ZERO;

    /**
     * 明细剩余可红数量
     */
    private BigDecimal itemCanRedNum = BigDecimal.ZERO;

    /**
     * 按匹配标准（金额或数量）可扣减的值
     */
    private BigDecimal itemCanRedAmountOrNum = BigDecimal.ZERO;

    /**
     * 用于匹配的不含税单价
     */
    private BigDecimal unitprice;

    /**
     * 用于匹配的含税单价
     */
    private BigDecimal taxunitprice;

    /**
     * 本次匹配中剩余可扣减的金额或数量
     */
    private BigDecimal remainMatchAmountOrNum = BigDecimal.ZERO;

    /**
     * 本次匹配中已扣减的金额
     */
    private BigDecimal currentMatchAmount = BigDecimal.ZERO;

    /**
     * 本次匹配中已扣减的税额
     */
    private BigDecimal currentMatchTax = BigDecimal.ZERO;

    /**
     * 本次匹配中已扣减的数量
     */
    private BigDecimal currentMatchNum = BigDecimal.ZERO;

    /**
     * Null until set, like every Long and String field in this class.
     */
    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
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

    /**
     * Null until set. The setter stores the Date reference itself, so later changes to the passed
     * object show through this getter.
     */
    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * Starts null, unlike the amount fields, so callers comparing prices must handle a missing
     * value.
     */
    public BigDecimal getOriRedPrice() {
        return oriRedPrice;
    }

    public void setOriRedPrice(BigDecimal oriRedPrice) {
        this.oriRedPrice = oriRedPrice;
    }

    public BigDecimal getOriUnitPrice() {
        return oriUnitPrice;
    }

    public void setOriUnitPrice(BigDecimal oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    public Long getItemseq() {
        return itemseq;
    }

    public void setItemseq(Long itemseq) {
        this.itemseq = itemseq;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    /**
     * The tax rate is kept as text, so comparing rates compares strings, and "0.13" and "0.130"
     * are not equal.
     */
    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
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
     * Starts at zero, but the setter stores whatever it is given, null included, so the zero
     * default holds only until a caller passes null.
     */
    public BigDecimal getItemCanRedAmount() {
        return itemCanRedAmount;
    }

    public void setItemCanRedAmount(BigDecimal itemCanRedAmount) {
        this.itemCanRedAmount = itemCanRedAmount;
    }

    public BigDecimal getItemCanRedTax() {
        return itemCanRedTax;
    }

    public void setItemCanRedTax(BigDecimal itemCanRedTax) {
        this.itemCanRedTax = itemCanRedTax;
    }

    public BigDecimal getItemCanRedNum() {
        return itemCanRedNum;
    }

    public void setItemCanRedNum(BigDecimal itemCanRedNum) {
        this.itemCanRedNum = itemCanRedNum;
    }

    /**
     * Holds one value whose meaning depends on the matching standard. Per the field note it is
     * either the amount or the quantity, and nothing in this class ties it to itemCanRedAmount or
     * itemCanRedNum.
     */
    public BigDecimal getItemCanRedAmountOrNum() {
        return itemCanRedAmountOrNum;
    }

    public void setItemCanRedAmountOrNum(BigDecimal itemCanRedAmountOrNum) {
        this.itemCanRedAmountOrNum = itemCanRedAmountOrNum;
    }

    /**
     * unitprice and taxunitprice start null and are independent of oriUnitPrice; setting one never
     * updates the others.
     */
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    public void setTaxunitprice(BigDecimal taxunitprice) {
        this.taxunitprice = taxunitprice;
    }

    /**
     * Nothing subtracts here automatically. If a pass takes 30 from an open 100, this shows 70
     * only after the caller sets it.
     */
    public BigDecimal getRemainMatchAmountOrNum() {
        return remainMatchAmountOrNum;
    }

    public void setRemainMatchAmountOrNum(BigDecimal remainMatchAmountOrNum) {
        this.remainMatchAmountOrNum = remainMatchAmountOrNum;
    }

    /**
     * The three current tallies start at zero and move independently, so keeping amount, tax and
     * number in step is the caller's duty.
     */
    public BigDecimal getCurrentMatchAmount() {
        return currentMatchAmount;
    }

    public void setCurrentMatchAmount(BigDecimal currentMatchAmount) {
        this.currentMatchAmount = currentMatchAmount;
    }

    public BigDecimal getCurrentMatchTax() {
        return currentMatchTax;
    }

    public void setCurrentMatchTax(BigDecimal currentMatchTax) {
        this.currentMatchTax = currentMatchTax;
    }

    public BigDecimal getCurrentMatchNum() {
        return currentMatchNum;
    }

    public void setCurrentMatchNum(BigDecimal currentMatchNum) {
        this.currentMatchNum = currentMatchNum;
    }
}
