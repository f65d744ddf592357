/*
 * Field validators for vehicle invoices. Each returns a localized message on failure or null on
 * success, so callers can collect the non-null results. The combined checks run the required-value
 * test first and check length or number format only when that passes, so a field yields at most
 * one message. Limits are counted either in GBK bytes through GBKUtils or in Java chars.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 机动车发票字段校验：每个方法返回错误信息，校验通过时返回 null
 * 长度校验有两种：checkLengthMessage 等按 GBK 字节数（一个汉字两个字节），checkCharLengthMsg 等按字符数
 */
public class VehicleInvoiceValidUtil {

    private VehicleInvoiceValidUtil() {
    }

    /**
     * 必填：空白时返回“名称不能为空。”
     */
    public static String checkNullMessage(String value, String name) {
        if (StringUtils.isBlank(value)) {
            // The message is loaded through ResManager and then formatted with the field name.
            return String.format(ResManager.loadKDString("%s不能为空。", "VehicleInvoiceValidUtil_0", "imc-sim-common"), name);
        }
        return null;
    }

    /**
     * 长度（GBK 字节数）不超过 maxLength，空值不校验
     */
    public static String checkLengthMessage(String value, int maxLength, String name) {
        // GBK counts two bytes per Chinese character, so "机动车" is 6 bytes and fails a limit of 5
        // even though it has only 3 characters.
        if (StringUtils.isNotBlank(value) && GBKUtils.getGBKLength(value) > maxLength) {
            return lengthMessage(name, maxLength);
        }
        return null;
    }

    /**
     * 必填且长度（GBK 字节数）不超过 maxLength
     */
    public static String checkNullAndLengthMessage(String value, int maxLength, String name) {
        String message = checkNullMessage(value, name);
        return message != null ? message : checkLengthMessage(value, maxLength, name);
    }

    /**
     * 长度（字符数）不超过 maxLength，空值不校验
     */
    public static String checkCharLengthMsg(String value, int maxLength, String name) {
        // length() counts UTF-16 units, so "机动车" counts as 3 here.
        if (StringUtils.isNotBlank(value) && value.length() > maxLength) {
            return lengthMessage(name, maxLength);
        }
        return null;
    }

    /**
     * 必填且长度（字符数）不超过 maxLength
     */
    public static String checkNullAndCharLengthMsg(String value, int maxLength, String name) {
        String message = checkNullMessage(value, name);
        return message != null ? message : checkCharLengthMsg(value, maxLength, name);
    }

    /**
     * 必填且为数字（可带小数和负号）
     */
    public static String checkIsNumberMessage(String value, String name) {
        String message = checkNullMessage(value, name);
        if (message != null) {
            return message;
        }
        try {
            // The value is trimmed, so " 12.5 " passes. BigDecimal also accepts exponents such as
            // "1E3", while "1,000" is rejected.
            new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return String.format(ResManager.loadKDString("%s必须为数字。", "VehicleInvoiceValidUtil_1", "imc-sim-common"), name);
        }
        return null;
    }

    private static String lengthMessage(String name, int maxLength) {
        // The positional arguments put the name first and the limit second.
        return String.format(ResManager.loadKDString("%1$s长度不能超过%2$s。", "VehicleInvoiceValidUtil_2", "imc-sim-common"), name, maxLength);
    }
}
