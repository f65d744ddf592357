// Replacement for the sibling base-data module's CompanyInfo: a buyer title found by name (name, tax number, address and phone, bank and account).
package kd.imc.bdm.common.model;

public class CompanyInfo {

    private String name;
    private String taxNo;
    private String addressAndTel;
    private String bankAndAccount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAddressAndTel() {
        return addressAndTel;
    }

    public void setAddressAndTel(String addressAndTel) {
        this.addressAndTel = addressAndTel;
    }

    public String getBankAndAccount() {
        return bankAndAccount;
    }

    public void setBankAndAccount(String bankAndAccount) {
        this.bankAndAccount = bankAndAccount;
    }
}
