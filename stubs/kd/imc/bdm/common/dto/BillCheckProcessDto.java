// Replacement for the base-data module's BillCheckProcessDto: which checks a bill validation runs.
package kd.imc.bdm.common.dto;

public class BillCheckProcessDto {

    private boolean checkAllESpecialFields;
    private boolean checkBackAll;

    public BillCheckProcessDto(boolean checkAllESpecialFields, boolean checkBackAll) {
        this.checkAllESpecialFields = checkAllESpecialFields;
        this.checkBackAll = checkBackAll;
    }

    public boolean isCheckAllESpecialFields() {
        return checkAllESpecialFields;
    }

    public void setCheckAllESpecialFields(boolean checkAllESpecialFields) {
        this.checkAllESpecialFields = checkAllESpecialFields;
    }

    public boolean isCheckBackAll() {
        return checkBackAll;
    }

    public void setCheckBackAll(boolean checkBackAll) {
        this.checkBackAll = checkBackAll;
    }
}
