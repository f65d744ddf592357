/*
 * Holds a bill returned by the source-document query: table number and name, bill number, the
 * opening employee's code and name, open and close times, the bill total, and lists of dishes,
 * service charges and payments. The same object also has an error field for the code and message
 * block of a failed query. Every amount and every time here is text, so nothing is parsed or
 * checked when the reply is read.
 */
package kd.imc.sim.billcenter.domain;

import java.util.List;

/**
 * Hero、Gourmet 账单（原始单据查询接口的返回结果）
 */
public class HeroGourmetOrderVO {

    /** 桌台号 */
    private String tableNumber;

    /** 桌台名称 */
    private String tableName;

    /** 账单号 */
    private String checkNumber;

    /** 开台员工编码 */
    private String openEmployeeCode;

    /** 开台员工姓名 */
    private String openEmployeeName;

    /** 开台时间 HH:mm:ss */
    private String openTime;

    /** 关单时间 HH:mm:ss */
    private String closeTime;

    /** 账单金额 */
    private String checkTotal;

    /** 菜品 */
    private List<HeroGourmetItemsVO> items;

    /** 服务费 */
    private List<HeroGourmetServiceChargeVO> serviceCharge;

    /** 支付 */
    private List<HeroGourmetPaymentVO> payments;

    /** 错误信息 */
    private HeroGourmetErrorVO error;

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getOpenEmployeeCode() {
        return openEmployeeCode;
    }

    public void setOpenEmployeeCode(String openEmployeeCode) {
        this.openEmployeeCode = openEmployeeCode;
    }

    public String getOpenEmployeeName() {
        return openEmployeeName;
    }

    public void setOpenEmployeeName(String openEmployeeName) {
        this.openEmployeeName = openEmployeeName;
    }

    /**
     * The field note gives the form HH:mm:ss with no date part, so a value such as 23:10:05 says
     * nothing about the day, and a full timestamp has to take its date from somewhere else.
     */
    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    /**
     * The bill total as the reply states it; nothing here derives it from the items, service
     * charges or payments.
     */
    public String getCheckTotal() {
        return checkTotal;
    }

    public void setCheckTotal(String checkTotal) {
        this.checkTotal = checkTotal;
    }

    public List<HeroGourmetItemsVO> getItems() {
        return items;
    }

    public void setItems(List<HeroGourmetItemsVO> items) {
        this.items = items;
    }

    /**
     * Service charges come as a list separate from the dishes, each with only a code and an
     * amount, so a sum taken over items alone leaves them out.
     */
    public List<HeroGourmetServiceChargeVO> getServiceCharge() {
        return serviceCharge;
    }

    public void setServiceCharge(List<HeroGourmetServiceChargeVO> serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public List<HeroGourmetPaymentVO> getPayments() {
        return payments;
    }

    public void setPayments(List<HeroGourmetPaymentVO> payments) {
        this.payments = payments;
    }

    /**
     * Null on a reply that has no error block.
     */
    public HeroGourmetErrorVO getError() {
        return error;
    }

    public void setError(HeroGourmetErrorVO error) {
        this.error = error;
    }
}
