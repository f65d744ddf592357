// Replacement for the base-data module's SaleAddrAndPayeeDTO: seller tax number and name.
package kd.imc.bdm.common.dto;

public class SaleAddrAndPayeeDTO {

    private String saleTaxNo;
    private String saleName;

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }
}
