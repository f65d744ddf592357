/*
 * Holds the tax bureau's reply after a red confirmation bill is confirmed or refused: the bill
 * number, its new status code and the confirmation time.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单确认或拒绝的税局返回
 */
public class AllEleRedConfirmRefuseResponseDTO {

    /**
     * 红字确认单编号
     */
    private String redConfirmBillNo;

    /**
     * 确认或拒绝后的红字确认单状态代码
     */
    private String redConfirmBillStatus;

    /**
     * 确认日期 yyyy-MM-dd HH:mm:ss
     */
    private String confirmDate;

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    /**
     * The time stays a String in yyyy-MM-dd HH:mm:ss form, so a caller that needs a Date must
     * parse it with that pattern.
     */
    public String getConfirmDate() {
        return confirmDate;
    }

    public void setConfirmDate(String confirmDate) {
        this.confirmDate = confirmDate;
    }
}
