package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.BillInpatientChargeVO;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.TractorInfo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.CheckBillService;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;

/**
 * Each validation returns the first failing ApiResult, so the order of the steps decides which
 * error a caller sees.
 */
public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * 校验开票单据并填充{@link BillVo}
     *
     * @param confirmBill 数据包
     * @return 返回提示结果
     */
    public static ApiResult validBillInvoice(DynamicObject confirmBill, boolean isPluginSave, BillCheckProcessDto process) {
        if (null == confirmBill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("“单据信息”不能为空。", "BillValidaterHelper_8", "imc-sim-service"));
        }
        // Both null cases return the same "no data" failure, so callers cannot tell a missing data
        // package from a failed conversion.
        BillVo bill = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, confirmBill);
        if (null == bill) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("“单据信息”不能为空。", "BillValidaterHelper_8", "imc-sim-service"));
        }
        // autoInvoice is 0 for a plugin save and 1 otherwise. validBillCommon later forces any
        // value other than 1 to 0.
        bill.setAutoInvoice(isPluginSave ? 0 : 1);
        // Dates must be formatted into yyyy-MM-dd strings before validation, because the checks
        // below read the bean rather than the data package.
        fillDateType(bill, confirmBill);

        // 特殊业务要素
        // get special type
        switch (bill.getSpecialType()) {
            case "E06":
                bill.setEstateLeaseInfo(DynamicObjectUtil.dynamicObject2Bean(BillEstateLeaseInfoVo.class, confirmBill));
                if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales")
                        && !CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
                    bill.setEstateLeaseItems(DynamicObjectUtil.dynamicObjectCollection2List(BillEstateSaleItemVo.class, confirmBill.getDynamicObjectCollection("estatesales")));
                }
                break;
            case "E03":
                bill.setBuildInfo(DynamicObjectUtil.dynamicObject2Bean(BillBuildInfoVo.class, confirmBill));
                break;
            // Unlike E06, the sale info is filled only when the "estatesales" field exists and is
            // empty.
            case "E05":
                if (DynamicObjectUtil.checkDynamicObjectHasField(confirmBill, "estatesales")
                        && CollectionUtils.isEmpty(confirmBill.getDynamicObjectCollection("estatesales"))) {
                    bill.setEstateSaleInfo(DynamicObjectUtil.dynamicObject2Bean(BillEstateSaleInfoVo.class, confirmBill));
                }
                break;
            case "E04":
                // E04 expects the "freights" collection to be present, since its size is read
                // without a null check.
                DynamicObjectCollection freightItems = confirmBill.getDynamicObjectCollection("freights");
                List<BillFreightItemVo> items = new ArrayList<>(freightItems.size());
                freightItems.forEach(freightItem -> items.add(DynamicObjectUtil.dynamicObject2Bean(BillFreightItemVo.class, freightItem)));
                bill.setFreightItems(items);
                break;
            case "E08":
                List<BillDetailVo> billDetails = bill.getBillDetail();
                DynamicObjectCollection itemCollection = confirmBill.getDynamicObjectCollection("sim_original_bill_item");
                // Detail rows and "sim_original_bill_item" rows are paired by index, so both must
                // be in the same order and the item collection must be at least as long as the
                // detail list. Dates keep their time part, unlike the date-only fields set in
                // fillDateType.
                for(int i = 0; i < billDetails.size(); i++) {
                    if(null!=itemCollection.get(i).getDate("startdate")) {
                        billDetails.get(i).setStartDate(DateUtils.format(itemCollection.get(i).getDate("startdate"), "yyyy-MM-dd HH:mm:ss"));
                    }
                    if(null!=itemCollection.get(i).getDate("enddate")) {
                        billDetails.get(i).setEndDate(DateUtils.format(itemCollection.get(i).getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
                break;
            case "E10":
                BillInpatientMedicalVO inpatient = DynamicObjectUtil.dynamicObject2Bean(BillInpatientMedicalVO.class, confirmBill);
                // Hospitalization dates are formatted date-only, while the E11 visit time below
                // keeps hours, minutes and seconds.
                inpatient.setHospitalizationStartDate(DateUtils.format(confirmBill.getDate("hospitalizationstartdate"),"yyyy-MM-dd"));
                inpatient.setHospitalizationEndDate(DateUtils.format(confirmBill.getDate("hospitalizationenddate"),"yyyy-MM-dd"));
                DynamicObjectCollection inpatientCharges = confirmBill.getDynamicObjectCollection("inpatientcharges");
                if(!CollectionUtils.isEmpty(inpatientCharges)) {
                    List<BillInpatientChargeVO> chargeList = new ArrayList<>(inpatientCharges.size());
                    for(DynamicObject chargeItem: inpatientCharges) {
                        chargeList.add(DynamicObjectUtil.dynamicObject2Bean(BillInpatientChargeVO.class, chargeItem));
                    }
                    inpatient.setInpatientCharges(chargeList);
                }
                bill.setInpatientMedicalService(inpatient);
                break;
            case "E11":
                BillOutpatientMedicalVO outpatient = DynamicObjectUtil.dynamicObject2Bean(BillOutpatientMedicalVO.class, confirmBill);
                outpatient.setOutpatientVisitTime(DateUtils.format(confirmBill.getDate("outpatientvisittime"),"yyyy-MM-dd HH:mm:ss"));
                bill.setOutpatientMedicalService(outpatient);
                break;
            case "E13":
                bill.setTractorInfo(DynamicObjectUtil.dynamicObject2Bean(TractorInfo.class,confirmBill));
                break;
            default:
                break;
        }

        //基础信息校验
        ApiResult validResult = validBillCommon(bill, null, ValidTypeEnum.INVOICE, !isPluginSave, process);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        //买方信息校验
        validResult = validBillBuyer(bill, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        //卖方信息校验
        validResult = validBillSeller(bill, null, null, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }

        //特殊业务要数校验
        validResult = validAllESpecial(bill, process.isCheckAllESpecialFields());
        if (!validResult.getSuccess()) {
            return validResult;
        }

        try {
            // E09 traveler and transport checks run only when all special fields are checked. Any
            // exception they throw becomes a failure that carries the bill number and the
            // exception message.
            if(process.isCheckAllESpecialFields() && "E09".equals(bill.getSpecialType())) {
                DynamicObjectCollection dynamicObjectCollection = confirmBill.getDynamicObjectCollection("travelers");
                DynamicObjectCollection itemObjectCollection = confirmBill.getDynamicObjectCollection("sim_original_bill_item");
                InvoiceOriginalFormControl.dealCheckTravelerItemMethod(bill.getBillNo(), itemObjectCollection, dynamicObjectCollection);
                InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
            }
        } catch (Exception e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%1$s：%2$s。", "BillValidaterHelper_187", "imc-sim-service"),
                            bill.getBillNo(), e.getMessage()));
        }

        //全电抵扣字段校验
        validResult = validAllEDeduction(bill, ValidTypeEnum.INVOICE);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 仅需提交校验时不再校验明细
        if (isPluginSave && BotpHelper.onlySubmitCheck(confirmBill)) {
            return validResult;
        }
        //明细校验
        if (process.isCheckBackAll()) {
            List<String> errorList = BillBatchValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
            if (!errorList.isEmpty()) {
                validResult.setData(errorList);
                validResult.setErrorCode(ErrorType.FAIL.getCode());
                return validResult;
            }
        } else {
            validResult = validBillDetailEntrance(bill, ValidTypeEnum.INVOICE);
            if (!validResult.getSuccess()) {
                return validResult;
            }
        }

        // 煤炭类型编码与质量校验
        validResult = checkCoalTypeCodeAndQuality(bill, process.isCheckAllESpecialFields());
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // 已存在换开记录时不允许提交开票
        if (!isPluginSave && StringUtils.isNotBlank(bill.getWxId()) && StringUtils.isNotBlank(bill.getBillNo())) {
            QFilter renewFilter = new QFilter("billno", "=", bill.getBillNo());
            if (bill.getOrgId() != null) {
                renewFilter = renewFilter.and(new QFilter("org", "=", bill.getOrgId()));
            }
            boolean existsRenewRecord = QueryServiceHelper.exists("sim_scan_renew_record", renewFilter.toArray());
            if (existsRenewRecord) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s已存在换开记录，不允许提交开票。", "BillValidaterHelper_188", "imc-sim-service"),
                                bill.getBillNo()));
            }
        }

        return validResult;
    }

    private static void fillDateType(BillVo bill, DynamicObject confirmBill) {
        // A new SimpleDateFormat is created on every call because SimpleDateFormat is not
        // thread-safe and this helper is static.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if(StringUtils.isNotBlank(confirmBill.get("billdate"))) {
            bill.setBillDate(format.format(confirmBill.getDate("billdate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("contractdate"))) {
            bill.setContractDate(format.format(confirmBill.getDate("contractdate")));
        }
        if(StringUtils.isNotBlank(confirmBill.getDate("exchangedate"))) {
            bill.setExchangeDate(format.format(confirmBill.getDate("exchangedate")));
        }
        if (StringUtils.isNotBlank(confirmBill.getDate("originalissuetime"))) {
            bill.setOriginalIssueTime(format.format(confirmBill.getDate("originalissuetime")));
        }

        // Deduction invoice dates are filled only for the all-electric deduction taxation style.
        // Other styles return after the header dates.
        if(!TaxedTypeEnum.all_e_deduction.getValue().equals(confirmBill.getString("taxationstyle"))) {
            return;
        }
        // 填充扣除项的发票日期
        DynamicObjectCollection deductions = confirmBill.getDynamicObjectCollection("deductions");
        List<BillDeductionItemVo> deductionItems = bill.getDeductionItems();
        for(int i = 0; i < deductions.size(); i++) {
            DynamicObject deduction = deductions.get(i);
            BillDeductionItemVo billDeductionItemVo = deductionItems.get(i);
            Date date = deduction.getDate("invoicedate");
            if(date != null) {
                billDeductionItemVo.setInvoiceDate(format.format(date));
            }
        }
    }

    /**
     * 基本信息校验
     *
     * @param bill 数据包
     * @return 返回提示结果
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean needCheckRed, BillCheckProcessDto process) {
        try {
            // The CheckBillService checks run in this order and stop at the first MsgException,
            // whose code and message become the failure result.
            new CheckBillService(bill).checkBillNO().checkInvoiceType(process).checkTotalAmount().checkBuyerProperty();
        } catch (MsgException e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        // A total of zero counts as property 1, the same as a positive total. Only a negative
        // total gives -1.
        int billProperty = bill.getTotalAmount().compareTo(BigDecimal.ZERO);
        if (billProperty >= 0) {
            bill.setBillProperty(1);
        } else {
            bill.setBillProperty(-1);
        }

        // These three flags are normalised to 0 or 1: any value other than 1, such as 2, becomes
        // 0.
        if (bill.getAutoInvoice() != 1) {
            bill.setAutoInvoice(0);
        }
        if(bill.getIncludeTaxFlag() != 1) {
            bill.setIncludeTaxFlag(0);
        }
        if (bill.getPriority() != 1) {
            bill.setPriority(0);
        }

        if (needCheckRed) {
            ApiResult normalInfoResult = checkRedNormalInfo(bill);
            if (normalInfoResult != null) {
                return normalInfoResult;
            }
        }

        ApiResult apiResult = checkPhoneAndEmail(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }

        apiResult = checkDeduction(bill, validType, process);
        if (apiResult != null) {
            return apiResult;
        }

        apiResult = checkBillDate(bill);
        if (apiResult != null) {
            return apiResult;
        }

        if(StringUtils.isBlank(bill.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s的“销方纳税人识别号”不能为空。", "BillValidaterHelper_9", "imc-sim-service"),
                        bill.getBillNo()));
        }

        if (null ==  bill.getBillDetail() || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号%s明细数据未传入。", "BillValidaterHelper_10", "imc-sim-service"),
                            bill.getBillNo()));
        }

        // For BILL validation, a bill number repeated within the current push is rejected first.
        // After that, an existing sim_original_bill with the same bill number and seller tax
        // number is rejected.
        if (validType == ValidTypeEnum.BILL) {
            //本次推送中单据编号重复
            if (null != billNos && billNos.contains(bill.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s重复推送。", "BillValidaterHelper_11", "imc-sim-service"),
                                bill.getBillNo()));
            }
            //单据编号+销方税号的单据是否已经存在
            QFilter qfilter = new QFilter("billno", "=", bill.getBillNo()).and(new QFilter("salertaxno", "=", bill.getSellerTaxpayerId()));
            if (QueryServiceHelper.exists("sim_original_bill", qfilter.toArray())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s已存在。", "BillValidaterHelper_12", "imc-sim-service"),
                                bill.getBillNo()));
            }
        } else if (validType == ValidTypeEnum.INVOICE) {
            // 原始价税合计和价税合计相差应小于等于10
            BigDecimal extra = bill.getOriginalIncludeTaxAmount().subtract(bill.getIncludeTaxAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).abs();
            if (extra.compareTo(new BigDecimal("10")) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s原始价税合计与价税合计相差应小于等于10。", "BillValidaterHelper_13", "imc-sim-service"),
                                bill.getBillNo()));
            }
        }

        //开票人、备注校验
        apiResult = drawerAndRemarkCheck(bill, validType);
        if (apiResult != null) {
            return apiResult;
        }

        // 合同号、采购信息、备注长度限制
        apiResult = checkExtNoUseField(bill);
        if (apiResult != null) {
            return apiResult;
        }

        //减按征税时校验减按征税类型与发票类型
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
            // The reduced-tax type may be empty only when the seller's tax number uses the Lqpt
            // channel. The invoice type must be all-electric either way.
            if (StringUtils.isEmpty(bill.getReductionTaxType())
                    && !(EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId()))) {
                String first = ResManager.loadKDString("单据编号", "BillValidaterHelper_142", "imc-sim-service");
                String end = ResManager.loadKDString("征税方式为减按征税，发票类型为数电发票时，“减按征税类型”不能为空。", "BillValidaterHelper_143", "imc-sim-service");
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo()+end);
            }
            if(!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                String first = ResManager.loadKDString("单据编号", "BillValidaterHelper_142", "imc-sim-service");
                String end = ResManager.loadKDString("征税方式为减按征税-数电时，发票类型需为数电发票。", "BillValidaterHelper_144", "imc-sim-service");
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo()+end);
            }
        }

        // This is the reverse of the rule above: a non-empty reduction tax type is accepted only
        // when the taxation style is the literal "3".
        if (StringUtils.isNotEmpty(bill.getReductionTaxType()) && !"3".equals(bill.getTaxationStyle())) {
            String first = ResManager.loadKDString("单据编号", "BillValidaterHelper_142", "imc-sim-service");
            String end = ResManager.loadKDString("减按征税类型不为空时，征税方式需填减按征税 3","BillValidaterHelper_145","imc-sim-service");
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), first + bill.getBillNo()+end);
        }

        //单据附加信息校验
        apiResult = checkBillExtraInfo(bill);
        if (null != apiResult) {
            return apiResult;
        }
        //代理退税标志校验
        apiResult = checkAgencyTaxRefundFlag(bill);
        if (null != apiResult) {
            return apiResult;
        }

        // Success carries an empty message; every check above returns early with its own failure.
        return ResponseVo.success("");
    }

    /**
     * Field lengths are checked against the sim_original_bill metadata. The first KDBizException
     * becomes a failure carrying its message, and the remaining fields are skipped. A null return
     * means every field passed.
     */
    private static ApiResult checkExtNoUseField(BillVo bill) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = entityType.getProperties();
        try {
            checkLength(properties, "contractno", bill, bill.getContractNo());
            checkLength(properties, "purchasername", bill, bill.getPurchaserName());
            checkLength(properties, "purchasercontact", bill, bill.getPurchaserContact());
            checkLength(properties, "purchaserphone", bill, bill.getPurchaserPhone());
            checkLength(properties, "billremark", bill, bill.getNote());
        } catch (KDBizException e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), e.getMessage());
        }
        return null;
    }

}
