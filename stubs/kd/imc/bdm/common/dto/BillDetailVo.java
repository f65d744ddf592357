// Replacement for the base-data module's BillDetailVo: one detail row of a bill (sim_original_bill_item).
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BillDetailVo {

    private int detailRowNo;
    @DynamicField("rowtype")
    private int lineProperty;
    private String billSourceId;
    private String goodsName;
    @DynamicField("spbm")
    private String goodsCode;
    private Long goodsId;
    @DynamicField("goodscode")
    private String revenueCode;
    private String revenueName;
    private Long taxCodeId;
    private String materialType;
    private Long materialId;
    private Long expenseId;
    private String specification;
    @DynamicField("unit")
    private String units;
    @DynamicField("num")
    private String quantity;
    @DynamicField("unitprice")
    private String price;
    @DynamicField("taxunitprice")
    private String includeTaxPrice;
    private String taxRate;
    private BigDecimal amount;
    @DynamicField("tax")
    private BigDecimal taxAmount;
    @DynamicField("taxamount")
    private BigDecimal includeTaxAmount;
    private BigDecimal discountAmount;
    private BigDecimal discountTaxAmount;
    private String discountRate;
    @DynamicField("policylogo")
    private Integer privilegeFlag;
    @DynamicField("policycontants")
    private String privilegeContent;
    private Boolean gift;
    @DynamicField("remark")
    private String lineRemark;
    private String coalTypeCode;
    private String vehPlate;
    private String vehicleTypeCode;
    private String vehicleTypeName;
    private String startDate;
    private String endDate;
    private String oriGoodsName;
    private String oriGoodsCode;
    private String oriSpecification;
    private String oriUnit;
    private String oriNum;
    private String oriUnitPrice;
    private BigDecimal remainValidAmount;
    private BigDecimal remainValidTax;
    private BigDecimal remainValidNum;
    /** The line number of the blue invoice row a red row reddens ("originalseq"). */
    private Integer originalSeq;

    public BillDetailVo() {
    }

    /**
     * Builds the discount row of a detail: line property 1 with the discount as negative amounts.
     * With includeTaxFlag 1 the discount amount includes tax, otherwise it is the net amount. The
     * discount tax is taken when given, else worked out from the tax rate.
     */
    public BillDetailVo(String goodsName, BigDecimal discountAmount, String taxRate, BigDecimal discountTaxAmount,
            String revenueCode, String revenueName, int privilegeFlag, String privilegeContent, int includeTaxFlag) {
        this.lineProperty = 1;
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        BigDecimal discount = discountAmount.abs().negate();
        BigDecimal rate = new BigDecimal(taxRate);
        BigDecimal tax;
        if (discountTaxAmount != null && discountTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
            tax = discountTaxAmount.abs().negate();
        } else if (includeTaxFlag == 1) {
            tax = discount.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        } else {
            tax = discount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        if (includeTaxFlag == 1) {
            this.includeTaxAmount = discount;
            this.amount = discount.subtract(tax);
        } else {
            this.amount = discount;
            this.includeTaxAmount = discount.add(tax);
        }
        this.taxAmount = tax;
    }

    public int getDetailRowNo() {
        return detailRowNo;
    }

    public void setDetailRowNo(int detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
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

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
    }

    public Long getTaxCodeId() {
        return taxCodeId;
    }

    public void setTaxCodeId(Long taxCodeId) {
        this.taxCodeId = taxCodeId;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(Long expenseId) {
        this.expenseId = expenseId;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getIncludeTaxPrice() {
        return includeTaxPrice;
    }

    public void setIncludeTaxPrice(String includeTaxPrice) {
        this.includeTaxPrice = includeTaxPrice;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getDiscountTaxAmount() {
        return discountTaxAmount;
    }

    public void setDiscountTaxAmount(BigDecimal discountTaxAmount) {
        this.discountTaxAmount = discountTaxAmount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public Integer getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(Integer privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    public Boolean getGift() {
        return gift;
    }

    public void setGift(Boolean gift) {
        this.gift = gift;
    }

    public String getLineRemark() {
        return lineRemark;
    }

    public void setLineRemark(String lineRemark) {
        this.lineRemark = lineRemark;
    }

    public String getCoalTypeCode() {
        return coalTypeCode;
    }

    public void setCoalTypeCode(String coalTypeCode) {
        this.coalTypeCode = coalTypeCode;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getVehicleTypeCode() {
        return vehicleTypeCode;
    }

    public void setVehicleTypeCode(String vehicleTypeCode) {
        this.vehicleTypeCode = vehicleTypeCode;
    }

    public String getVehicleTypeName() {
        return vehicleTypeName;
    }

    public void setVehicleTypeName(String vehicleTypeName) {
        this.vehicleTypeName = vehicleTypeName;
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

    public String getOriGoodsName() {
        return oriGoodsName;
    }

    public void setOriGoodsName(String oriGoodsName) {
        this.oriGoodsName = oriGoodsName;
    }

    public String getOriGoodsCode() {
        return oriGoodsCode;
    }

    public void setOriGoodsCode(String oriGoodsCode) {
        this.oriGoodsCode = oriGoodsCode;
    }

    public String getOriSpecification() {
        return oriSpecification;
    }

    public void setOriSpecification(String oriSpecification) {
        this.oriSpecification = oriSpecification;
    }

    public String getOriUnit() {
        return oriUnit;
    }

    public void setOriUnit(String oriUnit) {
        this.oriUnit = oriUnit;
    }

    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public String getOriUnitPrice() {
        return oriUnitPrice;
    }

    public void setOriUnitPrice(String oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
    }

    public BigDecimal getRemainValidAmount() {
        return remainValidAmount;
    }

    public void setRemainValidAmount(BigDecimal remainValidAmount) {
        this.remainValidAmount = remainValidAmount;
    }

    public BigDecimal getRemainValidTax() {
        return remainValidTax;
    }

    public void setRemainValidTax(BigDecimal remainValidTax) {
        this.remainValidTax = remainValidTax;
    }

    public BigDecimal getRemainValidNum() {
        return remainValidNum;
    }

    public void setRemainValidNum(BigDecimal remainValidNum) {
        this.remainValidNum = remainValidNum;
    }

    public Integer getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(Integer originalSeq) {
        this.originalSeq = originalSeq;
    }
}
