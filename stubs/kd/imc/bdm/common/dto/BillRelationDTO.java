// Replacement for the sibling base-data module's BillRelationDTO: one source-row -> target-row link (bill item to invoice / merged bill / red-confirm item) with the amounts carried over.
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * The "s" fields name the source bill, its number and row; the "t" fields the target bill, its
 * number, row and entity ("ttable"). The bean field names in lower case are the field keys of the
 * relation entities (sbillid, sbillno, sdetailid, tbillid, ...).
 */
public class BillRelationDTO {

    private Long sBillId;
    private String sBillNo;
    private Long sDetailId;
    /** The source sub-entry row, where the source row is split into sub rows. */
    private Long sSubDetailId;
    private Long tBillId;
    private String tBillNo;
    private Long tDetailId;
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal num;
    private BigDecimal price;
    private String tTable;
    /** "1" pushed as a blue (positive) row, "-1" as a red / negative one. */
    private String pushType;
    private Long orgId;
    /** The tax difference moved onto this row when taxes were evened out. */
    private BigDecimal taxDeviation = BigDecimal.ZERO;
    /** Whether the link carries no amount (a zero row pushed along with its bill). */
    private boolean pushZero;

    public BillRelationDTO() {
    }

    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal price, String tTable) {
        this.sBillId = sBillId;
        this.sBillNo = sBillNo;
        this.sDetailId = sDetailId;
        this.tBillId = tBillId;
        this.tBillNo = tBillNo;
        this.tDetailId = tDetailId;
        this.amount = amount;
        this.tax = tax;
        this.num = num;
        this.price = price;
        this.tTable = tTable;
    }

    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal price, String tTable,
                           String pushType, Long orgId) {
        this(sBillId, sBillNo, sDetailId, tBillId, tBillNo, tDetailId, amount, tax, num, price, tTable);
        this.pushType = pushType;
        this.orgId = orgId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public Long getsDetailId() {
        return sDetailId;
    }

    public void setsDetailId(Long sDetailId) {
        this.sDetailId = sDetailId;
    }

    public Long getsSubDetailId() {
        return sSubDetailId;
    }

    public void setsSubDetailId(Long sSubDetailId) {
        this.sSubDetailId = sSubDetailId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettDetailId() {
        return tDetailId;
    }

    public void settDetailId(Long tDetailId) {
        this.tDetailId = tDetailId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String gettTable() {
        return tTable;
    }

    public void settTable(String tTable) {
        this.tTable = tTable;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getTaxDeviation() {
        return taxDeviation;
    }

    public void setTaxDeviation(BigDecimal taxDeviation) {
        this.taxDeviation = taxDeviation;
    }

    public boolean isPushZero() {
        return pushZero;
    }

    public void setPushZero(boolean pushZero) {
        this.pushZero = pushZero;
    }
}
