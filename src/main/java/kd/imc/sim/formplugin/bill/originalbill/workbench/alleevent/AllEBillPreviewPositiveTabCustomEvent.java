/*
 * Handles the custom events of the workbench's blue (positive) invoice preview tab and turns the
 * prepared blue invoices into saved data. Events are dispatched by name to query merge bills, load
 * their invoices or preview one invoice. positiveIssue reads the merge bills, invoices and split
 * relations kept in the page cache, locks the source original bills, and saves invoices, merge
 * bills, relations and updated original bills in one new transaction. Only after that transaction
 * closes without rollback may it queue the invoices for issuing. The page cache keys
 * "being_open_issue", "repeatInit", "invoiceIdPks" and "save_mergebillPks" carry state between
 * these calls.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.FilePreviewHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 全电发票-原始单据工作台-蓝字预览tab页签事件监听
 */
public class AllEBillPreviewPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Routes each front-end event by its name; unknown names are ignored. The two query events
     * reuse the positive process tab's handlers but pass this tab's event name, so the reply goes
     * back to the preview control.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            //查询对应合并单等信息
            case "preview/positive/queryPositiveBill":
                //发票推送后重新初始化的情况，使用缓存的蓝字合并单重新组装
                if (StringUtils.isNotBlank(getPageCacheVal(that, "repeatInit"))) {
                    // When "repeatInit" is set, the page was initialised again after invoices were
                    // pushed, so the positive list is rebuilt from the cached merge bill ids
                    // instead of being queried through the process tab.
                    queryPositiveBill(that, param);
                } else {
                    new AllEBillProcessPositiveTabCustomEvent()
                            .queryPositiveOrNegativeBill(that, param, "positive", "preview/positive/queryPositiveBill");
                }
                break;
            //加载对应合并明细发票
            case "preview/positive/queryInvoiceByBillId":
                new AllEBillProcessPositiveTabCustomEvent()
                        .queryInvoiceByBillList(that, param, "preview/positive/queryInvoiceByBillId");
                break;
            //发票预览
            case "preview/positive/invoicePreview":
                invoicePreview(that, param);
                break;
            default:
                break;
        }
    }

    //查询合并单-蓝字(发票推送后初始化页面用，使用蓝字合并单组装并展示)
    private void queryPositiveBill(AbstractFormPlugin that, String param) {
        // The cached merge bill ids are narrowed by getSubIdList using the request JSON. Each
        // resulting id must parse as a long, or parseLong throws and the catch below reports it.
        List<String> mergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        Map<String, Object> returnMap = new HashMap<>(4);
        try {
            JSONObject json = JSONObject.parseObject(param);
            List<String> subIdList = getSubIdList(mergeBillIdList, json);
            DynamicObject[] mergeBills = BusinessDataServiceHelper.load("sim_merge_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_merge_bill", true),
                    new QFilter("id", "in", subIdList.stream().map(Long::parseLong).toArray()).toArray());
            // The reply echoes every request field and adds positiveBillList, all nested under the
            // "positive" key.
            Map<String, Object> map = new HashMap<>(json);
            map.put("positiveBillList", getHandlerList(Arrays.stream(mergeBills).collect(Collectors.toList())));
            returnMap.put("positive", map);
            updateCustomControl(that, returnMap, "preview/positive/queryPositiveBill");
        } catch (Exception e) {
            // Any failure is shown to the user and still answered with an error update under the
            // same event name, so the front end always gets a response.
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, returnMap, "preview/positive/queryPositiveBill");
        }
    }

    /**
     * 蓝字提交
     * @param that
     * @param submit2Issue 提交后是否异步提交开票平台
     */
    public void positiveIssue(AbstractFormPlugin that, boolean submit2Issue) {
        //正在提交开票时不允许重复提交
        if (StringUtils.isNotBlank(getPageCacheVal(that, "being_open_issue"))) {
            that.getView().showTipNotification(
                    ResManager.loadKDString("开票申请单正在提交开票，请稍后重试。", "AllEBillPreviewPositiveTabCustomEvent_0",
                            "imc-sim-service"));
            return;
        }
        // The in-progress flag is set before any work. The repeatInit return path clears it, the
        // "already submitted" return clears it, and the outer finally clears it for all later
        // outcomes.
        putPageCache(that, "being_open_issue", "being_open_issue");
        //发票推送后重新初始化的情况，直接提交开票平台
        if (StringUtils.isNotBlank(getPageCacheVal(that, "repeatInit"))) {
            try {
                if (submit2Issue) {
                    // On the repeatInit path nothing is saved again; with submit2Issue false this
                    // branch only clears the flag.
                    repeatIssue(that);
                }
            } finally {
                that.getPageCache().remove("being_open_issue");
            }
            return;
        }
        //选中的所有合并单id
        List<String> savedMergeBillIdList = AllEBillWorkbenchCacheHelper.getSavedMergeBillIdList(that);
        List<String> mergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        // Only the counts are compared. When every cached merge bill id is already recorded as
        // saved, a second submission is refused.
        if (savedMergeBillIdList.size() == mergeBillIdList.size()) {
            that.getView().showTipNotification(
                    ResManager.loadKDString("开票申请单已提交开票，不能再次提交开票。", "AllEBillPreviewPositiveTabCustomEvent_1",
                            "imc-sim-service"));
            that.getPageCache().remove("being_open_issue");
            return;
        }
        // After this step only merge bills not yet saved remain, and only their relations,
        // invoices and original bills are processed below.
        mergeBillIdList.removeAll(savedMergeBillIdList);
        //所选合并单对应的原始单据关联关系
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMergeBillRelations(that)
                .stream()
                .filter(relation -> mergeBillIdList.contains(relation.gettBillId().toString()))
                .collect(Collectors.toList());
        //所选原始单据单号
        List<String> billNos = mergeRelations.stream().map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        //提交的发票数据对象
        List<DynamicObject> invoiceList = new ArrayList<>(8);
        // The lock value joins a batch number with the current org. The same value is passed when
        // the locks are released in the outer finally.
        String lockCacheVal = UUID.getBatchNumber() + AllEBillWorkbenchCacheHelper.getCurrentOrg(that);
        List<DynamicObject> subimitInvoiceList;
        try {
            //获取原始单据锁
            BillOperationLockUtil.getBillsLock(billNos, false, AllEBillWorkbenchCacheHelper
                    .getCurrentOrg(that), lockCacheVal);
            // A fresh transaction lets the invoice, merge bill, relation and original bill saves
            // commit or roll back together.
            TXHandle tx = TX.requiresNew();
            try {
                List<BillRelationDTO> splitRelations = new ArrayList<>(mergeBillIdList.size());
                String currentAccount = getPageCacheVal(that, "currentAccount");
                JSONObject billNoMap = AllEBillWorkbenchCacheHelper.getCacheBillNoMap(that);
                JSONArray mergeBillArr = new JSONArray();
                JSONObject allInvoiceJson = new JSONObject();
                // For each unsaved merge bill this loop takes its cached JSON, its cached invoices
                // and its split relations, which are all keyed by the merge bill id.
                for (String mergeBillId : mergeBillIdList) {
                    //待保存的合并单
                    mergeBillArr.add(JSONObject.parseObject(getPageCacheVal(that, mergeBillId)));
                    //待保存的发票
                    JSONArray invoices = JSONArray.parseArray(AllEBillWorkbenchCacheHelper.getCacheBillInvoiceStr(that,
                            mergeBillId));
                    //拆分关联关系
                    JSONArray invRelationArr = JSONArray.parseArray(AllEBillWorkbenchCacheHelper.getCacheBillInvoiceRelations(that, mergeBillId));
                    for (int i = 0; i < invoices.size(); i++) {
                        JSONObject invoiceJson = invoices.getJSONObject(i);
                        //校验“购销方相关信息”字段长度
                        String errorMsg = dealCheckBuyerSellerInfoMethod(invoiceJson);
                        if (StringUtils.isNotBlank(errorMsg)) {
                            // Throwing here lands in the Throwable catch below, which marks the
                            // transaction for rollback, so no invoice from this submission is
                            // saved.
                            throw new KDBizException(errorMsg);
                        }
                        //设置运费标识对应的itemId
                        BillProcessTabUtil.setFreightsItemId(invoiceJson);
                        //设置开票账号
                        invoiceJson.put("account", currentAccount);
                        // The invoice's position is passed 1-based, so the first invoice of a
                        // merge bill is passed as 1.
                        BillProcessTabUtil.handleSplitByDetail(invoiceJson, invRelationArr, billNoMap, i + 1);
                        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                        //发票数据保存前一些逻辑处理
                        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(invoiceJson, invoice);
                        // invoiceList gathers invoices from every merge bill. After the loop the
                        // first invoice's orgid is used for the whole batch, so an empty list
                        // fails there and the work is rolled back.
                        invoiceList.add(invoice);
                    }
                    allInvoiceJson.put(mergeBillId, invoices);
                    // The split relations are converted to DTOs through a JSON string round trip,
                    // only after all invoices of this merge bill have been handled.
                    splitRelations.addAll(JSONArray.parseArray(invRelationArr.toJSONString(), BillRelationDTO.class));
                }
                //明细的主键ID不能重复，故手动处理下
                dealDumplicateEntry(invoiceList);
                //设置发票的是否开具类型
                subimitInvoiceList = IssueInvoiceControlHelper.fixNeedApplyInvoice(invoiceList, DynamicObjectUtil
                        .getDynamicObjectLongValue(invoiceList.get(0).get("orgid")));
                //保存发票
                ImcSaveServiceHelper.save(subimitInvoiceList);
                // The original bill ids come from the merge relations of the merge bills being
                // submitted, and are loaded as sim_original_bill objects.
                Object[] billIds = mergeRelations.stream().map(BillRelationDTO::getsBillId).toArray();
                DynamicObject[] originalBills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache
                        .getDataEntityType("sim_original_bill"));
                List<DynamicObject> originalBillList = Arrays.stream(originalBills).collect(Collectors.toList());
                //原始单据按金额偏差调整及业务数据处理
                BillProcessTabUtil.doOriginalTaxDeviation(originalBillList, mergeBillArr, allInvoiceJson, mergeRelations, splitRelations);
                //非链企商通道需回填开票账号和开票员
                if (!EnterpriseHelper.isLqptChannel(getPageCacheVal(that, "currentSalerTaxNo"))) {
                    //查询账号对应的开票员
                    String drawer = AllEleAuthHelper.getDrawerByAccount(originalBillList.get(0).getString("salertaxno"), currentAccount);
                    // The drawer is looked up once from the first original bill's seller tax
                    // number and the current account, then written to every original bill with the
                    // account.
                    for (DynamicObject bill : originalBillList) {
                        bill.set("account", currentAccount);
                        bill.set("drawer", drawer);
                    }
                }
                //业务状态设置为开票中
                //同一批操作的单据operatebatch相同
                String operateBatch = getPageCacheVal(that, "operatebatch") + "blue";
                // Every original bill in this submission gets the same batch value: the cached
                // operatebatch followed by "blue".
                for (DynamicObject originalBill : originalBills) {
                    originalBill.set("operatebatch", operateBatch);
                    String comprehensiveStatus = originalBill.getString("comprehensivestatus");
                    // Status strings are compared as integers. For example, blank or "01" (1 < 2)
                    // becomes "02", "22" becomes "02", and "05" is kept.
                    if (StringUtils.isBlank(comprehensiveStatus)
                            || Integer.parseInt(comprehensiveStatus)
                            < Integer.parseInt("02")
                            || Integer.parseInt(comprehensiveStatus)
                            == Integer.parseInt("22")) {
                        originalBill.set("comprehensivestatus", "02");
                    }
                }
                //保存合并单
                Map<Long, String> mergeBillId2BillNoMap = saveMergeBill(mergeBillArr);
                //关联关系回填合并单单号并保存
                for (BillRelationDTO mergeRelation : mergeRelations) {
                    // Merge relations point at merge bills through their target side. The bill
                    // number is taken from the saved merge bills, after the billno rewrite in
                    // saveMergeBill.
                    mergeRelation.settBillNo(mergeBillId2BillNoMap.get(mergeRelation.gettBillId()));
                }
                IssueInvoiceControlHelper.saveInvRelation(mergeRelations, "sim_mergebill_relation");
                //拆分关联关系回填合并单单号并保存
                for (BillRelationDTO splitRelation : splitRelations) {
                    // Split relations point at merge bills through their source side, so the
                    // number is filled into sBillNo.
                    splitRelation.setsBillNo(mergeBillId2BillNoMap.get(splitRelation.getsBillId()));
                }
                IssueInvoiceControlHelper.saveInvRelation(splitRelations, "sim_merge_inv_relation");
                //合并两种关联关系
                List<BillRelationDTO> finallyRelation = BillInvoiceRelationHelper.mergeRelation(mergeRelations,
                        splitRelations);
                //根据最终关联关系设置原始单据
                IssueInvoiceControlHelper.setOriginalBillByInvRelation(originalBillList, finallyRelation);
                //保存最终关联关系
                IssueInvoiceControlHelper.saveInvRelation(finallyRelation);
                // The saved invoice ids are cached. positivePreStep refuses to go back once this
                // key is set, and repeatIssue reloads invoices from it.
                putPageCache(that, "invoiceIdPks", invoiceList.stream().map(invoice -> String.valueOf(invoice.getLong(
                        "id"))).collect(Collectors.joining(",")));
                //操作成功，记录已操作成功的合并单
                savedMergeBillIdList.addAll(mergeBillId2BillNoMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet()));
                // The saved merge bill ids grow by this batch, so the count check above blocks a
                // later resubmission of the same bills.
                putPageCache(that, "save_mergebillPks", savedMergeBillIdList.stream().map(Object::toString).collect(Collectors.joining(",")));
                // Disables the issue_positive control on the view.
                that.getView().setEnable(Boolean.FALSE, "issue_positive");
            } catch (Throwable e) {
                // Any Throwable marks the transaction for rollback, and the finally then closes
                // it. The return skips the queueing step, while the outer finally still clears the
                // flag and releases the locks.
                LOGGER.error("提交开票异常", e);
                //提交失败，回滚事务
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
                return;
            } finally {
                tx.close();
            }
        } finally {
           // Runs on every exit from the locked section, including when acquiring the locks
           // throws, so the flag and the locks are always released.
           that.getPageCache().remove("being_open_issue");
            //释放单据锁
            BillOperationLockUtil.unOperationLook(AllEBillWorkbenchCacheHelper.getCurrentOrg(that).toString(), billNos
                    , lockCacheVal);
        }
        //事务提交后，再异步推送至开票平台并展示结果
        if (submit2Issue) {
            // Queueing happens only after the transaction has closed without rollback. With
            // submit2Issue false the invoices stay saved but are not queued.
            IssueInvoiceMqHelper.submitInvoice2MQ(subimitInvoiceList.toArray(new DynamicObject[0]));
            // Switches the display to step index 3 and fills the positive result detail with the
            // submitted invoices.
            setCurrentDisplay(that, Boolean.TRUE, 3, false);
            AllEBillIssueResultTabCustomEvent.getIssueResultMap(that,
                    subimitInvoiceList.toArray(new DynamicObject[0]), true,"result/positive/showDetail", new HashMap<>(4));
        }
    }

    /**
     * 校验“购销方相关信息”字段长度
     * @param invoiceJson
     * @return
     */
    private String dealCheckBuyerSellerInfoMethod(JSONObject invoiceJson) {
        // Only all-electronic invoice types are checked. Fields are tested in a fixed order and
        // the first too-long one returns its message. Blank fields are skipped. null means every
        // field passed or the type is not checked.
        String invoiceType = invoiceJson.getString("invoicetype");
        if(InvoiceUtils.isAllEInvoice(invoiceType)) {
            String buyerName = invoiceJson.getString("buyername");
            // Limits: names 100, tax numbers 20, bank name and account 150, bank account 50,
            // address and phone 120, phone 20. For example, a 101-character buyer name returns the
            // buyer-name message.
            if(StringUtils.isNotBlank(buyerName)
                    && buyerName.length() > 100) {
                // 字符长度应小于等于100。
                String errorMsg = String
                        .format(ResManager.loadKDString("“购方名称”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_6", "imc-sim-service"), 100);
                return errorMsg;
            }

            String buyerTaxNo = invoiceJson.getString("buyertaxno");
            if(StringUtils.isNotBlank(buyerTaxNo)
                    && buyerTaxNo.length() > 20) {
                // 字符长度应小于等于20。
                String errorMsg = String
                        .format(ResManager.loadKDString("“购方税号”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_7", "imc-sim-service"), 20);
                return errorMsg;
            }

            String buyerBank = invoiceJson.getString("buyerbank");
            if(StringUtils.isNotBlank(buyerBank)
                    && buyerBank.length() > 150) {
                // 字符长度应小于等于150
                String errorMsg = String
                        .format(ResManager.loadKDString("“购方银行名称和账号”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_8", "imc-sim-service"), 150);
                return errorMsg;
            }

            String buyerAccountNo = invoiceJson.getString("buyerbankacc");
            if(StringUtils.isNotBlank(buyerAccountNo)
                    && buyerAccountNo.length() > 50) {
                // “购方银行账号”的字符长度应小于等于50。
                String errorMsg = String
                        .format(ResManager.loadKDString("“购方银行账号”的字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_9", "imc-sim-service"), 50);
                return errorMsg;
            }

            String buyerAddress = invoiceJson.getString("buyeraddr");
            if(StringUtils.isNotBlank(buyerAddress)
                    && buyerAddress.length() > 120) {
                // “购方地址和电话”字符长度应小于等于120
                String errorMsg = String
                        .format(ResManager.loadKDString("“购方地址和电话”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_10", "imc-sim-service"), 120);
                return errorMsg;
            }

            String buyerTel = invoiceJson.getString("buyertelno");
            if(StringUtils.isNotBlank(buyerTel)
                    && buyerTel.length() > 20) {
                // “购方电话”字符长度应小于等于20。
                String errorMsg = String
                        .format(ResManager.loadKDString("“购方电话”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_11", "imc-sim-service"), 20);
                return errorMsg;
            }

            String sellerName = invoiceJson.getString("salername");
            if(StringUtils.isNotBlank(sellerName)
                    && sellerName.length() > 100) {
                // “销方名称”字符长度应小于等于100。
                String errorMsg = String
                        .format(ResManager.loadKDString("“销方名称”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_12", "imc-sim-service"), 100);
                return errorMsg;
            }

            String sellerTaxNo = invoiceJson.getString("salertaxno");
            if(StringUtils.isNotBlank(sellerTaxNo)
                    && sellerTaxNo.length() > 20) {
                // “销方税号”字符长度应小于等于20。
                String errorMsg = String
                        .format(ResManager.loadKDString("“销方税号”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_13", "imc-sim-service"), 20);
                return errorMsg;
            }

            String sellerBank = invoiceJson.getString("salerbank");
            if(StringUtils.isNotBlank(sellerBank)
                    && sellerBank.length() > 150) {
                // “销方银行名称和账号”字符长度应小于等于150。
                String errorMsg = String
                        .format(ResManager.loadKDString("“销方银行名称和账号”字符应长度小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_14", "imc-sim-service"), 150);
                return errorMsg;
            }

            String sellerAccountNo = invoiceJson.getString("salerbankacc");
            if(StringUtils.isNotBlank(sellerAccountNo)
                    && sellerAccountNo.length() > 50) {
                // “销方银行账号”字符长度应小于等于50。
                String errorMsg = String
                        .format(ResManager.loadKDString("“销方银行名称”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_15", "imc-sim-service"), 50);
                return errorMsg;
            }

            String sellerAddress = invoiceJson.getString("saleraddr");
            if(StringUtils.isNotBlank(sellerAddress)
                    && sellerAddress.length() > 120) {
                // “销方地址和电话”字符长度应小于等于120。
                String errorMsg = String
                        .format(ResManager.loadKDString("“销方地址和电话”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_16", "imc-sim-service"), 120);
                return errorMsg;
            }

            String sellerTel = invoiceJson.getString("salertelno");
            if(StringUtils.isNotBlank(sellerTel)
                    && sellerTel.length() > 20) {
                // “销方电话”字符长度应小于等于20。
                String errorMsg = String
                        .format(ResManager.loadKDString("“销方电话”字符长度应小于等于%s。",
                                "AllEBillProcessNegativeTabCustomEvent_17", "imc-sim-service"), 20);
                return errorMsg;
            }
        }
        // null tells positiveIssue that the invoice may continue to be saved.
        return null;
    }

    //处理重复的明细id
    private void dealDumplicateEntry(List<DynamicObject> invoiceList) {
        // Detail ids must be unique across the whole batch. The first row with a given primary key
        // keeps it, and each later row with the same key gets a new global long id. For example,
        // if two invoices both hold extra row 5, the second one's row is renumbered. Only the
        // "extra" collection is checked.
        HashSet<Object> extraPks = new HashSet<>();
        for (DynamicObject invoice : invoiceList) {
            DynamicObjectCollection extraItems = invoice.getDynamicObjectCollection("extra");
            for (DynamicObject extraItem : extraItems) {
                if (extraPks.contains(extraItem.getPkValue())) {
                    extraItem.set("id", DBServiceHelper.genGlobalLongId());
                } else {
                    extraPks.add(extraItem.getPkValue());
                }
            }
        }
    }

    //处理重复提交的发票
    private void repeatIssue(AbstractFormPlugin that) {
        // Used after re-initialisation. Without cached invoice ids there is nothing to resubmit,
        // and the method returns without changing the display.
        String invoiceIds = getPageCacheVal(that, "invoiceIdPks");
        if (StringUtils.isBlank(invoiceIds)) {
            return;
        }
        // Reloads the previously saved invoices by the comma-separated ids in "invoiceIdPks". The
        // first invoice's orgid is then used for the whole set.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("id", "in", Splitter.on(",").splitToStream(invoiceIds).map(Long::parseLong).toArray()).toArray());
        DynamicObject[] submitInvList = IssueInvoiceControlHelper.fixNeedApplyRepeatInvoice(invoices, DynamicObjectUtil
                .getDynamicObjectLongValue(invoices[0].get("orgid")));
        // The filtered list may be null or empty; then nothing is queued, but the result tab is
        // still shown with it.
        if (null != submitInvList && submitInvList.length > 0) {
            IssueInvoiceMqHelper.submitInvoice2MQ(submitInvList);
        }
        setCurrentDisplay(that, Boolean.TRUE, 3, false);
        AllEBillIssueResultTabCustomEvent.getIssueResultMap(that,
                submitInvList, true,"result/positive/showDetail", new HashMap<>(4));
    }

    /**
     * Builds each merge bill from its cached JSON, including item entries, and saves them all in
     * one call. The returned map goes from id to the rewritten bill number.
     */
    private Map<Long, String> saveMergeBill(JSONArray mergeBillArr) {
        Map<Long, String> mergeBill2BillNoMap = new HashMap<>(mergeBillArr.size());
        List<DynamicObject> mergeBillList = new ArrayList<>(mergeBillArr.size());
        for (int i = 0; i < mergeBillArr.size(); i++) {
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(mergeBillArr.getJSONObject(i), mergeBill, true);
            //合并单保存时特殊处理单号
            mergeBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(mergeBill.getString("billno")));
            mergeBillList.add(mergeBill);
            // The id comes from the JSON, and the bill number is recorded after the rewrite, so
            // the map matches what is saved.
            mergeBill2BillNoMap.put(mergeBill.getLong("id"), mergeBill.getString("billno"));
        }
        ImcSaveServiceHelper.save(mergeBillList);
        return mergeBill2BillNoMap;
    }

    /**
     * 蓝字预览上一步
     * @param that
     * @param itemKey
     */
    public void positivePreStep(AbstractFormPlugin that, String itemKey) {
        // Once invoices have been saved for this page, the data can no longer be edited, so going
        // back is refused.
        String invoiceIds = getPageCacheVal(that, "invoiceIdPks");
        if (StringUtils.isNotBlank(invoiceIds)) {
            that.getView().showTipNotification(
                    ResManager.loadKDString("开票申请单已在开票过程监控页面，生成待开票数据，无法返回上一步修改数据。", "AllEBillPreviewPositiveTabCustomEvent_2",
                            "imc-sim-service"));
            return;
        }
        // The last character of itemKey is a digit, and the target step is one before it; a key
        // ending in "3" gives index 2.
        int curIndex = Integer.parseInt(itemKey.substring(itemKey.length() - 1)) - 1;
        setCurrentDisplay(that, itemKey.contains("positive"), curIndex, false);
        // Sends the parameters of the step being returned to, based on the cached current tab.
        updateCustomControl(that, AbstractAllEBillWorkbenchCustomEvent.getCurrentPageParams(getPageCacheVal(that,
                        "currentTab"), curIndex),
                "preview/positive/preStep");
    }

    //预览蓝字发票
    private void invoicePreview(AbstractFormPlugin that, String param) {
        // Missing bill or invoice ids end the call silently with no reply.
        JSONObject json = JSONObject.parseObject(param);
        String billId = json.getString("billId");
        String invoiceId = json.getString("invoiceId");
        if (StringUtils.isBlank(billId) || StringUtils.isBlank(invoiceId)) {
            return;
        }
        // The invoice is looked up among the unsaved invoices cached for that merge bill, matching
        // its id as a string.
        JSONArray invoices = JSONArray.parseArray(AllEBillWorkbenchCacheHelper.getCacheBillInvoiceStr(that, billId));
        JSONObject invoiceJson = null;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoiceId.equals(invoice.getString("id"))) {
                //获取待预览的发票数据
                invoiceJson = invoice;
                break;
            }
        }
        if (invoiceJson == null) {
            that.getView().showTipNotification(ResManager.loadKDString("未查询到发票。",
                    "AllEBillPreviewPositiveTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        // The invoice object is only built for the preview and is not saved.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        //发票数据预览前一些逻辑处理
        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(invoiceJson, invoice);
        updateCustomControl(that, new FilePreviewHelper().getCustomControlParam(invoice), "preview/positive/invoicePreview");
    }
}
