// Replacement for the base-data module's BillInpatientMedicalVO: inpatient medical service info of a bill.
package kd.imc.bdm.common.dto;

import java.util.List;

public class BillInpatientMedicalVO {

    private String medicalBizSerialNo;
    private String patientIdNo;
    private String medicalInsuranceNo;
    private String otherMedicalInsuranceType;
    private String hospitalizationStartDate;
    private String hospitalizationEndDate;
    private List<BillInpatientChargeVO> inpatientCharges;

    public String getMedicalBizSerialNo() {
        return medicalBizSerialNo;
    }

    public void setMedicalBizSerialNo(String medicalBizSerialNo) {
        this.medicalBizSerialNo = medicalBizSerialNo;
    }

    public String getPatientIdNo() {
        return patientIdNo;
    }

    public void setPatientIdNo(String patientIdNo) {
        this.patientIdNo = patientIdNo;
    }

    public String getMedicalInsuranceNo() {
        return medicalInsuranceNo;
    }

    public void setMedicalInsuranceNo(String medicalInsuranceNo) {
        this.medicalInsuranceNo = medicalInsuranceNo;
    }

    public String getOtherMedicalInsuranceType() {
        return otherMedicalInsuranceType;
    }

    public void setOtherMedicalInsuranceType(String otherMedicalInsuranceType) {
        this.otherMedicalInsuranceType = otherMedicalInsuranceType;
    }

    public String getHospitalizationStartDate() {
        return hospitalizationStartDate;
    }

    public void setHospitalizationStartDate(String hospitalizationStartDate) {
        this.hospitalizationStartDate = hospitalizationStartDate;
    }

    public String getHospitalizationEndDate() {
        return hospitalizationEndDate;
    }

    public void setHospitalizationEndDate(String hospitalizationEndDate) {
        this.hospitalizationEndDate = hospitalizationEndDate;
    }

    public List<BillInpatientChargeVO> getInpatientCharges() {
        return inpatientCharges;
    }

    public void setInpatientCharges(List<BillInpatientChargeVO> inpatientCharges) {
        this.inpatientCharges = inpatientCharges;
    }
}
