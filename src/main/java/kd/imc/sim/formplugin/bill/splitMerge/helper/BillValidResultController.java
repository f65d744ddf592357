/*
 * Handles a repeated push of an invoice application bill by checking it against the stored
 * sim_original_bill record with the same bill number and organization. handleValidResult first
 * checks the issuing account, the buyer, the invoice type and the remark length, and then checks
 * two cache locks. It then picks one outcome: let a new bill through, return the stored record,
 * delete an unconfirmed record, update buyer and detail fields, or send unissued invoices to the
 * message queue. When it deletes a record, it caches that record's primary key under
 * SIM_REPEAT_PUSH_BILL_ID plus the bill number. setOldPk later reads that key, puts it back on the
 * new bill and removes the cache entry.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

public class BillValidResultController {

    public static final Set<String> dealBatchStatusSet = new HashSet<>(Arrays.asList("0", "1"));

    /**
     * Prefix of the cache key that carries a deleted record's primary key; the full key is this
     * prefix, an underscore and the bill number, e.g. bill B001 gives
     * sim_repeat_push_bill_id_B001.
     */
    public static final String SIM_REPEAT_PUSH_BILL_ID = "sim_repeat_push_bill_id";

    /**
     * 根据开票申请单查询关联关系
     */
    public static DynamicObject[] loadRelationByBill(DynamicObject bill){
        // Matches relation rows whose sbillid is the bill's primary key. handleValidResult reads
        // an empty result as the bill having no linked invoices or red confirmations.
        QFilter relationQFilter = new QFilter("sbillid", "=", bill.getPkValue());
        return BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid",
                relationQFilter.toArray());
    }

    /**
     * 处理校验流程中的结果
     */
    public static ApiResult handleValidResult(BillVo bill) {
        // The same number-plus-organization filter is reused by the delete below, so that delete
        // removes every stored bill matching both values.
        QFilter qFilter = new QFilter("billno", "=", bill.getBillNo());
        qFilter.and("orgid", "=", bill.getOrgId());
        DynamicObject billDB = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), qFilter.toArray());
        // The account check runs before the stored record is examined, so it also applies to bills
        // pushed for the first time. Invoice types that do not use an account have it cleared
        // instead of checked.
        if (StringUtils.isNotBlank(bill.getAccount())) {
            if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper())) {
                // 校验开票账号是否具备权限，不具备则返回错误
                String taxNo = bill.getSellerTaxpayerId();
                String errorMsg = AllEleAuthHelper.checkIssueAccount(taxNo, bill.getAccount());
                if (StringUtils.isNotBlank(errorMsg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), errorMsg);
                }
            } else {
                // 其他票种不使用开票账号
                bill.setAccount(null);
            }

        }
        // Callers get success with an empty string when the bill is new or its old record was
        // deleted. They get success carrying billDB when the stored record is handed back.
        if (null == billDB) {
            // 数据库不存在相同开票申请单，可直接推单
            return ApiResult.success("");
        }
        // 校验状态为2的单据，可以再推单
        if ("2".equals(billDB.getString("validstate"))){
            return ApiResult.success(billDB);
        }
        // 异步处理状态下的开票申请单，直接提示不可再推
        if (BillHelper.dealBatchStatusSet.contains(billDB.getString("batchstatus"))){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                    ResManager.loadKDString("开票申请单%1$s异步处理状态为%2$s，请稍后操作。",
                            "BillValidResultController_33", "imc-sim-service"),
                    billDB.getString("billno"),
                    BillHelper.getBatchStatusDescription(billDB.getString("batchstatus"))));
        }
        // 是否开启抬头映射设置
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(bill.getOrgId());
        // Title mapping counts as enabled only when a setting exists and its bill-push flag is
        // true; with no setting it is off.
        boolean isOpenTitleMapping = invTitleSetting != null && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
        // 设置辅助字段
        List<BillVo> billVos = Collections.singletonList(bill);
        // Auxiliary info and title matching run before buyer validation, so the validation sees
        // the matched buyer data.
        InvTitleMatchHelper.setAsstactInfo(billVos, isOpenTitleMapping);
        // 根据抬头映射的新增字段，进行抬头匹配
        InvTitleMatchHelper.matchInvTitle(billVos, isOpenTitleMapping, invTitleSetting);
        ApiResult apiResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.getValidTypeByCode(bill.getAutoInvoice()));
        if (!apiResult.getSuccess()) {
            return apiResult;
        }
        try {
            CheckBillService checkBillService = new CheckBillService(bill);
            // Both process flags come from autoInvoice being 1. A MsgException from the type check
            // becomes a failure response with its own code and message.
            BillCheckProcessDto billCheckProcessDto = new BillCheckProcessDto(1 == bill.getAutoInvoice(),
                    1 == bill.getAutoInvoice());
            checkBillService.checkInvoiceType(billCheckProcessDto);
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        String invoiceType = bill.getInvoiceType();
        // 判断发票的备注长度
        if (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(bill.getIsElePaper())) {
            // 按字符长度校验
            if (String.valueOf(bill.getRemark()).length() > 450) {

                if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                    // 不能自动剪切
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                            ResManager.loadKDString("单据编号%1$s“发票备注”可开具发票字符长度应小于等于%2$s。",
                                    "BillValidResultController_1", "imc-sim-service"),
                            bill.getBillNo(), 450));
                } else {
                    // 自动剪切
                    String billRemark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
                    bill.setRemark(billRemark);
                }
            }

        } else { // 按GBK字节长度校验
            // The limit here is 230 GBK bytes, where a Chinese character takes two bytes. For
            // example, 120 Chinese characters make 240 bytes and are rejected or cut.
            if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {

                if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                    // 不能自动剪切
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(
                            ResManager.loadKDString("单据编号%1$s“发票备注”可开具发票字节长度应小于等于%2$s。",
                                    "BillValidResultController_2", "imc-sim-service"),
                            bill.getBillNo(), 230));
                } else {
                    // 自动剪切
                    String billRemark = GBKUtils.cutGBKString(bill.getRemark(), 230);
                    bill.setRemark(billRemark);
                }
            }
        }
        // Two cache entries mark the bill as in process: organization id, three exclamation marks
        // and bill number (e.g. 100!!!B001), and primary key plus workbench. Either one being
        // present rejects the push.
        String issueCacheKey = CacheHelper.get(DynamicObjectUtil.getDynamicObjectLongValue(
                billDB.get("orgid")) + "!!!" + billDB.getString("billno")
        );
        String processCacheKey = CacheHelper.get(billDB.getPkValue() + "workbench");
        if(StringUtils.isNotBlank(issueCacheKey) || StringUtils.isNotBlank(processCacheKey)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL);
        }
        if ("0".equals(billDB.getString("confirmstate"))) {
            // 确认状态为0的单据，后续进行数据更新
            DynamicObject[] relationObjs = loadRelationByBill(billDB);
            // With no relations, the old key is kept on the VO and in the cache, and the stored
            // record is deleted. Returning an empty success lets the new bill be saved as if
            // fresh, and setOldPk restores the old id.
            if (relationObjs.length == 0) {
                Object pkValue = billDB.getPkValue();
                // 记录原单据主键
                bill.setSameBillNoPk(pkValue);
                // 缓存原主键，后续保存时可以重新设置主键id
                CacheHelper.put(SIM_REPEAT_PUSH_BILL_ID + "_" + bill.getBillNo(), pkValue.toString());
                DeleteServiceHelper.delete("sim_original_bill", qFilter.toArray());
                return ApiResult.success("");
            }
            DynamicObject[] invObjList = RelationHelper.loadInvoiceByRelation(relationObjs);
            // 筛选未开具或开具失败的发票
            List<DynamicObject> invList = checkInvObjList(invObjList);
            // With no unissued or failed invoices, only buyer and detail fields are changed. These
            // changes are made on billDB in memory and returned, not saved in this method.
            if (CollectionUtils.isEmpty(invList)) {
                // 校验手机号及邮箱
                ApiResult checkPhoneResult = BillValidaterHelper.checkPhoneAndEmail(bill,ValidTypeEnum.BILL);
                // checkPhoneAndEmail returns null when phone and email pass, so any non-null
                // result is a failure to pass on.
                if (checkPhoneResult!=null) {
                    return checkPhoneResult;
                }
                updateBill(bill, billDB);
                updateDetail(bill, billDB);
                return ApiResult.success(billDB);
            } else {
                // Unissued invoices plus auto-invoice go to the queue. Otherwise billDB is updated
                // unchanged and control reaches the generic success at the end.
                if (1 == bill.getAutoInvoice()) {
                    return pushAutoInvoice(billDB, invList);
                }
                ImcSaveServiceHelper.update(billDB);
            }
        } else {
            // Once the record is past confirmstate 0, a non-auto push is always refused as a
            // duplicate bill number.
            if (0 == bill.getAutoInvoice()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidResultController_0", "imc-sim-service"), bill.getBillNo()));
            }
            DynamicObject[] relationObjs = loadRelationByBill(billDB);
            if (relationObjs.length == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidResultController_0", "imc-sim-service"), bill.getBillNo()));
            }
            // Red confirmations and invoices are both resolved from the same relation rows.
            DynamicObject[] redConfirmBillList = RelationHelper.loadRedConfirmByRelation(relationObjs);
            DynamicObject[] invObjList = RelationHelper.loadInvoiceByRelation(relationObjs);
            // 筛选未开具或开具失败的发票
            List<DynamicObject> invList = checkInvObjList(invObjList);
            if (CollectionUtils.isEmpty(invList)) {
                // 单据属性为-1且存在红字确认单时，生成待开发票并推送
                if (billDB.getInt("billproperties") == -1 && redConfirmBillList.length > 0) {
                    for (DynamicObject redConfirmBill:redConfirmBillList) {
                        // A red confirmation is submitted only when it has no number yet or its
                        // status is in invalidConfirmStatus. A non-null result from submit means it
                        // failed.
                        if (StringUtils.isEmpty(redConfirmBill.getString("number")) || RedConfirmStatusEnum.invalidConfirmStatus.contains(redConfirmBill.getString("confirmstatus"))) {
                            // A submit failure aborts the whole loop, so pending invoices already
                            // saved for earlier red confirmations stay saved but are not queued.
                            ApiResult submitResult = RedConfirmBillHelper.submit(redConfirmBill);
                            if (submitResult != null) {
                                return ResponseVo.fail(submitResult.getErrorCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s。", "RedConfirmBillHelper_8", "imc-sim-service"), submitResult.getMessage()));
                            }
                        }
                        // 生成待开发票记录
                        DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
                        // 设置单据上的信息
                        waitInvoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(billDB.get("orgid")));
                        waitInvoice.set("buyertype", "4");
                        waitInvoice.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                        List<DynamicObject> copyList = new ArrayList<>();
                        copyList.add(waitInvoice);
                        // Special and extra info are copied from the stored bill onto the new
                        // pending invoice before it is saved.
                        IssueInvoiceControlHelper.copySpecialInfoAndExtraInfo(copyList,new DynamicObject[]{ billDB });
                        ImcSaveServiceHelper.save(waitInvoice);
                        // invList is the mutable ArrayList built by checkInvObjList, so each saved
                        // pending invoice is added and queued with the rest.
                        invList.add(waitInvoice);
                    }
                    return pushAutoInvoice(billDB, invList);
                }
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已存在", "BillValidResultController_0", "imc-sim-service"), bill.getBillNo()));
            }
            return pushAutoInvoice(billDB, invList);
        }
        return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。",
                "BillValidResultController_3", "imc-sim-service"), null);
    }

    /**
     * 更新开票申请单明细行信息
     */
    private static void updateDetail(BillVo bill, DynamicObject billDB) {
        // Stored detail rows are keyed by billsourceid, and when two rows share a source id the
        // first one wins. Incoming rows with a blank source id or no matching stored row are
        // skipped.
        DynamicObjectCollection dynamicObjectCollection = billDB.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, DynamicObject> detailMap = dynamicObjectCollection.stream().collect(Collectors.toMap(k -> k.getString("billsourceid"), v -> v, (v1, v2) -> v1));
        List<BillDetailVo> billDetail = bill.getBillDetail();
        for (int i = 0; i < billDetail.size(); i++) {
            BillDetailVo detailVo = billDetail.get(i);
            if (StringUtils.isNotBlank(detailVo.getBillSourceId())) {
                DynamicObject detail = detailMap.get(detailVo.getBillSourceId());
                if (null != detail) {
                    // 明细行的单位、规格型号，备注，赋值
                    DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
                    // The check runs before the unit, specification and line remark are read.
                    // Whatever values detailVo holds after it, for row index i, are what get
                    // stored.
                    BillValidaterHelper.checkSpecificationAndUnitAndRemark(bill, i,issueInvSetting,detailVo);
                    detail.set("unit",detailVo.getUnits());
                    detail.set("specification", detailVo.getSpecification());
                    detail.set("remark", detailVo.getLineRemark());
                }
            }
        }
    }

    /**
     * 更新开票申请单信息
     */
    private static void updateBill(BillVo bill, DynamicObject billDB) {
        // Only buyer, remark and invoice type fields are copied. billremark takes the note, while
        // invoiceremark takes the remark, which may already have been cut to its length limit.
        billDB.set("buyerproperty", bill.getBuyerProperty());
        billDB.set("buyername", bill.getBuyerName());
        billDB.set("buyeremail", bill.getBuyerRecipientMail());
        billDB.set("buyerphone", bill.getBuyerRecipientPhone());
        billDB.set("buyerbank", bill.getBuyerBankAndAccount());
        billDB.set("buyeraddr", bill.getBuyerAddressAndTel());
        billDB.set("billremark", bill.getNote());
        billDB.set("buyertaxno", bill.getBuyerTaxpayerId());
        billDB.set("invoicetype",bill.getInvoiceType());
        billDB.set("invoiceremark",bill.getRemark());
    }

    /**
     * 自动推单
     */
    private static ApiResult pushAutoInvoice(DynamicObject billDB, List<DynamicObject> invList) {
        // 推送至消息队列异步开票
        IssueInvoiceMqHelper.submitInvoice2MQ(invList.toArray(new DynamicObject[0]));
        // Setting confirmstate to 2 after queueing sends any later push of this bill into the
        // branch for confirmed records.
        billDB.set("confirmstate", "2");
        SaveServiceHelper.update(billDB);
        return ResponseVo.success(ResManager.loadKDString("“开票申请单”推送成功。",
                "BillValidResultController_3", "imc-sim-service"), null);
    }

    /**
     * 筛选开具状态为未开具或开具失败的发票
     */
    private static List<DynamicObject> checkInvObjList(DynamicObject[] invObjList) {
        // Keeps only invoices whose issue status is none or failed. It returns a new mutable list,
        // empty when nothing matches, which callers may append to.
        List<DynamicObject> invoiceList = new ArrayList<>(8);
        for (DynamicObject invoiceDynamicObject : invObjList) {
            if (IssueStatusEnum.none.getCode().equals(invoiceDynamicObject.getString("issuestatus")) ||
                    IssueStatusEnum.failed.getCode().equals(invoiceDynamicObject.getString("issuestatus"))) {
                invoiceList.add(invoiceDynamicObject);
            }
        }
        return invoiceList;
    }

    /**
     * 从缓存中获取原ID主键值
     */
    public static void setOldPk(DynamicObject dynamicBill){
        // The cached value was written from the old primary key's text, so it parses back to a
        // long. Removing the entry right after use makes the key apply to one save only.
        String billNO = dynamicBill.getString("billno");
        String oldPk = CacheHelper.get(SIM_REPEAT_PUSH_BILL_ID + "_" + billNO);
        if (StringUtils.isNotBlank(oldPk)) {
            dynamicBill.set("id",Long.parseLong(oldPk));
            CacheHelper.remove(SIM_REPEAT_PUSH_BILL_ID + "_" + billNO);
        }
    }
}
