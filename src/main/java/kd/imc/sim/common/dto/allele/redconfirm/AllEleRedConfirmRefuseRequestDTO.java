/*
 * Carries a request to confirm or refuse a red confirmation bill. It adds the seller tax number,
 * the tax bureau's UUID for the bill and the bill number to whatever the AllEleRequestDTO parent
 * holds.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 数电红字确认单确认或拒绝请求
 */
public class AllEleRedConfirmRefuseRequestDTO extends AllEleRequestDTO {

    /**
     * 销方税号
     */
    private String salerTaxNo;

    /**
     * 税局红字确认单UUID
     */
    private String govRedConfirmBillUuid;

    /**
     * 红字确认单编号
     */
    private String redConfirmBillNo;

    /**
     * Y 确认，N 拒绝
     */
    private String confirmationType;

    /**
     * Y 确认，N 拒绝
     */
    private String confirmType;

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    /**
     * confirmationType and confirmType are two independent fields that both take Y or N. Setting
     * one leaves the other untouched, so a caller that fills only one sends the other as null.
     */
    public String getConfirmationType() {
        return confirmationType;
    }

    public void setConfirmationType(String confirmationType) {
        this.confirmationType = confirmationType;
    }

    public String getConfirmType() {
        return confirmType;
    }

    public void setConfirmType(String confirmType) {
        this.confirmType = confirmType;
    }
}
