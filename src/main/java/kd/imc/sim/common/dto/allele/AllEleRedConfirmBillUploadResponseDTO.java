/*
 * Holds the tax bureau's reply to a red confirmation upload or result query, all as text; the
 * batchNo from the upload reply is what a later result query uses, so the upload must come first.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电红字确认单录入（上传）及录入结果查询的税局返回
 */
public class AllEleRedConfirmBillUploadResponseDTO {

    /**
     * 录入日期 yyyy-MM-dd HH:mm:ss
     */
    private String redConfirmEnterDate;

    /**
     * 税局红字确认单UUID
     */
    private String govRedConfirmBillUuid;

    /**
     * 红字确认单编号
     */
    private String redConfirmBillNo;

    /**
     * 红字确认单状态代码
     */
    private String redConfirmBillStatus;

    /**
     * 录入批次号，用于查询录入结果
     */
    private String batchNo;

    /**
     * Text in the stated pattern, so parsing needs SimpleDateFormat or DateTimeFormatter with
     * "yyyy-MM-dd HH:mm:ss"; a date-only value fails that pattern.
     */
    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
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
     * Kept as text; the class does not map it to any status constant.
     */
    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
