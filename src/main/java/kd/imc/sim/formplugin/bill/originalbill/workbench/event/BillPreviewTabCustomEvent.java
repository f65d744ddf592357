/*
 * Handles custom events raised by the invoice-preview tab of the billing workbench. It blocks a
 * return to the previous step once data is saved, asks the user to confirm a save, submits
 * invoices for issue, opens the seller list and opens a statistics page. Save and issue share the
 * page-cache flags "being_save_bill" and "being_open_issue", so a second click while either is
 * running only shows a tip. Before saving or issuing, the event JSON is normalized: negative
 * special invoices get amount and tax re-summed from their items, and text appended during preview
 * is stripped. Issuing locks the bill numbers, saves invoice data and split counts in one new
 * transaction, releases the lock, swaps already-coded red info for matching issued invoices, and
 * hands the invoices to batch issuing.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 开票预览
 */
public class BillPreviewTabCustomEvent extends AbstractBillWorkbenchCustomEvent {
    /**
     * Event names matched against CustomEventArgs.getEventName() in customEvent; CONFIRM_ISSUES is
     * also the key passed when updating the custom control.
     */
    private static final String SAVE_DATA = "preview/save_data";
    public static final String CONFIRM_ISSUES = "preview/confirm_issues";
    public static final String PREVIEW_STATISTICS = "preview/statistics";
    private static final String PREVIEWBACK = "preview/previewback";
    private static final Log LOGGER = LogFactory.getLog(BillPreviewTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs eventKey) {
        String event = eventKey.getEventName();
        String eventArgs = eventKey.getEventArgs();
        // The arguments are parsed once and every branch reads from this same object, so the
        // normalizing helpers change it in place for later steps.
        JSONObject jsonArs = JSONObject.parseObject(eventArgs);
        // Both flags are read before the switch; a non-blank value means that operation is still
        // in progress on this page.
        String isBeingSave = getPageCacheVal(formPlugin, "being_save_bill");
        String isBeingOpenIssue = getPageCacheVal(formPlugin, "being_open_issue");
        switch (event) {
            case PREVIEWBACK: // 数据已保存时不允许返回上一步
                Boolean previewDataSave = jsonArs.getBoolean("previewDataSave");
                // Only a saved preview shows the dialog; when the flag is false this branch does
                // nothing.
                if (previewDataSave) {
                    Map<String, Object> costom = new HashMap<>(2);
                    costom.put("data", ResManager.loadKDString("数据已保存，不能返回上一步进行修改。", "BillPreviewTabCustomEvent_0", "imc-sim-service", new Object[0]));
                    ViewUtil.openDialog(formPlugin, costom, "sim_buyerinfo_err_tip", "sim_buyerinfo_err_tip");
                }
                break;
            // No data is written in this branch: the normalized JSON is cached under
            // "saveDataJsonArs" and a confirm box is shown whose callback id is "data_save".
            case SAVE_DATA:
                //正在保存中 再次点击提示"开票单正在保存操作，请稍后重试"
                if (StringUtils.isNotBlank(isBeingSave)) {
                    formPlugin.getView().showTipNotification(ResManager.loadKDString("开票单正在保存操作，请稍后重试", "BillPreviewTabCustomEvent_1", "imc-sim-service", new Object[0]));
                    return;
                }
                //正在开票中 再次点击提示"开票单正在提交开票操作，请稍后重试"
                if (StringUtils.isNotBlank(isBeingOpenIssue)) {
                    formPlugin.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试", "BillPreviewTabCustomEvent_2", "imc-sim-service", new Object[0]));
                    return;
                }
                //负数专票按明细汇总金额和税额
                dealWithInvoiceJson(jsonArs);
                //去除预览时追加的申请原因
                removeApplyPreviewReason(jsonArs);
                //标记"正在保存中"
                putPageCache(formPlugin, "being_save_bill", "1");
                //缓存待保存数据
                putPageCache(formPlugin, "saveDataJsonArs", jsonArs.toJSONString());

                //弹出二次窗体跟用户做个确认
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("data_save", formPlugin);
                // Maps MessageBoxResult values to custom captions for the Yes and No buttons.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认保存", "BillPreviewTabCustomEvent_3", "imc-sim-service", new Object[0]));
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "BillPreviewTabCustomEvent_4", "imc-sim-service", new Object[0]));
                formPlugin.getView().showConfirm(ResManager.loadKDString("保存数据后不可修改，确认保存？", "BillPreviewTabCustomEvent_5", "imc-sim-service", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                break;
            case CONFIRM_ISSUES:
                //正在保存中 再次点击提示"开票单正在保存操作，请稍后重试"
                if (StringUtils.isNotBlank(isBeingSave)) {
                    formPlugin.getView().showTipNotification(ResManager.loadKDString("开票单正在保存操作，请稍后重试", "BillPreviewTabCustomEvent_1", "imc-sim-service", new Object[0]));
                    return;
                }
                //正在开票中 再次点击提示"开票单正在提交开票操作，请稍后重试"
                if (StringUtils.isNotBlank(isBeingOpenIssue)) {
                    formPlugin.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试", "BillPreviewTabCustomEvent_2", "imc-sim-service", new Object[0]));
                    return;
                }
                //标记"正在开票"
                putPageCache(formPlugin, "being_open_issue", "1");
                //负数专票按明细汇总金额和税额
                dealWithInvoiceJson(jsonArs);
                //去除预览时追加的申请原因
                removeApplyPreviewReason(jsonArs);
                //获取需加锁的单据编号
                List<String> billNos = getBillNoList(jsonArs);
                //加锁标识 加锁与释放锁使用同一标识
                String lockCacheVal = UUID.getBatchNumber() + getPageCacheVal(formPlugin, "currentOrg");
                Map<String, List<DynamicObject>> stringListMap;
                try {
                    // currentOrg is parsed as a long; a blank or non-numeric value throws here,
                    // before any transaction, and the finally still runs.
                    BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"), Long.parseLong(getPageCacheVal(formPlugin, "currentOrg")), lockCacheVal);
                    LOGGER.info("BillPreviewTabCustomEvent CONFIRM_ISSUES Look" + billNos);
                    // requiresNew opens a separate transaction, so saving invoices and updating
                    // split counts commit or roll back together.
                    TXHandle tx = TX.requiresNew();
                    try {
                        stringListMap = BillProcessTabUtil.json2Array(formPlugin, jsonArs);
                        //保存发票数据与更新拆分数量在同一事务内
                        BillProcessTabUtil.saveInvoiceData(stringListMap);
                        //数据保存成功后更新票种分组拆分中已拆分数量
                        List<DynamicObject> updateDy = BillProcessTabUtil.updateSplitUseCount(jsonArs.getString("treatmentShowBillList"), jsonArs.getString("splitrule"), Long.parseLong(getPageCacheVal(formPlugin, "currentOrg")));
                        ImcSaveServiceHelper.save(updateDy);
                    } catch (Throwable e) {
                        LOGGER.error("提交开票异常", e);
                        formPlugin.getView().showErrorNotification(e.getMessage());
                        tx.markRollback();
                        updateCustomControlError(formPlugin, null, CONFIRM_ISSUES);
                        return;
                    } finally {
                        // Closing the handle ends the transaction, rolling it back when
                        // markRollback was called.
                        tx.close();
                    }
                } finally {
                    formPlugin.getPageCache().remove("being_open_issue");
                    BillOperationLockUtil.unOperationLook(getPageCacheVal(formPlugin, "currentOrg"), billNos, lockCacheVal);
                    LOGGER.info("释放锁" + billNos);
                }
                // From here on the code runs after the lock is released and outside the
                // transaction; json2Array is expected to put both keys in the map.
                List<DynamicObject> invoiceList = stringListMap.get("invoiceList");
                List<DynamicObject> redInfoList = stringListMap.get("redInfoList");
                //处理原始单据数量差异
                DynamicObject[] dealArray = redInfoList.toArray(new DynamicObject[0]);
                boolean isInvoice = invoiceList.size() > 0;
                if (isInvoice) {
                    dealArray = invoiceList.toArray(new DynamicObject[0]);
                }
                ItemMerge2OneHelper.dealOriginalBillNumDifference(dealArray);
                if (!redInfoList.isEmpty()) {
                    // This pre-check only avoids walking the list when no red info has an
                    // infocode.
                    List<DynamicObject> filtered = redInfoList.stream().filter(redInfo -> StringUtils.isNotBlank(redInfo.getString("infocode"))).collect(Collectors.toList());
                    if (!filtered.isEmpty()) {
                        // An explicit iterator is used so matching entries can be removed while
                        // looping without a ConcurrentModificationException.
                        Iterator<DynamicObject> iterator = redInfoList.iterator();
                        // 已有红字信息编码的，改为加载对应的发票
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            if (StringUtils.isNotBlank(next.getString("infocode"))) {
                                QFilter filter = new QFilter("infocode", "=", next.getString("infocode"));
                                // Only invoices with that infocode, an invoicestatus other than
                                // "3" or "6", and an issuestatus of "2" are loaded.
                                filter.and("invoicestatus", "not in", new String[]{"3", "6"}).and("issuestatus", "=", "2");
                                DynamicObject[] loadedInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
                                // Loaded invoices join invoiceList, so they go into the blue id
                                // list and the batch issue; a red info whose infocode matches one
                                // invoice makes invoiceList grow by one and redInfoList shrink by
                                // one.
                                invoiceList.addAll(Arrays.asList(loadedInvoices));
                                iterator.remove();
                            }
                        }
                    }
                }
                //蓝票数据处理
                DynamicObject[] invoiceArr = new DynamicObject[invoiceList.size()];
                List<Long> invoiceIds = Lists.newArrayListWithExpectedSize(invoiceArr.length);
                for (int i = 0; i < invoiceList.size(); i++) {
                    invoiceArr[i] = invoiceList.get(i);
                    invoiceIds.add(invoiceList.get(i).getLong("id"));
                }
                Map<String, Object> coustmMap = new HashMap<>(4);
                // Ids are comma-joined; an empty list gives an empty string.
                String blueinvoiceid = invoiceList.stream().map(invoice -> invoice.getString("id"))
                        .collect(Collectors.joining(","));
                String redinvoiceid = redInfoList.stream().map(redInfo -> redInfo.getString("id"))
                        .collect(Collectors.joining(","));
                coustmMap.put("blueinvoiceid", blueinvoiceid);
                coustmMap.put("redinvoiceid", redinvoiceid);
                if (invoiceList.size() > 0) {
                    // Type and iselepaper are read from the first invoice only and decide for the
                    // whole batch.
                    String invoiceType = invoiceList.get(0).getString("invoicetype");
                    Object isElePaper = invoiceList.get(0).get("iselepaper");
                    coustmMap.put("invoiceIds", invoiceIds);
                    coustmMap.put("salertaxno", invoiceList.get(0).getString("salertaxno"));
                    coustmMap.put("account", jsonArs.getString("currentAccount"));
                    // When an all-electronic or ele-paper batch needs a login, the method returns
                    // without batch issuing and without updating the custom control.
                    if ((InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) && AllEleServiceHelper.isNeedLogin(formPlugin, coustmMap)) {
                        return;
                    }
                    BatchInvoiceControl.doBatchInvoice(jsonArs.getString("jqbh"), jsonArs.getString("terminalno"), invoiceArr);
                }
                // Runs even when invoiceList is empty, in which case the map holds only the two id
                // strings.
                updateCustomControl(formPlugin, coustmMap, CONFIRM_ISSUES);
                break;
            case "preview/change_saler_address":
                openSalerAddress(formPlugin, jsonArs);
                break;
            case PREVIEW_STATISTICS:
                openPreviewStatisticsPage(formPlugin);
                break;
            default:
                break;
        }
    }

    /**
     * 去除预览时追加的申请原因
     */
    private void removeApplyPreviewReason(JSONObject jsonArs) {
        // "invoices" is an object whose values are arrays of invoice objects; each invoice has the
        // preview text removed from applyreason and remark wherever it occurs, e.g. applyreason
        // "AB" with "B" becomes "A".
        Object invoices = jsonArs.get("invoices");
        if (null != invoices) {
            JSONObject invoiceJson = (JSONObject) invoices;
            for (String key : invoiceJson.keySet()) {
                JSONArray jsonArray = invoiceJson.getJSONArray(key);
                for (Object obj : jsonArray) {
                    JSONObject oneInvoice = (JSONObject) obj;
                    String previewReason = oneInvoice.getString("addPreviewApplyReason");
                    String previewRemark = oneInvoice.getString("addPreviewApplyReason");
                    String applyreason = oneInvoice.getString("applyreason");
                    String remark = oneInvoice.getString("remark");
                    //去除相关关键字
                    if (null != applyreason && StringUtils.isNotBlank(previewReason)) {
                        String replacedReason = applyreason.replace(previewReason, "");
                        oneInvoice.put("applyreason", replacedReason);
                    }
                    if (null != remark && StringUtils.isNotBlank(previewRemark)) {
                        oneInvoice.put("remark", remark.replace(previewRemark, ""));
                    }
                }
            }
        }
    }

    /**
     * 负数专票按明细汇总金额和税额
     */
    private void dealWithInvoiceJson(JSONObject invoiceJson) {
        // Unlike removeApplyPreviewReason, "invoices" is used without a null check.
        JSONObject invoices = invoiceJson.getJSONObject("invoices");
        invoices.forEach((key, value) -> {
            JSONArray invoiceArr = (JSONArray) value;
            for (Object o : invoiceArr) {
                JSONObject invoice = (JSONObject) o;
                //专票且价税合计为负数时按明细重算
                if (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype"))
                        && invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) < 0) {
                    JSONArray items = invoice.getJSONArray("items");
                    // Sums item amounts and taxes from zero; items -100 and -50 with taxes -13 and
                    // -6.5 give invoiceamount -150 and totaltax -19.5.
                    BigDecimal amount = items.stream().map(item -> ((JSONObject) item).getBigDecimal("amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal tax = items.stream().map(item -> ((JSONObject) item).getBigDecimal("tax"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    invoice.put("invoiceamount", amount);
                    invoice.put("totaltax", tax);
                }
            }
        });
    }

    /**
     * 获取invBill单据编号
     *
     * @param jsonArs jsonArs
     * @return List
     */
    public static List<String> getBillNoList(JSONObject jsonArs) {
        // Bill numbers keep the order of the invBill array; duplicates and null billno values are
        // kept as they are.
        JSONArray invBills = jsonArs.getJSONArray("invBill");
        List<String> billNos = Lists.newArrayListWithCapacity(invBills.size());
        for (int i = 0; i < invBills.size(); i++) {
            JSONObject inv = invBills.getJSONObject(i);
            billNos.add(inv.getString("billno"));
        }
        return billNos;
    }

    /**
     * 获取invBill首张单据的组织id
     *
     * @param jsonArs jsonArs
     * @return id
     */
    public static long getBillOrg(JSONObject jsonArs) {
        // Only the first bill's orgid is used; an empty invBill array throws KDBizException, and a
        // missing orgid makes Long.parseLong throw.
        JSONArray invBills = jsonArs.getJSONArray("invBill");
        if (invBills.size() > 0) {
            JSONObject bill = invBills.getJSONObject(0);
            return Long.parseLong(bill.getString("orgid"));
        }
        throw new KDBizException(ResManager.loadKDString("获取单据组织失败。", "BillPreviewTabCustomEvent_6", "imc-sim-service", new Object[0]));
    }

    /**
     * 更换销方
     */
    public static void openSalerAddress(AbstractFormPlugin formPlugin, JSONObject jsonArs) {
        // Opens the sim_invoice_setting list filtered by the current seller tax number, reusing
        // the event name as the action id.
        String taxNo = jsonArs.getString("salertaxno");
        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        ViewUtil.openListPage(formPlugin, qFilter, "sim_invoice_setting", "preview/change_saler_address");
    }
}
