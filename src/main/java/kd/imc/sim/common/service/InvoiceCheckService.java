/*
 * Static validators for invoice data, used in two styles. The throwing checks stop at the first
 * problem with a MsgException. checkBaseParams, checkParams and checkExtraItems instead return the
 * first problem's message, or null when everything passes, and checkParams runs checkBaseParams
 * first and passes its message through unchanged. Bill-level messages are built by nesting a row
 * message, already formatted with its one-based row number, inside BILL_ERROR_TEMPLATE with the
 * bill number. fillBaseInvoiceMedicalVo only copies medical-service fields from a stored invoice
 * onto a BaseInvoice and validates nothing.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillInpatientChargeVO;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 开票数据校验：校验不通过时抛出 MsgException，或返回第一个错误的提示（checkBaseParams、checkParams、checkExtraItems）
 */
public class InvoiceCheckService {

    /**
     * Whole-string match of 15 to 20 ASCII letters or digits: an 18-character "91310000ABCDEFGH12"
     * passes, while a 14-character value or one containing a hyphen fails.
     */
    private static final String TAX_NO_REGEX = "^[0-9A-Za-z]{15,20}$";

    private static final String EMAIL_REGEX = "^([a-zA-Z0-9._%+-]+)@([a-zA-Z0-9-]+\\.[a-zA-Z]{2,})(\\.[a-zA-Z]{2,})?$";

    private InvoiceCheckService() {
    }

    /**
     * 带单据编号的提示模板，第一个参数为单据编号，第二个为提示内容
     */
    public static String BILL_ERROR_TEMPLATE() {
        // Positional placeholders let String.format take the bill number first and the message
        // second, e.g. ("B001", "出行人不能为空") gives "单据编号B001：出行人不能为空".
        return ResManager.loadKDString("单据编号%1$s：%2$s", "InvoiceCheckService_1", "imc-sim-common");
    }

    /**
     * 为空时以 msg 抛出
     */
    public static void checkNull(String value, String msg) {
        // isBlank treats null, empty and whitespace-only input alike as missing.
        if (StringUtils.isBlank(value)) {
            throw new MsgException(msg);
        }
    }

    /**
     * 字符数超过 len 时以 msg 抛出
     */
    public static void checkLen(String value, int len, String msg) {
        // Counts Java chars, not GBK bytes, and lets null through, so a null value passes here and
        // only checkNull rejects it.
        if (value != null && value.length() > len) {
            throw new MsgException(msg);
        }
    }

    /**
     * GBK 字节长度（一个汉字2个）超过 len 时抛出，name 为提示中的字段名
     */
    public static void checkStrLength(String value, String name, int len) {
        // Example: with len 10, "发票测试abc" is 4×2+3 = 11 GBK bytes and throws, though it is only 7
        // chars long.
        if (StringUtils.isNotEmpty(value) && GBKUtils.getGBKLength(value) > len) {
            throw new MsgException(String.format(ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）",
                    "InvoiceCheckService_0", "imc-sim-common"), name, len));
        }
    }

    /**
     * 是否 yyyy-MM 格式的年月，空值不是
     */
    public static boolean isValidDateFormat(String date) {
        // The regex rejects shapes like "2024-1" before parsing. The non-lenient parse then
        // rejects impossible months such as "2024-13" instead of rolling them into the next year.
        if (StringUtils.isBlank(date) || !date.matches("^\\d{4}-\\d{2}$")) {
            return false;
        }
        // A new formatter is built per call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * 机动车（特殊票种 18、E14）的非折扣行：数量应为正整数，单价应大于0，单位应为“辆”。
     * index 为明细下标（从0开始），提示中的行号为 index + 1。
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String property, int index,
            String num, String price, String unit) {
        // Only the two vehicle codes go on, and rows with property "1" are skipped. The three
        // checks then stop at the first failure, so a row with both a bad quantity and a bad unit
        // reports only the quantity.
        if ((!"18".equals(specialType) && !"E14".equals(specialType)) || "1".equals(property)) {
            return;
        }
        // The message shows index + 1, so index 2 is reported as row 3.
        if (!RegexUtil.isIntegerLargeZero(num)) {
            throw new MsgException(String.format(ResManager.loadKDString("第%s行机动车明细“数量”应为“正整数”。",
                    "InvoiceCheckService_2", "imc-sim-common"), index + 1));
        }
        if (!RegexUtil.isFloatLargeZero(price)) {
            throw new MsgException(String.format(ResManager.loadKDString("第%s行机动车明细“单价”应大于0。",
                    "InvoiceCheckService_3", "imc-sim-common"), index + 1));
        }
        if (!"辆".equals(unit)) {
            throw new MsgException(String.format(ResManager.loadKDString("第%s行机动车明细“单位”必须为：辆。",
                    "InvoiceCheckService_4", "imc-sim-common"), index + 1));
        }
    }

    /**
     * 数电特殊票种的信息校验：货物运输（E04）须有货物运输信息；旅客运输（E09）的出行人、证件类型、
     * 证件号码、出行日期、出发地、到达地、交通工具类型必填并限长，飞机、火车、船舶的等级必填并限长。
     */
    public static void checkEleSpecialType(BaseInvoice invoice) {
        // Loaded once and reused for every field message below.
        String template = BILL_ERROR_TEMPLATE();
        String billNo = invoice.getBillno();
        // The freight rule applies only to E04 and the traveler rules only to E09, so at most one
        // branch does work for a given invoice.
        if ("E04".equals(invoice.getSpecialtype())
                && (invoice.getFreightItems() == null || invoice.getFreightItems().isEmpty())) {
            throw new MsgException(String.format(template, billNo, ResManager.loadKDString("“货物运输信息”不能为空。",
                    "BillValidaterHelper_4", "imc-sim-service")));
        }
        // A missing traveler list ends validation without error; an empty list simply skips the
        // loop.
        if (!"E09".equals(invoice.getSpecialtype()) || invoice.getTravelerList() == null) {
            return;
        }
        List<BillTravlerInfoVo> travelers = invoice.getTravelerList();
        for (int i = 0; i < travelers.size(); i++) {
            BillTravlerInfoVo traveler = travelers.get(i);
            int seq = i + 1;
            checkTravelerField(traveler.getTraveler(), 20, template, billNo, seq,
                    ResManager.loadKDString("旅客运输明细第%s行，“出行人”不能为空。", "InvoiceAllESpecialCheckService_44", "imc-sim-common"),
                    ResManager.loadKDString("旅客运输明细第%s行，“出行人”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_45", "imc-sim-common"));
            checkTravelerField(traveler.getCardType(), 20, template, billNo, seq,
                    ResManager.loadKDString("旅客运输明细第%s行，“出行人证件类型”不能为空。", "InvoiceAllESpecialCheckService_46", "imc-sim-common"),
                    ResManager.loadKDString("旅客运输明细第%s行，“出行人证件类型”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_47", "imc-sim-common"));
            checkTravelerField(traveler.getCardNo(), 20, template, billNo, seq,
                    ResManager.loadKDString("旅客运输明细第%s行，“出行人证件号码”不能为空。", "InvoiceAllESpecialCheckService_48", "imc-sim-common"),
                    ResManager.loadKDString("旅客运输明细第%s行，“出行人证件号码”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_49", "imc-sim-common"));
            checkTravelerField(traveler.getTravelDate(), 40, template, billNo, seq,
                    ResManager.loadKDString("旅客运输明细第%s行，“出行日期”不能为空。", "InvoiceAllESpecialCheckService_50", "imc-sim-common"),
                    ResManager.loadKDString("旅客运输明细第%s行，“出行日期”字符数量应小于等于40。", "InvoiceAllESpecialCheckService_51", "imc-sim-common"));
            checkTravelerField(traveler.getStartPlace(), 80, template, billNo, seq,
                    ResManager.loadKDString("旅客运输明细第%s行，“出发地”不能为空。", "InvoiceAllESpecialCheckService_52", "imc-sim-common"),
                    ResManager.loadKDString("旅客运输明细第%s行，“出发地”字符数量应小于等于80。", "InvoiceAllESpecialCheckService_53", "imc-sim-common"));
            checkTravelerField(traveler.getEndPlace(), 80, template, billNo, seq,
                    ResManager.loadKDString("旅客运输明细第%s行，“到达地”不能为空。", "InvoiceAllESpecialCheckService_54", "imc-sim-common"),
                    ResManager.loadKDString("旅客运输明细第%s行，“到达地”字符数量应小于等于80。", "InvoiceAllESpecialCheckService_55", "imc-sim-common"));
            String transportType = traveler.getTransportType();
            checkTravelerField(transportType, 80, template, billNo, seq,
                    ResManager.loadKDString("旅客运输明细第%s行，“交通工具类型”不能为空。", "InvoiceAllESpecialCheckService_56", "imc-sim-common"),
                    ResManager.loadKDString("旅客运输明细第%s行，“交通工具类型”字符数量应小于等于80。", "InvoiceAllESpecialCheckService_57", "imc-sim-common"));
            // Seat class is required only when the transport type code is flight, train or ship;
            // any other type may leave it empty.
            if (TransportTypeEnum.FLIGHT.getCode().equals(transportType) || TransportTypeEnum.TRAIN.getCode().equals(transportType)
                    || TransportTypeEnum.SHIP.getCode().equals(transportType)) {
                checkTravelerField(traveler.getSeatClass(), 20, template, billNo, seq,
                        ResManager.loadKDString("旅客运输明细第%s行，“等级”不能为空。", "InvoiceAllESpecialCheckService_58", "imc-sim-common"),
                        ResManager.loadKDString("旅客运输明细第%s行，“等级”字符数量应小于等于20。", "InvoiceAllESpecialCheckService_59", "imc-sim-common"));
            }
        }
    }

    private static void checkTravelerField(String value, int len, String template, String billNo, int seq,
            String nullMsg, String lenMsg) {
        // The null check runs before the length check, so a blank field reports the empty-field
        // message. Each message formats seq into the row text and then wraps it with the bill
        // number. For example, seq 2 of bill B001 gives "单据编号B001：旅客运输明细第2行，…".
        checkNull(value, String.format(template, billNo, String.format(nullMsg, seq)));
        checkLen(value, len, String.format(template, billNo, String.format(lenMsg, seq)));
    }

    /**
     * 数电差额征税-差额开票（02）的差额明细校验：isCheckItems 时蓝字发票必须有差额明细；
     * 每行须有凭证类型和本次扣除额，凭证类型 01 须有数电票号码，02、03 须有发票代码和号码。
     */
    public static void checkEleDeduction(BaseInvoice invoice, boolean isCheckItems) {
        // Only the all-electronic difference-invoicing type 02 is checked; 01 (full invoicing) and
        // every other taxed type return immediately.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(invoice.getTaxedtype())) {
            return;
        }
        String template = BILL_ERROR_TEMPLATE();
        List<BillDeductionItemVo> items = invoice.getDeductionItems();
        // With no rows, only a blue invoice checked with isCheckItems is rejected; red invoices,
        // or calls with isCheckItems false, pass.
        if (items == null || items.isEmpty()) {
            if (isCheckItems && IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getIssuetype())) {
                throw new MsgException(String.format(template, invoice.getBillno(), ResManager.loadKDString(
                        "差额征税-差额开票“差额明细”不能为空。", "InvoiceCheckService_7", "imc-sim-common")));
            }
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            BillDeductionItemVo item = items.get(i);
            String evidenceType = item.getEvidenceType();
            // The else-if chain records only the first problem of a row, and the deduction amount
            // is looked at only once the evidence fields pass. Evidence types other than 01, 02
            // and 03 need just the type and the amount.
            String error = null;
            if (StringUtils.isBlank(evidenceType)) {
                error = ResManager.loadKDString("差额明细第%s行，“凭证类型”不能为空。", "InvoiceCheckService_8", "imc-sim-common");
            } else if ("01".equals(evidenceType) && StringUtils.isBlank(item.getEtaxInvoiceNo())) {
                error = ResManager.loadKDString("差额明细第%s行，“数电票号码”不能为空。", "InvoiceCheckService_9", "imc-sim-common");
            } else if (("02".equals(evidenceType) || "03".equals(evidenceType))
                    && (StringUtils.isBlank(item.getInvoiceCode()) || StringUtils.isBlank(item.getInvoiceNo()))) {
                error = ResManager.loadKDString("差额明细第%s行，“发票代码”和“发票号码”不能为空。", "InvoiceCheckService_10", "imc-sim-common");
            } else if (item.getDeduction() == null) {
                error = ResManager.loadKDString("差额明细第%s行，“本次扣除金额”不能为空。", "InvoiceCheckService_11", "imc-sim-common");
            }
            if (error != null) {
                // Throws on the first failing row, putting the row text with i + 1 inside the bill
                // template.
                throw new MsgException(String.format(template, invoice.getBillno(), String.format(error, i + 1)));
            }
        }
    }

    /**
     * 购买方邮箱：为空不校验；多个以分号分隔，最多10个，总长度（GBK）不超过300，每个须是邮箱格式
     */
    public static void checkBuyerEmail(String buyerEmail) {
        // Only an empty string skips the checks; a whitespace-only value is not empty, so it goes
        // on and fails the pattern.
        if (StringUtils.isEmpty(buyerEmail)) {
            return;
        }
        // Length is checked before splitting, over the whole string including the separators.
        if (GBKUtils.getGBKLength(buyerEmail) > 300) {
            throw new MsgException(String.format(ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）",
                    "InvoiceCheckService_0", "imc-sim-common"), "购买方邮箱", 300));
        }
        String[] emails = buyerEmail.split(";");
        // Eleven addresses are rejected even when each one is well formed.
        if (emails.length > 10) {
            throw new MsgException(ResManager.loadKDString("“购买方邮箱”应小于等于10个。", "InvoiceCheckService_5", "imc-sim-common"));
        }
        for (String email : emails) {
            if (!Pattern.matches(EMAIL_REGEX, email)) {
                throw new MsgException(ResManager.loadKDString("购买方邮箱格式不正确", "InvoiceCheckService_6", "imc-sim-common"));
            }
        }
    }

    /**
     * 购买方手机号：为空不校验；不为空时须是手机号格式
     */
    public static void checkMobile(String buyerPhone) {
        // Blank input, including whitespace-only, skips the check, unlike checkBuyerEmail, which
        // uses isEmpty.
        if (StringUtils.isBlank(buyerPhone)) {
            return;
        }
        if (!InvoiceValidHelper.isMobile(buyerPhone)) {
            throw new MsgException(ResManager.loadKDString("购买方手机号格式不正确", "InvoiceCheckService_56", "imc-sim-common"));
        }
    }

    /**
     * 发票的基础信息校验，返回第一个错误的提示，通过时返回 null：发票类型、销方税号和名称、购方名称、组织必填，
     * 专用发票购方税号必填，税号为15到20位字母数字；isCheckDevice 时税控发票（非数电、非数电纸票）须选开票设备。
     */
    public static String checkBaseParams(DynamicObject invoice, boolean isCheckDevice) {
        // Each check returns at once, so this order decides which message the caller sees when
        // several fields are missing.
        String invoiceType = invoice.getString("invoicetype");
        if (StringUtils.isBlank(invoiceType)) {
            return ResManager.loadKDString("“发票类型”不能为空。", "InvoiceCheckService_12", "imc-sim-common");
        }
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("“销售方税号”不能为空。", "InvoiceCheckService_13", "imc-sim-common");
        }
        if (StringUtils.isBlank(invoice.getString("salername"))) {
            return ResManager.loadKDString("“销售方名称”不能为空。", "InvoiceCheckService_14", "imc-sim-common");
        }
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("“购买方名称”不能为空。", "InvoiceCheckService_15", "imc-sim-common");
        }
        if (invoice.get("orgid") == null) {
            return ResManager.loadKDString("“开票组织”不能为空。", "InvoiceCheckService_16", "imc-sim-common");
        }
        String buyerTaxNo = invoice.getString("buyertaxno");
        // InvoiceUtils.getSpecialInvoiceType supplies the invoice types for which the buyer tax
        // number is required. For other types it is optional, but it is still format-checked when
        // present.
        if (InvoiceUtils.getSpecialInvoiceType().contains(invoiceType) && StringUtils.isBlank(buyerTaxNo)) {
            return ResManager.loadKDString("专用发票“购买方税号”不能为空。", "InvoiceCheckService_17", "imc-sim-common");
        }
        if (StringUtils.isNotBlank(buyerTaxNo) && !buyerTaxNo.matches(TAX_NO_REGEX)) {
            return String.format(ResManager.loadKDString("“购买方税号”%s应为15到20位字母或数字。", "InvoiceCheckService_18",
                    "imc-sim-common"), buyerTaxNo);
        }
        // An invoice counts as all-electronic either by its type or by the iselepaper flag "1".
        // Only invoices that are neither need the device number jqbh, and only when isCheckDevice
        // is true.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(invoice.getString("iselepaper"));
        if (isCheckDevice && !isAllEle && StringUtils.isBlank(invoice.getString("jqbh"))) {
            return ResManager.loadKDString("请选择开票设备。", "InvoiceCheckService_19", "imc-sim-common");
        }
        return null;
    }

    /**
     * 发票的完整校验，返回第一个错误的提示，通过时返回 null：基础信息（{@link #checkBaseParams}）；明细不能为空，
     * 每行须有商品名称、税率不能为负；金额、税额合计与明细之和相差不超过0.01，价税合计等于金额加税额；
     * 红字发票须有原发票号码；差额征税（2）须有扣除额且只能有一行明细。
     */
    public static String checkParams(DynamicObject invoice, boolean isCheckDevice) {
        String errorMsg = checkBaseParams(invoice, isCheckDevice);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // An empty items collection is rejected before any summing.
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        if (items.isEmpty()) {
            return ResManager.loadKDString("发票明细不能为空。", "InvoiceCheckService_20", "imc-sim-common");
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                return String.format(ResManager.loadKDString("第%s行明细“商品名称”不能为空。", "InvoiceCheckService_21",
                        "imc-sim-common"), i + 1);
            }
            // A zero tax rate is allowed; only a negative sign fails.
            if (item.getBigDecimal("taxrate").signum() < 0) {
                return String.format(ResManager.loadKDString("第%s行明细“税率”不能为负数。", "InvoiceCheckService_22",
                        "imc-sim-common"), i + 1);
            }
            // The sums are exact BigDecimal additions and are compared with the header totals only
            // after the loop.
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount");
        BigDecimal totalTax = invoice.getBigDecimal("totaltax");
        // Tolerance test: a difference exactly equal to InvoiceConstant.DIFF_01 passes and only a
        // larger one fails; the tax total below uses the same rule.
        if (invoiceAmount.subtract(amount).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
            return String.format(ResManager.loadKDString("“合计金额”%1$s与明细金额之和%2$s不一致。", "InvoiceCheckService_23",
                    "imc-sim-common"), invoiceAmount.toPlainString(), amount.toPlainString());
        }
        if (totalTax.subtract(tax).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
            return String.format(ResManager.loadKDString("“合计税额”%1$s与明细税额之和%2$s不一致。", "InvoiceCheckService_24",
                    "imc-sim-common"), totalTax.toPlainString(), tax.toPlainString());
        }
        // Unlike the totals above, this comparison is exact. compareTo ignores scale, so 113.0
        // equals 113.00, but 113.00 against 100.00 + 12.99 fails by 0.01.
        if (invoice.getBigDecimal("totalamount").compareTo(invoiceAmount.add(totalTax)) != 0) {
            return ResManager.loadKDString("“价税合计”应等于“合计金额”加“合计税额”。", "InvoiceCheckService_25", "imc-sim-common");
        }
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))
                && StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
            return ResManager.loadKDString("红字发票“原发票号码”不能为空。", "InvoiceCheckService_26", "imc-sim-common");
        }
        // Applies only to the tax-control difference type "2"; the all-electronic codes 01 and 02
        // are not checked here.
        if (TaxedTypeEnum.deduction.getValue().equals(invoice.getString("taxedtype"))) {
            // A zero deduction is treated the same as a missing one.
            if (invoice.getBigDecimal("deduction").signum() == 0) {
                return ResManager.loadKDString("差额征税“扣除额”不能为空。", "InvoiceCheckService_27", "imc-sim-common");
            }
            if (items.size() > 1) {
                return ResManager.loadKDString("差额征税只能有一行明细。", "InvoiceCheckService_28", "imc-sim-common");
            }
        }
        return null;
    }

    /**
     * 附加要素（extra 分录）校验，返回第一个错误的提示，通过时返回 null：名称、类型、值必填（类型2为日期，可以只填时间
     * extrainfotime），名称和值不超过200个字符，类型1（数值）的值须是数字，名称不能重复。
     */
    public static String checkExtraItems(DynamicObject invoice) {
        DynamicObjectCollection extraItems = invoice.getDynamicObjectCollection("extra");
        // Collects names in row order so that a repeat can be detected.
        Set<String> names = new HashSet<>(extraItems.size());
        for (int i = 0; i < extraItems.size(); i++) {
            DynamicObject extraItem = extraItems.get(i);
            String name = extraItem.getString("extrainfoname");
            String type = extraItem.getString("extrainfotype");
            String value = extraItem.getString("extrainfovalue");
            // The value may be blank only for type 2 rows that carry extrainfotime. For example, a
            // type 2 row with no value and no time fails, while the same row with a time passes.
            if (StringUtils.isBlank(name) || StringUtils.isBlank(type) || (StringUtils.isBlank(value)
                    && (!"2".equals(type) || extraItem.getDate("extrainfotime") == null))) {
                return String.format(ResManager.loadKDString("附加要素第%s行“附加要素名称”、“附加要素类型”、“附加要素值”不能为空。",
                        "InvoiceCheckService_29", "imc-sim-common"), i + 1);
            }
            // name is non-blank here, but value can still be null for a type 2 row that has only a
            // time, hence the null guard.
            if (name.length() > 200 || (value != null && value.length() > 200)) {
                return String.format(ResManager.loadKDString("附加要素第%s行“附加要素名称”、“附加要素值”字符长度应小于等于200。",
                        "InvoiceCheckService_30", "imc-sim-common"), i + 1);
            }
            // Type 1 values must pass BigDecimalUtil.isNumber; other types accept any text.
            if ("1".equals(type) && !BigDecimalUtil.isNumber(value)) {
                return String.format(ResManager.loadKDString("附加要素第%s行附加要素值格式有误。", "InvoiceCheckService_31",
                        "imc-sim-common"), i + 1);
            }
            // Set.add returns false for a name already seen, so the second of two rows with the
            // same name is reported. The match is case-sensitive and does not trim.
            if (!names.add(name)) {
                return String.format(ResManager.loadKDString("附加要素第%s行已存在相同名称的附加要素，请勿重复添加。",
                        "InvoiceCheckService_32", "imc-sim-common"), i + 1);
            }
        }
        return null;
    }

    /**
     * 医疗服务特殊票种的特定要素从发票填到校验用的 BaseInvoice：住院（E10）的医疗业务流水号、患者证件号码、医保编号、
     * 其他医保类型、住院起止日期（yyyy-MM-dd）和住院费用明细（inpatientcharges），门诊（E11）的流水号、患者姓名、
     * 证件号码、门诊号、医保编号和就诊时间（yyyy-MM-dd HH:mm:ss）。其他特殊票种不处理。
     */
    public static void fillBaseInvoiceMedicalVo(DynamicObject invoice, String specialType, BaseInvoice baseInvoice) {
        if (InvoiceSpecialType.InvoiceSpecialTypeEnum.INPATIENT_MEDICAL.getCode().equals(specialType)) {
            // dynamicObject2Bean fills the bean from the invoice. The two hospitalization dates
            // are then set again as yyyy-MM-dd strings taken from the invoice's date fields.
            BillInpatientMedicalVO inpatient = DynamicObjectUtil.dynamicObject2Bean(BillInpatientMedicalVO.class, invoice);
            inpatient.setHospitalizationStartDate(DateUtils.format(invoice.getDate("hospitalizationstartdate"), DateUtils.YYYY_MM_DD));
            inpatient.setHospitalizationEndDate(DateUtils.format(invoice.getDate("hospitalizationenddate"), DateUtils.YYYY_MM_DD));
            DynamicObjectCollection charges = invoice.getDynamicObjectCollection("inpatientcharges");
            // With no charge rows, setInpatientCharges is not called, and the bean keeps whatever
            // the copy left there.
            if (!charges.isEmpty()) {
                List<BillInpatientChargeVO> chargeList = new ArrayList<>(charges.size());
                for (DynamicObject charge : charges) {
                    chargeList.add(DynamicObjectUtil.dynamicObject2Bean(BillInpatientChargeVO.class, charge));
                }
                inpatient.setInpatientCharges(chargeList);
            }
            baseInvoice.setInpatientMedicalService(inpatient);
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.OUTPATIENT_MEDICAL.getCode().equals(specialType)) {
            BillOutpatientMedicalVO outpatient = DynamicObjectUtil.dynamicObject2Bean(BillOutpatientMedicalVO.class, invoice);
            // The visit time is set as a yyyy-MM-dd HH:mm:ss string from the invoice's
            // outpatientvisittime date field.
            outpatient.setOutpatientVisitTime(DateUtils.format(invoice.getDate("outpatientvisittime"), "yyyy-MM-dd HH:mm:ss"));
            baseInvoice.setOutpatientMedicalService(outpatient);
        }
    }
}
