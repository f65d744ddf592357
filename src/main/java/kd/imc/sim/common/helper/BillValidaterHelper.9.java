package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Validates one detail row of a pushed bill or invoice and normalises its amounts in place;
 * failures come back as a failed ApiResult rather than an exception.
 */
public class BillValidaterHelper {
    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);

    /**
     * 校验明细
     */
    public static ApiResult validBillDetail(BillVo bill, BillDetailVo detail, int i, int index, ValidTypeEnum validType, DynamicObject issueInvSetting) {

        // index is the 1-based row number used in messages and row-position rules. MsgException
        // thrown by the checks below is turned into a failed result at the end; other exceptions
        // propagate.
        try {

            if (detail == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s第%2$s行明细不能为空。", "BillValidaterHelper_78", "imc-sim-service"), bill.getBillNo(), index));
            }

            if (detail.getLineProperty() == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("不支持单据编号%1$s第%2$s行的行性质。", "BillValidaterHelper_79", "imc-sim-service"), bill.getBillNo(), index));// 不能为0
            }
            //检验明细编号 检验之前明细编号长度都不超 直接按50个字符的正则检验 len>50的话特殊检验
            if (StringUtils.isNotBlank(detail.getBillSourceId()) && (detail.getBillSourceId().length() > 50 || !detail.getBillSourceId().matches("^[0-9a-zA-Z_\\-]+$"))) {
                //超了
                if (detail.getBillSourceId().length() > 50) {
                    // An over-length id gets its own message; otherwise the id failed the pattern,
                    // which allows digits, letters, underscore and hyphen.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细编号”字符长度应小于等于%3$s。", "BillValidaterHelper_80", "imc-sim-service"), bill.getBillNo(), index, 50));
                }
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细编号”传入不合法，只能包含数字、字符及下划线。", "BillValidaterHelper_81", "imc-sim-service"), bill.getBillNo(), index));
            }
            // The 200 limit is in GBK bytes, not characters.
            if (StringUtils.isNotBlank(detail.getLineRemark()) && (!GBKUtils.checkValidGbk(detail.getLineRemark()) || GBKUtils.getGBKLength(detail.getLineRemark()) > 200)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_DETAILID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细行备注”%3$s不合法，请排查以下原因：是否包含非GBK编码或超过最大字节长度%4$s。", "BillValidaterHelper_82", "imc-sim-service")
                        , bill.getBillNo(), index, detail.getLineRemark(), 200));
            }

            checkGoodsName(bill, detail, index);

            //规格型号校验
            checkSpecificationAndUnit(bill, detail, index, issueInvSetting);
            //机动车相关金额校验
            checkVehicleItem(bill, detail, i);
            //商品税率校验
            checkTaxRate(bill, detail, index);

            //优惠政策标识校验
            checkPrivilegeFlag(bill, detail, index);

            // Bills are rounded to 2 places HALF_UP before the discount logic, e.g. 10.005 becomes
            // 10.01; null and zero values are left as they are.
            if (validType == ValidTypeEnum.BILL) {
                if (!MathUtils.isNullOrZero(detail.getAmount())) {
                    detail.setAmount(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                    detail.setTaxAmount(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
                }
                if (!MathUtils.isNullOrZero(detail.getDiscountAmount())) {
                    detail.setDiscountAmount(detail.getDiscountAmount().setScale(2, RoundingMode.HALF_UP));
                }
            }
            if (detail.getLineProperty() == 1) {
                // 折扣行校验

                try {
                    // 是否需要抵减折扣
                    checkDiscountRow(bill, detail, i, index, validType);
                } catch (KDBizException e) {
                    // A KDBizException from the discount-row check becomes a failed result instead
                    // of escaping the MsgException handler.
                    LOGGER.error(e.getMessage(), e);
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                }
                BillPushSetValueHelper.clearAndFillDiscountData(bill, detail, i);// 折扣行处理,抹掉无效数据

            }

            //数量和单价精度处理
            checkAmountPriceQuanlity(bill, detail, index);

            // 明细折扣，折扣额需要小于明细金额，通过折扣额vs折扣率判断是否要抵减
            if (validType == ValidTypeEnum.BILL) {
                // "0E-10" is how BigDecimal prints zero at scale 10, so it counts as no rate, the
                // same as "0".
                if ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                        || (StringUtils.isNotBlank(detail.getDiscountRate()) && !"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate()))) {
                    //折扣额为空或为0
                    if (null == detail.getDiscountAmount() || detail.getDiscountAmount().compareTo(BigDecimal.ZERO) == 0) {
                        //折扣率不为空且有效
                        if (!"0E-10".equals(detail.getDiscountRate()) && !"0".equals(detail.getDiscountRate())) {
                            if (RegexUtil.isFloatLargeZero(detail.getDiscountRate().replaceAll("%", ""))) {
                                BigDecimal discountAmount;
                                // A rate with "%" or a plain integer is a percentage: amount 200
                                // with "15%" or "15" gives 30.00. Otherwise it is a fraction:
                                // "0.15" gives 30.00. An integer "1" therefore means 1%, not 100%.
                                if (detail.getDiscountRate().contains("%") || RegexUtil.isInteger(detail.getDiscountRate())) {
                                    // 带%或者0以上整数
                                    discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate().replaceAll("%", ""))).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                                } else {
                                    discountAmount = detail.getAmount().multiply(new BigDecimal(detail.getDiscountRate())).setScale(2, RoundingMode.HALF_UP);
                                }
                                // Once converted, the rate is cleared so only the discount amount
                                // carries forward.
                                detail.setDiscountRate("");
                                detail.setDiscountAmount(discountAmount);
                            } else {
                                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细折扣率”%3$s不合法。", "BillValidaterHelper_83", "imc-sim-service"), bill.getBillNo(), index, detail.getDiscountRate()));
                            }
                        }
                    }

                    // The absolute discount may not exceed the row amount. A zero amount gets its
                    // own message because any non-zero discount is then too large.
                    if (detail.getAmount().compareTo(detail.getDiscountAmount().abs()) < 0) {
                        if (MathUtils.isZero(detail.getAmount())) {
                            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s第%2$s行“明细金额”为0时，不能填写“折扣”。", "BillValidaterHelper_84", "imc-sim-service"), bill.getBillNo(), index));
                        }
                        throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s第%2$s行“明细折扣金额”应小于等于“商品金额”。", "BillValidaterHelper_85", "imc-sim-service"), bill.getBillNo(), index));
                    }
                }
            }

            if (StringUtils.isNotBlank(detail.getRevenueCode())) {
                // Codes of up to 19 characters are passed through paddingRevenueCode before
                // lookup; longer codes are looked up as given.
                if (detail.getRevenueCode().length() <= 19) {
                    detail.setRevenueCode(paddingRevenueCode(detail.getRevenueCode()));
                }
                DynamicObject revenueCode = TaxClassCodeCheckHelper.geTaxCode(detail.getRevenueCode());
                if (null == revenueCode) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细分类编码”%3$s不正确。", "BillValidaterHelper_86", "imc-sim-service"), bill.getBillNo(), index, detail.getRevenueCode()));
                } else {
                    // A matched code also fills the revenue name and tax code id used by the name
                    // checks below.
                    detail.setRevenueName(revenueCode.getString("simplename"));
                    detail.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(revenueCode));
                }
            } else {
                // Only invoices require a classification code; bills may leave it out.
                if (validType == ValidTypeEnum.INVOICE) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细分类编码”未传入或不正确。", "BillValidaterHelper_87", "imc-sim-service"), bill.getBillNo(), index));
                }
            }

            //发票或含税单据才需要校验
            if (validType == ValidTypeEnum.INVOICE || bill.getIncludeTaxFlag() == 1) {
                // The name checked is "*revenueName*goodsName", the form printed on the invoice.
                if (!GBKUtils.checkValidGbk(("*" + detail.getRevenueName() + "*" + detail.getGoodsName()))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s应只包含GBK编码字符。", "BillValidaterHelper_88", "imc-sim-service"), bill.getBillNo(), index, "*" + detail.getRevenueName() + "*" + detail.getGoodsName()));
                }
                // 税收分类名称+商品名称长度校验
                String gName = "*" + detail.getRevenueName() + "*" + detail.getGoodsName();
                // The two full-electronic types allow 100 characters on the goods name alone.
                // Other types allow 92 GBK bytes on the combined name.
                if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getInvoiceType()) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getInvoiceType())) {
                    if (detail.getGoodsName() != null && detail.getGoodsName().length() > 100) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号“%1$s”第%2$s行明细商品名称“%3$s”超过最大字符数%4$s。", "BillValidaterHelper_139", "imc-sim-service"), bill.getBillNo(), index, gName, 100));
                    }
                }
                else if (GBKUtils.getGBKLength(gName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    // With the split setting, the goods name is replaced by the combined name cut
                    // to 92 bytes, prefix included. Settings other than split or hint let an
                    // over-long name pass.
                    detail.setGoodsName(GBKUtils.cutGBKString(gName, 92));
                } else if (GBKUtils.getGBKLength(gName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行“明细商品名称”%3$s超过最大字节数%4$s。", "BillValidaterHelper_89", "imc-sim-service"), bill.getBillNo(), index, gName, 92));
                }

            }

            // 差额征税单据的明细行只能有一行
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle()) && !"KINGDEE_FI".equals(bill.getSystemSource())
                    && (index > 2 || (index == 2 && detail.getLineProperty() != 1))) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s的“差额发票明细”只能有一行。", "BillValidaterHelper_90", "imc-sim-service")
                        , bill.getBillNo()));
            }

            //明细行性质：1 折扣行，2 正常商品行
            if (detail.getLineProperty() != 1 && detail.getLineProperty() != 2) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行的明细行性质不合法，枚举值：1-折扣行，2-正常商品行。", "BillValidaterHelper_91", "imc-sim-service"), bill.getBillNo(), index));
            }
            // 明细行性质有折扣行 和 正常商品行，正常商品行可以没有关联的折扣行，但折扣行不能没有关联的正常商品行
            if (bill.isNormalRowCheck() && validType == ValidTypeEnum.INVOICE && detail.getLineProperty() == 1) {
                //必须有正常商品行
                if (index <= 1) {
                    //如果第一行就是折扣行
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s首行明细不能为折扣行。", "BillValidaterHelper_92", "imc-sim-service"), bill.getBillNo()));
                } else {
                    // index is 1-based, so index - 2 is the previous row in the 0-based list.
                    BillDetailVo normalDetail = bill.getBillDetail().get(index - 2);// 上一行
                    if (normalDetail.getLineProperty() != 2) {
                        // 与上一条明细的关系必须是正常商品行
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s为折扣行对应的被折扣行行性质不正确。", "BillValidaterHelper_93", "imc-sim-service"), bill.getBillNo()));
                    }
                }
            }

            if (validType == ValidTypeEnum.BILL) {
                // The unit price is kept as received before the tax-inclusive or tax-exclusive
                // helpers change it.
                detail.setOriUnitPrice(detail.getPrice());
                if (bill.getIncludeTaxFlag() == 1) {
                    // 含税设置
                    BillPushSetValueHelper.setDetailHS(bill, detail, index);
                } else {
                    // 不含税设置
                    BillPushSetValueHelper.setDetailBHS(bill, detail, index);
                }
            } else {


                // A missing tax on an invoice counts as zero, so a tax-free row checks total
                // against amount only.
                if (null == detail.getTaxAmount()) {
                    detail.setTaxAmount(BigDecimal.ZERO);
                }
                // Total minus tax, rounded to 2 places, must equal the amount exactly. For
                // example, 113.00 - 13.00 = 100.00 passes against an amount of 100.00.
                if (detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()).setScale(2, RoundingMode.HALF_UP).compareTo(detail.getAmount()) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%1$s第%2$s行明细金额+税额与价税合计不一致。", "BillValidaterHelper_94", "imc-sim-service"), bill.getBillNo(), index));
                }


            }


            // 负数单据不能有折扣行！
            if (bill.getBillProperty() == -1 && ((null != detail.getDiscountAmount() && detail.getDiscountAmount().compareTo(BigDecimal.ZERO) != 0)
                    || detail.getLineProperty() == 0 || detail.getLineProperty() == 1)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s为“负数单据”，不能有“折扣行”。", "BillValidaterHelper_95", "imc-sim-service"), bill.getBillNo()));
            }

            // By this point amount, tax and total must all be non-null, or these calls throw.
            detail.setAmount(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
            detail.setTaxAmount(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
            detail.setIncludeTaxAmount(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));
            //征税方式校验
            checkZSFS(bill, detail, index);
            // Tax-inclusive bills track the remaining amount against the total; tax-exclusive
            // bills track it against the net amount.
            if (bill.getIncludeTaxFlag() == 1) {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getIncludeTaxAmount());
            } else {
                BillPushSetValueHelper.setRemainAmount(detail, detail.getAmount());
            }

        } catch (MsgException msgException) {
            LOGGER.error(msgException.getErrorMsg(), msgException);
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        return ResponseVo.success("");
    }

}
