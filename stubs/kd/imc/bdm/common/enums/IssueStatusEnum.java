// Replacement for the sibling base-data module's issue status: the code stored in an invoice's "issuestatus" and its name.
package kd.imc.bdm.common.enums;

public enum IssueStatusEnum {
    ok("0", "已开票"),
    underway("1", "开票中"),
    none("2", "未开票"),
    failed("3", "开票失败"),
    submit("4", "已提交"),
    timeout("5", "开票超时");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The name of a status code, or "" for an unknown code. */
    public static String getName(String code) {
        for (IssueStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.name;
            }
        }
        return "";
    }

    /** The code of a status name, or "" for an unknown name. */
    public static String getCode(String name) {
        for (IssueStatusEnum status : values()) {
            if (status.name.equals(name)) {
                return status.code;
            }
        }
        return "";
    }
}
