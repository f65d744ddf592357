package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.async.LqCombineRedConfirmQueryImpl;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.redconfirm.RedConfirmDownloadHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper for red confirmation bills (sim_red_confirm_bill). It covers the LqptService channel, the
 * AllEle channel and the combined channel that applies and then polls for the entry result.
 */
public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * 访问乐企查询红字确认单明细信息
     */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        // 查询明细信息
        LqptResponse response = new LqptService().send(request);
        if (response.success()) {
            RedConfirmDetailResponse data = (RedConfirmDetailResponse) response.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        }
        // A failed query always throws. Callers never get a response object for a failure.
        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                String.format(ResManager.loadKDString("查询“数电票红字确认单”明细信息失败：%s。",
                        "RedConfirmBillHelper_2", "imc-sim-service"),
                        response.getDescription()));
    }

    /**
     * 转换为乐企下载请求
     */
    public static RedConfirmDownloadHeadRequest formatLqRequest(AllEleRedConfirmDownLoadRequestDTO requestDTO, SaleInfo saleInfo) {
        return RedConfirmDownloadHelper.formatLqRequest(requestDTO, saleInfo);
    }


    /**
     * 转换乐企响应数据对象
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse data) {
        AllEleRedConfirmDownLoadResponseDTO result = new AllEleRedConfirmDownLoadResponseDTO();

        result.setGovRedConfirmBillUuid(data.getUuid());
        result.setRedConfirmBillNo(data.getHzfpxxqrdbh());
        result.setEnterIdentity(data.getLrfsf());
        result.setSalerTaxNo(data.getXsfnsrsbh());
        result.setSalerName(data.getXsfmc());
        result.setBuyerName(data.getGmfmc());
        result.setBuyerTaxNo(data.getGmfnsrsbh());
        result.setBlueInvoiceCode(data.getLzfpdm());
        result.setBlueInvoiceNo(data.getLzfphm());
        result.setBlueInvoiceDate(data.getLzkprq());
        result.setBlueInvoiceAmount(data.getLzhjje());
        result.setBlueTaxAmount(data.getLzhjse());
        result.setRedInvoiceAmount(data.getHzcxje());
        result.setRedTaxAmount(data.getHzcxse());
        result.setRedReason(data.getChyyDm());
        result.setRedConfirmBillStatus(data.getHzqrxxztDm());
        result.setRedConfirmEnterDate(data.getLrrq());
        result.setRedInvoiceNo(data.getHzfphm());

        result.setRedInvoiceDate(data.getHzkprq());
        //特殊票种
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(data.getLzfpTdyslxDm());
        result.setSpecialType(specialType);
        // Both fields start from the same mapped special type, so a later change to specialType
        // can still be compared with the downloaded value.
        result.setOriginalSpecialType(specialType);

        //确认日期
        result.setConfirmDate(data.getQrrq());
        result.setPaperFlag(data.getYkjhzfpbz());
        //获取蓝票类型，通过蓝票号码，蓝票凭证代码判断
        InvoiceType invoiceType = getInvoiceTypeByLq(data.getLzfphm(), data.getLzfppzDm(),data.getSfzzfpbz());
        result.setBlueInvoiceType(invoiceType.getBaseCode());

        // Becomes "Y" if at least one line has an item name equal to its goods name. An empty
        // detail list gives "N".
        boolean goodsNamsIsSame = false;
        List<AllEleRedConfirmItemDownLoadResponseDTO> detailList = new ArrayList<>(data.getHzqrxxmxList().size());
        for (RedConfirmDetailItemResponse detail : data.getHzqrxxmxList()) {
            AllEleRedConfirmItemDownLoadResponseDTO resultDetail = new AllEleRedConfirmItemDownLoadResponseDTO();

            resultDetail.setBlueInvoiceItemIndex(detail.getLzmxxh());
            resultDetail.setIndex(detail.getXh());
            resultDetail.setGoodsCode(detail.getSphfwssflhbbm());
            resultDetail.setGoodsName(detail.getHwhyslwfwmc());
            resultDetail.setSpecModel(detail.getGgxh());
            resultDetail.setUnitPrice(detail.getFpspdj());
            resultDetail.setNum(detail.getFpspsl());
            resultDetail.setDetailAmount(detail.getJe());
            resultDetail.setTaxAmount(detail.getSe());
            resultDetail.setTaxRate(detail.getSl1());
            resultDetail.setUnit(detail.getDw());

            // detail.getXmmc() is dereferenced, so a line without an item name throws here.
            if (detail.getXmmc().equals(detail.getHwhyslwfwmc())) {
                //项目名称与货物名称一致
                goodsNamsIsSame = true;
            }

            detailList.add(resultDetail);
        }

        result.setItems(detailList);

        result.setGoodsNameIsSame(goodsNamsIsSame ? "Y" : "N");

        return result;
    }

    /**
     * A blue number shorter than 20 characters takes the code-and-number branch. There "Y" in
     * sfzzfpbz means paper and anything else electronic, while "01" means special and "02" means
     * normal. A blank number, or one of 20 or more characters, is matched against the all-electric
     * lqpt codes. Every unmatched case falls through to ALL_E_NORMAL. Example: "12345678" with
     * "01" and "Y" gives PAPER_SPECIAL_INVOICE. A 20-character number with an unknown code gives
     * ALL_E_NORMAL.
     */
    public static InvoiceType getInvoiceTypeByLq(String lzfphm, String lzfppzDm,String sfzzfpbz) {
        if (StringUtils.isNotBlank(lzfphm) && lzfphm.length() < 20) {
            if ("Y".equals(sfzzfpbz)) {
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.PAPER_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    return InvoiceType.PAPER_NOMAL_INVOICE;
                }

            } else {
                if ("01".equals(lzfppzDm)) {
                    return InvoiceType.ELECTRICAL_SPECIAL_INVOICE;
                } else if ("02".equals(lzfppzDm)) {
                    return InvoiceType.ELECTRICAL_NORMAL_INVOICE;
                }
            }
        } else {
            if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_NORMAL.getLqptCode())) {
                return InvoiceType.ALL_E_NORMAL;
            } else if (StringUtils.equals(lzfppzDm, InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
                return InvoiceType.ALL_E_SPECIAL;
            }
        }
        return InvoiceType.ALL_E_NORMAL;
    }

    /**
     * 检查销售折让是否已存在红字确认单
     */
    private static boolean checkSalesDiscounts(String originalInvoiceCode, String originalInvoiceNo) {
        // A null invoice code is matched as "", so bills stored with an empty code match. Only
        // uploaded bills (uploadstatus "1") for sales discounts in confirm status 01 to 04 count.
        QFilter qFilter = new QFilter("originalinvoicecode", "=",
                ObjectUtils.defaultIfNull(originalInvoiceCode, ""))
                .and("originalinvoiceno", "=", originalInvoiceNo)
                .and("uploadstatus", "=", "1")
                .and("redreason", "=", RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode())
                .and("confirmstatus", "in", new String[]{"01", "02", "03", "04"});

        DynamicObject[] arrays = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id", qFilter.toArray());
        boolean flag = false;
        if (arrays != null && arrays.length > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 逐张执行红字确认单开票
     */
    @Deprecated
    public static void batchIssueRedConfirm(DynamicObject[] redConfirms, String account) {
        // One option instance is shared by every bill. sellerOrgPk is overwritten on each pass,
        // while account stays the same.
        OperateOption option = OperateOption.create();
        option.setVariableValue("account", account);
        for (DynamicObject redConfirm : redConfirms) {
            // 设置开票用的组织pk
            option.setVariableValue("sellerOrgPk", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("createorg"))));
            OperationResult operationResult = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", new Object[]{redConfirm.getPkValue()}, option);
            if (!operationResult.isSuccess()) {
                String errorMsg = OperationConstant.getErrorMsg(operationResult);
                setFailReason(redConfirm, errorMsg);
            } else {
                // 清空失败原因
                redConfirm.set("failreason", "");
            }
            // batchstatus is cleared whatever the issue result was. Each bill is saved on its own,
            // so bills handled before a thrown exception keep their updates.
            redConfirm.set("batchstatus", null);
            SaveServiceHelper.update(redConfirm);
        }
    }

    /**
     * Copies the blue invoice's vehicle and vessel tax rows onto the red confirmation, and only
     * for special type E07. Rows are appended to whatever the red confirmation already holds, so a
     * second call duplicates them. Nothing is copied when either collection is null or the blue
     * one is empty.
     */
    public static void dealGetVesselShipDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        String specialType = blueInvoiceDO.getString("specialtype");
        //仅特殊票种E07处理车船税明细
        if ("E07".equals(specialType)) {
            //获取蓝票车船税明细
            DynamicObjectCollection vesselVehichCollection = blueInvoiceDO.getDynamicObjectCollection(
                    "vehichevesselships");
            if (vesselVehichCollection == null || vesselVehichCollection.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection =
                    redConfirm.getDynamicObjectCollection("vehichevesselships");
            if (dynamicObjectCollection != null) {
                for (DynamicObject vesselVehicheObject : vesselVehichCollection) {
                    DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                    dynamicObject.set("policyno", vesselVehicheObject.getString("policyno"));
                    dynamicObject.set("shipsno", vesselVehicheObject.getString("shipsno"));
                    dynamicObject.set("vehiclecode", vesselVehicheObject.getString("vehiclecode"));
                    dynamicObject.set("perioddate", vesselVehicheObject.getString("perioddate"));
                    dynamicObject.set("periodstartdate", vesselVehicheObject.getDate("periodstartdate"));
                    dynamicObject.set("periodenddate", vesselVehicheObject.getDate("periodenddate"));
                    dynamicObject.set("vehiclevesselamount", vesselVehicheObject.getBigDecimal("vehiclevesselamount"));
                    dynamicObject.set("vehiclelateamount", vesselVehicheObject.getBigDecimal("vehiclelateamount"));
                    dynamicObject.set("vehicletotalamount", vesselVehicheObject.getBigDecimal("vehicletotalamount"));
                }
            }
        }
    }

    /**
     * 单据提交
     */
    public static ApiResult submit(DynamicObject redConfirmBill) {
        // 风控记录单据 操作
        ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(redConfirmBill,
                "sim_red_confirm_bill",
                RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ENTRY);

        // A non-null risk-control result ends the submit before any upload or save.
        if (riskControlResult != null) {
            return riskControlResult;
        }

        String taxNo;
        // Applicant "2" submits with the seller tax number, or with the buyer's for purchase-type
        // special types. "1" uses the buyer's tax number, and any other value uses partytaxno.
        // This number also selects the channel below.
        if ("2".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("salertaxno");
            //收购类特殊票种使用购买方税号
            if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
                taxNo = redConfirmBill.getString("buyertaxno");
            }
        } else if ("1".equals(redConfirmBill.getString("applicant"))) {
            taxNo = redConfirmBill.getString("buyertaxno");
        } else {
            taxNo = redConfirmBill.getString("partytaxno");
        }

        //支持乐企
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            RedConfirmBillApplyRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillApplyRequest.class, redConfirmBill);
            request.setNsrsbh(taxNo);

            // 转化为乐企的请求数据
            buildRedConfirmApply(request, redConfirmBill);

            //乐企请求
            LqptResponse response = new LqptService().send(request);
            // On failure the bill is marked uploadstatus "2" and the reason is persisted via
            // updateRedConfirmFailReason. The platform errcode is passed back unchanged.
            if (!response.success()) {
                //乐企返回失败
                redConfirmBill.set("uploadstatus", "2");
                setFailReason(redConfirmBill, response.getDescription());
                updateRedConfirmFailReason(redConfirmBill);
                return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s",
                        "RedConfirmBillHelper_7", "imc-sim-service"), redConfirmBill.getString("orderno"), response.getDescription()), response.getErrcode());
            } else {
                redConfirmBill.set("uploadstatus", "1");
                RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse) response.getData();
                //保存提交成功的单据
                redConfirmBill.set("uploaddate", new Date());
                redConfirmBill.set("govuuid", data.getUuid());
                redConfirmBill.set("number", data.getHzfpxxqrdbh());
                redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
                //清空失败原因
                redConfirmBill.set("failreason", "");
            }
        } else {
            //全电登录校验
            ApiResult result = ApiAllEHelper.alleLoginCheck(taxNo, redConfirmBill.getString("account"));
            // A failed login check saves only uploadstatus "2". failreason keeps its previous
            // value.
            if (result != null) {
                redConfirmBill.set("uploadstatus", "2");
                ImcSaveServiceHelper.update(redConfirmBill);
                return result;
            }

            //封装开票请求参数
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirmBill);
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());

            //是否乐企联用通道
            if (EnterpriseHelper.isLeqiCombineChannel(taxNo)) {
                // The combined channel returns its own result. The save or update at the end of
                // this method runs only for the other two channels.
                return leqiLianYongApplyRedConfirm(redConfirmBill, taxNo, allEleIssueRequestDTO);
            } else {
                //全电请求
                AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                        AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
                if (!response.getSuccess()) {
                    //全电返回失败
                    redConfirmBill.set("uploadstatus", "2");
                    setFailReason(redConfirmBill, response.getDescription());
                    updateRedConfirmFailReason(redConfirmBill);
                    return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s",
                            "RedConfirmBillHelper_7", "imc-sim-service"),
                            redConfirmBill.getString("orderno"), response.getDescription()), ApiErrCodeEnum.ERROR.getCode());
                } else { // 全电返回成功
                    AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
                    redConfirmBill.set("uploadstatus", "1");
                    //设置提交时间
                    redConfirmBill.set("uploaddate", DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
                    redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
                    redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
                    redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
                    //清空失败原因
                    redConfirmBill.set("failreason", "");
                }
            }
        }

        // A null or zero pk marks a bill not yet stored, so it is inserted. Otherwise it is
        // updated. The cast expects the pk to be a Long.
        if (redConfirmBill.getPkValue() == null || (long) redConfirmBill.getPkValue() == 0) {
            ImcSaveServiceHelper.save(redConfirmBill);
        } else {
            ImcSaveServiceHelper.update(redConfirmBill);
        }
        return null;
    }

    /**
     * An existing async record means the application was already sent for this bill. In that case
     * only the result is polled, so the application is not sent again. The record is saved only
     * after a successful application, so a failed one leaves nothing behind and the next call
     * applies again.
     */
    private static ApiResult leqiLianYongApplyRedConfirm(DynamicObject redConfirmBill, String taxNo, AllEleIssueRequestDTO allEleIssueRequestDTO) {
        // 查询已有的异步记录
        DynamicObject asyncInvoice = queryAsyncQueryObj(redConfirmBill);
        // 判断异步记录是否存在
        if (asyncInvoice == null) {
            // 发送乐企联用请求申请红字确认单
            setBuyerPersonLianYong(allEleIssueRequestDTO, redConfirmBill);
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                    AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
            // 是否成功申请红字确认单
            if (!response.getSuccess()) {
                // 处理失败的情况
                handleQueryFailure(redConfirmBill, response.getDescription());
                return ApiResult.fail(String.format(ResManager.loadKDString("单据编号为%1$s流水号%2$s的红字确认单录入失败，%3$s",
                        "RedConfirmBillHelper_40", "imc-sim-service"), redConfirmBill.getString("billno"), redConfirmBill.getString("orderno"),
                        response.getDescription()), ApiErrCodeEnum.ERROR.getCode());
            }
            // 成功 则保存
            asyncInvoice = saveAsyncObj(redConfirmBill, response);
        }

        // 带重试的录入结果查询
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryResponse;
        // Null here means no polling round got any response back.
        queryResponse = queryUploadResponseWithRetry(redConfirmBill, asyncInvoice);
        // 未查询到录入结果
        if (null == queryResponse) {
            // 处理查询失败的情况
            handleQueryFailure(redConfirmBill,
                    String.format(ResManager.loadKDString("流水号%1$s的红字确认单未查询到录入结果",
                            "RedConfirmBillHelper_39", "imc-sim-service"),
                            redConfirmBill.getString("orderno")));
            return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s的红字确认单未查询到录入结果",
                    "RedConfirmBillHelper_39", "imc-sim-service"), redConfirmBill.getString("orderno")),
                    ApiErrCodeEnum.ERROR.getCode());
        }
        // 判断查询结果是否成功
        if (!queryResponse.getSuccess()) {
            // 处理查询失败的情况
            handleQueryFailure(redConfirmBill, queryResponse.getDescription());
            return ApiResult.fail(String.format(ResManager.loadKDString("流水号%1$s查询红字确认单录入结果失败，%2$s",
                            "RedConfirmBillHelper_38", "imc-sim-service"), redConfirmBill.getString("orderno"),
                            queryResponse.getDescription()),
                    ApiErrCodeEnum.ERROR.getCode());
        }
        return null;
    }

    public static DynamicObject queryAsyncQueryObj(DynamicObject redConfirmBill) {
        // Async records are keyed by the bill id as a string in orderno, e.g. id 123456 matches
        // orderno "123456". When several match, the first loaded one is used.
        QFilter orderNoFilter = new QFilter("orderno", "=", String.valueOf(redConfirmBill.getLong("id")));
        DynamicObject[] asyncLog = BusinessDataServiceHelper.load(
                "sim_async_issue_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice", true),
                orderNoFilter.toArray());
        DynamicObject asyncInvoice = null;
        if (asyncLog.length > 0) {
            asyncInvoice = asyncLog[0];
        }
        return asyncInvoice;
    }

    /**
     * Polls for the entry result once per entry in getActualSleepTimes, sleeping before every
     * query, the first one included. It stops at the first successful response and otherwise
     * returns the last response, which may be a failure. An empty array, or queries that all
     * return null, give null.
     */
    public static AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryUploadResponseWithRetry(
            DynamicObject redConfirmBill, DynamicObject asyncInvoice) {
        // 申请成功之后根据流水号查询红字确认单录入结果(实时查询)
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryResponse = null;
        // 每次查询前的等待时长
        long[] actualSleepTimes = getActualSleepTimes();
        LqCombineRedConfirmQueryImpl queryService = new LqCombineRedConfirmQueryImpl();
        for (long sleepTime : actualSleepTimes) {
            // 等待后再查询
            try {
                // An interrupted or failed sleep is only logged, and the query still runs for that
                // round.
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            queryResponse = queryService.queryRedConfirmUploadResultNoTx(asyncInvoice, redConfirmBill);
            // 已正常返回结果就不再查询
            if (null != queryResponse && queryResponse.getSuccess()) {
                break;
            }
        }
        return queryResponse;
    }


}
