/*
 * Turns the split/merge workbench's proposed invoices and the relation data linking original-bill
 * details to invoice details into validated records. processNextStep checks totals, may merge
 * details, rejects or routes negative rows, and sends the result to the custom control after
 * caching the relation JSON under invRelations. json2Array later reads that cached string and
 * passes it to dealWithSpiltInvoiceJson. That method swaps temporary ids for generated ones
 * through handleSplitByDetail and builds sim_vatinvoice objects, merge bills, relation rows and
 * original-bill updates. The page cache value treatmentHadEdit switches both paths between keeping
 * the detail-level relations and rebuilding bill-level ones.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.FilePreviewHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.common.utils.ZeroTaxRateShowHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitWorkBenchMergeHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * Only static helpers; the logger is the only field, so no state is shared between calls except
 * through the form's page cache.
 */
public class BillSplitWorkBenchUtil {

    private static final Log LOGGER = LogFactory.getLog(BillSplitWorkBenchUtil.class);

    /**
     * 获取所选单据的锁
     *
     * @param jsonArs
     * @return boolean
     */
    public static boolean checkLookBillNos(JSONObject jsonArs) {
        JSONArray invBill = jsonArs.getJSONArray("invBill");
        List<String> billNos = Lists.newArrayListWithCapacity(invBill.size());
        // orgid is read only from the first entry, so every selected bill is locked under that one
        // org; an empty invBill array throws here before any lock is requested.
        long org = invBill.getJSONObject(0).getLong("orgid");
        for (int i = 0; i < invBill.size(); i++) {
            JSONObject inv = invBill.getJSONObject(i);
            billNos.add(inv.getString("billno"));
        }
        // The result is whatever BillOperationLockUtil reports for the collected bill numbers,
        // with previewDataSave passed through unchanged.
        return BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"), org);
    }

    /**
     * 手工处理合并json转对象
     *
     * @param jsonArs
     * @return Map<String, List<DynamicObject>>
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin that, JSONObject jsonArs) {
        // Any non-blank cached value counts as edited; a missing or blank value keeps the cached
        // relations and only rewrites their ids.
        boolean treatmentHadEdit = StringUtils.isNotBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "treatmentHadEdit"));
        Map<String, Object> dealMap = dealWithSpiltInvoiceJson(treatmentHadEdit, jsonArs, AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "invRelations"));
        // dealWithSpiltInvoiceJson edits the invoice and relation JSON in place, so these cached
        // copies hold the generated ids and bill numbers rather than the temporary ones sent in.
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetJson", ((JSONObject) dealMap.get("invoices")).toJSONString());
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "resetRelation", ((JSONObject) dealMap.get("invRealtion")).toJSONString());
        // The cast holds because dealWithSpiltInvoiceJson stores a Map<String,
        // List<DynamicObject>> under resultMap.
        return (Map<String, List<DynamicObject>>) dealMap.get("resultMap");
    }

    /**
     * Builds sim_vatinvoice objects from every invoice under every merge bill id. Unless
     * previewDataSave is true, it also checks relation amounts, builds merge bills and relation
     * rows, updates original bills and saves the relations. The mutated invoices and invRealtion
     * JSON are returned along with resultMap.
     */
    public static Map<String, Object> dealWithSpiltInvoiceJson(boolean treatmentHadEdit, JSONObject jsonArs, String invRelationStr) {
        Map<String, Object> reuslt = Maps.newHashMapWithExpectedSize(8);
        JSONObject invoices = jsonArs.getJSONObject("invoices");
        JSONArray originalBills = jsonArs.getJSONArray("invBill");
        JSONObject invRealtion = JSONObject.parseObject(invRelationStr);
        //未手工修改时，只保留关系数据中引用到的原始单据
        if (!treatmentHadEdit) {
            // A bill whose id never appears as an sbillid in any relation is dropped, so it is
            // neither loaded nor updated below; in edited mode all submitted bills are kept
            // because each gets a bill-level relation in handleSplitByDetail.
            originalBills = checkOriginalBillIsUse(originalBills, invRealtion);
        }
        List<DynamicObject> invoiceList = Lists.newArrayListWithCapacity(8);
        AllEBillTabCustomEvent customEvent = new AllEBillTabCustomEvent();
        // One batch value for the whole call; setMegerBillAndRelation uses it as the originbillseq
        // prefix of every merge bill.
        String operateBatch = customEvent.getOperateBatch();
        // Sums each invoice's totaltax after handleSplitByDetail; the sum is computed in both
        // modes but only used by writeBackTaxdeviation when treatmentHadEdit is set.
        BigDecimal invoiceTotalTax = BigDecimal.ZERO;
        for (String mergeBillId : invoices.keySet()) {
            JSONArray invoiceArr = invoices.getJSONArray(mergeBillId);
            JSONArray editedRelationArr = new JSONArray();
            for (Object invoiceObj : invoiceArr) {
                JSONObject invoice = (JSONObject) invoiceObj;
                //设置机器编号
                invoice.put("jqbh", jsonArs.getString("jqbh"));
                invoice.put("terminalno", jsonArs.getString("terminalno"));
                invoice.put("account", jsonArs.getString("currentAccount"));
                // Must run before the JSON is copied into the DynamicObject, because it sets the
                // new id, billno and item ids that the copy then picks up, and re-points the
                // relation JSON to them.
                handleSplitByDetail(treatmentHadEdit, invoice, originalBills, invRealtion, mergeBillId, editedRelationArr);

                invoiceTotalTax = invoiceTotalTax.add(invoice.getBigDecimal("totaltax"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                DynamicObjectUtil.json2DynamicObjectContainItems(invoice, dynamicObject, true);
                // Audit, invoice code and number, issue time and status values that the JSON may
                // carry are cleared; createtime is set to now.
                dynamicObject.set("auditor", 0L);
                dynamicObject.set("auditdate", null);
                dynamicObject.set("invoicecode", "");
                dynamicObject.set("invoiceno", "");
                dynamicObject.set("issuetime", null);
                dynamicObject.set("invoicestatus", "");
                dynamicObject.set("createtime", new Date());
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
                for (DynamicObject item : items) {
                    //处理零税率标识
                    ZeroTaxMarkUtil.handlerZeroTaxMark(item);
                    //处理简易征收标识
                    SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
                }
                invoiceList.add(dynamicObject);
            }
        }

        Map<String, List<DynamicObject>> resultMap = new HashMap<>(4);
        // With previewDataSave true only invoiceList is filled, with empty relations and
        // redInfoList lists; nothing is loaded, checked or saved.
        if (!jsonArs.getBoolean("previewDataSave")) {
            // Ids come from the possibly filtered originalBills. If it is empty, no bill is loaded
            // and get(0) on the next lines throws.
            DynamicObject[] originalBillArr = BusinessDataServiceHelper.load(originalBills.stream().map(o -> ((JSONObject) o).getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            List<DynamicObject> originalBillList = Stream.of(originalBillArr).collect(Collectors.toList());
            for (DynamicObject invoice : invoiceList) {
                // Every invoice gets the billno of the first loaded original bill, which
                // setMegerBillAndRelation later copies into each merge bill's billno.
                invoice.set("batchbelong", originalBillList.get(0).get("billno"));
            }

            // Relation arrays from all merge bill ids are flattened into one DTO list; by now they
            // carry the generated ids written by handleSplitByDetail.
            List<BillRelationDTO> invRelationDTOS = Lists.newArrayList();
            for (String invs : invRealtion.keySet()) {
                JSONArray invsArr = invRealtion.getJSONArray(invs);
                invRelationDTOS.addAll(JSONArray.parseArray(invsArr.toJSONString(), BillRelationDTO.class));
            }
            //校验关系表明细金额与单据明细金额一致性
            checkInvRelationConsistency(invoiceList, invRelationDTOS);
            setMegerBillAndRelation(operateBatch, resultMap, invoiceList, originalBillList, invRelationDTOS);

            // 根据关系数据设置原始单据的拆分状态
            IssueInvoiceControlHelper.setSplitOriginalBillByInvRelation(originalBillList, invRelationDTOS);
            // 手动处理合并时回写税额差
            if (treatmentHadEdit) {
                // ImcSaveServiceHelper.update writes the original bills at once, before the
                // relation save on the next line.
                writeBackTaxdeviation(originalBillList, invoiceTotalTax);
            }
            // Only the relation DTOs are saved here; the merge bill and merge relation lists in
            // resultMap are built but not saved by this method.
            List<DynamicObject> relations = IssueInvoiceControlHelper.saveInvRelation(invRelationDTOS);
            resultMap.put("relations", relations);
        } else {
            resultMap.put("relations", new ArrayList<>(1));
        }
        resultMap.put("invoiceList", invoiceList);
        resultMap.put("redInfoList", new ArrayList<>(1));

        reuslt.put("invoices", invoices);
        reuslt.put("invRealtion", invRealtion);
        reuslt.put("resultMap", resultMap);
        return reuslt;
    }

    /**
     * 校验同一原始单据同一明细是否在关系表和开票单据中金额一致
     *
     * @param invoiceList
     * @param invRelationDTOS
     */
    private static void checkInvRelationConsistency(List<DynamicObject> invoiceList, List<BillRelationDTO> invRelationDTOS) {
        // 配置值为1时跳过检查
        if ("1".equals(ImcConfigUtil.getValue("sim_split_proccess", "ignore_split_relation_check"))) {
            // The check runs only when that setting is not 1; an absent value still runs it.
            return;
        }
        StringBuilder errMsg = new StringBuilder();
        try {
            // 构建关系表中按原始单据和明细汇总的金额映射
            Map<String, BigDecimal[]> relationSumMap = new HashMap<>(invRelationDTOS.size());
            for (BillRelationDTO dto : invRelationDTOS) {
                // Rows without a detail id, such as the bill-level links built in edited mode,
                // take no part in the comparison.
                if (dto.gettDetailId() == null || dto.gettDetailId() == 0) {
                    continue;
                }
                String key = dto.gettBillId() + "_" + dto.gettDetailId();
                BigDecimal[] sums = relationSumMap.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sums[0] = sums[0].add(dto.getAmount());
                sums[1] = sums[1].add(dto.getTax());
            }

            // If no relation row names a detail, there is nothing to compare and the invoices are
            // not walked.
            if (relationSumMap.isEmpty()) {
                return;
            }

            // 遍历开票单据，与关系表对比金额
            for (DynamicObject invoice : invoiceList) {
                long invoiceId = invoice.getLong("id");
                String billNo = invoice.getString("billno");
                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                if (items == null) {
                    continue;
                }
                for (DynamicObject item : items) {
                    long itemId = item.getLong("id");
                    // The key has the same invoiceId_itemId shape as above, so only items that
                    // some relation row targets are compared and all other items are skipped.
                    String key = invoiceId + "_" + itemId;
                    BigDecimal[] sums = relationSumMap.get(key);
                    if (sums == null) {
                        continue;
                    }
                    BigDecimal itemAmount = item.getBigDecimal("amount");
                    BigDecimal itemTax = item.getBigDecimal("tax");
                    // compareTo ignores scale, so 100.0 and 100.00 match; a null amount or tax on
                    // the item throws here and is logged and rethrown by the catch below.
                    if (itemAmount.compareTo(sums[0]) != 0 || itemTax.compareTo(sums[1]) != 0) {
                        errMsg.append(String.format(ResManager.loadKDString(
                                        "单据[%1$s]明细金额与关系数据不一致(发票金额:%2$s,关系金额:%3$s,发票税额:%4$s,关系税额:%5$s)。",
                                        "BillSplitWorkBenchUtil_11", "imc-sim-service"),
                                billNo, itemAmount, sums[0], itemTax, sums[1]));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("校验关系数据与开票明细金额一致性失败", e);
            throw e;
        }
        // Mismatches from every item are collected and thrown together. An exception during the
        // comparison is logged and thrown on to the caller.
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }

    /**
     * Builds one sim_merge_bill per invoice, with a copy of each invoice item. Each item also gets
     * a sim_merge_inv_relation row linking the merge item to the invoice item. Every relation DTO
     * that targeted that invoice item is copied into a sim_mergebill_relation row aimed at the
     * merge item. It also stamps status and batch on the original bills and puts the three lists
     * into resultMap under their entity names.
     */
    private static void setMegerBillAndRelation(String operateBatch, Map<String, List<DynamicObject>> resultMap, List<DynamicObject> invoiceList,
                                                List<DynamicObject> originalBillList, List<BillRelationDTO> invRelationDTOS) {
        List<DynamicObject> mergeList = new ArrayList<>(invoiceList.size());
        List<DynamicObject> splitRelationList = Lists.newArrayList();
        List<DynamicObject> mergeRelationList = Lists.newArrayList();
        Map<String, List<BillRelationDTO>> invRelationMap = new HashMap<>(invRelationDTOS.size());

        for (BillRelationDTO dto : invRelationDTOS) {
            // Ids are joined without a separator, for example bill 12 and detail 345 give 12345;
            // the lookup below builds its key the same way.
            String mapKey = dto.gettBillId() + "" + dto.gettDetailId();
            List<BillRelationDTO> dtoList = invRelationMap.get(mapKey);
            if (dtoList == null) {
                dtoList = Lists.newArrayList();
            }
            dtoList.add(dto);
            invRelationMap.put(mapKey, dtoList);
        }

        // 合并单信息
        long[] mergeBillIds = DBServiceHelper.genLongIds("sim_merge_bill", invoiceList.size());
        for (int invoiceIndex = 0; invoiceIndex < invoiceList.size(); invoiceIndex++) {
            DynamicObject invoice = invoiceList.get(invoiceIndex);
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
            DynamicObjectUtil.copyDynamicObject(invoice, mergeBill);
            // All merge bills of one call share originbillseq: the operate batch followed by the
            // literal blue.
            mergeBill.set("originbillseq", operateBatch + "blue");
            // batchbelong was set from the first original bill, so every merge bill here carries
            // that same billno.
            mergeBill.set("billno", invoice.get("batchbelong"));
            mergeBill.set("id", mergeBillIds[invoiceIndex]);
            // 合并单明细信息
            DynamicObjectCollection mergeItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
            DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
            // Item ids are also drawn from the sim_merge_bill sequence, in one batch per invoice
            // sized to its item count.
            long[] mergeBillItemIds = DBServiceHelper.genLongIds("sim_merge_bill", invoiceItems.size());
            for (int itemIndex = 0; itemIndex < invoiceItems.size(); itemIndex++) {
                DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(itemIndex);
                DynamicObject mergeItem = mergeItems.addNew();
                DynamicObjectUtil.copyDynamicObject(invoiceItem, mergeItem);
                mergeItem.set("id", mergeBillItemIds[itemIndex]);
                // 合并单关系信息
                DynamicObject splitRelation = BusinessDataServiceHelper.newDynamicObject("sim_merge_inv_relation");
                splitRelation.set("sbillid", mergeBill.getLong("id"));
                splitRelation.set("sbillno", mergeBill.getString("billno"));
                splitRelation.set("sdetailid", mergeItem.getLong("id"));
                splitRelation.set("tbillid", invoice.getLong("id"));
                splitRelation.set("tbillno", invoice.getString("billno"));
                splitRelation.set("tdetailid", invoiceItem.getLong("id"));
                splitRelation.set("amount", invoiceItem.getBigDecimal("amount"));
                splitRelation.set("tax", invoiceItem.getBigDecimal("tax"));
                splitRelation.set("num", invoiceItem.getBigDecimal("num"));
                splitRelation.set("price", invoiceItem.getBigDecimal("unitprice"));
                splitRelationList.add(splitRelation);
                // 原始单与合并单明细关系信息
                List<BillRelationDTO> invRelationList = invRelationMap.get(invoice.getLong("id") + "" + invoiceItem.getLong("id"));
                if (invRelationList != null) {
                    for (BillRelationDTO invRelation : invRelationList) {
                        DynamicObject mergeRelation = BusinessDataServiceHelper.newDynamicObject("sim_mergebill_relation");
                        DynamicObjectUtil.bean2DynamicObject(invRelation, mergeRelation);
                        mergeRelation.set("tbillid", mergeBill.getLong("id"));
                        mergeRelation.set("tbillno", mergeBill.getString("billno"));
                        mergeRelation.set("tdetailid", mergeItem.getLong("id"));
                        mergeRelationList.add(mergeRelation);
                    }
                }
            }
            mergeList.add(mergeBill);
        }
        // 原始单状态信息
        for (DynamicObject originalBill : originalBillList) {
            String comprehensiveStatus = originalBill.getString("comprehensivestatus");
            // comprehensivestatus becomes 02 unless it is already 08 or 09, which are left as they
            // are.
            if (!"08".equals(comprehensiveStatus) && !"09".equals(comprehensiveStatus)) {
                originalBill.set("comprehensivestatus", "02");
            }
            // Every original bill gets the shared batch of the first merge bill; with an empty
            // invoice list mergeList is empty and this throws.
            originalBill.set("operatebatch", mergeList.get(0).getString("originbillseq"));
        }

        resultMap.put("sim_merge_bill", mergeList);
        resultMap.put("sim_merge_inv_relation", splitRelationList);
        resultMap.put("sim_mergebill_relation", mergeRelationList);
    }

    /**
     * 回写税额差额（手动处理合并）
     *
     * @param originalBillList
     */
    public static void writeBackTaxdeviation(List<DynamicObject> originalBillList, BigDecimal invoiceTotalTax) {
        // 获取原始单据的相关信息
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", String.join(",", new String[]{"confirmstate", "totaltax", "maintaxdeviation"}),
                new QFilter("id", "in", originalBillList.stream().map(bill -> bill.getLong("id")).toArray()).toArray());
        // Only confirmstate, totaltax and maintaxdeviation are reloaded for the given ids, and
        // billTotalTax is the sum of their totaltax.
        BigDecimal billTotalTax = Stream.of(bills).map(bill -> bill.getBigDecimal("totaltax")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 差值保存到税额最大的单据上
        Stream.of(bills).max(Comparator.comparing(o -> o.getBigDecimal("totaltax")))
                .ifPresent(v -> v.set("maintaxdeviation", billTotalTax.subtract(invoiceTotalTax)));
        // The deviation lands on the bill with the largest totaltax. For example, bills taxed
        // 13.00 and 7.00 against invoices totalling 19.99 give 0.01 on the 13.00 bill. Every
        // loaded bill then gets confirmstate 2 and all are updated together.
        for (DynamicObject bill : bills) {
            bill.set("confirmstate", "2");
        }
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * Gives an invoice whose id starts with items real ids, a bill number and issue defaults, then
     * updates the relation JSON under its merge bill id to match. Any other invoice is returned
     * untouched.
     */
    private static void handleSplitByDetail(boolean treatmentHadEdit, JSONObject invoice, JSONArray originalBill,
                                            JSONObject invRealtion, String mergeBillId, JSONArray editedRelationArr) {
        String invoiceId = invoice.getString("id");
        // 只处理前端临时生成的单据id
        if (!invoiceId.trim().startsWith("items")) {
            return;
        }
        // orgid from the first original bill is written into every relation created or rewritten
        // here.
        Object org = originalBill.getJSONObject(0).get("orgid");
        // billno is 200_, then a batch number, then _0001; orderno is a fresh UUID.next value.
        invoice.put("billno", "200_" + UUID.getBatchNumber() + "_0001");
        invoice.put("orderno", UUID.next());
        // 发票id
        invoice.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
        invoice.put("issuewritebackstatus", "0");
        invoice.put("abolishwritebackstatus", "2");
        invoice.put("invoicingoperator", Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
        JSONArray jsonArray = invoice.getJSONArray("items");
        // 前端明细id与新生成明细id的对应
        Map<String, String> webId2DbId = new HashMap<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject itemJSON = jsonArray.getJSONObject(i);
            itemJSON.put("seq", i);
            String newItemId = String.valueOf(DBServiceHelper.genGlobalLongId());
            webId2DbId.put(itemJSON.getString("id"), newItemId);
            itemJSON.put("id", newItemId);
        }
        // In edited mode the relations under this merge bill id are replaced by one bill-level
        // link per original bill and invoice, with no detail ids. The item id mapping is then not
        // used.
        if (treatmentHadEdit) {
            // 手工修改后按原始单据重新生成关系
            JSONArray newRelationArr = new JSONArray();
            for (Object invBillObj : originalBill) {
                JSONObject bill = (JSONObject) invBillObj;
                JSONObject newRelation = new JSONObject();
                newRelation.put("sbillid", bill.get("id"));
                newRelation.put("sbillno", bill.get("billno"));
                newRelation.put("tbillid", invoice.get("id"));
                newRelation.put("tbillno", invoice.getString("billno"));
                newRelation.put("ttable", "sim_vatinvoice");
                newRelation.put("orgid", org);
                newRelationArr.add(newRelation);
            }
            // editedRelationArr is shared by all invoices of one merge bill id, so links pile up
            // and the final put holds links for each rewritten invoice. For example, 2 original
            // bills and 3 new invoices give 6 links.
            editedRelationArr.addAll(newRelationArr);
            invRealtion.put(mergeBillId, editedRelationArr);
            return;
        }
        // 将关系指向新生成的单据和明细
        JSONArray relationArr = invRealtion.getJSONArray(mergeBillId);
        for (Object relationObj : relationArr) {
            JSONObject relationJson = (JSONObject) relationObj;
            String tDetialId = webId2DbId.get(relationJson.getString("tdetailid"));
            if (relationJson.get("tbillid").equals(invoiceId) && StringUtils.isNotBlank(tDetialId)) {
                relationJson.put("tbillid", invoice.get("id"));
                relationJson.put("tdetailid", tDetialId);
                relationJson.put("tbillno", invoice.getString("billno"));
                relationJson.put("orgid", org);
            }
        }
    }

    // 过滤出关系数据中引用到的原始单据
    public static JSONArray checkOriginalBillIsUse(JSONArray billInv, JSONObject invRealtion) {
        // Collects sbillid from every relation under every merge bill id and keeps the bills whose
        // id string is among them, in their original order. For example, relations naming 1 and 3
        // keep bills 1 and 3 out of 1, 2, 3.
        List<JSONArray> list = invRealtion.values().stream().map(x -> (JSONArray) x).collect(Collectors.toList());
        Set<String> billIds = list.stream().flatMap(Collection::stream).map(x -> ((JSONObject) x).getString("sbillid")).collect(Collectors.toSet());
        JSONArray result = new JSONArray();
        for (int i = 0; i < billInv.size(); i++) {
            JSONObject inv = billInv.getJSONObject(i);
            if (billIds.contains(inv.getString("id"))) {
                result.add(inv);
            }
        }
        return result;
    }

    /**
     * Walks every item of every invoice. A zero amount throws KDBizException at once, naming the
     * goods. Otherwise the result becomes false, without stopping, when a non-rowtype-1 item is
     * negative or a rowtype 1 item exceeds in absolute value the amount of the item before it.
     */
    public static boolean checkDetailItemIsLargeZero(JSONObject billInvciceJson) {
        Set<String> billIdSet = billInvciceJson.keySet();
        boolean result = true;
        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInvciceJson.getJSONArray(billId);
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONObject invoice = invoiceArr.getJSONObject(invoiceIndex);
                JSONArray items = invoice.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("明细合并后“金额”不能为0，商品名称为%s。", "BillSplitWorkBenchUtil_6", "imc-sim-service"), item.getString("goodsname")));
                    }
                    if ("1".equals(item.getString("rowtype"))) {
                        // A rowtype 1 item must never come first in items, since it is compared
                        // with the item at itemIndex - 1. For example, 100 followed by -120 gives
                        // false, while 100 followed by -80 keeps true.
                        JSONObject beDiscountItem = items.getJSONObject(itemIndex - 1);

                        if (beDiscountItem.getBigDecimal("amount").compareTo(item.getBigDecimal("amount").abs()) < 0) {
                            result = false;
                        }
                    } else {
                        if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) < 0) {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sums totalamount, invoiceamount and totaltax over every invoice under data. It returns the
     * first failing message, or an empty string when all pass.
     */
    public static String checkAmountBiggerThanZero(JSONObject request) {
        String result = "";
        JSONObject billInvoiceJson = (JSONObject) request.getJSONObject("data");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (String billId : billInvoiceJson.keySet()) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(billId);
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject invoice = invoiceArr.getJSONObject(i);
                totalAmount = totalAmount.add(invoice.getBigDecimal("totalamount"));
                invoiceAmount = invoiceAmount.add(invoice.getBigDecimal("invoiceamount"));
                totalTax = totalTax.add(invoice.getBigDecimal("totaltax"));
            }
        }

        // Checks run in this order and only the first failure is returned; the first two sums must
        // be strictly positive, while totaltax may be zero.
        if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return ResManager.loadKDString("最终的“价税合计”应大于等于0。", "BillSplitWorkBenchUtil_7", "imc-sim-service");
        } else if (invoiceAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return ResManager.loadKDString("最终的“金额合计”应大于等于0。", "BillSplitWorkBenchUtil_8", "imc-sim-service");
        } else if (totalTax.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("最终的“税额合计”应大于等于0。", "BillSplitWorkBenchUtil_9", "imc-sim-service");
        }
        return result;
    }

    /**
     * 点击下一步
     *
     * @param ars
     */
    public static void processNextStep(AbstractFormPlugin that, String ars) {
        try {
            // The whole step is in one try: any exception is logged, passed to handleExcepiton and
            // reported to the control as a process/nextstepcheck error.
            JSONObject request = JSONObject.parseObject(ars);
            String result = checkAmountBiggerThanZero(request);
            if (StringUtils.isNotBlank(result)) {
                that.getView().showErrorNotification(result);
                return;
            }
            Map<String, Object> processMap = BillProcessTabUtil.processnextstep(that, request);
            // An empty map from processnextstep ends the step without further action.
            if (CollectionUtils.isEmpty(processMap)) {
                return;
            }
            JSONObject billInvoiceJson = (JSONObject) processMap.get("treatmentInvoiceList");
            // The request's invRealtion object is placed in processMap, so dealInvRelation edits
            // it in place and the page cache stores the edited version.
            processMap.put("invRealtion", request.get("invRealtion"));
            // A snapshot is serialized before any merging, so origin_treatmentInvoiceList later
            // holds the unmerged invoices even if billInvoiceJson is replaced.
            String originTreatmentInvoiceListStr = JSONObject.toJSONString(billInvoiceJson);

            // Original bills are reloaded by billIds for their totals and for the first bill's
            // systemsource and splitormergeflag, which decide detail merging.
            DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "invoiceamount", "totaltax", "totalamount", "systemsource", "splitormergeflag"),
                    new QFilter("id", "in", request.getJSONArray("billIds")
                            .stream().map(o -> Long.parseLong(String.valueOf(o))).toArray())
                            .toArray());
            BigDecimal allAmount = BigDecimal.ZERO;
            BigDecimal allTax = BigDecimal.ZERO;
            BigDecimal allTaxAmount = BigDecimal.ZERO;
            for (DynamicObject originalBill : originalBills) {
                allAmount = allAmount.add(originalBill.getBigDecimal("invoiceamount"));
                allTax = allTax.add(originalBill.getBigDecimal("totaltax"));
                allTaxAmount = allTaxAmount.add(originalBill.getBigDecimal("totalamount"));
            }
            // 判断是否使用明细合并（不使用直接使用原始明细拼装的json数据）
            boolean mergeBillDetail = getMergeBillDetailFlag(request, originalBills);
            // When merging, the summed invoiceamount is passed to the merge helper; all three sums
            // are reused if rows must be assigned manually.
            if (mergeBillDetail) {
                try {
                    // billInvoiceJson is replaced by the helper's result, while processMap's
                    // treatmentInvoiceList entry is not reassigned here.
                    billInvoiceJson = BillSplitWorkBenchMergeHelper.dynamicObjectCount(that, billInvoiceJson, request.getString("jqbh"), request, allAmount);
                    //未手工修改时，将关系中的明细id指向合并后的明细
                    if (StringUtils.isBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "treatmentHadEdit"))) {
                        dealInvRelation(processMap, billInvoiceJson);
                    }
                } catch (MsgException e) {
                    // The helper's error text is shown as the detail of a commit-type message and
                    // the step stops without caching anything.
                    that.getView().showMessage(ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                            "BillSplitWorkBenchUtil_0", "imc-sim-service", new Object[0]), e.getErrorMsg(), MessageTypes.Commit);
                    return;
                }
            }
            // 汇总后明细不可以有负数行
            boolean itemIsAllLargeZero = checkDetailItemIsLargeZero(billInvoiceJson);
            // The cached relation string is what json2Array reads later. After zero-rate and
            // preview handling, processMap goes to the control under process/nextstepcheck.
            if (itemIsAllLargeZero) {
                // 开票直接进开票预检界面
                // 暂存在缓存里面
                AbstractBillWorkbenchCustomEvent.putPageCache(that, "invRelations", SerializationUtils.toJsonString(processMap.get("invRealtion")));
                // 处理零税率发票标识
                ZeroTaxRateShowHelper.dealProcessInvoiceAndItem(processMap);
                // 处理全电发票预览
                createInvoiceTempPreview(processMap);
                AbstractBillWorkbenchCustomEvent.updateCustomControl(that, processMap, "process/nextstepcheck");
            } else {
                //处理负数行存在的情况，当出现负数行时弹框提示存在负数行，需要手动调整
                if (mergeBillDetail) {
                    // Only the first invoice under the first key in keySet order is compared; the
                    // flow goes on only when its totalamount equals the original bills' summed
                    // totalamount by compareTo.
                    JSONObject invoice = billInvoiceJson.getJSONArray(billInvoiceJson.keySet().toArray(new String[0])[0]).getJSONObject(0);
                    if (allTaxAmount.compareTo(invoice.getBigDecimal("totalamount")) == 0) {
                        //校验同税率明细金额合计是否大于0
                        checkMergeBillDetialIsLargeZero(billInvoiceJson);
                        //校验都OK后放入修改后的数据
                        processMap.put("allAmount", allAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        processMap.put("allTax", allTax.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        processMap.put("allTaxAmount", allTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        processMap.put("origin_treatmentInvoiceList", JSONObject.parseObject(originTreatmentInvoiceListStr));
                        // processMap, now holding the sums and the unmerged snapshot, is cached
                        // under sim_process_discount, and a confirm is opened with the callback id
                        // sim_process_discounttip.
                        AbstractBillWorkbenchCustomEvent.putPageCache(that, "sim_process_discount", SerializationUtils.toJsonString(processMap));
                        ViewUtil.openNormalConfirm(that, String.format(ResManager.loadKDString("单据中的负数行无法被合并冲抵，是否手动指定负数行作为正数行的折扣行进行开票？%s如不指定，请重新调整单据后提交开票。",
                                        "BillSplitWorkBenchUtil_10", "imc-sim-service"), System.lineSeparator())
                                , "sim_process_discounttip");
                    } else {
                        that.getView().showErrorNotification(ResManager.loadKDString("价税合计与原值不一致，请修改后提交。",
                                "BillSplitWorkBenchUtil_2", "imc-sim-service", new Object[0]));
                    }
                } else {
                    // Without detail merging no manual assignment is offered, so the user can only
                    // adjust the details.
                    that.getView().showErrorNotification(ResManager.loadKDString("当前所选的明细商品行存在未合并的非正数行，请调整明细后再操作。",
                            "BillSplitWorkBenchUtil_1", "imc-sim-service", new Object[0]));
                }
            }

        } catch (Exception e) {
            LOGGER.error("手工处理合并点击下一步失败", e);
            AbstractBillWorkbenchCustomEvent.handleExcepiton(that, e);
            // The control is updated with null data, so the page receives an error result for the
            // same nextstepcheck path.
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "process/nextstepcheck");
        }
    }


    /**
     * 生成全电发票预览数据
     *
     * @param processMap
     */
    public static void createInvoiceTempPreview(Map<String, Object> processMap) {
        // Returns without change when treatmentInvoiceList is absent. Otherwise only the first
        // invoice of the first key is inspected, and a preview is built only when
        // InvoiceUtils.isAllEInvoice accepts its invoicetype.
        JSONObject billInvoiceJson = (JSONObject) processMap.get("treatmentInvoiceList");
        if (null == billInvoiceJson) {
            return;
        }
        JSONObject invoiceJson = billInvoiceJson.getJSONArray(billInvoiceJson.keySet().toArray(new String[0])[0]).getJSONObject(0);
        if (!InvoiceUtils.isAllEInvoice(invoiceJson.getString("invoicetype"))) {
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(invoiceJson, invoice);
        // The preview parameters are added under invoicePreview, so processNextStep sends them to
        // the control along with the rest of processMap.
        processMap.put("invoicePreview", new FilePreviewHelper().getCustomControlParam(invoice));
    }

    /**
     * 获取合并单据信息标识
     *
     * @param request
     * @param originalBills
     * @return
     */
    private static boolean getMergeBillDetailFlag(JSONObject request, DynamicObject[] originalBills) {
        // 非KINGDEE_FI来源取请求中的合并标识
        if (!"KINGDEE_FI".equals(originalBills[0].getString("systemsource"))) {
            // Only the first original bill is inspected, so its systemsource decides for the whole
            // selection; other sources follow the request's mergeBill flag.
            return request.getBoolean("mergeBill");
        }

        // 拆合标识为2或3时按明细合并
        String splitOrMergeFlag = originalBills[0].getString("splitormergeflag");
        // For the one source checked above, detail merging follows the first bill's
        // splitormergeflag: 2 or 3 merges, any other value including null does not.
        return "2".equals(splitOrMergeFlag) || "3".equals(splitOrMergeFlag);
    }

    /**
     * For each merge bill id, a relation's tdetailid is set to an item's id whenever that id
     * contains the old tdetailid as a substring. For example, a relation with tdetailid 77 and an
     * item with id 77_78 ends with tdetailid 77_78. Only relations under the same merge bill id
     * are compared.
     */
    private static void dealInvRelation(Map<String, Object> processMap, JSONObject billInvoiceJson) {
        JSONObject relationJson = (JSONObject) processMap.get("invRealtion");
        Set<String> mergeBillIdSet = billInvoiceJson.keySet();
        for (String mergeBillId : mergeBillIdSet) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(mergeBillId);
            JSONArray relationArr = relationJson.getJSONArray(mergeBillId);
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONObject invoice = invoiceArr.getJSONObject(invoiceIndex);
                JSONArray items = invoice.getJSONArray("items");
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    String itemId = item.getString("id");
                    for (int i = 0; i < relationArr.size(); i++) {
                        JSONObject relation = relationArr.getJSONObject(i);
                        if (itemId.contains(relation.getString("tdetailid"))) {
                            relation.put("tdetailid", itemId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups each invoice's items by the taxrate string and throws KDBizException for the first
     * group whose amount sum is zero or negative. For example, rate 0.13 with items 50 and -80
     * sums to -30 and is reported as 13.00%.
     */
    private static void checkMergeBillDetialIsLargeZero(JSONObject billInciceJson) {
        Set<String> billIdSet = billInciceJson.keySet();
        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInciceJson.getJSONArray(billId);
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject invoice = invoiceArr.getJSONObject(i);
                JSONArray items = invoice.getJSONArray("items");
                Map<String, List<JSONObject>> groupItems = items.stream()
                        .map(o -> (JSONObject) o)
                        .collect(Collectors.groupingBy(o -> o.getString("taxrate")));
                Set<Map.Entry<String, List<JSONObject>>> entries = groupItems.entrySet();
                for (Map.Entry<String, List<JSONObject>> entry : entries) {
                    BigDecimal sumAmount = entry.getValue().stream().map(o -> o.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    if (sumAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("税率“%s”合并后同税率负数行大于正数行，请调整“明细”后再操作。", "BillSplitWorkBenchUtil_5", "imc-sim-service"),
                                new BigDecimal(entry.getKey()).multiply(new BigDecimal("100")).toString() + "%"));
                    }

                }
            }
        }
    }

}
