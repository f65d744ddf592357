// Replacement for the base-data module's all-electronic preferential-policy types (code and policy text).
package kd.imc.bdm.common.enums;

public enum AllEPrivilegeTypeEnum {
    T_10("10", "按5%简易征收减按1.5%计征");

    private final String code;
    private final String name;

    AllEPrivilegeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
