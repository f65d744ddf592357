/*
 * Summarises the paper invoices of one invoice type for printing. It holds their count, their
 * summed total, the first and last code and number of the run, and the ids sorted by invoice
 * number. The class fills none of these itself; it only starts the total at zero and the id list
 * empty so callers can accumulate into them.
 */
package kd.imc.sim.common.dto.bill.workbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作台打印：同一发票种类的纸质发票汇总，打印时按号码段顺序放纸
 */
public class WorkbenchPrintInvoiceGroupDTO {

    private String invoiceType;

    private String invoiceTypeName;

    /**
     * 张数
     */
    private int count;

    /**
     * 价税合计
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * 起始发票代码、号码
     */
    private String startInvoiceCode;

    private String startInvoiceNo;

    /**
     * 截止发票代码、号码
     */
    private String endInvoiceCode;

    private String endInvoiceNo;

    /**
     * 组内发票id，按发票号码排序
     */
    private List<String> invoiceIds = new ArrayList<>();

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    public void setInvoiceTypeName(String invoiceTypeName) {
        this.invoiceTypeName = invoiceTypeName;
    }

    /**
     * count is a separate int that starts at 0 and is not tied to invoiceIds.size(), so a caller
     * adding ids must raise it as well.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The total starts at BigDecimal.ZERO rather than null, so sums can be added from the first
     * invoice on: 0 + 100.00 + 250.00 gives 350.00.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getStartInvoiceCode() {
        return startInvoiceCode;
    }

    public void setStartInvoiceCode(String startInvoiceCode) {
        this.startInvoiceCode = startInvoiceCode;
    }

    public String getStartInvoiceNo() {
        return startInvoiceNo;
    }

    public void setStartInvoiceNo(String startInvoiceNo) {
        this.startInvoiceNo = startInvoiceNo;
    }

    public String getEndInvoiceCode() {
        return endInvoiceCode;
    }

    public void setEndInvoiceCode(String endInvoiceCode) {
        this.endInvoiceCode = endInvoiceCode;
    }

    public String getEndInvoiceNo() {
        return endInvoiceNo;
    }

    public void setEndInvoiceNo(String endInvoiceNo) {
        this.endInvoiceNo = endInvoiceNo;
    }

    /**
     * Returns the live list, so ids added through it stay in this group. setInvoiceIds replaces
     * the list, and passing null makes later calls on it throw.
     */
    public List<String> getInvoiceIds() {
        return invoiceIds;
    }

    public void setInvoiceIds(List<String> invoiceIds) {
        this.invoiceIds = invoiceIds;
    }
}
