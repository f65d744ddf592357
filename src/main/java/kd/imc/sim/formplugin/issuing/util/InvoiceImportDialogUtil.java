/*
 * Converts imported invoice spreadsheet rows from display labels into code values and validates
 * them, recording each problem against its source cell. formatExcelData rewrites every row map in
 * place, and invoiceBaseCheck compares against the resulting codes ("0"/"1", "004"/"028", "2",
 * "3"), so the conversion must run first. checkDetailAndCount then validates an assembled invoice
 * object, with its item collection, against its header totals. Every failure goes through
 * dealErrResult, which passes the Row, the FileField for the failing key and the message to
 * InvoiceBatchFileImportUtil and yields false. The validators do not stop at the first error, so
 * one pass collects every message in errMap.
 */
package kd.imc.sim.formplugin.issuing.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.invoicebatch.InvoiceBatchFileImportUtil;

import org.apache.poi.ss.usermodel.Row;

/**
 * 发票导入的数据转换和校验工具类
 */
public class InvoiceImportDialogUtil {

    private static final Log LOGGER = LogFactory.getLog(InvoiceImportDialogUtil.class);

    /**
     * Allowed texts for the preferential-policy column, parsed once when the class loads.
     * TAX_PREMARKCheck tests membership with the raw map value, so only an exact string match is
     * accepted; surrounding spaces or a different spelling fail.
     */
    private static final JSONArray POLICY_CONTENTS = JSONArray.parseArray(
            "[\"出口免税和其它免税优惠政策\",\"不征增值税\",\"即征即退50%\", \"即征即退30%\", \"按5%简易征收减按1.5%计征\", \"稀土产品\", \"超税负12%即征即退\", \"不征税\"," +
                    " \"即征即退70%\", \"简易征收\", \"按3%简易征收\", \"即征即退100%\", \"50%先征后退\", \"免税\", \"先征后退\", " +
                    "\"按5%简易征收\", \"超税负8%即征即退\", \"100%先征后退\", \"超税负3%即征即退\", \"出口退税\"]");

    /**
     * 数据转换，例如：将excel表里面的“红票”变为1
     */
    public static void formatExcelData(LinkedList<Map<String, Object>> list) {
        // 对数据转换
        if (list.size() > 0) {
            // Each map is changed in place. The keys issuetype, invoicestatus, invoicetype,
            // taxedtype, rowtype and invoicecopy must hold non-null values, because equals is
            // called directly on each value.
            for (Map<String, Object> excelMap : list) {
                // Only the exact label for a red invoice becomes "1". Any other text, including a
                // misspelling, becomes "0" (blue).
                if (excelMap.get("issuetype").equals("红票")) {
                    excelMap.put("issuetype", "1");
                } else {
                    excelMap.put("issuetype", "0");
                }
                // Normal becomes "0" and red-flushed becomes "3". Every other label falls through
                // to "6", and invoiceBaseCheck only tests for "0" and "3".
                if (excelMap.get("invoicestatus").equals("正常")) {
                    excelMap.put("invoicestatus", "0");
                } else if (excelMap.get("invoicestatus").equals("红冲")) {
                    excelMap.put("invoicestatus", "3");
                } else {
                    excelMap.put("invoicestatus", "6");
                }
                // Three labels map to 026, 028 and 007. Any other value becomes 004, so unknown
                // text is treated as the paper special invoice and then triggers the buyer address
                // and bank checks.
                if (excelMap.get("invoicetype").equals("电子普通发票")) {
                    excelMap.put("invoicetype", "026");
                } else if (excelMap.get("invoicetype").equals("电子专用发票")) {
                    excelMap.put("invoicetype", "028");
                } else if (excelMap.get("invoicetype").equals("纸质普通发票")) {
                    excelMap.put("invoicetype", "007");
                } else {
                    excelMap.put("invoicetype", "004");
                }
                // Ordinary taxation becomes "0". Every other value becomes "2", the code that
                // later turns on the differential-taxation deduction checks.
                if (excelMap.get("taxedtype").equals("普通征税")) {
                    excelMap.put("taxedtype", "0");
                } else {
                    excelMap.put("taxedtype", "2");
                }
                if (excelMap.get("rowtype").equals("折扣行")) {
                    excelMap.put("rowtype", "1");
                } else {
                    excelMap.put("rowtype", "0");
                }
                // A blank value is left as it is, not coded. TAX_PREMARKCheck then treats null, ""
                // or "0" as not enjoying the preferential policy.
                if (StringUtils.isNotBlank(excelMap.get("taxpremark"))) {
                    if (excelMap.get("taxpremark").equals("享受")) {
                        excelMap.put("taxpremark", "1");
                    } else {
                        excelMap.put("taxpremark", "0");
                    }
                }

                // The raw cell text is replaced with whatever TaxRateUtil.okTaxRate returns. Later
                // checks parse this value as a BigDecimal and compare it as a string with "0",
                // "0.03" and similar values.
                String taxRate = (String) excelMap.get("taxrate");
                excelMap.put("taxrate", TaxRateUtil.okTaxRate(taxRate));
                // Only the "none" label is rewritten, to "-1". Other copy values pass through
                // unchanged.
                if (excelMap.get("invoicecopy").equals("无")) {
                    excelMap.put("invoicecopy", "-1");
                }
            }
        }

    }

    /**
     * 将导入发票和原有发票先做判重，并校验各行字段的格式、金额和税额
     *
     * @return 全部校验通过时为true
     */
    public static Boolean invoiceBaseCheck(LinkedList<Map<String, Object>> mapList, Map<String, FileField> fieldMap,
                                           ArrayList<String> codeNoList, Map<String, Map<String, String>> TAX_NUMBER_MAP, String saleTaxNo, Map<String, String> errMap) {
        // Starts true and is only ever set to false, so a single failing check anywhere in the
        // list makes the whole result false.
        Boolean result = true;
        // Gives each row map a 0-based "seq" in list order. checkDetailAndCount later reads "seq"
        // from items to decide whether a discount row follows a product row.
        Integer seq = 0;
        // 之前导入的发票，进行判重
        for (Map<String, Object> dyMap : mapList) {
            Row row = (Row) dyMap.get("row");
            // Builds the duplicate key by plain concatenation of invoice code and number. For
            // example, code 044001900111 and number 12345678 give 04400190011112345678, which is
            // then looked up in codeNoList.
            String codeNo = dyMap.get("invoicecode") + dyMap.get("invoiceno").toString();
            dyMap.put("seq", seq++);
            // A duplicate marks both the code cell and the number cell, so the user sees the error
            // on each column.
            if (codeNoList.contains(codeNo)) {
                dealErrResult(fieldMap, errMap, "invoicecode",row, ResManager.loadKDString("该发票已存在，请勿重复导入。", "InvoiceImportDialogUtil_0",
                        "imc-sim-service", new Object[] {}));
                dealErrResult(fieldMap, errMap, "invoiceno",row, ResManager.loadKDString("该发票已存在，请勿重复导入。", "InvoiceImportDialogUtil_0",
                        "imc-sim-service", new Object[] {}));
                result = false;
            }
            // Compares with the organisation's tax number passed in by the caller. The comparison
            // is case-sensitive and exact.
            if (!saleTaxNo.equals(dyMap.get("salertaxno"))) {
                result = dealErrResult(fieldMap, errMap, "salertaxno",row, ResManager.loadKDString("“销方税号”与当前组织不一致。", "InvoiceImportDialogUtil_1",
                        "imc-sim-service", new Object[] {}));
            }
            if (!RegexUtil.isInvoiceCode(dyMap.get("invoicecode").toString())) {
                result = dealErrResult(fieldMap, errMap, "invoicecode",row, ResManager.loadKDString("“发票代码”不正确。", "InvoiceImportDialogUtil_2",
                        "imc-sim-service", new Object[] {}));
            }
            if (!RegexUtil.isInvoiceNo(dyMap.get("invoiceno").toString())) {
                result = dealErrResult(fieldMap, errMap, "invoiceno",row, ResManager.loadKDString("“发票号码”不正确。", "InvoiceImportDialogUtil_3",
                        "imc-sim-service", new Object[] {}));
            }
            if (!RegexUtil.isNsrsbh(dyMap.get("salertaxno").toString())) {
                result = dealErrResult(fieldMap, errMap, "salertaxno",row, ResManager.loadKDString("销方的“纳税人识别号”不正确。", "InvoiceImportDialogUtil_4",
                        "imc-sim-service", new Object[] {}));
            }

            // Only type codes 004 and 028 trigger the buyer address and bank requirement.
            if (dyMap.get("invoicetype").equals("028") || dyMap.get("invoicetype").equals("004")) {
                // 专票:004 电子专票028
                if (StringUtils.isBlank(dyMap.get("buyeraddr"))) {
                    result = dealErrResult(fieldMap, errMap, "buyeraddr",row, ResManager.loadKDString("开具专票时，请填写“购方地址电话”。", "InvoiceImportDialogUtil_5",
                            "imc-sim-service", new Object[] {}));
                }
                if (StringUtils.isBlank(dyMap.get("buyerbank"))) {
                    result = dealErrResult(fieldMap, errMap, "buyerbank",row, ResManager.loadKDString("开具专票时，请填写“购方银行账号”。", "InvoiceImportDialogUtil_6",
                            "imc-sim-service", new Object[] {}));
                }
            }

            // 邮箱格式校验
            // 判断是否为空 为空则不校验。 邮箱个数不超过10个，并且每个邮箱格式正确
            if (StringUtils.isNotBlank(dyMap.get("buyeremail"))) {
                String[] split = dyMap.get("buyeremail").toString().split(",");
                // The count is taken before any format check, so an 11-address list reports only
                // the count error.
                if (split.length <= 10) {
                    for (String email : split) {
                        if (!RegexUtil.isEmail(email)) {
                            result = dealErrResult(fieldMap, errMap, "buyeremail",row, ResManager.loadKDString("邮箱格式不正确",
                                            "InvoiceImportDialogUtil_8", "imc-sim-service", new Object[] {}));
                            // Stops after the first bad address, so each cell gets at most one
                            // format message.
                            break;
                        }
                    }
                } else {
                    result = dealErrResult(fieldMap, errMap, "buyeremail",row, ResManager.loadKDString("邮箱个数应小于等于10个。", "InvoiceImportDialogUtil_7",
                            "imc-sim-service", new Object[] {}));
                }
            }

            // 差额征税时，扣除额必填且不能小于零
            if (StringUtils.isNotBlank(dyMap.get("taxedtype")) && dyMap.get("taxedtype").equals("2")) {
                try {
                    // Only reached for differential taxation ("2"), where a deduction is required
                    // and a negative one is rejected. Zero is accepted here, because the test is
                    // "< 0".
                    if (StringUtils.isBlank(dyMap.get("deduction"))) {
                        result = dealErrResult(fieldMap, errMap, "deduction",row, ResManager.loadKDString("差额征税时“扣除额”不能为空。",
                                "InvoiceImportDialogUtil_9", "imc-sim-service", new Object[] {}));
                    } else if (new BigDecimal(dyMap.get("deduction").toString()).compareTo(BigDecimal.ZERO) < 0) {
                        result = dealErrResult(fieldMap, errMap, "deduction",row, ResManager.loadKDString("“差额征税”时“扣除额”应大于零。",
                                "InvoiceImportDialogUtil_10", "imc-sim-service", new Object[] {}));
                    }
                } catch (Exception e) {
                    // A deduction that is not a number makes the BigDecimal constructor throw. The
                    // exception message becomes the cell error.
                    result = dealErrResult(fieldMap, errMap, "deduction",row, e.getMessage());
                }

            }
            if (dyMap.get("issuetype").equals("0")) {
                // 蓝票
                String fieldKey = "";
                try {
                    // The quantity is optional. When present it must be positive on ordinary
                    // product rows (rowtype "0"); discount rows ("1") are exempt from the sign
                    // rule.
                    if (StringUtils.isNotBlank(dyMap.get("num"))) {
                        fieldKey = "num";
                        if (new BigDecimal(dyMap.get("num").toString()).compareTo(BigDecimal.ZERO) <= 0
                                && dyMap.get("rowtype").equals("0")) {
                            result = dealErrResult(fieldMap, errMap, "num",row, ResManager.loadKDString(
                                    "发票为“蓝票类型”时“普通商品行”的“数量”应大于0。", "InvoiceImportDialogUtil_11",
                                    "imc-sim-service", new Object[] {}));
                        }
                    }
                    // fieldKey is updated before each parse so that the catch block knows which
                    // column failed. A bad "num" reports on num, and a bad "amount" reports on
                    // amount.
                    fieldKey = "amount";
                    if (new BigDecimal(dyMap.get("amount").toString()).compareTo(BigDecimal.ZERO) <= 0
                            && dyMap.get("rowtype").equals("0")) {
                        result = dealErrResult(fieldMap, errMap, "amount",row, ResManager.loadKDString(
                                "发票为“蓝票类型”时“普通商品行”的“金额”应大于0。", "InvoiceImportDialogUtil_12", "imc-sim-service",
                                new Object[] {}));
                    }
                } catch (Exception e) {
                    // The number-format message is filled in through String.format with the
                    // exception text substituted for %s.
                    result = dealErrResult(fieldMap, errMap, fieldKey,row, String
                            .format(ResManager.loadKDString("类型转换不正确，请填入数字类型%s。", "InvoiceImportDialogUtil_13",
                                    "imc-sim-service", new Object[] {}), e.getMessage()));
                }

            } else {
                // 红票
                String fieldKey = "";
                try {
                    if (StringUtils.isNotBlank(dyMap.get("num"))) {
                        // Red invoices mirror the blue rules: ordinary-row quantity and amount
                        // must be strictly negative. Zero fails in both branches.
                        fieldKey = "num";
                        if (new BigDecimal(dyMap.get("num").toString()).compareTo(BigDecimal.ZERO) >= 0
                                && dyMap.get("rowtype").equals("0")) {
                            result = dealErrResult(fieldMap, errMap, "num",row, ResManager.loadKDString(
                                    "发票为“红票类型”时“普通商品行”的“数量”应小于0。", "InvoiceImportDialogUtil_14",
                                    "imc-sim-service", new Object[] {}));
                        }
                    }
                    fieldKey = "amount";
                    if (new BigDecimal(dyMap.get("amount").toString()).compareTo(BigDecimal.ZERO) >= 0
                            && dyMap.get("rowtype").equals("0")) {
                        result = dealErrResult(fieldMap, errMap, "amount",row, ResManager.loadKDString(
                                "发票为“红票类型”时“普通商品行”的“金额”应小于0。", "InvoiceImportDialogUtil_15", "imc-sim-service",
                                new Object[] {}));
                    }
                } catch (Exception e) {
                    result = dealErrResult(fieldMap, errMap, fieldKey,row, String
                            .format(ResManager.loadKDString("类型转换不正确，请填入数字类型%1$s。", "InvoiceImportDialogUtil_16",
                                    "imc-sim-service", new Object[] {}), e.getMessage()));
                }

                // Status "3" (red-flushed) comes from formatExcelData and cannot apply to a red
                // invoice.
                if (dyMap.get("invoicestatus").equals("3")) {
                    result = dealErrResult(fieldMap, errMap, "invoicestatus",row, ResManager.loadKDString("红票没有“红冲”状态。",
                            "InvoiceImportDialogUtil_17", "imc-sim-service", new Object[] {}));
                }
                // Original code and number are format-checked only when filled. Whether they are
                // required is decided later, from the status.
                if (StringUtils.isNotBlank(dyMap.get("originalinvoiceno"))
                        && !RegexUtil.isInvoiceNo(dyMap.get("originalinvoiceno").toString())) {
                    result = dealErrResult(fieldMap, errMap, "originalinvoiceno",row, ResManager.loadKDString("“原发票号码”不正确。",
                            "InvoiceImportDialogUtil_18", "imc-sim-service", new Object[] {}));
                }
                if (StringUtils.isNotBlank(dyMap.get("originalinvoicecode"))
                        && !RegexUtil.isInvoiceCode(dyMap.get("originalinvoicecode").toString())) {
                    result = dealErrResult(fieldMap, errMap, "originalinvoicecode",row, ResManager.loadKDString("“原发票代码”不正确。",
                            "InvoiceImportDialogUtil_19", "imc-sim-service", new Object[] {}));
                }

            }
            // The tax classification code must pass RegexUtil.isNumber before any lookup. If it
            // fails, none of the goods-name or code-matching checks run for this row.
            if (!RegexUtil.isNumber(dyMap.get("goodscode").toString())) {
                result = dealErrResult(fieldMap, errMap, "goodscode",row, ResManager.loadKDString("“税收分类编码”不正确。",
                        "InvoiceImportDialogUtil_20", "imc-sim-service", new Object[] {}));
            } else {
                // 正则匹配商品名称中的“*简码*”，其后还需有商品名称
                String goodsName = (String) dyMap.get("goodsname");
                // A missing goods name is treated as empty, so the pattern fails and the format
                // error below is reported instead of a NullPointerException.
                if (goodsName == null) {
                    goodsName = "";
                }
                Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(goodsName);
                // The name must match SimpleGoodsNameUtil.REGEX_GOODS_NAME. The text after the
                // matched length must also be non-blank, so a name that is only the starred short
                // code is rejected.
                if (!matcher.find() || !StringUtils.isNotBlank(goodsName.substring(matcher.group(0).length()))) {
                    result = dealErrResult(fieldMap, errMap, "goodsname",row, ResManager.loadKDString(
                            "“开票项名称”需包含“商品简称”和“商品名称”，格式为：*商品简码*商品名称。", "InvoiceImportDialogUtil_25",
                            "imc-sim-service", new Object[] {}));
                } else {
                    // 根据税收分类编码查询商品信息
                    Map<String, String> goodsInfo = checkBillNumber(dyMap, TAX_NUMBER_MAP);
                    // 商品编码匹配不上或者汇总项
                    if (goodsInfo.get("success").equals("-1")) {
                        // checkBillNumber returns success "-1" when no tax code record is found,
                        // or when the code is blank.
                        result = dealErrResult(fieldMap, errMap, "goodscode",row, ResManager.loadKDString("“税收分类编码”不存在或为汇总项。",
                                "InvoiceImportDialogUtil_21", "imc-sim-service", new Object[] {}));
                    } else {
                        // 税收合并编码与填写的税收分类编码不一致
                        if (!goodsInfo.get("goodscode").equals(dyMap.get("goodscode"))) {
                            // goodsInfo's "goodscode" holds the merge code of the looked-up
                            // record. If that differs from the entered code, the entered code is
                            // reported as not matching its merge code.
                            result = dealErrResult(fieldMap, errMap, "goodscode",row,
                                    ResManager.loadKDString("项目名称和税收合并编码不匹配",
                                            "InvoiceImportDialogUtil_22", "imc-sim-service", new Object[] {}));
                        }
                        // 根据税收合并编码关联税收分类编码
                        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsInfo.get("goodscode"));
                        // The second lookup uses the merge code. The short name of that record is
                        // the one the starred prefix must equal.
                        if (taxClassCode != null) {
                            // 判断星号简称和税收分类编码中的简称是否一致
                            String simplerGoodsName = matcher.group(0);
                            // The expected prefix is the record's simplename wrapped in asterisks,
                            // for example "*abc*" for simplename "abc". On a match it is stored as
                            // simplegoodsname for later use.
                            if (simplerGoodsName.equals('*' + taxClassCode.getString("simplename") + '*')) {
                                dyMap.put("simplegoodsname", simplerGoodsName);
                            } else {
                                result = dealErrResult(fieldMap, errMap, "goodsname",row, ResManager.loadKDString(
                                        "商品名称中的“简码”与“税收分类编码”对应的简码不一致。", "InvoiceImportDialogUtil_23",
                                        "imc-sim-service", new Object[] {}));
                            }
                        } else {
                            result = dealErrResult(fieldMap, errMap, "goodscode",row, ResManager.loadKDString(
                                    "未找到税收分类编码对应的商品简码", "InvoiceImportDialogUtil_24", "imc-sim-service",
                                    new Object[] {}));
                        }
                    }
                }
            }

            // 正常的红票，原发票代码和原发票号码必填
            if (dyMap.get("invoicestatus").equals("0") && dyMap.get("issuetype").equals("1")) {
                // Normal red invoices (status "0", issuetype "1") must reference the original
                // invoice by both code and number.
                if (StringUtils.isBlank(dyMap.get("originalinvoicecode"))) {
                    result = dealErrResult(fieldMap, errMap, "originalinvoicecode",row, ResManager.loadKDString("正常的红票原始发票代码必填。",
                            "InvoiceImportDialogUtil_26", "imc-sim-service", new Object[] {}));
                }
                if (StringUtils.isBlank(dyMap.get("originalinvoiceno"))) {
                    result = dealErrResult(fieldMap, errMap, "originalinvoiceno",row, ResManager.loadKDString("正常的红票原始发票号码必填。",
                            "InvoiceImportDialogUtil_27", "imc-sim-service", new Object[] {}));
                }

            } else {
                // Every other combination, including blue invoices and red ones with other
                // statuses, has both original fields cleared. Any value typed for them is
                // discarded.
                dyMap.put("originalinvoicecode", "");
                dyMap.put("originalinvoiceno", "");
            }
            // Discount rows (rowtype "1") must carry a negative amount.
            if (dyMap.get("rowtype").equals("1")) {
                try {
                    if (new BigDecimal(dyMap.get("amount").toString()).compareTo(BigDecimal.ZERO) >= 0) {
                        result = dealErrResult(fieldMap, errMap, "amount",row, ResManager.loadKDString("明细行“折扣行金额”应小于0。",
                                "InvoiceImportDialogUtil_28", "imc-sim-service", new Object[] {}));
                    }
                } catch (Exception e) {
                    result = dealErrResult(fieldMap, errMap, "amount",row, String
                            .format(ResManager.loadKDString("类型转换不正确，请填入数字类型%s。", "InvoiceImportDialogUtil_13",
                                    "imc-sim-service", new Object[] {}), e.getMessage()));
                }
                // Clearing these fields means the num/unitprice consistency check below always
                // sees both blank for a discount row, so only the amount is needed.
                dyMap.put("num", "");
                dyMap.put("unitprice", "");
                dyMap.put("taxunitprice", "");
                dyMap.put("specification", "");
                dyMap.put("unit", "");
            }
            // Quantity and unit price must both be filled or both be blank.
            if ((StringUtils.isBlank(dyMap.get("num")) && StringUtils.isNotBlank(dyMap.get("unitprice")))
                    || (StringUtils.isNotBlank(dyMap.get("num")) && StringUtils.isBlank(dyMap.get("unitprice")))) {
                // The return values are ignored here and result is set to false once below,
                // because two cells are marked for the same problem.
                dealErrResult(fieldMap, errMap, "num",row, ResManager.loadKDString("明细“数量”和“单价”需同时为空或不为空。",
                        "InvoiceImportDialogUtil_29", "imc-sim-service", new Object[] {}));
                dealErrResult(fieldMap, errMap, "unitprice",row, ResManager.loadKDString("明细“数量”和“单价”需同时为空或不为空。",
                        "InvoiceImportDialogUtil_29", "imc-sim-service", new Object[] {}));
                result = false;
            } else if (StringUtils.isBlank(dyMap.get("num")) && StringUtils.isBlank(dyMap.get("unitprice"))
                    && StringUtils.isBlank(dyMap.get("amount"))) {
                // When quantity and price are both blank, the amount is the only source of the
                // line value, so it must be present.
                result = dealErrResult(fieldMap, errMap, "amount",row, ResManager
                        .loadKDString("明细“数量”和“单价”为空时，“金额”不能为空。", "InvoiceImportDialogUtil_30", "imc-sim-service", new Object[] {}));
            } else if (StringUtils.isNotBlank(dyMap.get("num")) && StringUtils.isNotBlank(dyMap.get("unitprice"))) {
                // priceKey names the field blamed if parsing fails. It starts at unitprice because
                // num and unitprice are parsed together in the first statement.
                String priceKey = "unitprice";
                try {
                    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. For example, 3 × 1.335 = 4.005
                    // becomes 4.01, so an amount of 4.01 passes and 4.00 fails.
                    BigDecimal tempAmount = new BigDecimal(dyMap.get("num").toString())
                            .multiply(new BigDecimal(dyMap.get("unitprice").toString())).setScale(2, 4);

                    priceKey = "amount";
                    // Both sides are rounded to two decimals with half-up before comparing, and
                    // compareTo ignores scale, so 4.010 and 4.01 are equal.
                    if (tempAmount.compareTo(new BigDecimal(dyMap.get("amount").toString()).setScale(2, 4)) != 0) {
                        result = dealErrResult(fieldMap, errMap, "amount",row, ResManager
                                .loadKDString("明细“数量”和“单价”乘积与“金额”不一致。", "InvoiceImportDialogUtil_31", "imc-sim-service", new Object[] {}));
                    }
                } catch (Exception e) {
                    result = dealErrResult(fieldMap, errMap, priceKey,row, String
                            .format(ResManager.loadKDString("类型转换不正确，请填入数字类型%s。", "InvoiceImportDialogUtil_13",
                                    "imc-sim-service", new Object[] {}), e.getMessage()));
                }
            }
            // 校验本行的税额误差，差额征税的商品行按扣除后的金额计算
            String numKey = "amount";
            // The tax check applies to every row, but only ordinary rows under differential
            // taxation have the deduction subtracted first.
            try {
                BigDecimal amount = new BigDecimal(dyMap.get("amount").toString());
                // taxedtype must be non-null here, because equals is called directly on it.
                if (dyMap.get("taxedtype").equals("2") && dyMap.get("rowtype").equals("0")) {
                    if (StringUtils.isNotBlank(dyMap.get("deduction"))) {
                        // 扣除额的绝对值
                        numKey = "deduction";
                        // The absolute value of the deduction, rounded to two decimals, is used,
                        // so a negative entry is treated like a positive one.
                        BigDecimal deduction = new BigDecimal(dyMap.get("deduction").toString()).setScale(2, 4).abs();
                        // On red rows the deduction is negated, so subtracting it moves a negative
                        // amount toward zero. For example, amount -100 with deduction 20 gives
                        // -100 - (-20) = -80.
                        if (dyMap.get("issuetype").equals("1")) {
                            deduction = deduction.negate();
                        }
                        // On a blue row, amount 100 with deduction 20 gives a taxable base of 80.
                        amount = new BigDecimal(dyMap.get("amount").toString()).subtract(deduction);
                    }
                }

                numKey = "tax";
                // The expected tax is base × taxrate, and the entered tax may differ from it by at
                // most 0.06. For example, 80 × 0.06 = 4.80, so 4.85 passes (0.05) and 4.90 fails
                // (0.10).
                if (amount.multiply(new BigDecimal(dyMap.get("taxrate").toString()))
                        .subtract(new BigDecimal(dyMap.get("tax").toString())).abs()
                        .compareTo(new BigDecimal("0.06")) > 0) {
                    result = dealErrResult(fieldMap, errMap, "tax",row, ResManager.loadKDString("明细行单行“税额误差”应小于等于0.06。",
                            "InvoiceImportDialogUtil_32", "imc-sim-service", new Object[] {}));
                }
            } catch (Exception e) {
                // numKey is "amount", "deduction" or "tax", depending on which parse threw, so the
                // error lands on that column.
                result = dealErrResult(fieldMap, errMap, numKey,row, String
                        .format(ResManager.loadKDString("类型转换不正确，请填入数字类型%s。", "InvoiceImportDialogUtil_13",
                                "imc-sim-service", new Object[] {}), e.getMessage()));
            }
            // 优惠政策校验
            Boolean isAccess = TAX_PREMARKCheck(dyMap,row, errMap, fieldMap);
            // The policy check runs for every row, whatever failed earlier, and also sets
            // zerotaxmark in the row map.
            if (!isAccess) {
                result = false;
            }
        }

        // The maps have been changed along the way: seq, simplegoodsname, cleared original and
        // discount fields, and zerotaxmark.
        return result;
    }

    /**
     * 错误处理，记录错误信息并返回false
     */
    private static Boolean dealErrResult(Map<String, FileField> fieldMap, Map<String, String> errMap, String key,
            Row row, String msg) {
        // fieldMap.get(key) supplies the column descriptor used to place the message. The constant
        // false lets callers write result = dealErrResult(...).
        InvoiceBatchFileImportUtil.setBaseErrorMessage(row, fieldMap.get(key), errMap, msg);
        return false;
    }

    /**
     * 根据税收分类编码查询商品信息，缓存中不存在时根据编码查找
     */
    private static Map<String, String> checkBillNumber(Map<String, Object> map,
            Map<String, Map<String, String>> TAX_NUMBER_MAP) {
        // This empty map is returned only when goodscode is blank, with success "-1" added.
        Map<String, String> goodsInfo = Maps.newHashMapWithExpectedSize(8);
        String goodscode = (String) map.get("goodscode");
        if (StringUtils.isNotBlank(goodscode)) {
            // Codes present in the caller's TAX_NUMBER_MAP are used without a lookup. The cached
            // map itself is returned, not a copy.
            goodsInfo = TAX_NUMBER_MAP.get(goodscode);
            if (goodsInfo == null) {
                // On a cache miss the record is fetched through TaxClassCodeCheckHelper. The
                // result is not added to TAX_NUMBER_MAP.
                goodsInfo = findParamsByGoodsCode(goodscode);
            }
        } else {
            goodsInfo.put("success", "-1");
        }
        return goodsInfo;
    }

    /**
     * 根据商品编码进行查找
     */
    private static Map<String, String> findParamsByGoodsCode(Object goodscode) {
        // Always returns a map carrying "success": "1" with goodscode and taxrate filled, or "-1"
        // with nothing else.
        Map<String, String> result = new HashMap<>(8);
        if (StringUtils.isNotBlank(goodscode)) {
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodscode.toString());
            if (taxClassCode != null) {
                // The record's mergecode is stored under "goodscode". invoiceBaseCheck compares
                // this value with the code typed in the file.
                result.put("goodscode", taxClassCode.getString("mergecode"));
                result.put("taxrate", taxClassCode.getString("taxrate"));
                result.put("success", "1");
            } else {
                result.put("success", "-1");
            }
        } else {
            result.put("success", "-1");
        }

        return result;
    }

    /**
     * 发票级和明细级校验
     */
    public static Boolean checkDetailAndCount(DynamicObject dynamicObject, Map<String, FileField> fieldMap, Row row, Map<String, String> errMap) {
        // Works on one assembled invoice. Every error is reported against the same Row, and all
        // checks run before returning.
        Boolean result = true;
        // Header totals are rounded to two decimals with half-up. Item sums are not rounded, but
        // compareTo ignores scale, so 100.00 equals 100.0.
        BigDecimal totalAmount = dynamicObject.getBigDecimal("totalamount").setScale(2, 4);
        BigDecimal invoiceAmount = dynamicObject.getBigDecimal("invoiceamount").setScale(2, 4);
        BigDecimal totalTax = dynamicObject.getBigDecimal("totaltax").setScale(2, 4);
        // Items are read in collection order. The discount checks depend on that order matching
        // the seq values.
        DynamicObjectCollection dyCollection = dynamicObject.getDynamicObjectCollection("items");
        BigDecimal tAmount = BigDecimal.ZERO;
        BigDecimal iAmount = BigDecimal.ZERO;
        BigDecimal tTax = BigDecimal.ZERO;
        // Holds the seq of the previous item (0 before the first). A discount row is an error when
        // its seq does not exceed that value.
        Integer disFlag = 0;
        // A negative header amount marks a negative invoice, on which discount rows are not
        // allowed at all.
        Boolean isFuShu = invoiceAmount.compareTo(BigDecimal.ZERO) < 0 ? true : false;
        // taxRate and amount hold the values of the latest product row. A discount row that comes
        // before any product row is compared against "" and 0.
        String taxRate = "";
        BigDecimal amount = BigDecimal.ZERO;

        for (DynamicObject object : dyCollection) {
            String isDis = object.getString("rowtype");

            if (isDis.equals("1")) {
                // For example, if a product row with seq 3 is followed by a discount row with seq
                // 4, then 4 - 3 = 1 and the check passes. A discount row repeating seq 3 gives 0
                // and is reported.
                if (object.getInt("seq")-disFlag < 1) {
                    result = dealErrResult(fieldMap, errMap, "rowtype",row, ResManager.loadKDString(
                                    "“折扣行”应跟随在“被折扣行”之后，且不能为“明细行”第一行。", "InvoiceImportDialogUtil_33",
                                    "imc-sim-service", new Object[] {}));
                } else if (isFuShu) {
                    result = dealErrResult(fieldMap, errMap, "rowtype",row, ResManager
                            .loadKDString("负数发票不能有“折扣行”。", "InvoiceImportDialogUtil_34", "imc-sim-service", new Object[] {}));
                }
                // The tax rates are compared as strings, so both rows must carry the same text
                // form.
                if (!taxRate.equals(object.getString("taxrate"))) {
                    result = dealErrResult(fieldMap, errMap, "taxrate",row,
                            ResManager.loadKDString("“折扣行”的“税率”应与“被折扣行（商品行）”保持一致。",
                                    "InvoiceImportDialogUtil_35", "imc-sim-service", new Object[] {}));
                }
                // Compares magnitudes: the error is raised when the discount row's absolute amount is
                // greater than the last product row's amount.
                if (amount.compareTo(object.getBigDecimal("amount").abs()) < 0) {
                    // For example, product amount 100 with discount -120 gives 100 < 120, so the
                    // error is raised. A discount of -80 passes.
                    result = dealErrResult(fieldMap, errMap, "amount",row,
                            ResManager.loadKDString("“折扣行”的“金额”应小于“商品行”的“金额”。",
                                    "InvoiceImportDialogUtil_36", "imc-sim-service", new Object[] {}));
                }
            } else {
                // Only product rows update the reference rate and amount, so consecutive discount
                // rows are all checked against the same product row.
                taxRate = object.getString("taxrate");
                amount = object.getBigDecimal("amount");
            }
            // disFlag is updated for every row, including discount rows.
            disFlag = object.getInt("seq");
            // All rows, discount rows included, are summed into the totals that are compared with
            // the header.
            tAmount = tAmount.add(object.getBigDecimal("taxamount"));
            iAmount = iAmount.add(object.getBigDecimal("amount"));
            tTax = tTax.add(object.getBigDecimal("tax"));
        }

        // Three separate header-versus-sum checks follow: amount with tax, amount, and tax. Each
        // one reports on its own header field.
        if (totalAmount.compareTo(tAmount) != 0) {
            result = dealErrResult(fieldMap, errMap, "totalamount",row,
                    ResManager.loadKDString("“明细价税”合计之和与“汇总价税合计”不一致。",
                            "InvoiceImportDialogUtil_37", "imc-sim-service", new Object[] {}));
        }
        if (invoiceAmount.compareTo(iAmount) != 0) {
            result = dealErrResult(fieldMap, errMap, "invoiceamount",row, ResManager.loadKDString(
                            "“明细金额”之和与“汇总金额”不一致。", "InvoiceImportDialogUtil_38",
                            "imc-sim-service", new Object[] {}));
        }
        if (totalTax.compareTo(tTax) != 0) {
            result = dealErrResult(fieldMap, errMap, "totaltax",row, ResManager.loadKDString(
                    "“明细税额”之和与“汇总税额”不一致。", "InvoiceImportDialogUtil_39", "imc-sim-service",
                    new Object[] {}));
        }
        // 校验差额征税
        if (dynamicObject.getString("taxedtype").equals("2")) {
            // The deduction is read from the invoice header, not from the items.
            BigDecimal deduction = dynamicObject.getBigDecimal("deduction");
            // 扣除额大于0时，从发票金额中减去扣除额
            if (deduction.compareTo(BigDecimal.ZERO) > 0) {
                // Only invoiceAmount in this method is reduced; the object is not modified. A zero
                // or negative deduction leaves it unchanged.
                invoiceAmount = invoiceAmount.subtract(deduction);
            }
            // 差额征税时明细最多只能有一行商品行和一行折扣行
            DynamicObjectCollection details = dynamicObject.getDynamicObjectCollection("items");
            // A differential-tax invoice may hold one row, or exactly a product row followed by a
            // discount row. Three or more rows are rejected.
            if (details.size() > 2) {
                result = dealErrResult(fieldMap, errMap, "taxedtype",row, ResManager.loadKDString(
                                "“差额征税”时只能有一行“商品行”和一行“折扣行”。",
                                "InvoiceImportDialogUtil_40", "imc-sim-service", new Object[] {}));
            } else if (details.size() == 2) {
                // With two rows, the order is fixed: ordinary product row first, discount row
                // second.
                if (!details.get(0).getString("rowtype").equals("0")) {
                    result = dealErrResult(fieldMap, errMap, "taxedtype",row, ResManager.loadKDString(
                            "“差额征税”时第一行应为“普通商品行”。", "InvoiceImportDialogUtil_41",
                            "imc-sim-service", new Object[] {}));
                }
                if (!details.get(1).getString("rowtype").equals("1")) {
                    result = dealErrResult(fieldMap, errMap, "taxedtype",row, ResManager.loadKDString(
                            "差额征税时第二行需为折扣行。", "InvoiceImportDialogUtil_42", "imc-sim-service",
                            new Object[] {}));
                } else {
                    // 扣除后的发票金额与折扣行金额比较
                    if (invoiceAmount.subtract(details.get(1).getBigDecimal("amount"))
                            .compareTo(details.get(1).getBigDecimal("amount").abs()) < 0) {
                        // For example, invoice amount 100 with deduction 30 leaves 70. With a
                        // discount of -20, 70 - (-20) = 90, which is not below 20, so it passes.
                        result = dealErrResult(fieldMap, errMap, "amount",row,
                                ResManager.loadKDString("折扣行的金额与普通商品行的扣扣额之和需小于普通商品行的金额。",
                                        "InvoiceImportDialogUtil_43", "imc-sim-service", new Object[] {}));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 优惠政策校验，并按优惠政策设置零税率标识
     */
    private static Boolean TAX_PREMARKCheck(Map<String, Object> dyMap, Row row, Map<String, String> errMap, Map<String, FileField> fieldMap) {
        // Only reached from invoiceBaseCheck, after formatExcelData has turned the policy flag
        // into "1" or "0".
        Boolean result = true;
        // Enjoying the policy ("1") requires a policy text from POLICY_CONTENTS and a tax rate
        // consistent with that policy.
        if (StringUtils.isNotBlank(dyMap.get("taxpremark")) && dyMap.get("taxpremark").equals("1")) {
            // The later checks are skipped when the text is blank, because there is nothing to
            // compare.
            if (StringUtils.isBlank(dyMap.get("zzstsgl"))) {
                result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                        .loadKDString("优惠政策为'享受'时必填", "InvoiceImportDialogUtil_44", "imc-sim-service", new Object[] {}));
            } else {
                String privilegeType = dyMap.get("zzstsgl").toString();
                String taxRate = dyMap.get("taxrate").toString();
                // Membership and the rate rules below are independent checks, so one cell can
                // collect several messages.
                if (!POLICY_CONTENTS.contains(dyMap.get("zzstsgl"))) {
                    result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                            .loadKDString("优惠政策内容匹配不正确", "InvoiceImportDialogUtil_45", "imc-sim-service", new Object[] {})); 
                }

                // 免税或不征税的优惠政策，税率为0
                if (("免税".equals(privilegeType) || "不征税".equals(privilegeType)) && !"0".equals(taxRate)) {
                    // The exempt and not-taxed policies require the rate string to be exactly "0".
                    result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                            .loadKDString("免税或不征税税率不合法", "InvoiceImportDialogUtil_46", "imc-sim-service", new Object[] {})); 
                }
                // Simple collection accepts only the rates "0.05", "0.04" or "0.03". The
                // fixed-rate variants below each require one specific value.
                if ("简易征收".equals(privilegeType)
                        && !("0.05".equals(taxRate) || "0.04".equals(taxRate) || "0.03".equals(taxRate))) {
                    result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                            .loadKDString("简易征收税率不合法", "InvoiceImportDialogUtil_47", "imc-sim-service", new Object[] {})); 
                }
                if ("按5%简易征收减按1.5%计征".equals(privilegeType) && !"0.015".equals(taxRate)) {
                    result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                            .loadKDString("按5%简易征收减按1.5%征,税率不合法", "InvoiceImportDialogUtil_48", "imc-sim-service", new Object[] {})); 
                }
                if ("按5%简易征收".equals(privilegeType) && !"0.05".equals(taxRate)) {
                    result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                            .loadKDString("按5%简易征收,税率不合法", "InvoiceImportDialogUtil_49", "imc-sim-service", new Object[] {})); 
                }

                if ("按3%简易征收".equals(privilegeType) && !"0.03".equals(taxRate)) {
                    result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                            .loadKDString("按3%简易征收,税率不合法", "InvoiceImportDialogUtil_50", "imc-sim-service", new Object[] {})); 
                }
                // 零税率时设置零税率标识
                if ("0".equals(taxRate)) {
                    // Zero-rate marks when enjoying the policy: exempt gives "1", not taxed gives
                    // "2", and export refund gives "0". Any other policy text at rate "0" leaves
                    // zerotaxmark unset.
                    if ("免税".equals(privilegeType)) {
                        dyMap.put("zerotaxmark", "1");
                    } else if ("不征税".equals(privilegeType)) {
                        dyMap.put("zerotaxmark", "2");
                    } else if ("出口退税".equals(privilegeType)) {
                        dyMap.put("zerotaxmark", "0");
                    }
                }
            }
        } else if (dyMap.get("taxpremark") == null || dyMap.get("taxpremark").equals("")
                || dyMap.get("taxpremark").equals("0")) {
            // Without the policy, any policy text is an error.
            if (StringUtils.isNotBlank(dyMap.get("zzstsgl"))) {
                result = dealErrResult(fieldMap, errMap, "zzstsgl",row, ResManager
                        .loadKDString("优惠政策为'不享受'时需为空", "InvoiceImportDialogUtil_51", "imc-sim-service", new Object[] {}));
            } else if ("0".equals(dyMap.get("taxrate"))) {
                // A zero rate without the policy is marked "3". This is skipped when the policy
                // text was wrongly filled in.
                dyMap.put("zerotaxmark", "3");
            }
        }
        // A value other than null, "", "0" or "1" for taxpremark, such as whitespace, matches
        // neither branch and passes with no mark set.
        return result;
    }

}
