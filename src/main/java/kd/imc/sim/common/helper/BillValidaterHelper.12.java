package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillInpatientChargeVO;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.TractorInfo;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;

/**
 * 推单校验
 */
public class BillValidaterHelper {

    /**
     * An empty reduction tax type skips every rule here. A set value must be one of the listed
     * codes, and is allowed only with no special type or with special type "E06".
     */
    public static void checkReductionTaxType(BillVo invoiceDTO) {
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType()) && !"E06".equals(invoiceDTO.getSpecialType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
            }
        }
    }

    /**
     * Only special types "18", "02", "E07" and "E13" get checks; any other value, including null,
     * passes.
     */
    public static void validSpecialType(BillVo bill) {
        String specialType = bill.getSpecialType();
        String billNo = bill.getBillNo();
        // 机动车增值税发票校验
        if ("18".equals(specialType)) {
            List<BillDetailVo> details = bill.getBillDetail();
            String invoiceType = bill.getInvoiceType();
            // This is checked before any detail line, so a non-special invoice type fails even
            // when every line is valid.
            if (!InvoiceUtils.isSpecialInvoice(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s,机动车增值税发票的“发票类型”应为“专票”。", "BillValidaterHelper_121", "imc-sim-service", new Object[0]), billNo));
            }
            // Every line except discount lines (lineProperty 1) must have a positive integer
            // quantity, a price above zero and the unit "辆".
            for (BillDetailVo detail : details) {
                int lineProperty = detail.getLineProperty();
                // 不是折扣行
                if (1 != lineProperty) {
                    String num = detail.getQuantity();
                    if (!RegexUtil.isIntegerLargeZero(num)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s,机动车增值税发票“数量”应为“正整数”。", "BillValidaterHelper_122", "imc-sim-service", new Object[0]), billNo));
                    }
                    String price = detail.getPrice();
                    if (!RegexUtil.isFloatLargeZero(price)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s,机动车增值税发票“单价”应为“正整数”。", "BillValidaterHelper_123", "imc-sim-service", new Object[0]), billNo));
                    }
                    String unit = detail.getUnits();
                    if (!"辆".equals(unit)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                    }
                }
            }
        }
        // 农产品收购发票校验，国籍（地区）须与证件信息一致
        else if ("02".equals(specialType)) {
            boolean isAllEle = "1".equals(bill.getIsElePaper()) || InvoiceUtils.isAllEInvoice(bill.getInvoiceType());
            // The bill's direction is decided in priority order. A non-blank bill property decides
            // alone, with "1" meaning blue. Otherwise a non-zero total amount decides by its sign,
            // and failing that the first detail line's amount does. With none of these the bill
            // counts as blue. For example, a blank property with total -100 gives red; a total of
            // 0 with a first line of 50 gives blue.
            boolean isBlueInvoice = true;
            if (StringUtils.isNotBlank(bill.getBillProperty())) {
                isBlueInvoice = "1".equals(String.valueOf(bill.getBillProperty()));
            } else if (!BigDecimalUtil.compareZero(bill.getTotalAmount())) {
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getTotalAmount());
            } else if (null != bill.getBillDetail() && bill.getBillDetail().size() > 0) {
                isBlueInvoice = BigDecimalUtil.greaterZero(bill.getBillDetail().get(0).getAmount());
            }
            // Both the normal invoice types and the all-electronic normal type are accepted, for
            // red and blue bills alike.
            if (!InvoiceUtils.isNormalInvoice(bill.getInvoiceType()) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s农产品收购发票类型应为“普票”。", "BillValidaterHelper_125", "imc-sim-service", new Object[0]), billNo));
            }
            // Card type and nation are required only for blue all-electronic bills, while the
            // buyer taxpayer id below is required for red ones too.
            if (isBlueInvoice && isAllEle && StringUtils.isEmpty(bill.getCardType())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s, 数电票农产品收购发票证件类型不能为空。", "BillValidaterHelper_126", "imc-sim-service", new Object[0]), billNo));
            }
            if (isAllEle && StringUtils.isEmpty(bill.getBuyerTaxpayerId())) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写单据编号%s的数电票农产品收购发票“证件号码（购方纳税人识别号）”。", "BillValidaterHelper_190", "imc-sim-service", new Object[0]), billNo));
            }
            if (isBlueInvoice && isAllEle && bill.getNation() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s数电票农产品收购发票，“国籍（地区）”不能为空。", "BillValidaterHelper_191", "imc-sim-service", new Object[0]), billNo));
            }
            // 证件号码及国籍（地区）校验
            if (isBlueInvoice && isAllEle) {
                // The card number format is validated before the nation is derived from it.
                InvoiceValidHelper.validateCardNoInfo(bill.getCardType(), bill.getBuyerTaxpayerId());
                DynamicObject nation = InvoiceUtils.getNation(bill.getCardType(), bill.getBuyerTaxpayerId());
                // Reading bill.getNation() here relies on the earlier nation null check, which
                // runs under the same blue and all-electronic condition. A mismatch is reported
                // only when a nation can be derived from the card, so a null lookup accepts any
                // nation.
                if (null != nation && !Objects.equals(nation.getPkValue(), bill.getNation().getPkValue())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s“国籍（地区）”信息与证件信息不匹配，匹配到的国籍（地区）代码“%2$s”。", "BillValidaterHelper_192", "imc-sim-service", new Object[0]),
                            billNo, nation.getString("number")));
                }
            }
        }
        // E07 代收车船税服务校验
        else if ("E07".equals(specialType)) {
            dealCheckVesselVehicheMethod(bill);
        }
        // E13 拖拉机和联合收割机 校验
        else if ("E13".equals(specialType)) {
            checkTractorHarvester(bill);
        }
    }

    /**
     * Tractor info is required. Engine and chassis numbers may be blank; otherwise each may be at
     * most 40 characters.
     */
    private static void checkTractorHarvester(BillVo bill) {
        String billNo = bill.getBillNo();
        TractorInfo tractorInfo = bill.getTractorInfo();
        if (null == tractorInfo) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s拖拉机和联合收割机特殊要素不能为空。", "BillValidaterHelper_203", "imc-sim-service", new Object[0]), billNo));
        }
        if (StringUtils.isNotBlank(tractorInfo.getEngineNo()) && tractorInfo.getEngineNo().length() > 40) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s“发动机号码”长度不能超过40。", "BillValidaterHelper_201", "imc-sim-service", new Object[0]), billNo));
        }
        if (StringUtils.isNotBlank(tractorInfo.getChassisNo()) && tractorInfo.getChassisNo().length() > 40) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s“底盘号/机架号”长度不能超过40。", "BillValidaterHelper_202", "imc-sim-service", new Object[0]), billNo));
        }
    }

    /**
     * 代收车船税服务特殊要素校验
     */
    private static void dealCheckVesselVehicheMethod(BillVo bill) {
        // Every non-discount line must use the unit "辆"; discount lines (lineProperty 1) are
        // exempt. This reuses the message key of the "18" check.
        String billNo = bill.getBillNo();
        List<BillDetailVo> details = bill.getBillDetail();
        for (BillDetailVo detail : details) {
            String unit = detail.getUnits();
            int lineProperty = detail.getLineProperty();
            // 不是折扣行
            if (lineProperty != 1 && !"辆".equals(unit)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
            }
        }
    }

    /**
     * 【明细信息】住院服务
     */
    private static void checkInpatientMedicalLength(BillVo bill) {
        // Missing inpatient data skips all checks, and a null charge list skips only the per-row
        // checks. Each limit is a maximum length per field, and blank fields pass.
        String billNo = bill.getBillNo();
        BillInpatientMedicalVO inpatient = bill.getInpatientMedicalService();
        if (inpatient == null) {
            // 不存在时跳过校验
            return;
        }
        // 医疗业务流水号
        checkLength(billNo, inpatient.getMedicalBizSerialNo(), ResManager.loadKDString("医疗业务流水号", "BillValidaterHelper_206", "imc-sim-service", new Object[0]), 50);
        // 患者证件号码
        checkLength(billNo, inpatient.getPatientIdNo(), ResManager.loadKDString("患者证件号码", "BillValidaterHelper_207", "imc-sim-service", new Object[0]), 20);
        // 医保编号
        checkLength(billNo, inpatient.getMedicalInsuranceNo(), ResManager.loadKDString("医保编号", "BillValidaterHelper_208", "imc-sim-service", new Object[0]), 20);
        // 其他医保类型
        checkLength(billNo, inpatient.getOtherMedicalInsuranceType(), ResManager.loadKDString("其他医保类型", "BillValidaterHelper_209", "imc-sim-service", new Object[0]), 20);
        List<BillInpatientChargeVO> charges = inpatient.getInpatientCharges();
        if (charges != null) {
            for (int i = 0; i < charges.size(); i++) {
                BillInpatientChargeVO charge = charges.get(i);
                // Rows are reported 1-based, so the element at index 0 appears as row 1 in the
                // message.
                int row = i + 1;
                // 明细序号
                checkLength(billNo, charge.getDetailSeq(), String.format(ResManager.loadKDString("住院费用明细第%s行明细序号", "BillValidaterHelper_219", "imc-sim-service", new Object[0]), row), 10);
                // 费用明细
                checkLength(billNo, charge.getExpenseDetail(), String.format(ResManager.loadKDString("住院费用明细第%s行费用明细", "BillValidaterHelper_220", "imc-sim-service", new Object[0]), row), 10);
                // 单位
                checkLength(billNo, charge.getUnit(), String.format(ResManager.loadKDString("住院费用明细第%s行单位", "BillValidaterHelper_221", "imc-sim-service", new Object[0]), row), 30);
                // 医疗服务贯标码
                checkLength(billNo, charge.getMedicalServiceStandardCode(), String.format(ResManager.loadKDString("住院费用明细第%s行医疗服务贯标码", "BillValidaterHelper_225", "imc-sim-service", new Object[0]), row), 30);
                // 备注
                checkLength(billNo, charge.getRemark(), String.format(ResManager.loadKDString("住院费用明细第%s行备注", "BillValidaterHelper_226", "imc-sim-service", new Object[0]), row), 100);
            }
        }
    }

    /**
     * 【明细信息】门诊服务
     */
    private static void checkOutpatientMedicalLength(BillVo bill) {
        // As with the inpatient check, missing outpatient data skips everything, and each field is
        // checked only for maximum length.
        String billNo = bill.getBillNo();
        BillOutpatientMedicalVO outpatient = bill.getOutpatientMedicalService();
        if (outpatient == null) {
            // 不存在时跳过校验
            return;
        }
        // 医疗业务流水号
        checkLength(billNo, outpatient.getMedicalBizSerialNo(), ResManager.loadKDString("医疗业务流水号", "BillValidaterHelper_227", "imc-sim-service", new Object[0]), 50);
        // 姓名
        checkLength(billNo, outpatient.getPatientName(), ResManager.loadKDString("患者姓名", "BillValidaterHelper_228", "imc-sim-service", new Object[0]), 20);
        // 证件号码
        checkLength(billNo, outpatient.getPatientIdNo(), ResManager.loadKDString("患者证件号码", "BillValidaterHelper_229", "imc-sim-service", new Object[0]), 20);
        // 门诊号
        checkLength(billNo, outpatient.getOutpatientNo(), ResManager.loadKDString("门诊号", "BillValidaterHelper_230", "imc-sim-service", new Object[0]), 20);
        // 医保编号
        checkLength(billNo, outpatient.getMedicalInsuranceNo(), ResManager.loadKDString("医保编号", "BillValidaterHelper_231", "imc-sim-service", new Object[0]), 20);
    }

    /**
     * Null or blank values are skipped, so a whitespace-only value passes at any length. Length
     * counts Java chars: with maxLength 20, a 20-char value passes and a 21-char one fails.
     */
    private static void checkLength(String billNo, String value, String fieldName, int maxLength) {
        if (StringUtils.isNotBlank(value) && value.length() > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s“%2$s”长度不能超过%3$s。", "BillValidaterHelper_238", "imc-sim-service", new Object[0]), billNo, fieldName, maxLength));
        }
    }

    /**
     * 代收车船特殊校验
     */
    public static void dealCheckVessalVehicheMethod(DynamicObject originBillDynamicObject) {
        String billNo = originBillDynamicObject.getString("billno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        String specialType = originBillDynamicObject.getString("specialtype");
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        // 查询vehichevesselship列表
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
        // Tax-control invoices are rejected for E07 only when vehicle-vessel rows exist; an empty
        // or absent row collection passes. This message carries no bill number.
        if (flag && "E07".equals(specialType) && dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            // 错误文案：开具“税控发票”时，不支持“代收车船税服务”。
            String errorMsg = ResManager.loadKDString("开具“税控发票”时，不支持“代收车船税服务”。",
                    "BillValidaterHelper_132", "imc-sim-service", new Object[0]);
            // 校验
            throw new KDBizException(errorMsg);
        }
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "E07".equals(specialType)) {
            // Within all-electronic E07 bills, the special all-electronic type is rejected before
            // any row is read.
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                // 错误文案：“代收车船税”特殊票种只能开具“数电票（普通发票）”。
                String errorMsg = ResManager.loadKDString("“代收车船税”特殊票种只能开具“数电票（普通发票）”。",
                        "BillValidaterHelper_131", "imc-sim-service", new Object[0]);
                // 校验
                throw new KDBizException(errorMsg);
            }
            DynamicObjectCollection itemObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            // Unlike the BillVo check, which exempts lineProperty 1, this one enforces "辆" only on
            // rows whose rowtype is "2"; every other row type passes.
            for (DynamicObject itemObject : itemObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                // 行类型为2时单位须为“辆”
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "BillValidaterHelper_124", "imc-sim-service", new Object[0]), billNo));
                }
            }
        }
    }

    /**
     * 将开始时间结束时间拼接成为时间期间
     */
    public static void dealSetPeriodDateMethod(DynamicObject originBillDynamicObject) {
        String specialType = originBillDynamicObject.getString("specialtype");
        // Only E07 bills get a period string; all others are left untouched.
        if ("E07".equals(specialType)) {
            DynamicObjectCollection vesselShipCollection = originBillDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date peroidEndDate = vesselShipItem.getDate("periodenddate");
                if (periodStartDate != null && peroidEndDate != null) {
                    // The day of month is dropped and the two months are joined by one space, so a
                    // start in March and an end in November of one year yield "yyyy-03 yyyy-11".
                    // Rows missing either date keep their existing perioddate.
                    String periodDate = DateUtils.format(periodStartDate, "yyyy-MM") + " " + DateUtils.format(peroidEndDate, "yyyy-MM");
                    vesselShipItem.set("perioddate", periodDate);

                }
            }
        }
    }

    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        // Bill push data is a JSON array checked element by element, and a null or empty array
        // ends the check. All-electronic open data is a single JSON object. Any other interface
        // code is not checked.
        if (OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(interfaceCode)) {
            JSONArray jsonArray = JSONArray.parseArray(data);
            if (jsonArray == null || jsonArray.isEmpty()) {
                return;
            }
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.size(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                dealCheckVessalShipPeriodMethod(jsonObject, OpenApiInterfaceCodeEnum.BILL_PUSH.getCode());
            }
        } else if (OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode().equals(interfaceCode)) {
            JSONObject jsonObject = JSONObject.parseObject(data);
            dealCheckVessalShipPeriodMethod(jsonObject, OpenApiInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode());
        }
    }
}
