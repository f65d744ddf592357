/*
 * Represents one item of a negative bill as it goes through blue invoice matching. It holds the
 * item's goods and tax details, its negative amount, tax and quantity, and the optional blue
 * invoices the item names. It also holds the running match result with the blue lines found.
 * Amounts, matched totals and the JSON and list fields start at zero or empty, while identifiers
 * and descriptive fields start null.
 */
package kd.imc.sim.common.dto.minusbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 负数单据（匹配单）的一条明细及其匹配结果
 */
public class MinusBillItemDTO {

    /**
     * 匹配单明细ID
     */
    private Long matchOrMergeItemId;

    /**
     * 税率
     */
    private String taxRate;

    /**
     * 行性质
     */
    private String rowtype;

    /**
     * 商品名称
     */
    private String goodsname;

    /**
     * 税收分类编码
     */
    private String goodscode;

    /**
     * 商品编码
     */
    private String spbm;

    /**
     * 单价
     */
    private BigDecimal unitprice;

    /**
     * 金额（负数）
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * 税额（负数）
     */
    private BigDecimal tax = BigDecimal.ZERO;

    /**
     * 数量（负数）
     */
    private BigDecimal num = BigDecimal.ZERO;

    /**
     * 是否按明细指定的蓝票匹配：1 是，0 否
     */
    private String matchInvoiceNo;

    /**
     * 明细指定的蓝票，JSON 数组 [{invoicecode, invoiceno}]
     */
    private String invoicesInfo;

    /**
     * 参与匹配的明细扩展字段
     */
    private JSONObject itemExtJson = new JSONObject();

    /**
     * 明细匹配状态
     */
    private String matchStatus;

    /**
     * 已匹配的金额或数量（正数）
     */
    private BigDecimal matchAmountOrNum = BigDecimal.ZERO;

    /**
     * 已匹配的税额
     */
    private BigDecimal matchTax = BigDecimal.ZERO;

    /**
     * 匹配到的蓝票明细
     */
    private List<MatchInvoiceDTO> invoiceList = new ArrayList<>();

    public Long getMatchOrMergeItemId() {
        return matchOrMergeItemId;
    }

    public void setMatchOrMergeItemId(Long matchOrMergeItemId) {
        this.matchOrMergeItemId = matchOrMergeItemId;
    }

    /**
     * The tax rate is held as a String, not a BigDecimal, so comparing it with numeric rates needs
     * a conversion first.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getRowtype() {
        return rowtype;
    }

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    /**
     * Per their field comments, amount, tax and num are stored negative while matchAmountOrNum is
     * positive, so the unmatched part is worked out across opposite signs. For example, an amount
     * of -300.00 against 120.00 matched leaves 180.00.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    /**
     * matchInvoiceNo holds a 1 or 0 flag as a String. invoicesInfo is kept as unparsed JSON text,
     * so a reader parses it before use and gets null if it was never set.
     */
    public String getMatchInvoiceNo() {
        return matchInvoiceNo;
    }

    public void setMatchInvoiceNo(String matchInvoiceNo) {
        this.matchInvoiceNo = matchInvoiceNo;
    }

    public String getInvoicesInfo() {
        return invoicesInfo;
    }

    public void setInvoicesInfo(String invoicesInfo) {
        this.invoicesInfo = invoicesInfo;
    }

    public JSONObject getItemExtJson() {
        return itemExtJson;
    }

    public void setItemExtJson(JSONObject itemExtJson) {
        this.itemExtJson = itemExtJson;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    /**
     * matchAmountOrNum holds either an amount or a quantity in one field. The class keeps no
     * marker of which one it is.
     */
    public BigDecimal getMatchAmountOrNum() {
        return matchAmountOrNum;
    }

    public void setMatchAmountOrNum(BigDecimal matchAmountOrNum) {
        this.matchAmountOrNum = matchAmountOrNum;
    }

    public BigDecimal getMatchTax() {
        return matchTax;
    }

    public void setMatchTax(BigDecimal matchTax) {
        this.matchTax = matchTax;
    }

    /**
     * Returns the live list of matched blue lines, so matches the caller appends accumulate here.
     * Each entry records its own share in itemAmount, itemTax and itemNum.
     */
    public List<MatchInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<MatchInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }
}
