/*
 * Gathers, for one or more original bills, every related output document and shows them as rows of
 * the "entryentity" grid of a form model, followed by summary text. The documents are write-back
 * invoices from sim_bill_add_invoice, plus invoices, red info records and red confirm bills linked
 * directly through sim_bill_inv_relation or indirectly through match-bill relations.
 * showRelateInvoicesEntry drives the whole path: it builds one ConfrimBillInvoiceDTO per document,
 * then fillInEntryEntity writes the rows and returns counts and rounded totals as strings. The
 * three show methods open a red info, red confirm bill or invoice in view mode from a calling
 * plugin. All members are static and no state is kept between calls.
 */
package kd.imc.sim.formplugin.bill.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillIssueStatus;
import kd.imc.sim.common.constant.InvoiceSource;
import kd.imc.sim.common.dto.bill.ConfrimBillInvoiceDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OriginalBillRelateInvoicesHelper {

    /**
     * Precondition: the string form of every key in originalPks must parse as a long, or a
     * NumberFormatException is thrown before any query runs. The method only appends rows to the
     * model's grid and sets four header fields; it does not remove rows already in the grid.
     */
    public static void showRelateInvoicesEntry(Object[] originalPks, IDataModel model) {

        // Turns each key into a Long so the IN filters compare against numeric ids, for example
        // "1001" becomes 1001L. The reassigned array is what every later query receives.
        originalPks = Arrays.stream(originalPks).map(pk -> Long.parseLong(String.valueOf(pk))).toArray();

        // Write-back DTOs are added first, so they take the first rows of the grid, ahead of
        // documents found through relations.
        List<ConfrimBillInvoiceDTO> list = new ArrayList<>(queryWriteBackInvoice(originalPks));

        // 查询所有关联的单据与发票关系
        DynamicObjectCollection relations = ImcQueryServiceHelper.queryDistinctCollection("sim_bill_inv_relation",
                String.join(",", "ttable", "tbillid"),
                "sbillid",
                Arrays.asList(originalPks));
        // 通过匹配获取关联的发票pk
        relations.addAll(addMatchRelations(originalPks));

        // Sets drop duplicate target ids, so a document linked both directly and through matching
        // is loaded and listed only once.
        Set<Long> invoiceIds = new HashSet<>();
        Set<Long> redInfoIds = new HashSet<>();
        Set<Long> redConfirmIds = new HashSet<>();
        for (DynamicObject relation : relations) {
            String tableName = relation.getString("ttable");
            long tBillId = relation.getLong("tbillid");
            // Relation rows whose ttable names any other table are ignored and produce no grid
            // row.
            if ("sim_vatinvoice".equals(tableName)) {
                // 发票
                invoiceIds.add(tBillId);
            } else if ("sim_red_info".equals(tableName)) {
                // 红字信息表
                redInfoIds.add(tBillId);
            } else if ("sim_red_confirm_bill".equals(tableName)) {
                redConfirmIds.add(tBillId);
            }
        }
        if (CollectionUtils.isNotEmpty(invoiceIds)) {
            // 查询所有发票信息
            QFilter qFilter = new QFilter("id", QCP.in, invoiceIds).and("issuestatus", QCP.equals, IssueStatusEnum.ok.getCode());

            // The filter admits only invoices whose issuestatus equals the ok code, so linked
            // invoices in any other issue state never appear in the grid.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), qFilter.toArray());
            list.addAll(createDtoFromInvoice(invoices));
        }
        if (CollectionUtils.isNotEmpty(redInfoIds)) {
            // 查询所有红信息信息
            QFilter qFilter = new QFilter("id", QCP.in, redInfoIds);

            // Red info and red confirm bills, unlike invoices, are loaded with no status filter.
            DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info"), qFilter.toArray());
            list.addAll(createDtoFromRedInfo(redInfos));
        }
        if (CollectionUtils.isNotEmpty(redConfirmIds)) {
            // 查询所有红字确认信息
            QFilter qFilter = new QFilter("id", QCP.in, redConfirmIds);

            DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), qFilter.toArray());
            list.addAll(createDtoFromRedConfirmBill(redConfirmBills));
        }
        // These defaults are used only when no DTO was built, so the summary then reads "0/0". The
        // three amount keys are absent in that case, which is why the lines below fall back to
        // "0.00".
        Map<String, String> skipInfo = new HashMap<>();
        skipInfo.put("issuedNum","0");
        skipInfo.put("totalNum","0");
        if (!CollectionUtils.isEmpty(list)) {
            skipInfo = fillInEntryEntity(model, list);
        }
        String issuedNum = skipInfo.get("issuedNum");
        String totalNum = skipInfo.get("totalNum");
        String invoiceAmount = null == skipInfo.get("invoiceAmount") ? "0.00" : skipInfo.get("invoiceAmount");
        String totalTax = null == skipInfo.get("totalTax") ? "0.00" : skipInfo.get("totalTax");
        String totalAmount = null == skipInfo.get("totalAmount") ? "0.00" : skipInfo.get("totalAmount");
        model.setValue("description", ResManager.loadKDString("已开发票/发票总数:", "OriginalBillRelateInvoicesHelper_0", "imc-sim-service"));
        model.setValue("billdescription", issuedNum + "/" + totalNum);
        model.setValue("description1", ResManager.loadKDString("已开发票合计:", "OriginalBillRelateInvoicesHelper_1", "imc-sim-service"));
        // With totals of 150.00, 19.50 and 169.50, the second summary line shows those three
        // numbers in order as invoice amount, tax and total.
        model.setValue("billdescription1", String.format(ResManager.loadKDString("发票金额：%1$s   发票税额：%2$s   价税合计：%3$s", "OriginalBillRelateInvoicesHelper_2", "imc-sim-service"), invoiceAmount, totalTax, totalAmount));

    }

    /**
     * Follows a two-hop link. The original bill ids are first mapped to match bill ids through
     * sim_matchbill_relation, and those match bill ids are then mapped to target documents through
     * sim_match_inv_relation. When no match bill exists, it returns an empty collection without
     * running the second query.
     */
    private static DynamicObjectCollection addMatchRelations(Object[] originalPks) {
        DynamicObjectCollection billRelation = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
                "tbillid",
                "sbillid",
                Arrays.asList(originalPks));
        if (CollectionUtils.isEmpty(billRelation)) {
            return new DynamicObjectCollection();
        }
        return ImcQueryServiceHelper.queryDistinctCollection("sim_match_inv_relation",
                String.join(",", "tbillid", "ttable"),
                "sbillid",
                billRelation.stream().map(relation->relation.get("tbillid")).distinct().collect(Collectors.toList()));
    }

    /**
     * Builds one TYPE_REDINFO DTO per red info. When the red info has an invoice number, the red
     * invoice is looked up by code and number, and a separate invoice DTO for it is added before
     * the red info DTO. A red info with an issued invoice therefore yields two grid rows, and only
     * the invoice row counts toward the amount totals.
     */
    private static List<ConfrimBillInvoiceDTO> createDtoFromRedInfo(DynamicObject[] redInfos) {
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>(redInfos.length);
        for (DynamicObject redInfo : redInfos) {
            ConfrimBillInvoiceDTO dto = new ConfrimBillInvoiceDTO();
            dto.setInvoiceCode(redInfo.getString("invoicecode"));
            dto.setInvoiceNo(redInfo.getString("invoiceno"));
            if (StringUtils.isNotBlank(redInfo.getString("invoiceno"))) {
                dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
                QFilter invoiceFilter = InvoiceUtils.getInvoiceFilter(redInfo.getString("invoicecode"), redInfo.getString("invoiceno"));
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), invoiceFilter.toArray());
                if (invoice != null) {
                    result.addAll(createDtoFromInvoice(new DynamicObject[]{invoice}));
                    dto.setInvoiceStatus(invoice.getString("invoicestatus"));
                    dto.setIssuetime(invoice.getDate("issuetime"));
                }
            } else {
                dto.setBillIssueStatus(BillIssueStatus.NOT_ISSUE);
            }
            // This runs after the invoice lookup, so the DTO always carries the red info's own
            // issue time, even when a matching invoice was found.
            dto.setIssuetime(redInfo.getDate("issuetime"));
            dto.setTotalAmount(redInfo.getBigDecimal("totalamount"));
            dto.setTotalTax(redInfo.getBigDecimal("totaltax"));
            dto.setInvoiceAmount(redInfo.getBigDecimal("invoiceamount"));
            dto.setInvoiceType(redInfo.getString("invoicetype"));
            dto.setIssueBillNo(redInfo.getString("billno"));
            dto.setBatchOrInfoId(redInfo.getPkValue());
            dto.setType(ConfrimBillInvoiceDTO.TYPE_REDINFO);
            dto.setSource(redInfo.getString("infosource"));
            dto.setInvoiceSource(InvoiceSource.RED_INFO);
            result.add(dto);
        }
        return result;
    }

    /**
     * Works like the red info mapping, but the invoice lookup uses the invoice number with an
     * empty code, and the DTO is marked InvoiceSource.RED_CONFIRM. Because of that mark,
     * fillInEntryEntity never counts the red confirm row as issued, although the invoice DTO added
     * beside it can be counted.
     */
    private static List<ConfrimBillInvoiceDTO> createDtoFromRedConfirmBill(DynamicObject[] redConfirmBills) {
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>(redConfirmBills.length);
        for (DynamicObject redConfirmBill : redConfirmBills) {
            ConfrimBillInvoiceDTO dto = new ConfrimBillInvoiceDTO();
            dto.setInvoiceNo(redConfirmBill.getString("invoiceno"));
            if (StringUtils.isNotBlank(redConfirmBill.getString("invoiceno"))) {
                dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
                QFilter invoiceFilter = InvoiceUtils.getInvoiceFilter("", redConfirmBill.getString("invoiceno"));
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), invoiceFilter.toArray());
                if (invoice != null) {
                    result.addAll(createDtoFromInvoice(new DynamicObject[]{invoice}));
                    dto.setInvoiceStatus(invoice.getString("invoicestatus"));
                    dto.setIssuetime(invoice.getDate("issuetime"));
                }
            } else {
                dto.setBillIssueStatus(BillIssueStatus.NOT_ISSUE);
            }
            dto.setTotalAmount(redConfirmBill.getBigDecimal("totalamount"));
            dto.setTotalTax(redConfirmBill.getBigDecimal("totaltax"));
            dto.setInvoiceAmount(redConfirmBill.getBigDecimal("invoiceamount"));
            dto.setInvoiceType(redConfirmBill.getString("invoicetype"));
            dto.setIssueBillNo(redConfirmBill.getString("billno"));
            dto.setBatchOrInfoId(redConfirmBill.getPkValue());
            dto.setType(ConfrimBillInvoiceDTO.TYPE_REDCONFIRMBILL);
            dto.setSource(redConfirmBill.getString("source"));
            dto.setInvoiceSource(InvoiceSource.RED_CONFIRM);
            result.add(dto);
        }
        return result;
    }

    /**
     * Maps each invoice to a TYPE_INVOICE DTO marked ISSUE_SUCCESS, so every row built here adds
     * to the amount totals in fillInEntryEntity. The source field is taken from buyertype.
     */
    private static List<ConfrimBillInvoiceDTO> createDtoFromInvoice(DynamicObject[] invoices) {
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            ConfrimBillInvoiceDTO dto = new ConfrimBillInvoiceDTO();
            dto.setInvoiceCode(invoice.getString("invoicecode"));
            dto.setInvoiceNo(invoice.getString("invoiceno"));
            dto.setInvoiceStatus(invoice.getString("invoicestatus"));
            dto.setIssuetime(invoice.getDate("issuetime"));
            dto.setTotalAmount(invoice.getBigDecimal("totalamount"));
            dto.setTotalTax(invoice.getBigDecimal("totaltax"));
            dto.setInvoiceAmount(invoice.getBigDecimal("invoiceamount"));
            dto.setType(ConfrimBillInvoiceDTO.TYPE_INVOICE);
            dto.setInvoiceType(invoice.getString("invoicetype"));
            dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
            dto.setIssueBillNo(invoice.getString("billno"));
            dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
            dto.setBatchOrInfoId(invoice.getPkValue());
            dto.setType(ConfrimBillInvoiceDTO.TYPE_INVOICE);
            dto.setSource(invoice.getString("buyertype"));
            result.add(dto);
        }

        return result;
    }

    /**
     * 查询回写到原始单据的发票信息，按发票代码+号码合并金额
     */
    private static List<ConfrimBillInvoiceDTO> queryWriteBackInvoice(Object[] originalPks) {
        // Only add-invoice rows whose originalbillid is among the given keys and that pass
        // BillHelper.notCancelFilter are read.
        QFilter filter = new QFilter("originalbillid", QCP.in, originalPks).and(BillHelper.notCancelFilter());
        DynamicObject[] addInvoices = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", true), filter.toArray());
        List<ConfrimBillInvoiceDTO> result = new ArrayList<>();
        if (addInvoices.length == 0) {
            return result;
        }

        Map<String, ConfrimBillInvoiceDTO> invoiceDTOMap = new HashMap<>();
        Map<String, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject addInvoice : addInvoices) {
            String invoiceCode = addInvoice.getString("invoicecode");
            String invoiceNo = addInvoice.getString("invoiceno");
            // Rows with the same code and number merge into one DTO. The first such row supplies
            // the descriptive fields: type, issue time, status, serial number and bill number.
            String key = invoiceCode + invoiceNo;
            ConfrimBillInvoiceDTO dto = invoiceDTOMap.get(key);
            if (dto == null) {
                dto = new ConfrimBillInvoiceDTO();
                result.add(dto);

                // Amounts start at zero so that the additions below can run for the first row as
                // well as for later ones.
                dto.setTotalTax(BigDecimal.ZERO);
                dto.setTotalAmount(BigDecimal.ZERO);
                dto.setInvoiceAmount(BigDecimal.ZERO);
                invoiceDTOMap.put(key, dto);
                dto.setInvoiceType(addInvoice.getString("invoicetype"));
                dto.setIssuetime(addInvoice.getDate("issuetime"));
                dto.setInvoiceCode(addInvoice.getString("invoicecode"));
                dto.setInvoiceNo(addInvoice.getString("invoiceno"));
                dto.setBillIssueStatus(BillIssueStatus.ISSUE_SUCCESS);
                dto.setType(ConfrimBillInvoiceDTO.TYPE_INVOICE);
                // The DTO is new here, so its status is still blank. setInvoiceStatus then fills
                // it from the linked invoice or sets "0".
                setInvoiceStatus(invoiceMap, addInvoice, dto);
                dto.setWriteBackSerialNo(addInvoice.getString("serialno"));
                dto.setIssueBillNo(addInvoice.getString("billno"));
            }
            // Adds the row's amounts to the merged DTO, and its total is taken as tax plus amount.
            // For example, rows (amount 100, tax 13) and (amount 50, tax 6.5) with one code and
            // number give amount 150, tax 19.5 and total 169.5.
            dto.setTotalTax(dto.getTotalTax().add(addInvoice.getBigDecimal("totaltax")));
            dto.setInvoiceAmount(dto.getInvoiceAmount().add(addInvoice.getBigDecimal("invoiceamount")));
            BigDecimal addTotalAmount = addInvoice.getBigDecimal("totaltax")
                    .add(addInvoice.getBigDecimal("invoiceamount"));
            dto.setTotalAmount(dto.getTotalAmount().add(addTotalAmount));
        }
        return result;
    }

    /**
     * Sets the DTO status to "0" when the add-invoice row has a blank invoiceid. Otherwise, while
     * the status is still blank, it reads the status from invoiceMap, which caches invoices
     * already loaded during this one queryWriteBackInvoice call. On a cache miss it loads only id
     * and invoicestatus and stores the result in the cache. If no invoice has that id, the status
     * becomes "0". A non-blank invoiceid must be numeric, or Long.parseLong throws.
     */
    private static void setInvoiceStatus(Map<String, DynamicObject> invoiceMap, DynamicObject addInvoice,
                                         ConfrimBillInvoiceDTO dto) {

        String invoicePk = addInvoice.getString("invoiceid");
        if (StringUtils.isBlank(invoicePk)) {
            dto.setInvoiceStatus("0");
            return;
        }
        if (StringUtils.isBlank(dto.getInvoiceStatus())) {
            DynamicObject invoice = invoiceMap.get(invoicePk);
            if (invoice != null) {
                dto.setInvoiceStatus(invoice.getString("invoicestatus"));
            } else {
                DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice", "id,invoicestatus", new QFilter("id", QCP.equals, Long.parseLong(invoicePk)).toArray());
                if (invoiceArray.length > 0) {
                    dto.setInvoiceStatus(invoiceArray[0].getString("invoicestatus"));
                    invoiceMap.put(invoicePk, invoiceArray[0]);
                } else {
                    dto.setInvoiceStatus("0");
                }
            }
        }
    }

    /**
     * Appends one grid row per DTO, in list order, and returns the counts and totals as strings.
     * rowindex starts at -1 and rises once per created row, which assumes the grid is empty on
     * entry, so that the n-th new row has index n-1.
     */
    private static Map<String, String> fillInEntryEntity(IDataModel model, List<ConfrimBillInvoiceDTO> dtos) {
        HashMap<String, String> result = new HashMap<>();
        int issuedNum = 0;
        int rowindex = -1;
        int totalNum = 0;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        HashSet<String> billNos = new HashSet<>();
        if (null != dtos && dtos.size() > 0) {
            for (ConfrimBillInvoiceDTO dto : dtos) {
                model.createNewEntryRow("entryentity");
                rowindex++;
                model.setValue("billno", dto.getIssueBillNo(), rowindex);
                // totalNum is the number of distinct issue bill numbers, not the number of rows.
                // For example, DTOs with bill numbers B1, B1 and B2 give 3 rows but a totalNum of
                // 2.
                billNos.add(dto.getIssueBillNo());
                model.setValue("invoicetype", dto.getInvoiceType(), rowindex);
                // Only TYPE_INVOICE rows, meaning write-back and loaded invoices, add to the
                // totals. Red info and red confirm rows are shown in the grid but left out of the
                // sums.
                if (ConfrimBillInvoiceDTO.TYPE_INVOICE.equalsIgnoreCase(dto.getType())) {
                    totalTax = totalTax.add(dto.getTotalTax());
                    totalAmount = totalAmount.add(dto.getTotalAmount());
                    invoiceAmount = invoiceAmount.add(dto.getInvoiceAmount());
                }

                model.setValue("date", dto.getIssuetime(), rowindex);
                model.setValue("issuestatus", dto.getBillIssueStatus().getStatusCode(), rowindex);
                model.setValue("invoiceno", dto.getInvoiceNo(), rowindex);
                // A row counts as issued when it has an invoice number and its invoice source is
                // neither RED_INFO nor RED_CONFIRM.
                if (StringUtils.isNotBlank(dto.getInvoiceNo())
                        && InvoiceSource.RED_INFO != dto.getInvoiceSource()
                        && InvoiceSource.RED_CONFIRM != dto.getInvoiceSource()) {
                    issuedNum++;
                }
                model.setValue("invoiceCode", dto.getInvoiceCode(), rowindex);
                model.setValue("invoiceamount", dto.getInvoiceAmount(), rowindex);
                model.setValue("totalamount", dto.getTotalAmount(), rowindex);
                model.setValue("totaltax", dto.getTotalTax(), rowindex);
                model.setValue("invoicestatus", dto.getInvoiceStatus(), rowindex);
                model.setValue("type", dto.getType(), rowindex);
                model.setValue("writebackno", dto.getWriteBackSerialNo(), rowindex);
                model.setValue("sourceId", dto.getBatchOrInfoId(), rowindex);
            }

        }
        totalNum = billNos.size();
        result.put("issuedNum", String.valueOf(issuedNum));
        result.put("totalNum", String.valueOf(totalNum));
        // Totals are rounded half-up to two places and written without an exponent. For example,
        // 19.505 becomes "19.51" and 150 becomes "150.00".
        result.put("totalTax", totalTax.setScale(2, RoundingMode.HALF_UP).toPlainString());
        result.put("totalAmount", totalAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        result.put("invoiceAmount", invoiceAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        return result;
    }


    /**
     * Opens the red info in a modal view form. The close callback's action id "sim_red_info" lets
     * the calling plugin tell this dialog's close apart from others.
     */
    public static void showRedInfo(Object redInfoPk, AbstractFormPlugin plugin) {
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(redInfoPk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.Modal);
        listParam.setFormId("sim_red_info");
        listParam.setCloseCallBack(new CloseCallBack(plugin, "sim_red_info"));
        //此场景可用来区分从哪里打开红信息
        listParam.setCustomParam("billListHyperLinkClick", "billListHyperLinkClick");
        plugin.getView().showForm(listParam);
    }

    /**
     * Does the same for a red confirm bill, with the action id "sim_red_confirm_bill" and no
     * custom parameter.
     */
    public static void showRedConfirm(Object redConfirmPk, AbstractFormPlugin plugin) {
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(redConfirmPk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.Modal);
        listParam.setFormId("sim_red_confirm_bill");
        listParam.setCloseCallBack(new CloseCallBack(plugin, "sim_red_confirm_bill"));
        plugin.getView().showForm(listParam);
    }

    /**
     * Finds invoices whose number and code both match, then takes the id of the first match. When
     * nothing matches, no form is opened.
     */
    public static void invoiceShow(Object invoiceCode, Object invoiceNo, AbstractFormPlugin plugin) {
        //子表点击发票号码显示view页面
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo).and(new QFilter("invoicecode", "=", invoiceCode));
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice",
                DBUtils.getQueryFields(
                        new String[]{"id", "ofdstatus", "orderno", "salertaxno", "pdffileurl"}),
                filter.toArray());
        if (null != invoiceArray && invoiceArray.length > 0) {
            long invoicePk = invoiceArray[0].getLong("id");
            // The first query reads only a few fields, so the full invoice is loaded again by id
            // before it is handed to InvoiceQueryControl.showInvoiceView.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoicePk, "sim_vatinvoice");
            InvoiceQueryControl.showInvoiceView(plugin, invoice);
        }
    }


}
