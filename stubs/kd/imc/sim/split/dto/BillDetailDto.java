// Replacement for the separately shipped split engine's bill goods line: amounts, quantity, price and tax of one line.
package kd.imc.sim.split.dto;

import java.math.BigDecimal;

public class BillDetailDto {
    /** The bill id. */
    private String billNO;
    /** The bill line id. */
    private String billDetailNO;
    private String goodsName;
    private String goodsCode;
    private String goodsModel;
    private String goodsUnit;
    /** Quantity. */
    private BigDecimal amts;
    /** Tax. */
    private BigDecimal taxAmt;
    /** 0 normal line, 4 discount line. */
    private int lineProperty;
    /** Discount rows of the line. */
    private int disRows;
    private BigDecimal taxRate;
    /** Preferential policy used (1) or not (0). */
    private int taxPre;
    /** Preferential policy text. */
    private String taxPreCon;
    private String lineNote;
    /** Source line id of the upstream system. */
    private String by1;
    /** 1 when the bill's prices include tax. */
    private int includeTax;
    /** Unit price without tax. */
    private BigDecimal price;
    /** Unit price with tax. */
    private BigDecimal priceIncTax;
    /** Amount without tax. */
    private BigDecimal amounts;
    /** Amount with tax. */
    private BigDecimal amountsIncTax;

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public String getBillDetailNO() {
        return billDetailNO;
    }

    public void setBillDetailNO(String billDetailNO) {
        this.billDetailNO = billDetailNO;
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

    public String getGoodsModel() {
        return goodsModel;
    }

    public void setGoodsModel(String goodsModel) {
        this.goodsModel = goodsModel;
    }

    public String getGoodsUnit() {
        return goodsUnit;
    }

    public void setGoodsUnit(String goodsUnit) {
        this.goodsUnit = goodsUnit;
    }

    public BigDecimal getAmts() {
        return amts;
    }

    public void setAmts(BigDecimal amts) {
        this.amts = amts;
    }

    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public int getDisRows() {
        return disRows;
    }

    public void setDisRows(int disRows) {
        this.disRows = disRows;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public int getTaxPre() {
        return taxPre;
    }

    public void setTaxPre(int taxPre) {
        this.taxPre = taxPre;
    }

    public String getTaxPreCon() {
        return taxPreCon;
    }

    public void setTaxPreCon(String taxPreCon) {
        this.taxPreCon = taxPreCon;
    }

    public String getLineNote() {
        return lineNote;
    }

    public void setLineNote(String lineNote) {
        this.lineNote = lineNote;
    }

    public String getBy1() {
        return by1;
    }

    public void setBy1(String by1) {
        this.by1 = by1;
    }

    public int getIncludeTax() {
        return includeTax;
    }

    public void setIncludeTax(int includeTax) {
        this.includeTax = includeTax;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceIncTax() {
        return priceIncTax;
    }

    public void setPriceIncTax(BigDecimal priceIncTax) {
        this.priceIncTax = priceIncTax;
    }

    public BigDecimal getAmounts() {
        return amounts;
    }

    public void setAmounts(BigDecimal amounts) {
        this.amounts = amounts;
    }

    public BigDecimal getAmountsIncTax() {
        return amountsIncTax;
    }

    public void setAmountsIncTax(BigDecimal amountsIncTax) {
        this.amountsIncTax = amountsIncTax;
    }
}
