// Replacement for the base-data module's red-invoice reasons (bill code, red-confirm bill code and name).
package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.List;

public enum RedReasonEnum {
    INVOICE_ERR("2", "01", "开票有误"),
    SALES_RETURN("1", "02", "销货退回"),
    SERVICE_STOP("3", "03", "服务中止"),
    SALES_DISCOUNTS("4", "04", "销售折让");

    private final String typeCode;
    private final String eleTypeCode;
    private final String name;

    RedReasonEnum(String typeCode, String eleTypeCode, String name) {
        this.typeCode = typeCode;
        this.eleTypeCode = eleTypeCode;
        this.name = name;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getEleTypeCode() {
        return eleTypeCode;
    }

    public String getName() {
        return name;
    }

    /** The codes of all reasons. */
    public static List<String> getAllTypeCode() {
        List<String> codes = new ArrayList<>();
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }

    /** The name of a reason code as the all-electronic red-confirm bill carries it, or "" for an unknown code. */
    public static String getDescriptionByEleTypeCode(String eleTypeCode) {
        for (RedReasonEnum reason : values()) {
            if (reason.eleTypeCode.equals(eleTypeCode)) {
                return reason.name;
            }
        }
        return "";
    }
}
