package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 单据校验：日期、征税方式与扣除额、开票人/收款人/复核人及备注，
 * 不通过时返回失败结果。
 */
public class BillValidaterHelper {

    /**
     * 日期校验
     *
     * @param bill 单据
     * @return 校验结果
     */
    public static ApiResult checkBillDate(BillVo bill) {

        //校验单据日期
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            // A new formatter is created per call because SimpleDateFormat is not thread-safe.
            // Parsing is lenient by default, so an out-of-range day or month rolls over instead of
            // failing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s对应“单据日期”%2$s格式不正确(yyyy-MM-dd)。",
                                "BillValidaterHelper_26", "imc-sim-service"), bill.getBillNo(), bill.getBillDate()));
            }
        }

        //校验合同日期
        if (null != bill.getContractDate()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                sdf.parse(bill.getBillDate());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%1$s对应“合同日期”%2$s格式不正确(yyyy-MM-dd)。",
                                "BillValidaterHelper_27", "imc-sim-service"), bill.getBillNo(), bill.getContractDate()));
            }
        }
        // Null means the bill passed. Every check here returns null on success and a failure
        // result on the first error.
        return null;
    }

    /**
     * 抵扣信息检查
     *
     * @param bill       单据
     * @param process    检查变量
     * @param validType  校验类型
     * @return 校验结果
     */
    public static ApiResult checkDeduction(BillVo bill, ValidTypeEnum validType, BillCheckProcessDto process) {
        // A blank style defaults to normal before validation. Later steps never see a blank style.
        if (StringUtils.isBlank(bill.getTaxationStyle())) {
            bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        }

        // 1. 校验征税方式的有效性
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            if (!TaxedTypeEnum.alleTaxedType(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s数电票“征税方式”有误，应为：0普通征税，01差额征税-全额开票," +
                                "02差额征税-差额开票,3减按征税。", "BillValidaterHelper_28", "imc-sim-service"), bill.getBillNo()));
            }
        } else {
            if (!TaxedTypeEnum.taxControlTaxedType(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s税控发票“征税方式”有误，应为：0普通征税,1减按计增,2差额征税。",
                                "BillValidaterHelper_29", "imc-sim-service"), bill.getBillNo()));
            }
        }


        // 2. 补充缺少的值：单据扣除额为空时，以差额明细扣除额合计为准
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
            List<BillDeductionItemVo> dedectionItems = bill.getDeductionItems();
            // The item total is used only when the bill-level deduction is null or zero. A nonzero
            // bill deduction is kept even if it differs from the items. For example, items of
            // 100.00 and 50.50 give 150.50.
            if (!CollectionUtils.isEmpty(dedectionItems) && MathUtils.isNullOrZero(bill.getDeduction())) {
                bill.setDeduction(dedectionItems.stream().map(BillDeductionItemVo::getDeduction).reduce(BigDecimal.ZERO, BigDecimal::add));
            }

            // 3. 扣除额写入备注（保留之前的备注）
            if (!MathUtils.isNullOrZero(bill.getDeduction())) {
                // Rounds half-up to 2 places, then drops trailing zeros. For example, 150.505
                // gives "150.51", 150.50 gives "150.5", and 100.00 gives "100"; toPlainString
                // keeps the last one out of 1E+2 form.
                String remark = String.format("扣除额：%s。", bill.getDeduction().setScale(2, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());
                // The deduction line goes before any existing remark, separated by the platform
                // line separator. Each call prepends it again. The prefix counts toward the remark
                // length limits checked in drawerAndRemarkCheck.
                bill.setRemark(remark + (bill.getRemark() == null ? "" : System.lineSeparator() + bill.getRemark()));
            }
        }

        //非数电票有扣除额时，征税方式置为差额征税
        if (!MathUtils.isNullOrZero(bill.getDeduction()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            // This runs after the step 1 validity check. Any valid tax-control style with a
            // nonzero deduction is therefore overwritten with the difference style, and 4.2 then
            // requires that deduction to be nonzero.
            bill.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }

        // 4. 校验流程
        if (!process.isCheckAllESpecialFields()) {
            // Null here means the bill passed. Steps 1–3 may already have modified the bill before
            // this return.
            return null;
        }

        // 4.1. 差额明细
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
            List<BillDeductionItemVo> dedectionItems = bill.getDeductionItems();

            if (bill.getAutoInvoice() == 1) {
                // 负数单差额明细无需传入
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
                    // For a negative total, the items are replaced with an empty list, not null,
                    // and the empty-items check is skipped.
                    bill.setDeductionItems(new ArrayList<>(1));
                } else {
                    if (CollectionUtils.isEmpty(dedectionItems)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%s差额征税-差额开票“差额明细”不能为空。",
                                        "BillValidaterHelper_30","imc-sim-service"), bill.getBillNo()));
                    }
                }
            }
        } else {
            // Styles other than difference-invoicing drop the detail items. The full-invoicing
            // style also has its deduction forced to zero, so 4.2 lets it through.
            bill.setDeductionItems(null);
            if (TaxedTypeEnum.all_e_deduction_full.getValue().equals(bill.getTaxationStyle())) {
                bill.setDeduction(BigDecimal.ZERO);
            }
        }

        // 4.2. 抵扣存在性校验
        if (MathUtils.isNullOrZero(bill.getDeduction())) {
            if (TaxedTypeEnum.deduction.getValue().equals(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s差额征税“扣除额”不能为0。","BillValidaterHelper_31","imc-sim-service"), bill.getBillNo()));
            }
            if (TaxedTypeEnum.all_e_deduction.getValue().equals(bill.getTaxationStyle())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s差额征税-差额开票“扣除额”不能为0。",
                                "BillValidaterHelper_32", "imc-sim-service"), bill.getBillNo()));
            }
        } else {
            // 4.3. 扣除额方向校验
            if (bill.getBillProperty() == -1 && bill.getDeduction().compareTo(BigDecimal.ZERO) > 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s为“负数单据”，“差额”应小于等于0。",
                                "BillValidaterHelper_33", "imc-sim-service"), bill.getBillNo()));
            }

            if (bill.getBillProperty() == 1 && bill.getDeduction().compareTo(BigDecimal.ZERO) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s为“正数单据”，“差额”应大于等于0。",
                                "BillValidaterHelper_34", "imc-sim-service"), bill.getBillNo()));
            }
            if (validType == ValidTypeEnum.INVOICE) {
                // Absolute values are compared, so for a negative bill a total of -100 with a
                // deduction of -120 fails. This applies only to INVOICE validation.
                if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号%s差额应小于等于发票金额。",
                                    "BillValidaterHelper_35", "imc-sim-service"), bill.getBillNo()));
                }
            }
        }

        return null;
    }

    /**
     * 开票人和备注校验
     *
     * @param bill      单据
     * @param validType 校验类型
     * @return 校验结果
     */
    public static ApiResult drawerAndRemarkCheck(BillVo bill, ValidTypeEnum validType) {
        // 开票人非空时，校验合法的gbk字符
        if (StringUtils.isNotBlank(bill.getDrawer())) {
            // The 16-byte limit is in GBK bytes, where a Chinese character takes 2 bytes, so at
            // most 8 Chinese characters fit.
            if (!GBKUtils.checkValidGbk(bill.getDrawer()) || GBKUtils.getGBKLength(bill.getDrawer()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString(
                                "单据编号%1$s“开票人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字节。",
                                "BillValidaterHelper_36", "imc-sim-service"), bill.getBillNo(), bill.getDrawer(), 16));
            }
        }
        // The drawer is mandatory only when invoicing or auto-invoicing, and only for invoices
        // that are neither all-electric nor electronic paper.
        if ((validType == ValidTypeEnum.INVOICE || bill.getAutoInvoice() == 1)
                && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                && !AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {
            if (StringUtils.isBlank(bill.getDrawer())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("请填写单据编号%s“开票人”信息。", "BillValidaterHelper_37", "imc-sim-service"), bill.getBillNo()));
            }
        }

        String invoiceType = bill.getInvoiceType();
        // 数电票其他字段校验
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {

            // 收款人
            if (StringUtils.isNotBlank(bill.getPayee())) {
                // For all-electric invoices, payee and reviewer are limited to 16 characters. For
                // tax-control invoices, the limit is 16 GBK bytes, checked below.
                if (!GBKUtils.checkValidGbk(bill.getPayee()) || String.valueOf(bill.getPayee()).length() > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“收款人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字符。",
                                    "BillValidaterHelper_38", "imc-sim-service"), bill.getBillNo(), bill.getPayee(), 16));
                }
            }

            // 复核人
            if (StringUtils.isNotBlank(bill.getReviewer())) {
                if (!GBKUtils.checkValidGbk(bill.getReviewer()) || String.valueOf(bill.getReviewer()).length() > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“复核人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字符。",
                                    "BillValidaterHelper_39", "imc-sim-service"), bill.getBillNo(), bill.getReviewer(), 16));
                }
            }
        } else {
            // 收款人
            if (StringUtils.isNotBlank(bill.getPayee())) {
                if (!GBKUtils.checkValidGbk(bill.getPayee()) || GBKUtils.getGBKLength(bill.getPayee()) > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“收款人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字节。",
                                    "BillValidaterHelper_40", "imc-sim-service"), bill.getBillNo(), bill.getPayee(), 16));
                }
            }

            // 复核人
            if (StringUtils.isNotBlank(bill.getReviewer())) {
                if (!GBKUtils.checkValidGbk(bill.getReviewer()) || GBKUtils.getGBKLength(bill.getReviewer()) > 16) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString(
                                    "单据编号%1$s“复核人”%2$s不合法。请排查以下原因：是否包含非GBK编码或是超最大长度%3$s字节。",
                                    "BillValidaterHelper_41", "imc-sim-service"), bill.getBillNo(), bill.getReviewer(), 16));
                }
            }
        }


        // 备注
        if (StringUtils.isNotBlank(bill.getRemark())) {
            if (!GBKUtils.checkValidGbk(bill.getRemark())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s“发票备注”请填写GBK编码字符。","BillValidaterHelper_42", "imc-sim-service"), bill.getBillNo()));
            }


            // All-electric and electronic-paper remarks are limited to 450 characters. Other
            // invoices are limited to 230 GBK bytes.
            if (InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(bill.getIsElePaper())) {
                // 数电票、电纸票备注按字符数校验
                if (String.valueOf(bill.getRemark()).length() > 450) {
                    //超过最大长度是否需要截取
                    if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s“发票备注”%3$s超过发票可开具最大长度%2$s字符。",
                                        "BillValidaterHelper_43", "imc-sim-service"), bill.getBillNo(), 450, bill.getRemark()));
                    }
                    // Reached only when the org allows cutting; the remark is truncated instead of
                    // rejected.
                    String billRemark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
                    bill.setRemark(billRemark);
                }
            } else {
                // 税控发票备注按GBK字节数校验
                if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                    //超过最大长度是否需要截取
                    if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号%1$s“发票备注”%3$s超过发票可开具最大长度%2$s字节。",
                                        "BillValidaterHelper_44", "imc-sim-service"), bill.getBillNo(), 230, bill.getRemark()));
                    }
                    String remark = GBKUtils.cutGBKString(bill.getRemark(), 230);
                    bill.setRemark(remark);
                }
            }
        }
        return null;
    }


}
