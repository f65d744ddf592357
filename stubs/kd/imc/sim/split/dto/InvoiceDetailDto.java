// Replacement for the separately shipped split engine's invoice line: one goods line of a split invoice and the bill lines it came from.
package kd.imc.sim.split.dto;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

public class InvoiceDetailDto {
    /** The bill lines this invoice line takes its amounts from. */
    private Set<BillDetailIdDto> detailIdSet = new LinkedHashSet<>();
    private String goodsName;
    private String goodsCode;
    private String goodsModel;
    private String goodsUnit;
    /** Quantity. */
    private BigDecimal amts;
    /** Unit price without tax. */
    private BigDecimal price;
    /** Unit price with tax. */
    private BigDecimal priceIncTax;
    /** Amount without tax. */
    private BigDecimal amounts;
    /** Tax. */
    private BigDecimal taxAmt;
    private BigDecimal taxRate;
    /** 0 normal line, 4 discount line. */
    private int lineProperty;
    private int includeTax;
    private int taxPre;
    private String taxPreCon;
    /** Zero-rate mark */
    private String zeroTax;
    private String lineNote;
    private String by1;

    public Set<BillDetailIdDto> getDetailIdSet() {
        return detailIdSet;
    }

    public void setDetailIdSet(Set<BillDetailIdDto> detailIdSet) {
        this.detailIdSet = detailIdSet;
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

    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public int getIncludeTax() {
        return includeTax;
    }

    public void setIncludeTax(int includeTax) {
        this.includeTax = includeTax;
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

    public String getZeroTax() {
        return zeroTax;
    }

    public void setZeroTax(String zeroTax) {
        this.zeroTax = zeroTax;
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
}
