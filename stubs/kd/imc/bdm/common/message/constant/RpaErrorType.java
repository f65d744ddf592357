// Replacement for the sibling base-data module's error codes of the tax platform's robot (RPA) issuing channel and the message shown for each.
package kd.imc.bdm.common.message.constant;

public enum RpaErrorType {
    LOGIN_EXPIRED("rpa1001", "电子税务局登录已失效，请重新登录后再开票。"),
    FACE_AUTH_REQUIRED("rpa1002", "电子税务局要求身份认证（扫脸），请完成认证后再开票。"),
    CREDIT_QUOTA_SHORT("rpa1003", "可用授信额度不足，请申请调整授信额度后再开票。");

    private final String code;
    private final String message;

    RpaErrorType(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Whether the code is one of the robot channel's known error codes. */
    public static boolean containError(String code) {
        return byCode(code) != null;
    }

    /** The message of a known robot error code, or null for an unknown code. */
    public static String getMessageByCode(String code) {
        RpaErrorType type = byCode(code);
        return type == null ? null : type.message;
    }

    private static RpaErrorType byCode(String code) {
        for (RpaErrorType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
