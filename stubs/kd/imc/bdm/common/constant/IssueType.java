// Replacement for the base-data module's issue types: blue (normal) or red (negative) invoice.
package kd.imc.bdm.common.constant;

public enum IssueType {
    BLUE_INVOICE("0", "蓝字发票"),
    RED_INVOICE("1", "红字发票");

    private final String typeCode;
    private final String description;

    IssueType(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }
}
