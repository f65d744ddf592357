/*
 * Holds the department, a product category with a code and a name, that a dish line belongs to; it
 * nests inside each item of a bill.
 */
package kd.imc.sim.billcenter.domain;

/**
 * Hero、Gourmet 菜品的部门（产品大类）
 */
public class HeroGourmetDepartmentVO {

    /** 部门编码 */
    private String code;

    /** 部门名称 */
    private String name;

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
}
