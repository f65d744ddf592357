/*
 * Holds the fields shared by the motor vehicle and used car invoice sync responses.
 * VehicleInvoiceResponseDTO and UsedCarFullInvoiceResponseDTO extend it and add their own seller
 * and vehicle details. Every field is a String with no initializer, so an absent value reads as
 * null, and amounts, rates and times arrive as unparsed text. The getters and setters only read
 * and write the field, with no checks, trimming or conversion.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电机动车、二手车发票同步的返回：两种发票共有的内容
 * 属性名小写即机动车发票（sim_vatinvoice_vehicles）的字段名；invoiceStatus 为税局的发票状态代码
 */
public class AllVehicleBillResponseDTO {

    /**
     * Kept as text, so any leading zeros in the code or number stay exactly as received.
     */
    private String invoiceCode;

    private String invoiceNo;

    private String invoiceType;

    /**
     * No date type or pattern is fixed here, so whoever reads issueTime has to parse it in
     * whatever format the response carries.
     */
    private String issueTime;

    /**
     * Stored as the raw code; nothing here checks that it is a code the caller knows.
     */
    private String invoiceStatus;

    private String buyerName;

    private String buyerTaxNo;

    /**
     * Held separately from buyerTaxNo. Nothing here requires either one, so both, one or neither
     * may be filled.
     */
    private String buyerCardNo;

    private String buyerAddr;

    private String buyerPhone;

    private String vehicleIdCode;

    private String brandModel;

    private String vehicleType;

    private String licensePlateNumber;

    private String registerNumber;

    private String vehicleAdminName;

    /**
     * invoiceAmount, totalTax and totalAmount are text, not numbers, so parse them into BigDecimal
     * rather than double before any arithmetic, to avoid binary rounding. No link among them is
     * checked: setting "1000.00" and "130.00" leaves totalAmount null until it is set as well.
     */
    private String invoiceAmount;

    private String totalTax;

    private String totalAmount;

    /**
     * The rate is kept in whatever written form the response uses, not normalized to a fraction or
     * a percentage.
     */
    private String taxRate;

    private String remark;

    private String drawer;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerCardNo() {
        return buyerCardNo;
    }

    public void setBuyerCardNo(String buyerCardNo) {
        this.buyerCardNo = buyerCardNo;
    }

    public String getBuyerAddr() {
        return buyerAddr;
    }

    public void setBuyerAddr(String buyerAddr) {
        this.buyerAddr = buyerAddr;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public void setBuyerPhone(String buyerPhone) {
        this.buyerPhone = buyerPhone;
    }

    public String getVehicleIdCode() {
        return vehicleIdCode;
    }

    public void setVehicleIdCode(String vehicleIdCode) {
        this.vehicleIdCode = vehicleIdCode;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getLicensePlateNumber() {
        return licensePlateNumber;
    }

    public void setLicensePlateNumber(String licensePlateNumber) {
        this.licensePlateNumber = licensePlateNumber;
    }

    public String getRegisterNumber() {
        return registerNumber;
    }

    public void setRegisterNumber(String registerNumber) {
        this.registerNumber = registerNumber;
    }

    public String getVehicleAdminName() {
        return vehicleAdminName;
    }

    public void setVehicleAdminName(String vehicleAdminName) {
        this.vehicleAdminName = vehicleAdminName;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(String totalTax) {
        this.totalTax = totalTax;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }
}
