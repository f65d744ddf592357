/*
 * Builds parameters for a client file preview control. getCustomControlParam renders the invoice
 * header and its items entry as a UTF-8 HTML page and passes the bytes to buildPreviewResponse.
 * That method stores them in the common temp file cache for TEMP_FILE_TIMEOUT seconds and fills
 * url, fileName, fileType and size. addTempFilePrivewRecord separately keeps a file-name-to-path
 * entry in CacheHelper under a prefixed key with the same lifetime.
 */
package kd.imc.sim.common.helper;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.UUID;

/**
 * 文件预览：把预览文件放入临时文件缓存，返回预览控件参数（url、fileName、fileType、size）
 */
public class FilePreviewHelper {

    /**
     * 临时文件有效期（秒）
     */
    private static final int TEMP_FILE_TIMEOUT = 30 * 60;

    /**
     * The full cache key is this prefix followed by the file name.
     */
    private static final String TEMP_FILE_RECORD_PREFIX = "sim_temp_file_preview_";

    /**
     * 发票开具前的预览：按发票表头及明细生成票面预览文件
     *
     * @param invoice 待开发票（sim_vatinvoice）
     * @return 预览控件参数
     */
    public Map<String, Object> getCustomControlParam(DynamicObject invoice) {
        Map<String, Object> customControlParam = new HashMap<>(8);
        // A blank order number is replaced by a batch number from UUID; order number X gives the
        // file name "X_preview.html".
        String name = StringUtils.isNotBlank(invoice.getString("orderno")) ? invoice.getString("orderno") : UUID.getBatchNumber();
        buildPreviewResponse(customControlParam, buildInvoicePreview(invoice), name + "_preview.html");
        return customControlParam;
    }

    /**
     * 预览文件放入临时文件缓存，并填入预览控件参数
     *
     * @param customControlParam 预览控件参数
     * @param bytes              文件内容
     * @param fileName           文件名
     */
    public void buildPreviewResponse(Map<String, Object> customControlParam, byte[] bytes, String fileName) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(bytes), TEMP_FILE_TIMEOUT);
        // fileType is the text after the last dot: "a.b.html" gives "html", and a name without a
        // dot gives an empty type.
        int dot = fileName.lastIndexOf('.');
        customControlParam.put("url", url);
        customControlParam.put("fileName", fileName);
        customControlParam.put("fileType", dot < 0 ? "" : fileName.substring(dot + 1));
        // size is the byte length of the stored content, not its character count.
        customControlParam.put("size", bytes.length);
    }

    /**
     * 登记临时预览文件（文件名 - 文件服务路径）
     *
     * @param fileName 文件名
     * @param path     文件服务中的完整路径
     * @param bytes    文件内容
     */
    public void addTempFilePrivewRecord(String fileName, String path, byte[] bytes) {
        // The record is kept for TEMP_FILE_TIMEOUT seconds, the same lifetime as the preview file.
        CacheHelper.put(TEMP_FILE_RECORD_PREFIX + fileName, path, TEMP_FILE_TIMEOUT);
    }

    private byte[] buildInvoicePreview(DynamicObject invoice) {
        StringBuilder html = new StringBuilder(1024);
        html.append("<html><head><meta charset=\"UTF-8\"></head><body>");
        // The heading is the description of the invoicetype code, escaped like every value cell.
        html.append("<h3>").append(escape(InvoiceType.getDescription(invoice.getString("invoicetype")))).append("</h3>");
        html.append("<table border=\"1\" cellspacing=\"0\">");
        row(html, "购买方名称", invoice.getString("buyername"));
        row(html, "购买方税号", invoice.getString("buyertaxno"));
        row(html, "销售方名称", invoice.getString("salername"));
        row(html, "销售方税号", invoice.getString("salertaxno"));
        html.append("</table><table border=\"1\" cellspacing=\"0\"><tr>");
        // The column titles are fixed literals and are appended without escaping; only data values
        // pass through cell and escape.
        for (String title : new String[]{"项目名称", "规格型号", "单位", "数量", "单价", "金额", "税率", "税额"}) {
            html.append("<th>").append(title).append("</th>");
        }
        html.append("</tr>");
        // One table row per items entry, in entry order, with eight cells matching the eight
        // titles.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            html.append("<tr>");
            cell(html, item.getString("goodsname"));
            cell(html, item.getString("specification"));
            cell(html, item.getString("unit"));
            cell(html, plain(item.getBigDecimal("num")));
            cell(html, plain(item.getBigDecimal("unitprice")));
            cell(html, plain(item.getBigDecimal("amount")));
            // taxrate is printed as stored, while the amounts go through plain.
            cell(html, item.getString("taxrate"));
            cell(html, plain(item.getBigDecimal("tax")));
            html.append("</tr>");
        }
        html.append("</table><table border=\"1\" cellspacing=\"0\">");
        row(html, "合计金额", plain(invoice.getBigDecimal("invoiceamount")));
        row(html, "合计税额", plain(invoice.getBigDecimal("totaltax")));
        row(html, "价税合计", plain(invoice.getBigDecimal("totalamount")));
        row(html, "备注", invoice.getString("remark"));
        html.append("</table></body></html>");
        // The bytes are encoded in UTF-8 to match the charset declared in the page head.
        return html.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void row(StringBuilder html, String title, String value) {
        html.append("<tr><th>").append(title).append("</th>");
        cell(html, value);
        html.append("</tr>");
    }

    private static void cell(StringBuilder html, String value) {
        html.append("<td>").append(escape(value)).append("</td>");
    }

    private static String plain(BigDecimal value) {
        // Trailing zeros are dropped and scientific notation avoided: 12.500 prints "12.5", 1E+2
        // prints "100", and null prints an empty cell.
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // & is replaced first so the entities produced by the later replacements are not escaped a
        // second time; single quotes are left unchanged.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
