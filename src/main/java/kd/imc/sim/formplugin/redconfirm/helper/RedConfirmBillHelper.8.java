package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.redconfirm.RedConfirmDownloadHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds red confirmation bills from business bills and decides whether a locally failed red
 * confirmation bill may be deleted by first checking whether the tax platform already holds a
 * matching bill.
 */
public class RedConfirmBillHelper {
    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);


    /**
     * Builds an unsaved sim_red_confirm_bill from billVo and the original blue invoice. Every
     * detail's original seq must be a key of inDetailSeqMap, or the lookups below fail with a null
     * pointer.
     */
    public static DynamicObject formatBillVoConfirm(BillVo billVo, String orderNo, DynamicObject inHdVo, Map<Integer, DynamicObject> inDetailSeqMap) {
        String orderNo2 = billVo.getBillNo();
        String redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(billVo.getRedReason());
        String account = billVo.getAccount();
        DynamicObject retRedConfirmBill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        retRedConfirmBill = DynamicObjectUtil.bean2DynamicObject(billVo, retRedConfirmBill);
        // The issue time copied from the bean is cleared, because the red bill has not been
        // issued.
        retRedConfirmBill.set("issuetime", null);
        setBuyerAndSalerInfo(retRedConfirmBill, inHdVo);
        //单据信息
        DynamicObjectCollection items = retRedConfirmBill.getDynamicObjectCollection("items");
        // Rows filled by the bean copy are dropped, so only the rows built below remain.
        items.clear();
        if (StringUtils.isNotBlank(account)) {
            retRedConfirmBill.set("account", account);
        } else {
            retRedConfirmBill.set("account", "");
        }
        List<BillDetailVo> billDetaiVoList = billVo.getBillDetail();
        for (int i = 0; i < billDetaiVoList.size(); i++) {
            BillDetailVo billDetailVo = billDetaiVoList.get(i);
            DynamicObject item = items.addNew();
            item = DynamicObjectUtil.bean2DynamicObject(billDetailVo, item);
            //有优惠政策时才设置这两个字段
            String favouraPolicyValueTemp = billDetailVo.getPrivilegeFlag() + "";
            String favouraPolicyNameTemp = billDetailVo.getPrivilegeContent();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(favouraPolicyValueTemp) && "1".equals(favouraPolicyValueTemp)) {
                item.set("taxpremark", "1");
                item.set("zzstsgl", favouraPolicyNameTemp);
            }
            // Rows are renumbered from 1 in list order; originseq keeps the blue invoice seq for
            // matching.
            item.set("seq", i + 1);
            item.set("goodsname", inDetailSeqMap.get(billDetailVo.getOriginalSeq()).get("goodsname"));
            item.set("rowtype", "0");
            item.set("originalinvoiceitemid", inDetailSeqMap.get(billDetailVo.getOriginalSeq()).get("id"));
            item.set("originseq", billDetailVo.getOriginalSeq());
            //红冲原因为04时 数量和单价置零
            if ("04".equals(redReason)) {
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            } else {
                DynamicObject oriDetailVo = inDetailSeqMap.get(billDetailVo.getOriginalSeq());
                BigDecimal canredPrice = oriDetailVo.getBigDecimal("redprice");
                BigDecimal oriUnitprice = oriDetailVo.getBigDecimal("unitprice");
                BigDecimal num = item.getBigDecimal("num");
                BigDecimal amount = item.getBigDecimal("amount");
                BigDecimal unitprice = item.getBigDecimal("unitprice");
                //单价为空而原蓝票有单价时报错；否则按可红单价或原蓝票单价算出的金额在误差内时改用该单价
                if (MathUtils.isZero(unitprice)) {
                    if (!MathUtils.isZero(oriUnitprice)) {
                        throw new MsgException(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString("单据单价为空，原蓝票单价为%s，请核实后提交。", "RedConfirmBillHelper_partRed_1", "imc-sim-service"), oriUnitprice.stripTrailingZeros().toPlainString()));
                    }
                } else {
                    BigDecimal finalUnitprice = unitprice;
                    if (!MathUtils.isZero(canredPrice)) {
                        // The amount is computed from the red-able price and rounded to 2 places.
                        // For example, 3.333 × 3 = 9.999 rounds to 10.00, so a row amount of 10.00
                        // falls within tolerance and 3.333 replaces the entered price.
                        BigDecimal canReAmount = canredPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                        if (canReAmount.subtract(amount).abs().compareTo(InvoiceConstant.DIFF_01) <= 0) {
                            finalUnitprice = canredPrice;
                        }
                    } else if (!MathUtils.isZero(oriUnitprice)) {
                        BigDecimal canReAmount = oriUnitprice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                        if (canReAmount.subtract(amount).abs().compareTo(InvoiceConstant.DIFF_01) <= 0) {
                            finalUnitprice = oriUnitprice;
                        }
                    }
                    // The field is written only when the price actually changes.
                    if (finalUnitprice.compareTo(unitprice) != 0) {
                        item.set("unitprice", finalUnitprice);
                    }
                }

            }
        }
        retRedConfirmBill.set("org", inHdVo.get("orgid"));
        retRedConfirmBill.set("useorg", inHdVo.get("orgid"));
        retRedConfirmBill.set("createorg", inHdVo.get("orgid"));
        retRedConfirmBill.set("ctrlstrategy", "7");
        retRedConfirmBill.set("issuestatus", IssueStatusEnum.none.getCode());
        retRedConfirmBill.set("originalinvoiceno", inHdVo.get("invoiceno"));
        retRedConfirmBill.set("originalinvoicecode", inHdVo.get("invoicecode"));
        retRedConfirmBill.set("invoiceno", "");
        retRedConfirmBill.set("originalissuetime", inHdVo.get("issuetime"));
        String originalInvoiceType = inHdVo.getString("invoicetype");
        retRedConfirmBill.set("originalinvoicetype", originalInvoiceType);
        retRedConfirmBill.set("originalinvoiceamount", inHdVo.get("invoiceamount"));
        retRedConfirmBill.set("originaltotaltax", inHdVo.get("totaltax"));
        // The red bill type is derived from the blue invoice type, not taken from billVo.
        retRedConfirmBill.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(orderNo)) {
            retRedConfirmBill.set("orderno", orderNo);
        }
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(orderNo2)) {
            // 业务明细编号
            retRedConfirmBill.set("billno", orderNo2);
        }
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(inHdVo.getString("specialtype"));
        retRedConfirmBill.set("specialtype", specialType);
        retRedConfirmBill.set("systemsource", inHdVo.getString("systemsource"));
        retRedConfirmBill.set("uploadstatus", "0");
        // Purchase-type invoices are applied for by the buyer (identity 1); all others by the
        // seller (identity 0).
        if (InvoiceSpecialType.isPurchaseType(specialType)) {
            // 收购类发票 购买方申请
            retRedConfirmBill.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            retRedConfirmBill.set("enteridentity", "1");
        } else {
            // 销售方申请
            retRedConfirmBill.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            retRedConfirmBill.set("enteridentity", "0");
        }
        retRedConfirmBill.set("redreason", redReason);
        retRedConfirmBill.set("source", "4");
        retRedConfirmBill.set("returnstatus", "2");
        // The status depends on source, so source must be set before this line.
        retRedConfirmBill.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", retRedConfirmBill.getString("source")));
        retRedConfirmBill.set("enable", "1");
        retRedConfirmBill.set("creator", RequestContext.get().getUserId());
        return retRedConfirmBill;
    }

    /**
     * 红字确认单同步来源系统
     * @param redConfirm 待设置的红字确认单
     * @param blueInvoice 蓝票信息
     */
    private static void redconfirmSetSetSystemSource(DynamicObject redConfirm, DynamicObject blueInvoice) {
        try {
            if(blueInvoice == null){
                return;
            }
            String systemSource = blueInvoice.getString("systemsource");
            if(!isSetSystemSource(systemSource)){
                return;
            }
            //进项
            if("1".equals(redConfirm.getString("enteridentity")) && "2".equals(redConfirm.getString("applicant"))){
                redConfirm.set("systemsource", blueInvoice.getString("systemsource"));
            }
        }catch (Exception e){
            logger.error("redconfirmSetSetSystemSource error" + e);

        }
    }

    /**
     * 红字确认单同步来源系统
     * @param systemSource 来源系统类型
     * @return true:需要同步；false:不需要同步
     */
    public static boolean isSetSystemSource(String systemSource){
        if(org.apache.commons.lang3.StringUtils.isBlank(systemSource)){
            return false;
        }
        if(BotpHelper.isFromArZANGU(systemSource) || BotpHelper.isBotpSystemSource(systemSource)){
            return true;
        }
        // Besides the listed sources, any non-blank source qualifies unless the red bill callback
        // setting is "2".
        return "IMAC_QR".equals(systemSource) || "KINGDEECLOUD".equals(systemSource)  || "EAS".equals(systemSource)
                 || "XKQJ".equals(systemSource) || "CQOMS".equals(systemSource)
                || "XK_BUSINESS_FPY".equals(systemSource) || !"2".equals(ImcConfigUtil.getValue(CacheKeyEnum.CALLBACK_API_RED_BILL));
    }


    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLqWithErrorCode(
            AllEleRedConfirmDownLoadRequestDTO requestDTO, SaleInfo saleInfo) {
        return RedConfirmDownloadHelper.downloadRedConfirmHeadFromLqWithErrorCode(requestDTO, saleInfo);
    }

    public static AllEleResponseListDTO<RedConfirmDetailResponse> queryRedConfirmDetailByLqWithErrorCode(RedConfirmDetailRequest requestDTO) {
        return RedConfirmDownloadHelper.queryRedConfirmDetailByLqWithErrorCode(requestDTO);
    }

    /**
     * Loads the bill by id, which must exist. Returns true when no matching bill is found on the
     * platform; otherwise saves the platform data onto it and returns false.
     */
    public static boolean isAllowDelFailRedComfrimBill(Object redConfirmBillId){
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(redConfirmBillId, "sim_red_confirm_bill");
        String nsrsbh;
        String applicant = redConfirm.getString("applicant");
        if ("2".equals(applicant)) { // 申请方为销售方时用销方税号，收购类发票用购方税号
            nsrsbh = redConfirm.getString("salertaxno");
            if (InvoiceSpecialType.isPurchaseType(redConfirm.getString("specialtype"))) {
                nsrsbh = redConfirm.getString("buyertaxno");
            }
        } else {
            nsrsbh = redConfirm.getString("buyertaxno");
        }
        //非乐企渠道走全电接口查询，乐企渠道走乐企列表查询
        if(!EnterpriseHelper.isLqptChannel(nsrsbh)){
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirm);
            // Query only, so the apply interface submits nothing new.
            allEleIssueRequestDTO.setJustQuery(true);
            // Falls back to the account registered for the tax number when the bill carries none.
            if(StringUtils.isEmpty(allEleIssueRequestDTO.getAccount())){
                allEleIssueRequestDTO.setAccount(AllEleAuthHelper.getEleAccount(nsrsbh, true));
            }
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(nsrsbh,allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
            // The platform already knows this bill, so its number, status, upload date and uuid
            // are written back.
            if(response.getSuccess() && null != response.getData() && StringUtils.isNotBlank(response.getData().getRedConfirmBillNo())){
            redConfirm.set("number", response.getData().getRedConfirmBillNo());
            redConfirm.set("confirmstatus", response.getData().getRedConfirmBillStatus());
            if(StringUtils.isNotBlank(response.getData().getRedConfirmEnterDate())){
                redConfirm.set("uploaddate", DateUtils.stringToDate(response.getData().getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
            }
            redConfirm.set("govuuid", response.getData().getGovRedConfirmBillUuid());
            redConfirm.set("uploadstatus","1");
            // Saved in its own transaction so the write-back commits independently of the caller;
            // a failed save is rolled back and rethrown.
            try(TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{redConfirm});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
            // True only when the query succeeded and returned no data. A found bill or a failed
            // call both refuse deletion.
            return response.getSuccess() && null == response.getData();
        }
        // For the platform channel, searches heads by tax number and the original invoice code and
        // number.
        RedConfirmDownloadHeadRequest request = new RedConfirmDownloadHeadRequest();
        request.setNsrsbh(nsrsbh);
        request.setYhjslx("0");
        request.setXsfmc(redConfirm.getString("salername"));
        request.setXsfnsrsbh(nsrsbh);
        request.setLzfpdm(redConfirm.getString("originalinvoicecode"));
        request.setLzfphm(redConfirm.getString("originalinvoiceno"));
        Date uploaddate = redConfirm.getDate("uploaddate");
        if (uploaddate == null) {
            //如果获取不到上传日期 查创建时间往前推一天 和 往后推29天
            Date createdate = DateUtils.getDayStart(redConfirm.getDate("createtime"));
            request.setLrrqq(DateUtils.addDay(createdate, -1));
            request.setLrrqz(DateUtils.addDay(createdate, 29));
        } else {
            // With a known upload day D, the search window runs from D-1 to D+1 at day start,
            // whatever the upload time of day.
            uploaddate = DateUtils.getDayStart(uploaddate);
            request.setLrrqq(DateUtils.addDay(uploaddate, -1));
            request.setLrrqz(DateUtils.addDay(uploaddate, 1));
        }
        // Only the first page of 50 heads is examined; matches beyond it are not seen.
        request.setPageNumber(1);
        request.setPageSize(50);
        RedConfirmDownloadHeadResponse lqResponse = null;
        try {
            lqResponse = queryRedConfirmListByLq(request);
            List<RedConfirmDownloadHeadItem> list = lqResponse.getList();
            // No platform bill in the window means nothing can conflict, so deletion is allowed.
            if (CollectionUtils.isEmpty(list)) {
                return true;
            } else {
                for (RedConfirmDownloadHeadItem redConfirmHead : list) {
                    // Skips a platform head if its amount or tax differs, if its detail count is
                    // present, nonzero and differs from the local row count, or if its number
                    // already belongs to another local bill.
                    if (redConfirmHead.getHzcxje().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0 || redConfirmHead.getHzcxse().compareTo(redConfirm.getBigDecimal("totaltax")) != 0
                            || (redConfirmHead.getHzqrdmxsl() != null && redConfirmHead.getHzqrdmxsl().intValue() != 0 &&
                            redConfirmHead.getHzqrdmxsl().compareTo(redConfirm.getDynamicObjectCollection("items").size()) != 0) ||
                            QueryServiceHelper.exists("sim_red_confirm_bill", new QFilter("number", "=", redConfirmHead.getHzfpxxqrdbh()).and("id", "!=", redConfirmBillId).toArray())) {
                        continue;
                    } else {
                        RedConfirmDetailRequest detailRequest = new RedConfirmDetailRequest();
                        detailRequest.setXsfnsrsbh(redConfirmHead.getXsfnsrsbh());
                        detailRequest.setUuid(redConfirmHead.getUuid());
                        detailRequest.setHzqrdbh(redConfirmHead.getHzfpxxqrdbh());
                        detailRequest.setNsrsbh(nsrsbh);
                        AllEleResponseListDTO<RedConfirmDetailResponse> detailResponseDTO = queryRedConfirmDetailByLqWithErrorCode(detailRequest);
                        // A failed detail query aborts the check instead of allowing deletion.
                        if(!detailResponseDTO.getSuccess()){
                            throw new KDBizException(detailResponseDTO.getDescription());
                        }
                        // Only the first detail response is used.
                        RedConfirmDetailResponse detailResponse = detailResponseDTO.getData().get(0);
                        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                        List<RedConfirmDetailItemResponse> hzqrxxmxList = detailResponse.getHzqrxxmxList();
                        if(hzqrxxmxList.size() != items.size()){
                            continue;
                        }
                        boolean zbBool = true;
                        // Local rows keyed by the blue invoice seq; on duplicate seqs the first
                        // row wins.
                        Map<Integer, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(k -> k.getInt("originseq"), v -> v, (v1, v2) -> v1));
                        for (RedConfirmDetailItemResponse redConfirmmMx : hzqrxxmxList) {
                            Integer lzmxxh = redConfirmmMx.getLzmxxh();
                            if (lzmxxh == null) {
                                zbBool = false;
                                break;
                            }
                            DynamicObject item = itemMap.get(lzmxxh);
                            if (item == null) {
                                zbBool = false;
                                break;
                            }else{
                                // Local values are rounded to 2 places before comparing. compareTo
                                // ignores scale, so 100.01 equals 100.010.
                                if (item.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).compareTo(redConfirmmMx.getJe()) != 0) {
                                    zbBool = false;
                                    break;
                                }
                                if (item.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).compareTo(redConfirmmMx.getSe()) != 0) {
                                    zbBool = false;
                                    break;
                                }
                            }
                        }
                        // A full match binds this bill to the platform bill and refuses deletion,
                        // since the bill exists remotely.
                        if (zbBool) {
                            redConfirm.set("number", detailResponse.getHzfpxxqrdbh());
                            redConfirm.set("confirmstatus", detailResponse.getHzqrxxztDm());
                            if (StringUtils.isNotEmpty(detailResponse.getLrrq())) {
                                redConfirm.set("uploaddate", DateUtils.handleDate(detailResponse.getLrrq()));
                            }
                            redConfirm.set("govuuid", detailResponse.getUuid());
                            redConfirm.set("uploadstatus", "1");
                            try (TXHandle tx = TX.requiresNew()) {
                                try {
                                    SaveServiceHelper.save(new DynamicObject[]{redConfirm});
                                } catch (Exception e) {
                                    tx.markRollback();
                                    throw e;
                                }
                            }
                            return false;
                        }
                    }
                }
            }
            // No head matched on amounts and rows, so deletion is allowed.
            return true;
        } catch (MsgException e) {
            throw new KDBizException(e.getMessage());
        }


    }

}
