// Replacement for the separately shipped split engine's request: one bill, the rule and the invoice limits.
package kd.imc.sim.split.dto;

import java.math.BigDecimal;

/**
 * Limits are net amounts (without tax) per invoice kind; null or 0 means no limit known.
 */
public class SmsRequestDto {
    private SmruleConfigDto smr;
    /** "1" for refined-oil bills. */
    private String isOil;
    private boolean allEReducedTax;
    private BillSubjectDto billSubject;
    /** Paper normal invoice limit. */
    private BigDecimal ciAmt;
    /** Paper special invoice limit. */
    private BigDecimal siAmt;
    /** Electronic normal invoice limit. */
    private BigDecimal eiAmt;
    /** Electronic special invoice limit. */
    private BigDecimal esiAmt;
    /** The largest amount of one goods line. */
    private BigDecimal vlAmt;
    /** All-electronic normal invoice limit. */
    private BigDecimal allecAmt;
    /** All-electronic special invoice limit. */
    private BigDecimal allesAmt;

    public SmruleConfigDto getSmr() {
        return smr;
    }

    public void setSmr(SmruleConfigDto smr) {
        this.smr = smr;
    }

    public String getIsOil() {
        return isOil;
    }

    public void setIsOil(String isOil) {
        this.isOil = isOil;
    }

    public boolean isAllEReducedTax() {
        return allEReducedTax;
    }

    public void setAllEReducedTax(boolean allEReducedTax) {
        this.allEReducedTax = allEReducedTax;
    }

    public BillSubjectDto getBillSubject() {
        return billSubject;
    }

    public void setBillSubject(BillSubjectDto billSubject) {
        this.billSubject = billSubject;
    }

    public BigDecimal getCiAmt() {
        return ciAmt;
    }

    public void setCiAmt(BigDecimal ciAmt) {
        this.ciAmt = ciAmt;
    }

    public BigDecimal getSiAmt() {
        return siAmt;
    }

    public void setSiAmt(BigDecimal siAmt) {
        this.siAmt = siAmt;
    }

    public BigDecimal getEiAmt() {
        return eiAmt;
    }

    public void setEiAmt(BigDecimal eiAmt) {
        this.eiAmt = eiAmt;
    }

    public BigDecimal getEsiAmt() {
        return esiAmt;
    }

    public void setEsiAmt(BigDecimal esiAmt) {
        this.esiAmt = esiAmt;
    }

    public BigDecimal getVlAmt() {
        return vlAmt;
    }

    public void setVlAmt(BigDecimal vlAmt) {
        this.vlAmt = vlAmt;
    }

    public BigDecimal getAllecAmt() {
        return allecAmt;
    }

    public void setAllecAmt(BigDecimal allecAmt) {
        this.allecAmt = allecAmt;
    }

    public BigDecimal getAllesAmt() {
        return allesAmt;
    }

    public void setAllesAmt(BigDecimal allesAmt) {
        this.allesAmt = allesAmt;
    }
}
