/*
 * Validates the lines and totals of an incoming bill (a `BillVo` with its `BillDetailVo` rows) and
 * fills in derived values on those rows as it goes, returning every problem as a localized message
 * string instead of throwing. `validBillDetailEntrance` picks the issue-invoice setting, sets
 * three per-bill check flags and loops over the rows. It calls `validBillDetail` for each row,
 * which runs the private checks in a fixed order, and then compares the summed row amounts with
 * the bill's own totals. `ValidTypeEnum.BILL` input is repaired more freely (rounding, splitting
 * discounts into separate rows, recomputing amounts), while `ValidTypeEnum.INVOICE` input is
 * mostly checked as given. The row objects are changed in place, so callers see normalized
 * quantities, prices, names, tax codes and amounts afterwards.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 蓝票信息 校验
 */
public class BillBatchValidaterHelper {
    /**
     * Shared logger; both catch blocks in `validBillDetail` and the tax-difference trace in
     * `checkZSFS` write through it.
     */
    private static final Log LOGGER = LogFactory.getLog(BillBatchValidaterHelper.class);
    /**
     * A row's source id must be one or more ASCII letters, digits, underscores or hyphens, with
     * nothing else from start to end.
     */
    private static final String billNoReg = "^[0-9a-zA-Z_\\-]+$";

    /**
     * 蓝票明细校验
     *
     * @param bill            蓝票单据
     * @param validType       校验类型
     * @return List
     */
    public static List<String> validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // Collects every message for the whole bill; an empty list on return means the bill
        // passed.
        List<String> errors = new ArrayList<>(16);
        // 判断明细
        if (null != bill.getBillDetail() && !bill.getBillDetail().isEmpty()) {
            // These three sums run over non-gift rows only and are rounded to two places again
            // before they are compared with the bill header.
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal includeTaxAmount = BigDecimal.ZERO;
            //错误行号
            int inx = 1;
            // BILL validation uses the organization's own issue-invoice setting and any other type
            // uses the default one; the row checks read its "fieldtolong" value to choose between
            // cutting an over-long field and reporting it.
            DynamicObject issueInvSetting;
            if (validType == ValidTypeEnum.BILL) {
                issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(bill.getOrgId());
            } else {
                issueInvSetting = IssueInvSettingHelper.getDefaultIssueInvSetting(bill.getOrgId());
            }

            // 是否校验明细行关系
            bill.setNormalRowCheck(InvoiceUtils.normalRowCheck());

            // 是否校验单据金额001
            bill.setCheckAmountDiff(isCheckAmountDiff001(bill));

            // 是否不校验税差006
            bill.setNotCheckTaxDiff(isCheckTaxDiff006(bill));

            // Set when any row fails. The header comparison below is then skipped, because the
            // sums would be missing those rows.
            boolean hasDetailError = false;
            // The list can grow while this loop runs, because a discount line may be inserted
            // after the current row, so the size is read again on each pass.
            for (int i = 0; i < bill.getBillDetail().size(); i++) {
                BillDetailVo detail = bill.getBillDetail().get(i);

                // Only BILL input gets its zero-based position stored on the row before
                // validation.
                if (validType == ValidTypeEnum.BILL) {
                    detail.setDetailRowNo(i);
                }

                // `inx` is passed as the row number shown in messages. It goes up once per pass,
                // so an inserted discount line does not move it, and after such an insert it
                // trails `i + 1`.
                List<String> detailErrors = validBillDetail(
                        bill, detail, i, inx, validType, issueInvSetting);

                // 明细单据校验
                if (!detailErrors.isEmpty()) {
                    // A failed row adds nothing to the totals, and the remaining rows are still
                    // checked so that all their messages are reported together.
                    errors.addAll(detailErrors);
                    hasDetailError = true;
                    inx++;
                } else if (null != detail.getGift() && detail.getGift()) {
                    // 赠品行不参加逻辑运算和金额汇总
                    if (StringUtils.isBlank(detail.getQuantity())) {
                        // A gift row passes validation but is left out of the totals. Its only
                        // extra rule is that the quantity text must not be blank; the message uses
                        // `i + 1` as the row number.
                        errors.add(String.format(
                                ResManager.loadKDString("第%d行“赠品行数量”不能为0。",
                                        "BillValidaterHelper_73", "imc-sim-service", new Object[0]), i + 1));
                        hasDetailError = true;
                    }

                    inx++;
                } else {
                    // 单据校验时 折扣金额不为空 -> 拆分出折扣行
                    if (validType == ValidTypeEnum.BILL
                            && null != detail.getDiscountAmount()
                            && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {

                        // The discount on a BILL row is moved into its own discount line built
                        // from the row's name, tax data, revenue code and privilege data. The new
                        // line copies the tax code id and source id, takes `i + 1` as its row
                        // number and keeps the same coal type code.
                        BillDetailVo discountLine = new BillDetailVo(detail.getGoodsName(), detail.getDiscountAmount(),
                                detail.getTaxRate(), detail.getDiscountTaxAmount(), detail.getRevenueCode(),
                                detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(),
                                bill.getIncludeTaxFlag());
                        discountLine.setTaxCodeId(detail.getTaxCodeId());
                        discountLine.setBillSourceId(detail.getBillSourceId());
                        discountLine.setDetailRowNo(i + 1);
                        // 折扣信息生成的明细和主表的煤种一样
                        discountLine.setCoalTypeCode(detail.getCoalTypeCode());
                        // Inserting at `i + 1` puts the discount line directly after the row it
                        // discounts. The `i += 1` that follows makes the loop step over it, so it
                        // is never validated again. For example, a discount on row 0 puts the new
                        // line at 1, and the next pass handles the row that is now at 2.
                        bill.getBillDetail().add(i + 1, discountLine);
                        i += 1;
                        // The discount line's amounts are added unrounded; the row's own amounts
                        // below are rounded to two places before they are added.
                        totalAmount = totalAmount.add(discountLine.getAmount());
                        totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                        includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
                        // The discount fields on the source row are cleared so that the discount
                        // counts only once: it now lives in the inserted line.
                        detail.setDiscountAmount(BigDecimal.ZERO);
                        detail.setDiscountTaxAmount(BigDecimal.ZERO);
                        detail.setDiscountRate("");
                    }

                    // These getters are read without null checks; a row that passed
                    // `validBillDetail` has already had its amounts rounded and filled.
                    totalAmount = totalAmount.add(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
                    totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
                    includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));

                    // 去除两端空格
                    detail.setGoodsName(detail.getGoodsName().trim());
                    inx++;
                }
            }

            // If any row failed, the bill-level comparison is skipped and only the row messages
            // are returned.
            if (hasDetailError) {
                return errors;
            }

            // The sums are rounded once more so that `compareTo` tests two-place values.
            // `compareTo` ignores scale, so 10.0 and 10.00 count as equal.
            totalTaxAmount = totalTaxAmount.setScale(2, RoundingMode.HALF_UP);
            includeTaxAmount = includeTaxAmount.setScale(2, RoundingMode.HALF_UP);
            totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);
            // 校验传入合计与明细合计是否一致
            if (validType == ValidTypeEnum.BILL) {
                // 含税单据特殊处理
                if (bill.getIncludeTaxFlag() == 1) {
                    // When an include-tax bill arrives with a zero include-tax total, its
                    // `totalAmount` is taken as the include-tax figure and the net total is the
                    // difference. For example, header total 113.00 with row taxes summing to 13.00
                    // gives an include-tax total of 113.00 and a net total of 100.00.
                    if (MathUtils.isZero(bill.getIncludeTaxAmount())) {
                        // 未传合计含税金额时，以传入的合计金额作为含税金额
                        bill.setIncludeTaxAmount(bill.getTotalAmount());
                        bill.setTotalAmount(bill.getIncludeTaxAmount().subtract(totalTaxAmount));
                    }
                    // Each header total is checked only when it is non-zero; a zero header value
                    // is never reported as a mismatch.
                    if (!MathUtils.isZero(bill.getIncludeTaxAmount())
                            && bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0) {
                        errors.add(String.format(ResManager.loadKDString("单据编号%s“明细合计含税金额”与传入“单据合计含税金额”不一致。",
                                "BillValidaterHelper_74", "imc-sim-service", new Object[0]), bill.getBillNo()));
                    }
                }

                // The net total is compared only for bills whose amounts exclude tax. On
                // include-tax bills the net figure can be derived as shown above, so it is not
                // compared.
                if (bill.getIncludeTaxFlag() == 0
                        && !MathUtils.isZero(bill.getTotalAmount()) && bill.getTotalAmount().compareTo(totalAmount) != 0) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%s“明细合计金额”与传入“单据合计金额”不一致。",
                            "BillValidaterHelper_75", "imc-sim-service", new Object[0]), bill.getBillNo()));
                }

                // The tax total is compared for both kinds of bill, again only when the header
                // value is non-zero.
                if (!MathUtils.isZero(bill.getTotalTaxAmount()) && bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%s“明细合计税额”与传入“单据合计税额”不一致。",
                            "BillValidaterHelper_76", "imc-sim-service", new Object[0]), bill.getBillNo()));
                }

                // After the comparisons, the header totals of a BILL are always replaced by the
                // row sums, even when a mismatch message was added. The original include-tax
                // amount is recorded as well.
                bill.setTotalAmount(totalAmount);
                bill.setTotalTaxAmount(totalTaxAmount);
                bill.setIncludeTaxAmount(includeTaxAmount);
                bill.setOriginalIncludeTaxAmount(includeTaxAmount);
            } else if (bill.getTotalAmount().compareTo(totalAmount) != 0
                    || bill.getIncludeTaxAmount().compareTo(includeTaxAmount) != 0
                    || bill.getTotalTaxAmount().compareTo(totalTaxAmount) != 0) {
                errors.add(String.format(ResManager.loadKDString("单据编号%s“明细合计金额”与“传入合计金额”不一致。",
                        "BillValidaterHelper_77", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
        } else {
            errors.add(String.format(ResManager.loadKDString("单据编号%s明细数据未传入。",
                    "BillValidaterHelper_10", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }
        // For INVOICE input all three header totals must equal the row sums exactly, and any
        // difference yields a single combined message.
        return errors;
    }

    /**
     * 校验明细行
     *
     * @param bill      单据数据
     * @param detail    明细数据
     * @param i         循环中索引
     * @param index     明细行号
     * @param validType 校验类型
     * @param issueInvSetting     开票配置
     * @return List
     */
    public static List<String> validBillDetail(BillVo bill, BillDetailVo detail, int i, int index,
                                               ValidTypeEnum validType, DynamicObject issueInvSetting) {
        // Runs the row checks in a fixed order. Later steps depend on earlier ones: the tax rate
        // is normalized before taxes are calculated, amounts are rounded before discounts are
        // derived, and the revenue code lookup sets the revenue name that is used in the
        // goods-name length check.
        List<String> errors = new ArrayList<>(16);
        // Any exception thrown by a step, including parse failures of the numeric strings, is
        // caught at the end and becomes one message. The row then stops at the step that failed.
        try {
            // A null row or a line property of 0 ends the check at once, because every later step
            // reads these fields.
            if (detail == null) {
                errors.add(String.format(ResManager.loadKDString("单据编号%s第%2$s行明细不能为空。",
                        "BillValidaterHelper_78", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
                return errors;
            }

            if (detail.getLineProperty() == 0) {
                errors.add(String.format(ResManager.loadKDString("不支持单据编号%1$s第%2$s行的行性质。",
                        "BillValidaterHelper_79", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
                return errors;
            }

            // The length test is repeated inside so that an id over 50 characters gets the length
            // message even if it also has bad characters.
            if (StringUtils.isNotBlank(detail.getBillSourceId())) {
                if (detail.getBillSourceId().length() > 50
                        || !detail.getBillSourceId().matches(billNoReg)) {
                    if (detail.getBillSourceId().length() > 50) {
                        errors.add(String.format(ResManager.loadKDString(
                                "单据编号%1$s第%2$s行“明细编号”字符长度应小于等于%3$s。",
                                "BillValidaterHelper_80", "imc-sim-service", new Object[0]), bill.getBillNo(), index, 50));
                    } else {
                        errors.add(String.format(ResManager.loadKDString(
                                "单据编号%1$s第%2$s行“明细编号”传入不合法，只能包含数字、字符及下划线。",
                                "BillValidaterHelper_81", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
                    }
                }
            }

            // A row remark must be valid GBK and at most 200 GBK bytes long; the message includes
            // the offending text.
            if (StringUtils.isNotBlank(detail.getLineRemark())) {
                if ((!GBKUtils.checkValidGbk(detail.getLineRemark())) || GBKUtils.getGBKLength(detail.getLineRemark()) > 200) {
                    errors.add(String.format(ResManager.loadKDString(
                            "单据编号%1$s第%2$s行“明细行备注”%3$s不合法，请排查以下原因：是否包含非GBK编码或超过最大字节长度%4$s。",
                            "BillValidaterHelper_82", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getLineRemark(), 200));
                }
            }

            //1.商品名称处理
            checkGoodsName(bill, detail, index, errors, issueInvSetting);

            //2.校验规格型号和计量单位
            checkSpecificationAndUnit(bill, detail, index, issueInvSetting, errors);

            //3.校验车辆明细行
            checkVehicleItem(bill, detail, i, errors);

            //4.校验税率
            checkTaxRate(bill, detail, index, errors);

            //5.校验构建优惠政策
            checkPrivilegeFlag(bill, detail, index, errors);

            //6.各种合计处理
            //6-1-处理金额精度
            if (validType == ValidTypeEnum.BILL) {
                // BILL amounts are rounded to two places before the discount checks so that
                // comparisons and derived discounts work on cent values; null or zero amounts are
                // left as they are.
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }

                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }

                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
            //6-2-校验折扣行
            // 如果是折扣行还需要多一次校验
            if (detail.getLineProperty() == 1) {
                // Only discount rows (line property 1) reach these two calls. The second receives
                // the bill, the row and the loop index `i`.
                checkDiscountRow(bill, detail, i, index, validType, errors);
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, i);
            }

            //7.校验单价 数量  金额 三个值的关系，需要任传入两个 计算第三个
            checkAmountPriceQuanlity(bill, detail, index, errors);

            //8.校验折扣
            //金额不为空 处理折扣明细
            if (validType == ValidTypeEnum.BILL
                    && ((null != detail.getDiscountAmount()
                    && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || (StringUtils.isNotBlank(detail.getDiscountRate())
                    && !"0E-10".equals(detail.getDiscountRate())
                    && !"0".equals(detail.getDiscountRate())))) {
                // 折扣金额为0或空时 查看明细折扣率
                if ((null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0)
                        && !"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate())) {
                    // 明细 折扣率不为0或空
                    if (!RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                        // The rate path runs only when no discount amount was given. "0" and
                        // "0E-10" count as no rate, and any percent signs are removed before the
                        // rate is tested as a number greater than zero.
                        errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细折扣率”%3$s不合法。",
                                "BillValidaterHelper_83", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getDiscountRate()));
                    } else {
                        BigDecimal discountAmount;
                        // A rate with "%" or a whole number is read as a percentage, and any other
                        // number is used as a fraction. With an amount of 200, the rates "10%" and
                        // "10" both give 200 × 10 / 100 = 20.00, and "0.1" gives 200 × 0.1 =
                        // 20.00.
                        if (detail.getDiscountRate().contains("%") || RegexUtil.isInteger(detail.getDiscountRate())) {
                            discountAmount = detail.getAmount().multiply(
                                    new BigDecimal(detail.getDiscountRate().replaceAll("%", ""))).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            // 折扣率 直接相乘
                            discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate())).setScale(2, BigDecimal.ROUND_HALF_UP);
                        }
                        // 算出折扣金额
                        detail.setDiscountRate("");
                        detail.setDiscountAmount(discountAmount);
                    }
                }

                // The size of the discount must not exceed the row amount. A zero-amount row gets
                // its own message. For example, amount 100 with discount -120 fails because 100 <
                // 120.
                if (detail.getDiscountAmount() != null && detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                    if (MathUtils.isZero(detail.getAmount())) {
                        errors.add(String.format(ResManager.loadKDString("单据编号%s第%2$s行“明细金额”为0时，不能填写“折扣”。",
                                "BillValidaterHelper_84", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
                    } else {
                        errors.add(String.format(ResManager.loadKDString("单据编号%s第%2$s行“明细折扣金额”应小于等于“商品金额”。",
                                "BillValidaterHelper_85", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
                    }
                }
            }

            //9.其他各种校验
            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                // A revenue code of 19 characters or fewer is padded with trailing zeros to
                // exactly 19 before it is looked up. Longer codes are looked up unchanged.
                if (detail.getRevenueCode().length() <= 19) {
                    //补齐19位
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }
                // A hit fills the row's revenue name from the record's "simplename" and its tax
                // code id. A miss produces an error that quotes the padded code.
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细分类编码”%3$s不正确。",
                            "BillValidaterHelper_86", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getRevenueCode()));
                } else {
                    detail.setRevenueName(revenueCode.getString("simplename"));
                    detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
                }
            } else if (validType == ValidTypeEnum.INVOICE) {
                // Only INVOICE input requires a revenue code; a BILL row without one skips this
                // block without error.
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细分类编码”未传入或不正确。",
                        "BillValidaterHelper_87", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
            }

            //商品简称+商品名称的长度校验
            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                // The name checked here is "*" + revenue name + "*" + goods name, using the
                // revenue name just filled from the lookup. Only INVOICE rows and include-tax
                // bills take this path.
                if (!GBKUtils.checkValidGbk("*" + detail.getRevenueName() + "*" + detail.getGoodsName())) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s应只包含GBK编码字符。",
                            "BillValidaterHelper_88", "imc-sim-service", new Object[0]), bill.getBillNo(), index, "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }

                // Fully electronic invoice types limit the plain goods name to 100 characters.
                // Other types limit the combined name to 92 GBK bytes; the split setting cuts it
                // and the hint setting reports it.
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();
                // 校验商品名称长度
                if ((InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType()))) {
                    if (null != detail.getGoodsName() && detail.getGoodsName().length() > 100) {
                        errors.add(String.format(ResManager.loadKDString(
                                        "单据编号“%1$s”第%2$s行明细商品名称“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_139", "imc-sim-service", new Object[0]),
                                bill.getBillNo(), index, gName, 100));
                    }
                } else {
                    // Under the split setting the goods name is set to the first 92 GBK bytes of
                    // the combined "*revenue*goods" string, so after the cut it carries the
                    // asterisk prefix.
                    if (GBKUtils.getGBKLength(gName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                        detail.setGoodsName(GBKUtils.cutGBKString(gName,92));
                    } else if (GBKUtils.getGBKLength(gName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                        errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s超过最大字节数%4$s。",
                                "BillValidaterHelper_89", "imc-sim-service", new Object[0]), bill.getBillNo(), index, gName, 92));
                    }
                }
            }

            // 是扣减发票的  检查扣减发票是只能有一行
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) && !"KINGDEE_FI".equals(bill.getSystemSource())
                    && (index > 2 || (index == 2 && detail.getLineProperty() != 1))) {
                // For the deduction taxation style, apart from the one excluded system source, the
                // bill may have one goods row and at most one discount row after it. Row 2 is
                // allowed only if it is a discount line, and row 3 or later always fails.
                errors.add(String.format(ResManager.loadKDString("单据编号%s的“差额发票明细”只能有一行。",
                        "BillValidaterHelper_90", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }

            // Only 1 (discount) and 2 (normal goods) are accepted; 0 already returned above.
            if (detail.getLineProperty() != 1 && detail.getLineProperty() != 2) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行的明细行性质不合法，枚举值：1-折扣行，2-正常商品行。",
                        "BillValidaterHelper_91", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
            }

            // This previous-row rule applies only to INVOICE input when row-relation checking is
            // enabled. A discount line cannot be first, and the row before it must be a normal
            // goods row.
            if (bill.isNormalRowCheck()) {
                if (validType == ValidTypeEnum.INVOICE) {
                    // 折扣行 校验上一行为正常商品行
                    if (detail.getLineProperty() == 1) {
                        if (index <= 1) {
                            errors.add(String.format(ResManager.loadKDString("单据编号%s首行明细不能为折扣行。",
                                    "BillValidaterHelper_92", "imc-sim-service", new Object[0]), bill.getBillNo()));
                        } else {
                            BillDetailVo preDetailVo = bill.getBillDetail().get(index - 2);
                            if (preDetailVo.getLineProperty() != 2) {
                                errors.add(String.format(ResManager.loadKDString("单据编号%s为折扣行对应的被折扣行行性质不正确。",
                                        "BillValidaterHelper_93", "imc-sim-service", new Object[0]), bill.getBillNo()));
                            }
                        }
                    }
                }
            }

            if (validType == ValidTypeEnum.BILL) {
                // BILL rows keep the price as entered before the helpers convert amounts and taxes
                // into include-tax and net forms according to the bill's include-tax flag.
                detail.setOriUnitPrice(detail.getPrice());
                //处理为 含税，不含税的 金额，税额
                if (bill.getIncludeTaxFlag() == 1) {
                    //金额是含税金额
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    //金额是不含税金额
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {
                // For INVOICE input a missing tax is read as zero. Include-tax amount minus tax,
                // rounded to two places, must then equal the net amount exactly; for example
                // 113.00 - 13.00 must equal 100.00.
                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }

                // 明细金额 + 明细税额 === 明细价税合计
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()).setScale(2, RoundingMode.HALF_UP)
                        .compareTo(detail.getAmount()) != 0) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细金额+税额与价税合计不一致。",
                            "BillValidaterHelper_94", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
                }
            }

            // 负数单据不能有折扣行
            if (bill.getBillProperty() == -1
                    && ((null != detail.getDiscountAmount()
                    && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || detail.getLineProperty() == 0 || detail.getLineProperty() == 1)) {
                // A negative bill (bill property -1) may not carry a discount amount or a discount
                // line. The line-property-0 case never reaches this point because it returned
                // earlier.
                errors.add(String.format(ResManager.loadKDString("单据编号%s为“负数单据”，不能有“折扣行”。",
                        "BillValidaterHelper_95", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }

            // 金额经过四舍五入处理
            if (detail.getAmount() != null) {
                // Final two-place rounding of all three amounts so the totals in
                // `validBillDetailEntrance` add cent values; null amounts stay null.
                detail.setAmount(detail.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            }

            if (detail.getTaxAmount() != null) {
                detail.setTaxAmount(detail.getTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            }

            if (detail.getIncludeTaxAmount() != null) {
                detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            }

            // 征收方式处理
            checkZSFS(bill, detail, index, errors);

            // 剩余金额记录，赋初值
            if (bill.getIncludeTaxFlag() == 1) {
                // The remaining amount starts at the figure the bill is stated in: the include-tax
                // amount for include-tax bills, otherwise the net amount.
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }

        } catch (MsgException msgException) {
            // A `MsgException` contributes its own error text, and any other exception contributes
            // its message. In both cases the row's errors are returned instead of the exception
            // propagating.
            LOGGER.error(msgException.getErrorMsg(), msgException);
            errors.add(msgException.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            errors.add(e.getMessage());
        }
        return errors;
    }

    /**
     * Result is stored as the bill's "not check tax diff" flag. It is true only when the config
     * value is exactly "1", taken from the seller's own key if that key is present and from the
     * "all" key otherwise.
     */
    private static boolean isCheckTaxDiff006(BillVo bill) {
        Map<String, String> map = ImcConfigUtil.getValue("sim_bill_save_check_tax");
        if (map.containsKey(bill.getSellerTaxpayerId())) {
            String billSaveTaxCheck = map.get(bill.getSellerTaxpayerId());
            // 只有传1才不校验
            return StringUtils.isNotEmpty(billSaveTaxCheck) && "1".equals(billSaveTaxCheck);
        } else {
            //公共配置all
            String value = map.get("all");
            return StringUtils.isNotEmpty(value) && "1".equals(value);
        }
    }

    /**
     * Result is stored as the bill's "check amount diff" flag, which `checkAmountPriceQuanlity`
     * uses to enforce the price × quantity tolerance.
     */
    private static boolean isCheckAmountDiff001(BillVo bill) {
        // 应收开票单据来源不校验
        if(CallbackHelperUtil.isFromArIssueBill(bill.getSystemSource())){
            return false;
        }
        // 未配置值时才校验
        Map<String, String> map = ImcConfigUtil.getValue("sim_bill_save_check_amount");
        if (map.containsKey(bill.getSellerTaxpayerId())) {
            String billSaveAmountCheck = map.get(bill.getSellerTaxpayerId());
            return StringUtils.isBlank(billSaveAmountCheck);
        } else {
            //公共配置all
            String value = map.get("all");
            return StringUtils.isBlank(value);
        }
    }

    /**
     * A blank goods name returns at once, so the GBK and length checks below only see non-blank
     * names. The revenue name used here is whatever the row carries before the revenue code lookup
     * in step 9.
     */
    private static void checkGoodsName(BillVo bill, BillDetailVo detail, int index, List<String> errors, DynamicObject issueInvSetting) {
        if (StringUtils.isBlank(detail.getGoodsName())) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细“商品名称”不能为空。",
                    "BillValidaterHelper_119", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
            return;
        }

        if (StringUtils.isNotBlank(detail.getGoodsName())) {
            //商品名称只能是GBK字符
            if (!GBKUtils.checkValidGbk(detail.getGoodsName())) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s应只包含GBK编码字符。",
                        "BillValidaterHelper_88", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getGoodsName()));
            }

            //处理商品名称 * 分类简称 *
            String tempGoodsName = '*' + detail.getRevenueName() + '*' + detail.getGoodsName();

            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                if (null != detail.getGoodsName() && detail.getGoodsName().length() > 100) {
                    errors.add(String.format(ResManager.loadKDString("单据编号“%1$s”第%2$s行明细商品名称“%3$s”超过最大字符数%4$s。",
                            "BillValidaterHelper_139", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getGoodsName(), 100));
                }
            } else {
                // For non-fully-electronic types, the over-length message is skipped only under
                // the split setting. Under any other setting, a combined name over 92 GBK bytes is
                // reported.
                if (GBKUtils.getGBKLength(tempGoodsName) > 92 && !BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细简称+商品名称%3$s超过最大字节数%4$s。",
                            "BillValidaterHelper_120", "imc-sim-service", new Object[0]), bill.getBillNo(), index, tempGoodsName, 92));
                }
            }
        }
    }

    /**
     * The specification and the unit are checked only when non-blank, and each must be valid GBK.
     * Whether an over-long specification is cut or reported depends on the organization's
     * cut-specification option, while the unit uses the issue-invoice setting.
     */
    private static void checkSpecificationAndUnit(BillVo bill, BillDetailVo detail, int index, DynamicObject issueInvSetting, List<String> errors) {
        String invoiceType = bill.getInvoiceType();

        //规格型号
        if (StringUtils.isNotBlank(detail.getSpecification())) {
            //规格型号只能是GBK
            if (!GBKUtils.checkValidGbk(detail.getSpecification())) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”包含非GBK编码字符。",
                        "BillValidaterHelper_111", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getSpecification()));
            }

            //规格型号超长处理
            if (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(bill.getIsElePaper())) {
                // Fully electronic types, and bills flagged electronic-paper "1", limit the
                // specification to 150 characters. Other types limit it to 40 GBK bytes.
                if (String.valueOf(detail.getSpecification()).length() > 150) {
                    //进行配置判断
                    if (InvoiceUtils.isCutSpecification(bill.getOrgId())) {
                        String spec = InvoiceUtils.cutSpecificationChar(detail.getSpecification(), 150);
                        detail.setSpecification(spec);
                    } else {
                        errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”超过最大字符数%4$s。",
                                "BillValidaterHelper_116", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getSpecification(), 150));
                    }
                }
            } else {
                if (GBKUtils.getGBKLength(detail.getSpecification()) > 40) {
                    //进行配置判断
                    if (InvoiceUtils.isCutSpecification(bill.getOrgId())) {
                        String spec = GBKUtils.cutGBKString(detail.getSpecification(), 40);
                        detail.setSpecification(spec);
                    } else {
                        errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细规格型号“%3$s”超过最大字节数%4$s。",
                                "BillValidaterHelper_112", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getSpecification(), 40));
                    }
                }
            }
        }

        //计量单位
        if (StringUtils.isNotBlank(detail.getUnits())) {
            //计量单位只能是GBK
            if (!GBKUtils.checkValidGbk(detail.getUnits())) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”包含非GBK编码字符。",
                        "BillValidaterHelper_113", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getUnits()));
            }

            //计量单位超长处理，按开票配置截取或提示
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                // Under the split setting a unit over 22 characters is cut to its first 22
                // characters. Non-fully-electronic types cut to 22 GBK bytes instead.
                if (detail.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setUnits(detail.getUnits().substring(0, 22));
                } else if (detail.getUnits().length() > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”超过最大字符数%4$s。",
                            "BillValidaterHelper_114", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getUnits(), 22));
                }
            } else {
                // Non-fully-electronic types count units in GBK bytes rather than characters. A
                // setting that is neither split nor hint leaves an over-long unit unchanged and
                // adds no message.
                if (GBKUtils.getGBKLength(detail.getUnits()) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    detail.setUnits(GBKUtils.cutGBKString(detail.getUnits(), 22));
                } else if (GBKUtils.getGBKLength(detail.getUnits()) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细计量单位“%3$s”超过最大字符数%4$s。",
                            "BillValidaterHelper_115", "imc-sim-service", new Object[0]), bill.getBillNo(), index, detail.getUnits(), 22));
                }
            }
        }
    }

    /**
     * Passes the invoice type, special type, line property (as text), quantity, price and unit to
     * `InvoiceCheckService`. Any exception it throws becomes a message. The caller passes the loop
     * index `i` here, not the display row number.
     */
    private static void checkVehicleItem(BillVo bill, BillDetailVo detail, int index, List<String> errors) {
        //特殊票种
        String specialType = bill.getSpecialType();
        //发票类型
        String invoiceType = bill.getInvoiceType();

        String property = String.valueOf(detail.getLineProperty());
        String num = detail.getQuantity();
        String price = detail.getPrice();
        String unit = detail.getUnits();

        try {
            // The exception's message text is used directly as the error string.
            InvoiceCheckService.checkVehicleItem(specialType, invoiceType, property, index, num, price, unit);
        } catch (Exception e) {
            errors.add(e.getMessage());
        }
    }

    /**
     * A blank tax rate is reported. A non-blank one is handed to
     * `BillPushSetValueHelper.setDetailTaxRate`, which may rewrite it before `checkZSFS` parses it
     * as a decimal.
     */
    private static void checkTaxRate(BillVo bill, BillDetailVo detail, int index, List<String> errors) {
        //未填写税率时，提示填写
        if (StringUtils.isBlank(detail.getTaxRate())) {
            errors.add(String.format(ResManager.loadKDString("请填写单据编号%1$s第%2$s行“明细税率”。",
                    "BillValidaterHelper_109", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        } else {
            //设置税率的标准，是否需要做转化
            BillPushSetValueHelper.setDetailTaxRate(bill, detail, index);
        }
    }

    /**
     * The first three branches are exclusive, so the purchase-invoice rules run only when the
     * privilege flag and content are consistent. The reduced-tax check below runs separately and
     * can add messages as well.
     */
    private static void checkPrivilegeFlag(BillVo bill, BillDetailVo detail, int index, List<String> errors) {
        //校验构建优惠政策
        if (detail.getPrivilegeFlag() == 0 && StringUtils.isNotBlank(detail.getPrivilegeContent()) && !"普通零税率".equals(detail.getPrivilegeContent())) {
            // Flag 0 must come with empty content, except for the zero-rate text accepted here.
            errors.add(String.format(ResManager.loadKDString("单据编号“%1s”%2$s行“明细”不享受优惠，“享受优惠内容”应为空。",
                    "BillValidaterHelper_105", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        } else if (detail.getPrivilegeFlag() == 1 && StringUtils.isBlank(detail.getPrivilegeContent())) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细享受优惠时，优惠政策内容不能为空。",
                    "BillValidaterHelper_106", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        } else if (TaxUtils.isPurchaseInvoice(bill.getSpecialType())) {
            //农产品收购发票：税率应为0，优惠政策为免税
            if (!StringUtils.equals(detail.getTaxRate(), "0")) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行农产品收购发票的税率应为0。",
                        "BillValidaterHelper_107", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
            }
            // Agricultural purchase invoices need a tax rate of exactly "0" and the exemption
            // policy with flag 1; each failure gives its own message.
            if (!StringUtils.equals(detail.getPrivilegeContent(), "免税") || detail.getPrivilegeFlag() != 1) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行收购票商品应享受优惠政策，优惠政策内容为“免税”。",
                        "BillValidaterHelper_108", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
            }
        }

        // 减按征税时校验优惠政策
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(bill.getTaxationStyle())) {
            // Under the reduced-tax style the row's privilege must be the
            // `AllEPrivilegeTypeEnum.T_10` policy. When the content is the 1.5% text, the rate
            // must also be exactly "0.015".
            if ("按5%简易征收减按1.5%计征".equals(detail.getPrivilegeContent()) && !"0.015".equals(detail.getTaxRate())) {
                errors.add(ResManager.loadKDString("明细优惠政策“按5%简易征收减按1.5%计征”时，需要传“减按征税类型”。",
                        "BillValidaterHelper_146", "imc-sim-service", new Object[0]));
            }
            if (!AllEPrivilegeTypeEnum.T_10.getName().equals(detail.getPrivilegeContent())) {
                errors.add(ResManager.loadKDString("减按征税，优惠政策应是按5%简易征收减按1.5%计征", "BillValidaterHelper_147", "imc-sim-service", new Object[0]));
            }
        }
    }

    /**
     * Rules for discount lines (line property 1). The checks on the previous row apply only when
     * row-relation checking is on. The amount must be non-zero and not positive, and its size may
     * not exceed the previous row's include-tax amount on include-tax bills, or its net amount
     * otherwise.
     */
    private static void checkDiscountRow(BillVo bill, BillDetailVo detail, int i, int index, ValidTypeEnum validType, List<String> errors) {
        boolean normalCheck = bill.isNormalRowCheck();
        // With row-relation checking on, a discount line at position 0 is reported. `preDetail`
        // stays null in that case, so the checks on the previous row are skipped.
        if (normalCheck && i == 0) {
            errors.add(String.format(ResManager.loadKDString("单据编号%s第一行不能为“折扣行”。",
                    "BillValidaterHelper_98", "imc-sim-service", new Object[0]), bill.getBillNo()));
        }

        // 首行没有上一行
        BillDetailVo preDetail = null;
        // The previous row must not itself be a discount line, must have a non-zero amount, and
        // for BILL input must not carry its own discount amount.
        if (normalCheck && i > 0) {
            preDetail = bill.getBillDetail().get(i - 1);
        }
        if (normalCheck && preDetail != null && preDetail.getLineProperty() == 1) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行不能为“折扣行”。",
                    "BillValidaterHelper_99", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }

        if (normalCheck && preDetail != null && validType == ValidTypeEnum.BILL
                && !MathUtils.isNullOrZero(preDetail.getDiscountAmount())) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行的“折扣金额”不能有值。",
                    "BillValidaterHelper_100", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }

        // A null or zero amount and a positive amount each get a separate message, so together
        // they require a negative amount. For example, -5.00 passes and 5.00 fails.
        if (MathUtils.isNullOrZero(detail.getAmount())) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能为0。",
                    "BillValidaterHelper_101", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }

        if (detail.getAmount() != null && detail.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额应小于等于0。",
                    "BillValidaterHelper_102", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }

        if (normalCheck && preDetail != null && MathUtils.isNullOrZero(preDetail.getAmount())) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“折扣行”上一行的“金额”不能为0。",
                    "BillValidaterHelper_103", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
        }

        // 折扣行金额不能大于上一行（含税时与上一行含税金额比较）
        if (bill.getIncludeTaxFlag() == 1 && preDetail != null) {
            // For example, on an include-tax bill a discount of -120 after a row whose include-tax
            // amount is 113 fails, because 120 > 113.
            if (normalCheck && detail.getAmount().abs().compareTo(preDetail.getIncludeTaxAmount().abs()) > 0) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能大于上一行。",
                        "BillValidaterHelper_104", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
            }
        } else {
            if (preDetail != null && normalCheck
                    && detail.getAmount().abs().compareTo(preDetail.getAmount().abs()) > 0) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行折扣行金额不能大于上一行。",
                        "BillValidaterHelper_104", "imc-sim-service", new Object[0]), bill.getBillNo(), index));
            }
        }
    }

    /**
     * Given any two of price, quantity and amount, fills in the third. If all three are present,
     * the quantity's sign is aligned with the amount and the product is checked against the
     * amount. Fully electronic and electronic-paper bills get a different price precision from
     * `PriceHelper`.
     */
    private static void checkAmountPriceQuanlity(BillVo bill, BillDetailVo detail, int index, List<String> errors) {
        boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        String quantityStr = detail.getQuantity();
        String priceStr = detail.getPrice();
        // Amount missing or zero, with price and quantity present: amount = price × quantity
        // rounded to two places. For example, "2.5" × "4" gives 10.00.
        if (MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            //自动获取金额明细
            detail.setAmount(new BigDecimal(priceStr).multiply(new BigDecimal(quantityStr)).setScale(2, BigDecimal.ROUND_HALF_UP));
        } else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            //根据开票金额修改开票数量的正负
            detail.setQuantity(getQuantityByAmount(detail.getAmount(), quantityStr));
            //校验数量*价格 与 金额 误差
            BigDecimal amount = new BigDecimal(detail.getQuantity()).multiply(new BigDecimal(priceStr)).setScale(2, BigDecimal.ROUND_HALF_UP);
            // The check uses the sign-corrected quantity. For example, price 3.333 × quantity 3 =
            // 9.999, which rounds to 10.00 and differs from an amount of 10.00 by 0, so it passes.
            BigDecimal abs = amount.subtract(detail.getAmount()).abs();
            // The tolerance check runs only when the bill's amount-difference flag is set. The
            // message states the allowed error as ±0.01.
            if (bill.isCheckAmountDiff() && abs.compareTo(InvoiceConstant.DIFF_01) > 0) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细商品单价*数量（%3$s）与金额（%4$s）误差大于±0.01。",
                        "BillValidaterHelper_96", "imc-sim-service", new Object[0]), bill.getBillNo(), index, amount, detail.getAmount()));
            }
        } else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isNotBlank(quantityStr) && StringUtils.isBlank(priceStr)) {
            // Amount and quantity present, price missing: the quantity's sign is aligned first,
            // then the price is derived from amount and quantity. A `KDBizException` from the
            // helper becomes a row message.
            try {
                detail.setQuantity(getQuantityByAmount(detail.getAmount(), quantityStr));
                // 金额+数量 => 单价
                BigDecimal price = PriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()), isAllEle);
                detail.setPrice(price.toPlainString());
            } catch (KDBizException e) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行%3$s",
                        "BillValidaterHelper_97", "imc-sim-service", new Object[0]), bill.getBillNo(), index, e.getMessage()));
            }
        } else if (!MathUtils.isNullOrZero(detail.getAmount()) && StringUtils.isBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
            // Amount and price present, quantity missing: the quantity is derived from amount and
            // price. Other combinations, such as amount only, leave the row unchanged.
            try {
                // 金额+单价 => 数量
                BigDecimal quantity = UnitPriceHelper.calcNum(detail.getAmount(), new BigDecimal(priceStr));
                detail.setQuantity(quantity.toPlainString());
            } catch (KDBizException e) {
                errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行%3$s",
                        "BillValidaterHelper_97", "imc-sim-service", new Object[0]), bill.getBillNo(), index, e.getMessage()));
            }
        }
    }

    /**
     * Makes the quantity text carry the amount's sign. Amount 50 with "-2" gives "2", and amount
     * -50 with "2" gives "-2". A zero amount takes the negative branch, but the callers only pass
     * non-zero amounts.
     */
    private static String getQuantityByAmount(BigDecimal amount, String quantityStr) {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            if (quantityStr.startsWith("-")) {
                return quantityStr.replaceFirst("-", "");
            }
            return quantityStr;
        } else {
            if (!quantityStr.startsWith("-")) {
                return "-" + quantityStr;
            }
            return quantityStr;
        }
    }

    /**
     * 根据 征收方式 计算明细税额，并校验与传入税额的误差
     *
     * @param billVo   单据数据
     * @param detail   明细数据
     * @param index    明细行号
     * @param errors   错误信息
     */
    private static void checkZSFS(BillVo billVo, BillDetailVo detail, int index,
                                 List<String> errors) {
        //获取税率
        BigDecimal taxRate = new BigDecimal(detail.getTaxRate());

        // The tax is recomputed from the row by one of five rules, picked in this order: deduction
        // styles, special reduced calculation, the two 1.5% full-electronic policies, and plain
        // rate × net amount as the fallback.
        String policyConstants = detail.getPrivilegeContent();
        BigDecimal billDetailTax;
        // 是否差额征税
        boolean isCezs = TaxedTypeEnum.deduction.getValue().equals(billVo.getTaxationStyle()) || TaxedTypeEnum.all_e_deduction.getValue().equals(billVo.getTaxationStyle());
        // Both deduction styles first get the row's deduction amount, then compute tax on the
        // include-tax or net basis according to the bill's flag.
        if (isCezs) {
            //拿到扣除额
            BigDecimal deduction = BillPushSetValueHelper.getDeduction(billVo, detail);

            LOGGER.info("BillPush 差额征税明细 原税额： " + detail.getTaxAmount());

            LOGGER.info("BillPush 差额征税明细 扣除额： " + deduction);

            if (billVo.getIncludeTaxFlag() == 1) {
                //含税 计算税额
                billDetailTax = BillPushSetValueHelper.getCETaxHS(detail, deduction, taxRate);
            } else {
                //不含税 计算税额
                billDetailTax = BillPushSetValueHelper.getCETaxBHS(detail, deduction, taxRate);
            }
        } else if (TaxedTypeEnum.subtract.getValue().equals(billVo.getTaxationStyle()) && ReducedHelper.isSpecialCalc(policyConstants)) {
            //特殊计税按照 特殊的计税方式
            if (0 == billVo.getIncludeTaxFlag()) {
                //不含税 计算税额
                billDetailTax = ReducedHelper.calcTaxWithoutTax(policyConstants, detail.getAmount());
            } else {
                //含税 计算税额
                billDetailTax = ReducedHelper.calcTaxWithTax(policyConstants, detail.getIncludeTaxAmount());
            }
        } else if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType()) && "0.015".equals(detail.getTaxRate()) && ZzstsglEnum.TEN.getDescription().equals(policyConstants)) {
            // 1.5%税率 且优惠政策为 ZzstsglEnum.TEN
            if (0 == billVo.getIncludeTaxFlag()) {
                // Fully electronic bills at rate "0.015" under the `ZzstsglEnum.TEN` policy use
                // the 1.5% helper. The net form also passes the revenue code.
                billDetailTax = ReduceOnePoint5Helper.getTaxAmountBHS(detail.getAmount(), new BigDecimal(detail.getTaxRate()), detail.getRevenueCode());
            } else {
                billDetailTax = ReduceOnePoint5Helper.getTaxAmountHS(detail.getIncludeTaxAmount(), new BigDecimal(detail.getTaxRate()), detail.getRevenueCode());
            }
        } else if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType()) && "0.015".equals(detail.getTaxRate()) && ZzstsglEnum.TWENTY.getDescription().equals(policyConstants)) {
            // 1.5%税率 且优惠政策为 ZzstsglEnum.TWENTY
            if (0 == billVo.getIncludeTaxFlag()) {
                // The same 1.5% rate under the `ZzstsglEnum.TWENTY` policy uses the
                // reduced-three-percent variants, which do not take the revenue code.
                billDetailTax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(detail.getAmount(), new BigDecimal(detail.getTaxRate()));
            } else {
                billDetailTax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(detail.getIncludeTaxAmount(), new BigDecimal(detail.getTaxRate()));
            }
        } else {
            //按不含税金额计算税额
            billDetailTax = TaxCalcUtil.calTax(detail.getAmount(), BigDecimal.ZERO, detail.getTaxRate(), false, 2);
        }

        //税额计算存在误差，误差在正负0.06内确认为正确
        BigDecimal billDetailTaxDiff = detail.getAmount().add(billDetailTax).subtract(detail.getIncludeTaxAmount());
        // The difference is calculated before this flag is checked, but a bill marked not to check
        // tax differences returns here without any message.
        if (billVo.isNotCheckTaxDiff()) {
            return;
        }
        // Amount + recomputed tax must be within the `DIFFF_06` tolerance of the include-tax
        // amount; the message states it as 0.06. For example, 100.00 + 13.00 against 113.05
        // differs by 0.05, which is within tolerance.
        if (billDetailTaxDiff.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            errors.add(String.format(ResManager.loadKDString("单据编号%1$s第%2$s行商品“%3$s”税额计算存在误差：按税率%4$s应算税额%5$s，当前税额%6$s，相差%7$s元（超出允许误差0.06元），请核对金额、税额或含税金额。",
                    "BillValidaterHelper_110", "imc-sim-service", new Object[0]), billVo.getBillNo(), index, detail.getGoodsName(),detail.getTaxRate(), billDetailTax.setScale(2, 4), detail.getTaxAmount().setScale(2,4), billDetailTaxDiff.abs().setScale(2,4)));
        }
    }


    /***************************************内部函数*******************************************/

    private static String paddingRevenueCode(String revenueCode) {
        // Appends one "0" per recursive call until the length reaches 19. For example, a
        // 7-character code gains 12 zeros. A blank code gives an empty string, and a code already
        // 19 or longer is returned unchanged.
        if (StringUtils.isBlank(revenueCode)) {
            return "";
        }
        if (revenueCode.length() >= 19) {
            return revenueCode;
        }
        return paddingRevenueCode((revenueCode + "0"));
    }

}
