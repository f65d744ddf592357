/*
 * Holds one order returned by the DaoKong system: common order fields plus fields whose comments
 * tie them to particular sources, namely store, business date and check number for Hero and
 * Gourmet, and extraction code and date for Gala. All values, dates included, are kept as strings
 * with no parsing or checks.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 道控系统返回的订单
 */
public class DaoKongOrderInfo {

    /** 前置系统编码 */
    private String sysSource;

    /** 道控订单编号 */
    private String orderNo;

    /** 区域编码 */
    private String districtCode;

    /** 订单来源 */
    private String orderSource;

    /** 订单类型 */
    private String orderType;

    /** 下单时间 */
    private String orderTime;

    /** 门店（Hero、Gourmet） */
    private String location;

    /** 营业日期（Hero、Gourmet） */
    private String businessDate;

    /** 账单号（Hero、Gourmet） */
    private String checkNumber;

    /** 提取码（Gala，加密） */
    private String extractedCode;

    /** 提取日期（Gala） */
    private String extractedDate;

    public String getSysSource() {
        return sysSource;
    }

    public void setSysSource(String sysSource) {
        this.sysSource = sysSource;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(String orderSource) {
        this.orderSource = orderSource;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * orderTime is a plain string in whatever format the sender supplied; no parsing is done here.
     */
    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * businessDate and checkNumber, like location, are described as Hero and Gourmet fields; for
     * other sources they are null unless the sender sets them.
     */
    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    /**
     * The extraction code is stored as received, still encrypted according to its comment; this
     * class does no decryption.
     */
    public String getExtractedCode() {
        return extractedCode;
    }

    public void setExtractedCode(String extractedCode) {
        this.extractedCode = extractedCode;
    }

    /**
     * Like the code, the extraction date is a Gala field kept as a string.
     */
    public String getExtractedDate() {
        return extractedDate;
    }

    public void setExtractedDate(String extractedDate) {
        this.extractedDate = extractedDate;
    }
}
