/*
 * Validates one imported vehicle-invoice row and normalises its JSON data in place, logging each
 * problem against the row's start index. issuedCheck covers invoice identity: code, number, issue
 * date, the original invoice of a red invoice, and a duplicate lookup. commonCheck maps the
 * invoice type, sends the row to a type-specific check, then runs the shared goods-code, amount,
 * tax-rate and tax-policy checks. Most checks pass one boolean through appendErrorMessage, which
 * can only lower it, and a false result is copied into both the per-row AsyncCheckDTO and the
 * batch-wide VehicleInvoiceCheckDTO. getJspSet and getCurrentOrgTaxNo supply the organisation's
 * tax number and the equipment-number set that checkTaxVehicleInvoice reads from totalCheckDto.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.VehicleInvoiceValidUtil;

/**
 * @description 机动车导入帮助类
 */
public class VehicleImportHelper {


    /**
     * Only getCurrentOrgTaxNo writes to this logger; every validation message goes to the
     * ImportLogger passed in.
     */
    private static Log LOGGER = LogFactory.getLog(VehicleImportHelper.class);

    /**
     * 开票环节校验
     */
    public static boolean issuedCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto) {
        // Starts from the row's existing result, so a failure from an earlier check stays in
        // force. Nothing in this method sets the flag back to true.
        boolean isValidSuccess = checkDto.isSuccess();
        // The row data is changed in place: parsed dates replace their strings, and the
        // original-invoice fields are cleared for non-red invoices.
        JSONObject json = billData.getData();
        // Every log entry in this method is keyed by the row's start index, so all messages for
        // the row group under that index.
        int index = billData.getStartIndex();
        String invoiceCode = json.getString("invoicecode");
        String invoiceNo = json.getString("invoiceno");
        String issueTime = json.getString("issuetime");
        String originalInvoiceCode = json.getString("originalinvoicecode");
        String originalInvoiceNo = json.getString("originalinvoiceno");
        String originalIssueTime = json.getString("originalissuetime");
        // Only an exact match with the red-invoice type code triggers the original-invoice checks;
        // any other value, blank included, takes the else branch.
        String issueType = json.getString("issuetype");
        // 发票代码、发票号码必填且校验长度
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceCode, 12, ResManager.loadKDString("发票代码", "VehicleImportHelper_8", "imc-sim-service")), isValidSuccess);
        // Each required field is checked for presence and a maximum length, and each check logs
        // its own message, so one pass can report several errors for the row.
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceNo, 8, ResManager.loadKDString("发票号码", "VehicleImportHelper_9", "imc-sim-service")), isValidSuccess);

        // 红字发票需校验原发票信息
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            // 当红字的时候 ，必须传入的是原发票信息
            isValidSuccess = appendErrorMessage(index, logger
                    , VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceCode, 12, ResManager.loadKDString("原发票代码", "VehicleImportHelper_10", "imc-sim-service")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger
                    , VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceNo, 8, ResManager.loadKDString("原发票号码", "VehicleImportHelper_11", "imc-sim-service")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger
                    , VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalIssueTime, 10, ResManager.loadKDString("原开票日期", "VehicleImportHelper_12", "imc-sim-service")), isValidSuccess);

            // The format checks run only while the row is still valid. That includes failures from
            // checks run before this method, so an earlier error suppresses these messages.
            if (isValidSuccess) {
                // 当传入原发票代码不符合格式规则
                if (!RegexUtil.isInvoiceCode(originalInvoiceCode)) {
                    // The regex checks only log; they do not block the date parse on the following
                    // lines, so one pass can report a bad code, a bad number and a bad date
                    // together.
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("原发票代码格式有误。", "VehicleImportHelper_13", "imc-sim-service"), isValidSuccess);
                }

                // 当传入原发票号码格式不对
                if (!RegexUtil.isInvoiceNo(originalInvoiceNo)) {
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("原发票号码格式有误。", "VehicleImportHelper_14", "imc-sim-service"), isValidSuccess);
                }

                // 当传入原开票日期格式
                isValidSuccess = dealTime(index, logger, originalIssueTime, "originalissuetime", json, ResManager.loadKDString("原开票日期", "VehicleImportHelper_15", "imc-sim-service"), isValidSuccess);
            }
        } else {
            // 非红字时清空原发票信息
            json.put("originalinvoicecode", null);
            json.put("originalinvoiceno", null);
            json.put("originalissuetime", null);
        }

        // 开票日期必填且校验长度
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkNullAndLengthMessage(issueTime, 10, String.format(ResManager.loadKDString("开票日期%s", "VehicleImportHelper_16", "imc-sim-service"), issueTime)), isValidSuccess);
        // The same gating applies here: formats and the issue date are checked only if every
        // earlier check on this row passed.
        if (isValidSuccess) {
            if (!RegexUtil.isInvoiceCode(invoiceCode)) {
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("发票代码格式有误。", "VehicleImportHelper_17", "imc-sim-service"), isValidSuccess);

            }
            // A bad code and a bad number are reported separately, and the issue-date parse below
            // still runs.
            if (!RegexUtil.isInvoiceNo(invoiceNo)) {
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("发票号码格式有误。", "VehicleImportHelper_18", "imc-sim-service"), isValidSuccess);


            }
            // 检查开票日期的格式
            isValidSuccess = dealTime(index, logger, issueTime, "issuetime", json, ResManager.loadKDString("开票日期", "VehicleImportHelper_19", "imc-sim-service"), isValidSuccess);
        }

        // The duplicate query runs only for a row that is still fully valid, so malformed rows
        // cause no database lookup.
        if (isValidSuccess) {
            // 查下发票表是否存在
            QFilter existFilter = new QFilter("invoicecode", QCP.equals, invoiceCode).and("invoiceno", QCP.equals, invoiceNo);
            // A row is a duplicate when the code and number pair already exists among the stored
            // vehicle invoices. Either value alone matching does not count.
            if (QueryServiceHelper.exists("sim_vatinvoice_vehicles", existFilter.toArray())) {
                isValidSuccess = false;
                // 单据已导入过
                logger.log(index, String.format(ResManager.loadKDString("该发票代码%1$s号码%2$s在系统中已经存在", "VehicleImportHelper_20", "imc-sim-service"), invoiceCode, invoiceNo));
            }
        }
        // Only a failure is written back. A passing row never resets a DTO that another row or an
        // earlier check has already marked as failed.
        if (!isValidSuccess) {
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }

        // The result is also returned so the caller can decide whether to continue with
        // commonCheck.
        return isValidSuccess;
    }

    /**
     * 处理日期信息
     */
    private static boolean dealTime(int index, ImportLogger logger, String timeStr, String key, JSONObject invoice, String description, boolean isValidSuccess) {
        // Parses the value with the pattern yyyy-MM-dd. Any exception from the parse, a null input
        // included, is logged as a format error under the description.
        try {
            Date issueDate = DateUtils.stringToDate(timeStr, "yyyy-MM-dd");
            // The Date object overwrites the string in the row data, so later readers of this key
            // get a Date rather than text.
            invoice.put(key, issueDate);
        } catch (Exception e) {
            logger.log(index, String.format(ResManager.loadKDString("%s格式有误。", "VehicleImportHelper_56", "imc-sim-service"), description));
            isValidSuccess = false;
        }
        // Returns the incoming flag when parsing succeeds, so this method can lower the result but
        // never raise it.
        return isValidSuccess;
    }

    /**
     * 通用的校验逻辑  返回是否校验成功
     */
    public static boolean commonCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto) {

        // As in issuedCheck, the flag carries earlier failures forward and only ever moves to
        // false.
        boolean isValidSuccess = checkDto.isSuccess();
        JSONObject json = billData.getData();
        int index = billData.getStartIndex();

        String invoiceType = json.getString("invoicetype");
        // The buyer tax number is read once here, before any change to the row data, and passed to
        // the type-specific checks.
        String buyerTaxNo = json.getString("buyertaxno");

        // 发票种类非空
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(invoiceType, ResManager.loadKDString("发票种类", "VehicleImportHelper_22", "imc-sim-service")), isValidSuccess);

        // Only the length of the buyer name is checked here; no presence check is made for it in
        // this method.
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleImportHelper_21", "imc-sim-service")), isValidSuccess);


        // Computed before the type dispatch because both checkAllEVehicle and checkCommonInfo need
        // it. A blank message means the total parsed as a number.
        String totalAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalamount"), ResManager.loadKDString("价税合计", "VehicleImportHelper_23", "imc-sim-service"));
        // Converts a type label typed into the sheet into its type code. When no label matches,
        // the raw value is kept and tested as a code below, so the column accepts either a label
        // or a code.
        String matchInvoiceType = InvoiceType.getCodeByDesc(invoiceType);

        if (StringUtils.isNotBlank(matchInvoiceType)) {
            // 如果有匹配到 则直接塞code值
            json.put("invoicetype", matchInvoiceType);
        }

        // The branches are tried in order, and the row data is re-read each time, so they see the
        // mapped code.
        if(InvoiceUtils.isAllEVehicleInv(json.getString("invoicetype"))){
            isValidSuccess = checkAllEVehicle(logger, totalCheckDto, isValidSuccess, json, index, buyerTaxNo, totalAmountValidMessage);
        }else if(InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(json.getString("invoicetype"))){
            isValidSuccess = checkTaxVehicleInvoice(logger, totalCheckDto, isValidSuccess, json, index, buyerTaxNo);
        }else if(InvoiceUtils.isUsedCarInvoice(json.getString("invoicetype"))){
            isValidSuccess = checkUsedCarInvoice(logger, totalCheckDto, isValidSuccess, json ,index);
        }else {
            // An unknown invoice type fails the row directly; the appendErrorMessage call that
            // follows only writes the log entry.
            isValidSuccess = false;
            appendErrorMessage(index, logger, ResManager.loadKDString("发票种类不合法。", "VehicleImportHelper_42", "imc-sim-service")
                    , isValidSuccess);
        }


        // Runs after the type-specific check for any type that InvoiceUtils treats as a vehicle
        // invoice, and handles the copy type and the import-certificate lengths.
        if(InvoiceUtils.isVehicleInvoice(json.getString("invoicetype"))){
            isValidSuccess = checkAllVehicle(logger, isValidSuccess, json, index);
        }
        // Runs for every row, whatever its type and whatever the dispatch result, so amount and
        // tax-rate errors are still reported for rows with other errors.
        isValidSuccess = checkCommonInfo(logger, isValidSuccess, json, index, totalAmountValidMessage);

        // As in issuedCheck, only a failure is propagated to the two DTOs.
        if (!isValidSuccess) {
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }

        return isValidSuccess;
    }

    /**
     * Used-car invoice rules. Every check sits inside the ISSUE branch, so rows from any other
     * source return the flag unchanged.
     */
    private static boolean checkUsedCarInvoice(ImportLogger logger, VehicleInvoiceCheckDTO totalCheckDto, boolean isValidSuccess, JSONObject json, int index) {

        if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
            // The account is checked against the issuing party's tax number here. The fully
            // electronic vehicle path uses the seller's tax number instead.
            isValidSuccess = appendErrorMessage(index, logger,
                    checkAccount(json.getString("account"), json.getString("issuetaxno")), isValidSuccess);
            // Fields that use the CharLength variants are required and measured by that helper's
            // own length rule; fields that use checkLengthMessage are length-checked only.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("registernumber"), 50, ResManager.loadKDString("登记证号", "VehicleInvoiceValidator_45", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("vehicleadminname"), 100, ResManager.loadKDString("转入地车管所", "VehicleInvoiceValidator_46", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("licenseplatenumber"), 100, ResManager.loadKDString("车牌照号", "VehicleInvoiceValidator_47", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleImportHelper_37", "imc-sim-service")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuename"), 100, ResManager.loadKDString("开票方单位", "VehicleInvoiceValidator_48", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuetaxno"), 20, ResManager.loadKDString("开票方纳税人识别号", "VehicleInvoiceValidator_49", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issueaddress"), 80, ResManager.loadKDString("开票方单位地址", "VehicleInvoiceValidator_50", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("issuephone"), 50, ResManager.loadKDString("开票方电话", "VehicleInvoiceValidator_51", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuebankname"), 80, ResManager.loadKDString("开票方开户行", "VehicleInvoiceValidator_52", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("issuebankaccount"), 50, ResManager.loadKDString("开票方开户银行账号", "VehicleInvoiceValidator_53", "imc-sim-formplugin")), isValidSuccess);
            json.getString("issueway");
            isValidSuccess = appendErrorMessage(index, logger,
                    VehicleInvoiceValidUtil.checkNullMessage(json.getString("issueway"), ResManager.loadKDString("开票方式", "VehicleInvoiceValidator_59", "imc-sim-formplugin")),
                    isValidSuccess);
            // Enterprise qualification and issuing method are required, because the
            // market-enterprise rule further down compares both values.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(json.getString("usedcarenterprisenature"), ResManager.loadKDString("企业资质", "VehicleInvoiceValidator_64", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("salername"), 100, ResManager.loadKDString("卖方单位/个人", "VehicleInvoiceValidator_60", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("salertaxno"), 30, ResManager.loadKDString("卖方单位代码/身份证号码(卖方自然人证件号码)", "VehicleInvoiceValidator_61", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("saleraddress"), 100, ResManager.loadKDString("卖方单位/个人住址", "VehicleInvoiceValidator_62", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("salerphone"), 30, ResManager.loadKDString("卖方电话", "VehicleInvoiceValidator_63", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("buyertaxno"), 30, ResManager.loadKDString("买方单位代码/身份证号码", "VehicleInvoiceValidator_66", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("buyeraddr"), 100, ResManager.loadKDString("买方单位/个人住址", "VehicleInvoiceValidator_67", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("buyerphone"), 50, ResManager.loadKDString("买方电话", "VehicleInvoiceValidator_68", "imc-sim-formplugin")), isValidSuccess);

            // 查询买方、卖方国籍
            try {
                // A nation given as an object with a number is replaced by the first record that
                // queryNations returns. If none is found, array[0] throws, and the catch below
                // logs the exception message and fails the row.
                JSONObject buyerNationJson = json.getJSONObject("buyernation");
                String buyerNationCode = null != buyerNationJson ? buyerNationJson.getString("number") : "";
                if (StringUtils.isNotBlank(buyerNationCode)) {
                    DynamicObject[] array = InvoiceUtils.queryNations(buyerNationCode);
                    json.put("buyernation", array[0]);
                }else{
                    // With no nation number, a buyer property of "1" (described by the message as
                    // an individual buyer) makes nationality required; other properties may leave
                    // it blank.
                    if("1".equals(json.getString("buyerproperty"))){
                        isValidSuccess = false;
                        logger.log(index, ResManager.loadKDString("购买方为个人,必须填写国籍", "VehicleInvoiceValidator_76", "imc-sim-formplugin"));
                    }
                }
            } catch (Exception e) {
                logger.log(index, e.getMessage());
                isValidSuccess = false;
            }
            try {
                // The seller's nation is resolved the same way, but from the key nation instead of
                // buyernation.
                JSONObject salerNationJson = json.getJSONObject("nation");
                String salerNationCode = null != salerNationJson ? salerNationJson.getString("number") : "";
                if (StringUtils.isNotBlank(salerNationCode)) {
                    DynamicObject[] array = InvoiceUtils.queryNations(salerNationCode);
                    json.put("nation", array[0]);
                }else{
                    // Nationality is required for a seller only when the seller property is "1".
                    if("1".equals(json.getString("salerproperty"))){
                        isValidSuccess = false;
                        logger.log(index, ResManager.loadKDString("销售方为个人，必须填写国籍", "VehicleInvoiceValidator_78", "imc-sim-formplugin"));
                    }
                }
            } catch (Exception e) {
                // Catches any failure in the seller-nation lookup, including an empty result, logs
                // its message and fails the row.
                logger.log(index, e.getMessage());
                isValidSuccess = false;
            }

            // Buyer property "1" also requires a buyer card type. StringUtils.isBlank is applied
            // to the raw object here.
            if("1".equals(json.getString("buyerproperty"))){
                Object buyerCardType = json.get("buyercardtype");
                if(StringUtils.isBlank(buyerCardType)){
                    isValidSuccess = false;
                    logger.log(index, ResManager.loadKDString("购买方为个人，必须填写证件类型", "VehicleInvoiceValidator_77", "imc-sim-formplugin"));
                }
            }
            // Seller property "1" requires the card type, which is stored under the key cardtype.
            if("1".equals(json.getString("salerproperty"))){
                Object salerCardType = json.get("cardtype");
                if(StringUtils.isBlank(salerCardType)){
                    isValidSuccess = false;
                    logger.log(index, ResManager.loadKDString("销售方为个人，必须填写证件类型", "VehicleInvoiceValidator_79", "imc-sim-formplugin"));
                }
            }
            // Enterprise nature "07" is accepted only with issuing method "0". Any other method,
            // blank included, fails the row with the forward-issuing message.
            if("07".equals(json.get("usedcarenterprisenature"))&&!"0".equals(json.getString("issueway"))){
                isValidSuccess = false;
                logger.log(index, ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票", "VehicleInvoiceValidator_109", "imc-sim-formplugin"));
            }
            // checkAmount parses the amounts with BigDecimal. A non-numeric value throws
            // NumberFormatException, which fails the row here without any log message.
            try {
                isValidSuccess = checkAmount(json,logger,index,isValidSuccess);
            } catch (NumberFormatException e) {
                isValidSuccess = false;
            }

            String zzstsgl = json.getString("zzstsgl");
            // If checkAmount got past its blank-value guard, it has already rewritten taxrate into
            // database format, so this read may see the converted value rather than the typed one.
            String taxRate= json.getString("taxrate");
            String taxPremark= json.getString("taxpremark");

            boolean isUse = "1".equalsIgnoreCase(taxPremark);
            // Three labels count as zero-rate policies. For example, taxpremark "1" with zzstsgl
            // "免税" requires the rate to equal ZERO_PERCENT's value, compared as a string.
            boolean isZeroZZSTSGL = "免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "普通零税率".equals(zzstsgl);
            if (isZeroZZSTSGL && isUse && !TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)) {
                // The literal false makes this mismatch fail the row whatever the flag was before.
                isValidSuccess = appendErrorMessage(index, logger,
                        ResManager.loadKDString("税率和优惠政策不匹配", "VehicleInvoiceValidator_69", "imc-sim-formplugin"), false);
            }

            // The remark is limited to 200 characters.
            isValidSuccess=appendErrorMessage(index,logger,VehicleInvoiceValidUtil.checkLengthMessage(json.getString("remark"),200,"备注"),isValidSuccess);

        }

        // Rows that did not come from ISSUE reach this point untouched.
        return isValidSuccess;
    }


    /**
     * Checks shared by every invoice type: goods tax code, the three amount fields, the tax rate
     * and the tax policy. Several fields are normalised for storage along the way.
     */
    private static boolean checkCommonInfo(ImportLogger logger, boolean isValidSuccess, JSONObject json, int index, String totalAmountValidMessage) {
        String goodsCode = json.getString("goodscode");
        // The length check here only sets an upper limit of 19; the exact length is enforced just
        // below.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(goodsCode, 19, ResManager.loadKDString("税收分类编码", "VehicleImportHelper_43", "imc-sim-service")), isValidSuccess);

        // A non-blank code must be exactly 19 characters. For example, an 18-character code passes
        // the check above but fails here and is never looked up.
        if (StringUtils.isNotBlank(goodsCode) && String.valueOf(goodsCode).length() != 19) {
            isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("“税收分类编码”长度应为19位。", "VehicleImportHelper_44", "imc-sim-service"), isValidSuccess);
        } else if (StringUtils.isNotBlank(goodsCode)) {

            // Only a code of the correct length is looked up in the tax classification data; a
            // null result fails the row and the message includes the code.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            if (null == taxClassCode) {
                isValidSuccess = appendErrorMessage(index, logger, String.format( ResManager.loadKDString("税收分类编码有误%s","VehicleImportHelper_45", "imc-sim-service"), goodsCode), isValidSuccess);
            }
        }

        // 合计金额
        String invoiceAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("invoiceamount"), ResManager.loadKDString("合计金额", "VehicleImportHelper_46", "imc-sim-service"));
        // The validation messages are computed before they are logged so that each one can also
        // decide, further down, whether checkAmount runs.
        String totalTaxValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totaltax"), ResManager.loadKDString("合计税额", "VehicleImportHelper_47", "imc-sim-service"));
        isValidSuccess = appendErrorMessage(index, logger, invoiceAmountValidMessage, isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, totalAmountValidMessage, isValidSuccess);
        // All three amount messages are logged, so one row can report a bad total, a bad amount
        // and a bad tax together.
        isValidSuccess = appendErrorMessage(index, logger, totalTaxValidMessage, isValidSuccess);


        String taxRate = json.getString("taxrate");
        // 税率合法时转换为数据库格式
        if (ExcelHelper.isNormalTaxRate(taxRate)) {
            String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);
            json.put("taxrate", dbTaxRate);
            // checkAmount runs only when all three amounts parsed, so the BigDecimal constructors
            // inside it get numeric input on this path.
            if (!(StringUtils.isNotBlank(invoiceAmountValidMessage) || StringUtils.isNotBlank(totalAmountValidMessage) || StringUtils.isNotBlank(totalTaxValidMessage))) {
                // 判断金额逻辑
                isValidSuccess = checkAmount(json, logger, index, isValidSuccess);
            }
            // Runs even when an amount is invalid, because the policy rules depend only on the
            // rate, taxpremark and zzstsgl.
            isValidSuccess = checkZZSTSGL(json, logger, index, isValidSuccess);
        } else {
            // 提示税率错误
            isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("传入税率有误。", "VehicleImportHelper_48", "imc-sim-service"), isValidSuccess);

        }

        String taxPremark = json.getString("taxpremark");
        // The default "0" is written only after checkZZSTSGL has run, so that method still sees a
        // blank taxpremark.
        if (StringUtils.isBlank(taxPremark)) {
            json.put("taxpremark", "0");
        }
        return isValidSuccess;
    }

    /**
     * Sets the copy type and checks the import-certificate and inspection-number lengths for any
     * vehicle invoice type.
     */
    private static boolean checkAllVehicle(ImportLogger logger, boolean isValidSuccess, JSONObject json, int index) {
        String invoiceType = json.getString("invoicetype");
        if(InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)){
            String invoiceCopyType = json.getString("invoicecopytype");
            // For ALL_E_VEHICLE_NORMAL only the label "六联" becomes code "6"; any other value is
            // kept as typed. Every other type is forced to "6".
            if(ResManager.loadKDString("六联", "VehicleImportHelper_64", "imc-sim-service").equals(invoiceCopyType)){
                json.put("invoicecopytype","6");
            }
        }else{
            json.put("invoicecopytype","6");
        }

        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("importcertificate"), 36, ResManager.loadKDString("进口证明书号", "VehicleImportHelper_51", "imc-sim-service")), isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("commodityinspectionnum"), 32, ResManager.loadKDString("商检单号", "VehicleImportHelper_52", "imc-sim-service")), isValidSuccess);
        return isValidSuccess;
    }

    /**
     * Checks the paper vehicle invoice, which can only pass when the device that issued it belongs
     * to the organisation. The version column switches the field labels and adds one extra check.
     */
    private static boolean checkTaxVehicleInvoice(ImportLogger logger, VehicleInvoiceCheckDTO totalCheckDto, boolean isValidSuccess, JSONObject json, int index, String buyerTaxNo) {
        // Clears the copy type and rewrites the type code, so the row leaves this method with
        // those values whatever they were before.
        json.put("invoicecopytype", null);
        json.put("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
        String version = json.getString("version");
        // Only the exact label "旧版" selects the old-version rules; any other value, blank
        // included, uses the new labels.
        boolean isOldVersion = "旧版".equals(version);

        if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
            // For ISSUE rows a non-blank buyer tax number must match the tax-number pattern. The
            // appendErrorMessage result is discarded because the flag is set to false on the next
            // line.
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                // 购买方纳税人识别号
                appendErrorMessage(index, logger, ResManager.loadKDString("购方纳税人识别号有误。", "VehicleImportHelper_26", "imc-sim-service"), isValidSuccess);
                isValidSuccess = false;
            }
            // 备注追加“一车一票”
            concatDefaultRemark(json);
        } else {
            // 购买方纳税人识别号
            isValidSuccess = appendErrorMessage(index, logger
                    , VehicleInvoiceValidUtil.checkLengthMessage(buyerTaxNo, 20
                            , isOldVersion
                            ? ResManager.loadKDString("购买方纳税人识别号", "VehicleImportHelper_57", "imc-sim-service")
                            : ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleImportHelper_58", "imc-sim-service"))
                    , isValidSuccess);
            // For other sources the pattern is tested only if the length check and every earlier
            // check passed, so a too-long number gets only the length message.
            if (isValidSuccess && StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                // 购买方纳税人识别号
                appendErrorMessage(index, logger, ResManager.loadKDString("购方纳税人识别号有误。", "VehicleImportHelper_26", "imc-sim-service"), isValidSuccess);
                isValidSuccess = false;
            }
        }

        if(isOldVersion){

            // Old-version rows also check the length of the ID or organisation code number, up to
            // 22 characters.
            isValidSuccess = appendErrorMessage(index, logger
                    , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("buyercardno"), 22, ResManager.loadKDString("版本号为旧版时，身份证号码/组织机构代码", "VehicleImportHelper_59", "imc-sim-service"))
                    , isValidSuccess);
        }

        // 机器编号
        String jqbh = json.getString("jqbh");
        // The equipment check runs only for rows still valid. A null set from the DTO skips the
        // membership test, and only the device type decides.
        if (isValidSuccess) {
            Set<String> jspSet = totalCheckDto.getJspEquipmentNoSet();
            // Example: with set {A, B}, jqbh A goes on to the device-type check, while jqbh C
            // fails at once. getJspSet collects only equipment of type "2", but device types "2"
            // and "3" both pass here.
            if (null == jspSet || jspSet.contains(jqbh)) {
                // 具备开具机能的设备
                String equipmentType = DeviceUtil.getDevType(json.getString("jqbh"));
                if (!("2".equals(equipmentType) || "3".equals(equipmentType))) {
                    isValidSuccess = false;
                    logger.log(index, ResManager.loadKDString("仅支持该组织维护的“金税盘”开具的“机动车销售统一发票”。", "VehicleImportHelper_28", "imc-sim-service"));
                }
            } else {
                isValidSuccess = false;
                logger.log(index, ResManager.loadKDString("仅支持该组织维护的“金税盘”开具的“机动车销售统一发票”。", "VehicleImportHelper_28", "imc-sim-service"));
            }

        }

        // 车辆类型
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleImportHelper_30", "imc-sim-service")), isValidSuccess);

        // 厂牌型号
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleImportHelper_32", "imc-sim-service")), isValidSuccess);


        // 产地
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("producingarea"), 32, ResManager.loadKDString("产地", "VehicleImportHelper_33", "imc-sim-service")), isValidSuccess);

        // 合格证号
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("certificatenum"), 50, ResManager.loadKDString("合格证号", "VehicleImportHelper_34", "imc-sim-service")), isValidSuccess);
        // 发动机号
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("enginenum"), 60, ResManager.loadKDString("发动机号", "VehicleImportHelper_35", "imc-sim-service")), isValidSuccess);
        // 车辆识别代号/车架号码
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("vehicleidcode"), 23, ResManager.loadKDString("“车辆识别代号/车架号码”不能为空。", "VehicleImportHelper_36", "imc-sim-service")), isValidSuccess);
        // 开票人
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleImportHelper_37", "imc-sim-service")), isValidSuccess);


        // 生产企业名称
        isValidSuccess = appendErrorMessage(index, logger
                , VehicleInvoiceValidUtil.checkLengthMessage(json.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleImportHelper_38", "imc-sim-service")), isValidSuccess);

        // Passenger capacity and tonnage are optional, but when present they must be numeric.
        if (StringUtils.isNotBlank(json.getString("limitepeople"))) {
            // 限乘人数
            isValidSuccess = appendErrorMessage(index, logger,
                    VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("limitepeople"), ResManager.loadKDString("限乘人数", "VehicleImportHelper_39", "imc-sim-service")), isValidSuccess);

        }
        if (StringUtils.isNotBlank(json.getString("totalton"))) {
            // 吨位
            isValidSuccess = appendErrorMessage(index, logger,
                    VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalton"), ResManager.loadKDString("吨位", "VehicleImportHelper_40", "imc-sim-service")), isValidSuccess);

        }
        return isValidSuccess;
    }

    /**
     * Adds the marker "一车一票" to the remark once. For example, blank becomes the marker alone,
     * "abc" becomes the marker, a space, then "abc", and a remark that already contains the marker
     * is left unchanged.
     */
    private static void concatDefaultRemark(JSONObject json) {
        String remark = json.getString("remark");
        // String.valueOf turns a null remark into the text "null", which lacks the marker, so a
        // null remark falls through to the blank branch.
        if(!String.valueOf(remark).contains("一车一票")){
            if(StringUtils.isBlank(remark)){
                remark = "一车一票";
            }else{
                remark = "一车一票 "+remark;
            }
        }
        // The remark is written back even when unchanged, so a null value stays null only if the
        // marker test was skipped, which it never is.
        json.put("remark",remark);
    }

    /**
     * Rules for fully electronic vehicle invoices. As with used cars, every check sits inside the
     * ISSUE branch, so other sources pass through unchanged.
     */
    private static boolean checkAllEVehicle(ImportLogger logger, VehicleInvoiceCheckDTO totalCheckDto, boolean isValidSuccess, JSONObject json, int index, String buyerTaxNo, String totalAmountValidMessage) {
        if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
            concatDefaultRemark(json);
            isValidSuccess = appendErrorMessage(index, logger,
                    checkAccount(json.getString("account"), json.getString("salertaxno")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("producingarea"), 50, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("enginenum"), 50, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("vehicletype"), 20, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("producingname"), 100, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("uuid"), 40, ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin")), isValidSuccess);

            // These fields use the character-length variant, so their limit follows that helper's
            // counting rule rather than the plain length check.
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("certificatenum"), 30, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("importcertificate"), 30, ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("commodityinspectionnum"), 30, ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("totalton"), 10, ResManager.loadKDString("吨位", "VehicleInvoiceValidator_37", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("limitepeople"), 5, ResManager.loadKDString("限乘人数", "VehicleInvoiceValidator_38", "imc-sim-formplugin")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("overtaxcode"), 30, ResManager.loadKDString("完税凭证号码", "VehicleInvoiceValidator_40", "imc-sim-formplugin")), isValidSuccess);

            // Uses the two-argument pattern check with true, unlike the paper path, which uses the
            // one-argument form. A blank tax number is not checked.
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                //买方
                appendErrorMessage(index, logger, ResManager.loadKDString("纳税人识别号格式有误。", "VehicleImportHelper_24", "imc-sim-service"), isValidSuccess);

                isValidSuccess = false;
            }
            // 数电纸票的价税合计必须大于0
            if(InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(json.getString("invoicetype"))
                    && StringUtils.isBlank(totalAmountValidMessage)
                    && !BigDecimalUtil.greaterZero(new BigDecimal(json.getString("totalamount")))){
                appendErrorMessage(index, logger, ResManager.loadKDString("机动车销售统一发票（数电纸票）暂只支持开具蓝字发票", "VehicleInvoiceValidator_44", "imc-sim-formplugin")
                        , isValidSuccess);
                isValidSuccess = false;
            }
        }
        return isValidSuccess;
    }

    /**
     * A blank account means nothing to check and returns an empty string, which appendErrorMessage
     * treats as success. Otherwise AllEleAuthHelper's result is returned as the error text.
     */
    private static String checkAccount(String account, String taxNo) {
        if (StringUtils.isNotBlank(account)) {
            return AllEleAuthHelper.checkIssueAccount(taxNo, account);
        }
        return "";
    }

    /**
     * Keeps the tax-policy fields consistent with the rate. A non-zero rate may not claim
     * exemption, non-taxable or export refund. A zero rate without a policy is set to the ordinary
     * zero-rate label, and a zero rate with a policy must use one of those three labels.
     */
    private static boolean checkZZSTSGL(JSONObject json, ImportLogger logger, int index, boolean isValidSuccess) {
        String taxRate = json.getString("taxrate");
        String zzstsgl =json.getString("zzstsgl");
        String taxpremark =json.getString("taxpremark");

        // The comparison uses compareTo, so "0" and "0.00" both count as zero.
        if (!(BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0)) {
            if ("1".equals(taxpremark) &&  ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl))) {
                logger.log(index, ResManager.loadKDString("享受优惠内容不合法", "VehicleImportHelper_61", "imc-sim-service"));
                isValidSuccess = false;

            }
        } else {
            // Only taxpremark "0" gets the ordinary zero-rate label here. A blank taxpremark,
            // which checkCommonInfo defaults only after this method returns, falls to the next
            // branch and fails unless zzstsgl is one of the three labels.
            if ("0".equals(taxpremark)) {
                // The local variable is updated too, so the checks below see the new label and do
                // not treat it as a conflicting policy.
                zzstsgl = "普通零税率";
                json.put("zzstsgl", "普通零税率");
            } else if (!(("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl)))) {
                logger.log(index, ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种", "VehicleImportHelper_60", "imc-sim-service"));
                isValidSuccess = false;
            }
        }

        // 优惠政策
        if ("1".equals(taxpremark)) {
            // 优惠政策
            if (StringUtils.isBlank(zzstsgl)) {
                logger.log(index, ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空", "VehicleImportHelper_62", "imc-sim-service"));
                isValidSuccess = false;
            }

        } else {
            // Without a claimed policy and with a non-zero rate, the stored flags are reset to "0"
            // and an empty policy text.
            if (!(BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0)) {
                json.put("taxpremark", "0");
                json.put("zzstsgl", "");
            }
            // 不是普通零税率
            if ((StringUtils.isNotBlank(zzstsgl) && !"普通零税率".equals(zzstsgl))) {
                logger.log(index, ResManager.loadKDString("不享受优惠政策时，优惠政策内容必须为空", "VehicleImportHelper_63", "imc-sim-service"));
                isValidSuccess = false;
            }
        }
        return isValidSuccess;
    }


    /**
     * Logs and returns false only for a non-blank message; otherwise it returns the incoming flag.
     * Callers chain it so that any error keeps the row failed.
     */
    private static boolean appendErrorMessage(int rowIndex, ImportLogger logger, String errorMessage, boolean isSuccess) {
        if (StringUtils.isNotBlank(errorMessage)) {
            logger.log(rowIndex, errorMessage);
            return false;
        }
        return isSuccess;
    }

    /**
     * 校验合计金额、合计税额与价税合计，并根据价税合计设置开票类型
     */
    private static boolean checkAmount(JSONObject json, ImportLogger logger, int index, boolean isSuccess) {

        // The casts assume each value is stored as a String. Any blank among the four values
        // returns the flag unchanged and skips every amount rule.
        String totalTaxStr = (String) json.get("totaltax");
        String totalAmountStr = (String) json.get("totalamount");
        String invoiceAmountStr = (String) json.get("invoiceamount");
        String taxRate = (String) json.get("taxrate");
        if (StringUtils.isBlank(totalTaxStr) || StringUtils.isBlank(totalAmountStr) || StringUtils.isBlank(invoiceAmountStr) || StringUtils.isBlank(taxRate)) {
            return isSuccess;
        }
        // A non-numeric value throws NumberFormatException to the caller. checkUsedCarInvoice
        // catches it, and checkCommonInfo only calls this method after all three values passed the
        // numeric check.
        BigDecimal invoiceAmount = new BigDecimal(invoiceAmountStr);
        BigDecimal totalTax = new BigDecimal(totalTaxStr);
        BigDecimal totalAmount = new BigDecimal(totalAmountStr);

        // 校验金额 * 税率 = 合计税额（可接收0.06的尾差）
        String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);
        // Stores the converted rate in the row, so callers that read taxrate after this call see
        // the database form.
        json.put("taxrate", dbTaxRate);
        // Example: with a converted rate of 0.13 and an amount of 100.00, calTax is 13.00. An
        // imported tax of 13.05 differs by 0.05 and passes, while 13.07 differs by 0.07 and fails.
        BigDecimal calTax = invoiceAmount.multiply(new BigDecimal(dbTaxRate)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal taxDiff = calTax.subtract(totalTax).abs();
        if (taxDiff.compareTo(new BigDecimal("0.06")) > 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("“金额”乘以“税率”所得“税额”与导入“税额”的误差应小于等于税局可接受尾差0.06，请检查数据。", "VehicleImportHelper_0", "imc-sim-service")
                    , isSuccess);
        }
        BigDecimal addAll = invoiceAmount.add(totalTax);
        // A zero or negative total fails here. A zero total also fails the check at 615, so it
        // logs both messages.
        if (BigDecimal.ZERO.compareTo(totalAmount) >= 0) {
            isSuccess =  appendErrorMessage(index, logger, ResManager.loadKDString("价税合计必须大于0","VehicleImportHelper_1", "imc-sim-service")
                    , isSuccess);
        }
        // compareTo ignores scale, so an amount of 100 plus a tax of 13.00 matches a total of
        // 113.0. Any other difference, however small, fails.
        if (addAll.compareTo(totalAmount) != 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("合计金额加合计税额应等于价税合计。", "VehicleImportHelper_2", "imc-sim-service")
                    , isSuccess);
        }

        if (MathUtils.isNullOrZero(totalAmount)) {
            isSuccess = appendErrorMessage(index, logger
                    , ResManager.loadKDString("“价税合计”不能为0。", "VehicleImportHelper_3", "imc-sim-service")
                    , isSuccess);
        }

        if (MathUtils.isNullOrZero(invoiceAmount)) {
            isSuccess = appendErrorMessage(index, logger
                    , ResManager.loadKDString("“合计金额”不能为0。", "VehicleImportHelper_4", "imc-sim-service")
                    , isSuccess);
        }
        // Derives the issue type from the sign of the total, positive for blue and otherwise red,
        // and overwrites whatever issuetype the row held.
        String issueType = totalAmount.compareTo(BigDecimal.ZERO) > 0 ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode();
        json.put("issuetype", issueType);

        return isSuccess;
    }

    // 获取当前税号具备开具机能的设备号码
    public static Set<String> getJspSet(String epTaxNo, Set<String> jspEquipmentNos) {
        // A null set is replaced by a new one. A set passed in is filled in place and returned, so
        // repeated calls add to the same set.
        if (null == jspEquipmentNos) {
            jspEquipmentNos = new HashSet<>(4);
        }
        // Only equipment of type "2" registered under the given tax number is collected. Each
        // equipment number is added once, because the result is a set.
        QFilter filter = new QFilter("epinfo.number", QCP.equals, epTaxNo).and("equipmenttype", QCP.equals, "2");
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno", filter.toArray());
        for (DynamicObject equipment : dynamicObject) {
            jspEquipmentNos.add(equipment.getString("equipmentno"));
        }
        return jspEquipmentNos;
    }

    // 获取组织信息
    public static String getCurrentOrgTaxNo() {
        // 获取当前组织所绑定的税号
        long orgId = RequestContext.get().getOrgId();
        // Uses the organisation from the current request context and logs its id with the
        // serialised filter before loading it.
        QFilter[] filters = new QFilter("id", QCP.equals, orgId).toArray();
        LOGGER.info("currentorgid:" + orgId + "getCurrentOrgTaxNo" + SerializationUtils.toJsonString(filters));
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "epinfo", new QFilter("id", QCP.equals, RequestContext.get().getOrgId()).toArray());
        // An organisation with no record here cannot import, so an exception is thrown rather than
        // an empty tax number returned.
        if (array.length == 0) {
            throw new KDBizException(ResManager.loadKDString("当前组织未引入，请联系管理员引入该组织!", "VehicleImportHelper_5", "imc-sim-service"));
        }
        // 获取当前组织所绑定的税号
        DynamicObject epInfo = array[0].getDynamicObject("epinfo");
        // An organisation record with no linked enterprise info also throws, because the tax
        // number is read from that enterprise.
        if (null == epInfo) {
            throw new KDBizException(ResManager.loadKDString("当前组织为添加企业信息，请联系管理员添加企业信息。", "VehicleImportHelper_6", "imc-sim-service"));
        }
        // String.valueOf turns a null number into the text "null" rather than throwing.
        return String.valueOf(epInfo.get("number"));
    }
}
