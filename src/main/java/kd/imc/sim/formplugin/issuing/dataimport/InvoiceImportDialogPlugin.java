/*
 * Reads the first sheet of an uploaded workbook, matches its columns to invoice fields by header
 * text, and turns each data row into a map of trimmed strings. InvoiceImportDialogUtil then
 * formats the rows and checks them against invoices already stored under the seller tax number
 * from VehicleImportHelper. The rows are grouped by invoice code plus number into sim_vatinvoice
 * objects with item entries, and each invoice is checked again. The invoices are saved in one call
 * only if every check passes; otherwise the collected errors are shown and nothing is saved.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.formplugin.invoicebatch.InvoiceBatchFileImportUtil;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;
import kd.imc.sim.formplugin.issuing.util.InvoiceImportDialogUtil;

/**
 * 发票导入弹窗（sim_invoice_import）：读取上传的 Excel（fileurl），按列标题对应字段，
 * 转换和校验后按发票代码号码组成发票保存；有错误时不保存，提示各行的错误信息
 */
public class InvoiceImportDialogPlugin extends AbstractFormPlugin {

    /**
     * 导入模板：字段 -> 列标题
     */
    private static final String[][] COLUMNS = {{"invoicecode", "发票代码"}, {"invoiceno", "发票号码"},
            {"issuetype", "开票类型"}, {"invoicestatus", "发票状态"}, {"invoicetype", "发票种类"},
            {"taxedtype", "征税方式"}, {"invoicecopy", "发票联次"}, {"salertaxno", "销方税号"},
            {"buyername", "购方名称"}, {"buyertaxno", "购方税号"}, {"buyeraddr", "购方地址电话"},
            {"buyerbank", "购方银行账号"}, {"buyeremail", "购方邮箱"}, {"deduction", "扣除额"},
            {"originalinvoicecode", "原发票代码"}, {"originalinvoiceno", "原发票号码"},
            {"invoiceamount", "合计金额"}, {"totaltax", "合计税额"}, {"totalamount", "价税合计"},
            {"rowtype", "行性质"}, {"goodscode", "税收分类编码"}, {"goodsname", "开票项名称"},
            {"specification", "规格型号"}, {"unit", "单位"}, {"num", "数量"}, {"unitprice", "单价"},
            {"amount", "金额"}, {"taxrate", "税率"}, {"tax", "税额"}, {"taxpremark", "优惠政策标识"},
            {"zzstsgl", "优惠政策内容"}};

    /**
     * Header fields copied unchanged from the first row of each invoice group; each of them is
     * also a template column in COLUMNS.
     */
    private static final String[] HEADER_KEYS = {"invoicecode", "invoiceno", "issuetype", "invoicestatus",
            "invoicetype", "taxedtype", "invoicecopy", "salertaxno", "buyername", "buyertaxno", "buyeraddr",
            "buyerbank", "buyeremail", "originalinvoicecode", "originalinvoiceno"};

    /**
     * Header amounts go through toDecimal, so a blank cell becomes null.
     */
    private static final String[] HEADER_AMOUNT_KEYS = {"deduction", "invoiceamount", "totaltax", "totalamount"};

    /**
     * Item text fields copied from every row of the group. simplegoodsname and zerotaxmark are not
     * in COLUMNS, so reading the sheet alone does not put them in the row map.
     */
    private static final String[] ITEM_KEYS = {"rowtype", "goodscode", "goodsname", "simplegoodsname",
            "specification", "unit", "taxrate", "taxpremark", "zzstsgl", "zerotaxmark"};

    /**
     * Item amounts are converted like the header amounts; amount and tax also produce the line's
     * taxamount.
     */
    private static final String[] ITEM_AMOUNT_KEYS = {"num", "unitprice", "amount", "tax"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String url = (String) getModel().getValue("fileurl");
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("请上传导入文件。", "InvoiceImportDialogPlugin_0", "imc-sim-service"));
        }
        // try-with-resources closes both the stream and the workbook. Any IOException while
        // fetching or parsing is rethrown as a business exception carrying its message. Only sheet
        // 0 is read.
        try (InputStream in = new URL(url).openStream(); Workbook workbook = WorkbookFactory.create(in)) {
            importSheet(workbook.getSheetAt(0));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void importSheet(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        // Inverts COLUMNS into title -> field, so header cells can be looked up by their text.
        Map<String, String> titleKeys = new HashMap<>(COLUMNS.length);
        for (String[] column : COLUMNS) {
            titleKeys.put(column[1], column[0]);
        }
        Map<String, FileField> fieldMap = new HashMap<>(COLUMNS.length);
        // Row 0 must hold the headers. Cells whose trimmed text matches no template title are
        // ignored, and a template column absent from the sheet has no fieldMap entry. If two cells
        // carry the same title, the later one wins.
        for (Cell cell : sheet.getRow(0)) {
            String key = titleKeys.get(formatter.formatCellValue(cell).trim());
            if (key != null) {
                fieldMap.put(key, new FileField(key, formatter.formatCellValue(cell).trim(), cell.getColumnIndex()));
            }
        }
        LinkedList<Map<String, Object>> list = new LinkedList<>();
        // getLastRowNum is zero-based and inclusive, so headers plus three data rows give i =
        // 1..3. Rows that do not exist at all are skipped.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            Map<String, Object> rowMap = new HashMap<>(COLUMNS.length + 1);
            for (String[] column : COLUMNS) {
                FileField field = fieldMap.get(column[0]);
                // A missing column gives "" rather than null, so every template key is present in
                // each row map. DataFormatter also formats an absent cell as an empty string.
                rowMap.put(column[0], field == null ? "" : formatter.formatCellValue(row.getCell(field.getIndex())).trim());
            }
            // The POI row travels with the data so the later checks can be given it.
            rowMap.put("row", row);
            list.add(rowMap);
        }

        InvoiceImportDialogUtil.formatExcelData(list);
        String saleTaxNo = VehicleImportHelper.getCurrentOrgTaxNo();
        ArrayList<String> codeNoList = new ArrayList<>(8);
        // Collects code+number strings of invoices already stored for this seller tax number; code
        // "A" and number "1" become "A1". The list is passed to the base check.
        for (DynamicObject invoice : QueryServiceHelper.query("sim_vatinvoice", "invoicecode,invoiceno",
                new QFilter("salertaxno", "=", saleTaxNo).toArray())) {
            codeNoList.add(invoice.getString("invoicecode") + invoice.getString("invoiceno"));
        }
        Map<String, String> errMap = new LinkedHashMap<>(8);
        // The check fills pass and errMap. errMap keeps insertion order, so messages appear in the
        // order errors were added.
        boolean pass = InvoiceImportDialogUtil.invoiceBaseCheck(list, fieldMap, codeNoList, new HashMap<>(4), saleTaxNo, errMap);

        // 同一发票代码号码的行为一张发票的明细
        Map<String, List<Map<String, Object>>> invoiceRows = new LinkedHashMap<>(8);
        for (Map<String, Object> rowMap : list) {
            // The grouping key joins code and number with no separator. LinkedHashMap keeps
            // invoices in order of first appearance, and rows of one invoice need not be adjacent
            // in the sheet.
            invoiceRows.computeIfAbsent(rowMap.get("invoicecode") + "" + rowMap.get("invoiceno"), k -> new ArrayList<>(4)).add(rowMap);
        }
        List<DynamicObject> invoices = new ArrayList<>(invoiceRows.size());
        for (List<Map<String, Object>> rows : invoiceRows.values()) {
            DynamicObject invoice = createInvoice(rows);
            // The check is written before && pass so it runs for every invoice and records its
            // errors even after an earlier failure. It receives the first row of the group.
            pass = InvoiceImportDialogUtil.checkDetailAndCount(invoice, fieldMap, (Row) rows.get(0).get("row"), errMap) && pass;
            invoices.add(invoice);
        }
        // Any failure anywhere aborts the whole import, and the invoices built so far are
        // discarded.
        if (!pass) {
            List<String> messages = new ArrayList<>(errMap.size());
            for (Map.Entry<String, String> err : errMap.entrySet()) {
                // The part of each error key before KEY_SEPARATOR is shown as the row label; a key
                // starting with "5" yields a message for row 5.
                messages.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "InvoiceImportDialogPlugin_2", "imc-sim-service"),
                        err.getKey().split(InvoiceBatchFileImportUtil.KEY_SEPARATOR)[0], err.getValue()));
            }
            getView().showErrorNotification(String.join("\n", messages));
            return;
        }
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(String.format(ResManager.loadKDString("成功导入%s张发票。",
                "InvoiceImportDialogPlugin_1", "imc-sim-service"), invoices.size()));
    }

    private static DynamicObject createInvoice(List<Map<String, Object>> rows) {
        // Header data comes only from the first row of the group, so different header values on
        // later rows of the same invoice are ignored.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        Map<String, Object> first = rows.get(0);
        for (String key : HEADER_KEYS) {
            invoice.set(key, first.get(key));
        }
        for (String key : HEADER_AMOUNT_KEYS) {
            invoice.set(key, toDecimal(first.get(key)));
        }
        // Every imported invoice is marked issued OK, gets the fixed buyertype "8", a fresh batch
        // number as billno, and the current time as createtime.
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        // 数据来源：excel导入
        invoice.set("orgid", RequestContext.get().getOrgId());
        invoice.set("billno", UUID.getBatchNumber());
        invoice.set("buyertype", "8");
        invoice.set("createtime", new Date());
        // 模板无数电票号列，按平台文本字段的缺省值置空
        invoice.set("alletaxinvoiceno", "");
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (Map<String, Object> rowMap : rows) {
            DynamicObject item = items.addNew();
            // seq is 1-based: addNew has already grown the collection, so the first item gets 1.
            item.set("seq", items.size());
            for (String key : ITEM_KEYS) {
                item.set(key, rowMap.get(key));
            }
            for (String key : ITEM_AMOUNT_KEYS) {
                item.set(key, toDecimal(rowMap.get(key)));
            }
            // taxamount = amount + tax, so 100.00 and 13.00 give 113.00.
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
        }
        return invoice;
    }

    private static BigDecimal toDecimal(Object value) {
        try {
            // Blank values give null, and text that is not a number, such as "abc", also gives
            // null instead of throwing.
            return StringUtils.isBlank(value) ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            // 非数字的金额已由导入校验记为行错误，该发票不会保存
            return null;
        }
    }
}
