/*
 * Turns issued invoices into the result map shown on the workbench issue tab. parseIds accepts ids
 * as a JSON array or as comma-separated text. getInvObjsByInvId loads full invoices from those
 * ids, and buildIssuesResult summarises invoices already loaded. buildWorkBenchReverseIssuesResult
 * first maps reissue bills to invoices through the relation entity, then queries only the result
 * fields. Both builders use the same map keys and the same counting rule.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 工作台开票结果：按发票id加载发票，按单据构建开票结果
 */
public class BillIssueResultTabCustomEventUtil {

    /**
     * 开票结果展示的发票字段
     */
    private static final String RESULT_FIELDS = String.join(",", "id", "billno", "invoicecode", "invoiceno",
            "invoicetype", "issuestatus", "invoicestatus", "buyername", "invoiceamount", "totaltax", "totalamount", "issuetime",
            "result", "jqbh");

    private BillIssueResultTabCustomEventUtil() {
    }

    /**
     * 按发票id加载发票（全部字段）
     *
     * @param invIds 发票id：JSON 数组（如 [1,2]）或逗号分隔
     * @return 发票，无id时为空数组
     */
    public static DynamicObject[] getInvObjsByInvId(String invIds) {
        List<Long> ids = parseIds(invIds);
        // An empty id list returns at once, so no query runs with an empty in filter.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Loads every property of sim_vatinvoice, not only the fields listed in RESULT_FIELDS.
        return BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("id", "in", ids).toArray());
    }

    /**
     * 逆向工作台重开单的开票结果：按单据与发票关系（sim_bill_inv_relation）查出重开单开具的发票，
     * 返回发票列表（result，带来源单据编号 sbillno）、发票数量（invoicecount）、开具成功与失败数量
     * （successcount、failcount）及是否全部开具完成（isComplete：开具成功或失败的数量等于发票数量）
     *
     * @param billIds 重开单id：JSON 数组或逗号分隔
     * @return 开票结果
     */
    public static Map<String, Object> buildWorkBenchReverseIssuesResult(String billIds) {
        List<Long> ids = parseIds(billIds);
        Map<String, Object> resultMap = new HashMap<>(8);
        List<Map<String, Object>> invoiceList = new ArrayList<>(ids.size());
        int successCount = 0;
        int failCount = 0;
        if (!ids.isEmpty()) {
            // Relations whose source is one of the given bills provide the invoice id in tbillid
            // and the source bill number in sbillno.
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation",
                    String.join(",", "sbillid", "sbillno", "tbillid"), new QFilter("sbillid", "in", ids).toArray());
            // 发票id -> 来源单据编号
            Map<Long, Set<String>> invoice2BillNos = new LinkedHashMap<>(relations.size());
            for (DynamicObject relation : relations) {
                // Groups bill numbers by invoice id. The set drops repeats and keeps first-seen
                // order, so invoice 9 linked to B1 twice and B2 once yields B1,B2.
                invoice2BillNos.computeIfAbsent(relation.getLong("tbillid"), k -> new LinkedHashSet<>(2))
                        .add(relation.getString("sbillno"));
            }
            if (!invoice2BillNos.isEmpty()) {
                // Queries only invoices found in the relations, sorted by id, so the result list
                // follows id order.
                DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", RESULT_FIELDS,
                        new QFilter("id", "in", new ArrayList<>(invoice2BillNos.keySet())).toArray(), "id");
                for (DynamicObject invoice : invoices) {
                    Map<String, Object> invoiceMap = new LinkedHashMap<>(16);
                    for (String field : RESULT_FIELDS.split(",")) {
                        invoiceMap.put(field, invoice.get(field));
                    }
                    // Overwrites the id copied by the loop with its text form, so 123 becomes
                    // "123".
                    invoiceMap.put("id", String.valueOf(invoice.getLong("id")));
                    // Every invoice queried here came from the relation map's keys, so the lookup
                    // finds that invoice's bill numbers and joins them with commas.
                    invoiceMap.put("sbillno", String.join(",", invoice2BillNos.get(invoice.getLong("id"))));
                    String issueStatus = invoice.getString("issuestatus");
                    // Statuses other than ok and failed count toward neither total, so they keep
                    // isComplete false.
                    if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                        successCount++;
                    } else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                        failCount++;
                    }
                    invoiceList.add(invoiceMap);
                }
            }
        }
        resultMap.put("result", invoiceList);
        resultMap.put("invoicecount", invoiceList.size());
        resultMap.put("successcount", successCount);
        resultMap.put("failcount", failCount);
        // isComplete compares the counted outcomes with the invoice total. Three invoices with 2
        // ok and 1 failed are complete, while 2 ok and 1 with another status are not. No invoices
        // gives 0 == 0, which is true.
        resultMap.put("isComplete", successCount + failCount == invoiceList.size());
        return resultMap;
    }

    /**
     * 发票的开票结果：发票列表（result）、发票数量（invoicecount）、开具成功与失败数量（successcount、failcount）
     * 及是否全部开具完成（isComplete）
     *
     * @param invoices 发票
     * @return 开票结果
     */
    public static Map<String, Object> buildIssuesResult(DynamicObject[] invoices) {
        // A null array is treated as empty, giving zero counts and isComplete true.
        List<Map<String, Object>> invoiceList = new ArrayList<>(invoices == null ? 0 : invoices.length);
        int successCount = 0;
        int failCount = 0;
        if (invoices != null) {
            for (DynamicObject invoice : invoices) {
                Map<String, Object> invoiceMap = new LinkedHashMap<>(16);
                for (String field : RESULT_FIELDS.split(",")) {
                    invoiceMap.put(field, invoice.get(field));
                }
                // As in the reverse builder, the id is replaced by its text form after the field
                // copy.
                invoiceMap.put("id", String.valueOf(invoice.getLong("id")));
                String issueStatus = invoice.getString("issuestatus");
                if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                    successCount++;
                } else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    failCount++;
                }
                invoiceList.add(invoiceMap);
            }
        }
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("result", invoiceList);
        resultMap.put("invoicecount", invoiceList.size());
        resultMap.put("successcount", successCount);
        resultMap.put("failcount", failCount);
        resultMap.put("isComplete", successCount + failCount == invoiceList.size());
        return resultMap;
    }

    private static List<Long> parseIds(String ids) {
        List<Long> idList = new ArrayList<>(4);
        // Null or blank text gives an empty list.
        if (StringUtils.isBlank(ids)) {
            return idList;
        }
        String text = ids.trim();
        // Text starting with [ is parsed as JSON, so [1,"2"] gives 1 and 2. Null or blank elements
        // are skipped.
        if (text.startsWith("[")) {
            for (Object id : JSONArray.parseArray(text)) {
                if (id != null && StringUtils.isNotBlank(id.toString())) {
                    idList.add(Long.parseLong(id.toString().trim()));
                }
            }
            return idList;
        }
        // Otherwise the text is split on commas and blank parts are skipped, so "1, ,3" gives 1
        // and 3. A part that is not a number throws NumberFormatException.
        for (String id : text.split(",")) {
            if (StringUtils.isNotBlank(id)) {
                idList.add(Long.parseLong(id.trim()));
            }
        }
        return idList;
    }
}
