// Replacement for the base-data module's BillOutpatientMedicalVO: outpatient medical service info of a bill.
package kd.imc.bdm.common.dto;

public class BillOutpatientMedicalVO {

    private String medicalBizSerialNo;
    private String patientName;
    private String patientIdNo;
    private String outpatientNo;
    private String medicalInsuranceNo;
    private String outpatientVisitTime;

    public String getMedicalBizSerialNo() {
        return medicalBizSerialNo;
    }

    public void setMedicalBizSerialNo(String medicalBizSerialNo) {
        this.medicalBizSerialNo = medicalBizSerialNo;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientIdNo() {
        return patientIdNo;
    }

    public void setPatientIdNo(String patientIdNo) {
        this.patientIdNo = patientIdNo;
    }

    public String getOutpatientNo() {
        return outpatientNo;
    }

    public void setOutpatientNo(String outpatientNo) {
        this.outpatientNo = outpatientNo;
    }

    public String getMedicalInsuranceNo() {
        return medicalInsuranceNo;
    }

    public void setMedicalInsuranceNo(String medicalInsuranceNo) {
        this.medicalInsuranceNo = medicalInsuranceNo;
    }

    public String getOutpatientVisitTime() {
        return outpatientVisitTime;
    }

    public void setOutpatientVisitTime(String outpatientVisitTime) {
        this.outpatientVisitTime = outpatientVisitTime;
    }
}
