/*
 * Holds one dish line of a bill: code, name, quantity, unit price, line total and department.
 * Quantity, price and total are all text, so any sum or tax figure needs them parsed first, and a
 * missing key leaves a value null rather than zero.
 */
package kd.imc.sim.billcenter.domain;

/**
 * Hero、Gourmet 账单菜品
 */
public class HeroGourmetItemsVO {

    /** 菜品编码 */
    private String code;

    /** 菜品名称 */
    private String name;

    /** 数量 */
    private String qty;

    /** 单价 */
    private String unitPrice;

    /** 金额 */
    private String total;

    /** 部门 */
    private HeroGourmetDepartmentVO department;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * The nested department object, which is null when the reply omits it.
     */
    public HeroGourmetDepartmentVO getDepartment() {
        return department;
    }

    public void setDepartment(HeroGourmetDepartmentVO department) {
        this.department = department;
    }
}
