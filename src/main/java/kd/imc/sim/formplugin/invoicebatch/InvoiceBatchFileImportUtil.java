/*
 * Records Excel import errors in a map keyed by cell. errorKey turns a row and field into
 * "row#column". setBaseErrorMessage prefixes the message with the field name when one is known. It
 * then stores the message under that key, joining distinct messages for the same cell with the
 * full-width semicolon.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.util.Map;

import org.apache.poi.ss.usermodel.Row;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.model.FileField;

/**
 * 发票批量导入（Excel）的公共处理
 */
public class InvoiceBatchFileImportUtil {

    /**
     * 错误信息的键：行号（Excel 中从 1 开始）和列序号（从 0 开始），如 "3#5"；不知道列时列序号为 -1
     */
    public static final String KEY_SEPARATOR = "#";

    /**
     * 同一单元格多条错误信息之间的分隔
     */
    public static final String MESSAGE_SEPARATOR = "；";

    private InvoiceBatchFileImportUtil() {
    }

    /**
     * 记录一行某一列的错误信息，同一单元格已有信息时追加（相同的信息不重复记录）。
     * 列名已知时信息前加“列名：”
     *
     * @param row    出错的行
     * @param field  出错的列，可为 null
     * @param errMap 错误信息，键见 {@link #errorKey(Row, FileField)}
     * @param msg    错误信息
     */
    public static void setBaseErrorMessage(Row row, FileField field, Map<String, String> errMap, String msg) {
        // A null map or a blank message records nothing.
        if (errMap == null || StringUtils.isBlank(msg)) {
            return;
        }
        String message = field != null && StringUtils.isNotBlank(field.getName()) ? field.getName() + "：" + msg : msg;
        String key = errorKey(row, field);
        String old = errMap.get(key);
        if (StringUtils.isBlank(old)) {
            errMap.put(key, message);
        } else if (!old.contains(message)) {
            errMap.put(key, old + MESSAGE_SEPARATOR + message);
        }
    }

    /**
     * 错误信息的键：行号（从 1 开始，行未知时为 0）#列序号（列未知时为 -1）
     */
    public static String errorKey(Row row, FileField field) {
        // POI row numbers start at 0, so 1 is added; row index 2 with field index 5 gives "3#5",
        // and a null row with a null field gives "0#-1".
        int rowNo = row == null ? 0 : row.getRowNum() + 1;
        int column = field == null ? -1 : field.getIndex();
        return rowNo + KEY_SEPARATOR + column;
    }
}
