// Replacement for the sibling base-data module's TailCheckResult: the outcome of a tax tail-difference check.
package kd.imc.bdm.common.model;

import java.math.BigDecimal;

public class TailCheckResult {

    /** True when the checked rows (and total) stay within the allowed tax differences. */
    private boolean checkSuccess = true;
    /** Index (0-based) of the first row that failed, -1 when no row failed. */
    private int rowIndex = -1;
    /** Why the check failed. */
    private String failDescription;
    /** Sum of the absolute per-row tax differences. */
    private BigDecimal rowTailDifferenceTotal = BigDecimal.ZERO;

    public boolean isCheckSuccess() {
        return checkSuccess;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getFailDescription() {
        return failDescription;
    }

    public void setFailDescription(String failDescription) {
        this.failDescription = failDescription;
    }

    public BigDecimal getRowTailDifferenceTotal() {
        return rowTailDifferenceTotal;
    }

    public void setRowTailDifferenceTotal(BigDecimal rowTailDifferenceTotal) {
        this.rowTailDifferenceTotal = rowTailDifferenceTotal;
    }
}
