/*
 * Holds one item row of a full invoice with every value, numbers and dates included, kept as the
 * text received; no field is parsed or checked here, so callers convert amounts, rates and dates
 * themselves.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电全量发票的明细行（金额、数量、税率等均为文本）
 */
public class AllEleFullInvoiceItemDTO {

    private String goodsCode;

    private String goodsName;

    private String specModel;

    private String unit;

    /**
     * Quantity, price, amount, rate and tax stay strings, so the sender's digits and scale
     * survive; new BigDecimal("1.50") keeps scale 2, while an empty or non-numeric value throws
     * NumberFormatException there.
     */
    private String num;

    private String unitPrice;

    private String detailAmount;

    private String taxRate;

    private String taxAmount;

    private String zerotaxrateFlag;

    /**
     * Start and end dates are plain text with no format fixed here, so parsing needs the pattern
     * the sender uses.
     */
    private String startDate;

    private String endDate;

    private String vehPlate;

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

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(String detailAmount) {
        this.detailAmount = detailAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getZerotaxrateFlag() {
        return zerotaxrateFlag;
    }

    public void setZerotaxrateFlag(String zerotaxrateFlag) {
        this.zerotaxrateFlag = zerotaxrateFlag;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    /**
     * Like every setter here, this stores the value as given, including null or empty text.
     */
    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }
}
