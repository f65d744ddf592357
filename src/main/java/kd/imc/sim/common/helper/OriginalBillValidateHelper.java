/*
 * Checks invoicing input before it is stored or issued. Each method returns null when the input
 * passes, and otherwise returns an error for the first rule broken. Pushed original bills go
 * through dealValidateBillNewVoMethod, which runs two passes in order. The first checks presence
 * and length and queries sim_original_bill for duplicates. The second checks characters and relies
 * on the first having rejected bills with no detail lines. dealCheckBillVoMethod requires a merge
 * list to share one batch number and one merge rule, and the remaining public methods hold buyer
 * and seller name, taxpayer id, bank, account, address and telephone to fixed length limits, taken
 * from a bill, from an issue request or from separate quick-red arguments.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.InvoiceTypeNewEnum;
import kd.imc.bdm.common.dto.BillDetailNewVo;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 原始单校验类
 */
public class OriginalBillValidateHelper {

    /**
     * @param billNewVos :批量原始单信息.
     * @return ApiResult :返回结果
     * @Title :dealValidateBillNewVoMethod
     * @Description :校验推送的原始单
     */
    public static ApiResult dealValidateBillNewVoMethod(List<BillNewVo> billNewVos) {
        // The parameter pass must run first. It rejects any bill whose detail list is null or
        // empty, and the rule pass below iterates those lists without a null check.
        String errorMsg = dealCheckBillNewVoParamMethod(billNewVos);
        if (StringUtils.isNotBlank(errorMsg)) {
            // Both passes report failure with the same bill-push error code, so only the localized
            // message tells the caller which rule failed.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), errorMsg);
        }
        errorMsg = dealCheckBillMatchRuleMethod(billNewVos);
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), errorMsg);
        }
        // Null means every bill passed both passes; a non-null ApiResult is the rejection to hand
        // back.
        return null;
    }

    /**
     * @param billNewVos :批量原始单信息.
     * @return String :返回结果
     * @Title :dealCheckBillNewVoParamMethod
     * @Description :校验推送原始单方法
     */
    private static String dealCheckBillNewVoParamMethod(List<BillNewVo> billNewVos) {

        // Collects the batch number of each bill so that, after the loop, a push mixing batches
        // can be rejected. The initial capacity only sizes the set.
        Set<String> batchNoSet = new HashSet<>(8);
        // Checks run bill by bill in a fixed order and return on the first failure, so later bills
        // are not examined once an earlier one fails. A bill's duplicate lookup runs only after
        // its own batch and bill numbers have passed.
        for (BillNewVo billNewVo : billNewVos) {
            // API单推参数,非空校验
            String businessSystemCode = billNewVo.getBusinessSystemCode();
            // The source system code is optional: a blank value passes, but a given value must be
            // 2 to 50 characters long, so a one-character code is rejected.
            if (StringUtils.isNotBlank(businessSystemCode) && (businessSystemCode.length() < 2 || businessSystemCode.length() > 50)) {
                return ResManager.loadKDString("来源业务系统简称长度范围[2-50]个字符。", "OriginalBillValidateHelper_0", "imc-sim-service", new Object[0]);
            }
            String batchNo = billNewVo.getBatchNo();
            // Batch number and bill number are both required and capped at 50 characters, and
            // together they form the key of the duplicate lookup below.
            if (StringUtils.isBlank(batchNo)) {
                return ResManager.loadKDString("“批次号”不能为空。", "OriginalBillValidateHelper_1", "imc-sim-service", new Object[0]);
            }
            if (batchNo.length() > 50) {
                return ResManager.loadKDString("“批次号”字符长度应小于等于50。", "OriginalBillValidateHelper_2", "imc-sim-service", new Object[0]);
            }
            String billNo = billNewVo.getBillNo();
            if (StringUtils.isBlank(billNo)) {
                return ResManager.loadKDString("“单据编号”不能为空。", "OriginalBillValidateHelper_3", "imc-sim-service", new Object[0]);
            }
            if (billNo.length() > 50) {
                return ResManager.loadKDString("“单据编号”字符长度应小于等于50。", "OriginalBillValidateHelper_4", "imc-sim-service", new Object[0]);
            }

            // 推单时,如果当前批次号和订单号存在数据,则拦截.
            QFilter qFilter = new QFilter("batchbelong", "=", batchNo).and("billno", "=", billNo)
                    .and("validstate", "=", "2");
            // Without a source system code, the filter matches a stored bill from any source with
            // the same batch and bill number. With a code, only records of that source can
            // collide.
            if (StringUtils.isNotBlank(businessSystemCode)) {
                qFilter = qFilter.and("systemsource", "=", businessSystemCode);
            }
            // One store query is made per bill. Any stored record matching batch, bill number, the
            // fixed validstate value and, when given, the source rejects the push.
            DynamicObject originalBill = BusinessDataServiceHelper.loadSingle("sim_original_bill", qFilter.toArray());
            if (originalBill != null) {
                return String.format(ResManager.loadKDString("当前批次号“%1$s”下的订单号“%2$s”数据已存在。", "OriginalBillValidateHelper_5", "imc-sim-service", new Object[0]), batchNo,
                        billNo);
            }

            // Only the presence of the total amount is checked; its sign and its agreement with
            // the detail lines are not examined here.
            BigDecimal totalAmount = billNewVo.getTotalAmount();
            if (totalAmount == null) {
                return ResManager.loadKDString("单据“价税合计总金额”不能为空。", "OriginalBillValidateHelper_6", "imc-sim-service", new Object[0]);
            }

            // Zero is treated like a missing count. A negative count passes here but can never
            // equal the size of the non-empty detail list compared below.
            Integer totalRows = billNewVo.getTotalRows();
            if (totalRows == null || totalRows == 0) {
                return ResManager.loadKDString("单据“合计明细行数”不能为空。", "OriginalBillValidateHelper_7", "imc-sim-service", new Object[0]);
            }

            // 各种长度校验
            String applyOrgCode = billNewVo.getApplyOrgCode();
            // The remaining header fields are optional and checked only when non-blank:
            // organisation codes against 20 characters, telephones and account numbers against 30,
            // and the three person names against 10.
            if (StringUtils.isNotBlank(applyOrgCode) && applyOrgCode.length() > 20) {
                return ResManager.loadKDString("单据提交的“组织编码”字符长度应小于等于20。", "OriginalBillValidateHelper_8", "imc-sim-service", new Object[0]);
            }
            String invoiceOrgCode = billNewVo.getInvoiceOrgCode();
            if (StringUtils.isNotBlank(invoiceOrgCode) && invoiceOrgCode.length() > 20) {
                return ResManager.loadKDString("单据开票的“组织编码”字符长度应小于等于20。", "OriginalBillValidateHelper_9", "imc-sim-service", new Object[0]);
            }
            String sellerTelephone = billNewVo.getSellerTelephone();
            if (StringUtils.isNotBlank(sellerTelephone) && sellerTelephone.length() > 30) {
                return ResManager.loadKDString("销方“电话”字符长度应小于等于30。", "OriginalBillValidateHelper_10", "imc-sim-service", new Object[0]);
            }
            String sellerAccountNumber = billNewVo.getSellerAccountNumber();
            if (StringUtils.isNotBlank(sellerAccountNumber) && sellerAccountNumber.length() > 30) {
                return ResManager.loadKDString("销方“银行账号”字符长应度小于等于30。", "OriginalBillValidateHelper_11", "imc-sim-service", new Object[0]);
            }
            String buyerTelephone = billNewVo.getBuyerTelephone();
            if (StringUtils.isNotBlank(buyerTelephone) && buyerTelephone.length() > 30) {
                return ResManager.loadKDString("购买方“电话”字符长度应小于等于30。", "OriginalBillValidateHelper_12", "imc-sim-service", new Object[0]);
            }
            String buyerAccountNumber = billNewVo.getBuyerAccountNumber();
            if (StringUtils.isNotBlank(buyerAccountNumber) && buyerAccountNumber.length() > 30) {
                return ResManager.loadKDString("购买方“银行账号”字符长度应小于等于30。", "OriginalBillValidateHelper_13", "imc-sim-service", new Object[0]);
            }
            String issuer = billNewVo.getIssuer();
            if (StringUtils.isNotBlank(issuer) && issuer.length() > 10) {
                return ResManager.loadKDString("“开票人”字符长度应小于等于10。", "OriginalBillValidateHelper_14", "imc-sim-service", new Object[0]);
            }
            String cashier = billNewVo.getCashier();
            if (StringUtils.isNotBlank(cashier) && cashier.length() > 10) {
                return ResManager.loadKDString("“收款人”字符长度应小于等于10。", "OriginalBillValidateHelper_15", "imc-sim-service", new Object[0]);
            }
            String reviewer = billNewVo.getReviewer();
            if (StringUtils.isNotBlank(reviewer) && reviewer.length() > 10) {
                return ResManager.loadKDString("“复核人”字符长度应小于等于10。", "OriginalBillValidateHelper_16", "imc-sim-service", new Object[0]);
            }
            List<BillDetailNewVo> billDetailNewVoList = billNewVo.getBillLineDetail();
            // A bill must carry at least one detail line. This is the guarantee that lets the rule
            // pass iterate the list unguarded.
            if (billDetailNewVoList == null || billDetailNewVoList.isEmpty()) {
                return String.format(ResManager.loadKDString("当前订单号“%s”，不含有任何单据明细数据。", "OriginalBillValidateHelper_17", "imc-sim-service", new Object[0]),
                        billNo);
            }

            // totalRows is unboxed, so the declared count is compared by value; for example, a
            // totalRows of 3 with two detail lines is rejected.
            if (totalRows != billDetailNewVoList.size()) {
                return String.format(ResManager.loadKDString("当前订单号“%s”，合计明细行数与实际单据明细数量不一致，请检查。", "OriginalBillValidateHelper_18",
                        "imc-sim-service", new Object[0]), billNo);
            }

            // Every detail line is checked with the same early return, so the first bad line
            // rejects the whole push, and its message does not say which line failed.
            for (BillDetailNewVo billDetailNewVo : billDetailNewVoList) {

                // The line id must be non-blank before it is parsed below.
                String lineId = billDetailNewVo.getLineid();
                if (StringUtils.isBlank(lineId)) {
                    return ResManager.loadKDString("单据“明细”的“行号”不能为空。", "OriginalBillValidateHelper_19", "imc-sim-service", new Object[0]);
                }

                // The line number must parse as a decimal int; text such as "a1" does not parse and
                // is read as 0. A value outside 1..9999, for example 0 or 10000, is rejected below.
                int lineRow = NumberUtils.toInt(lineId, 0);
                if (lineRow < 1 || lineRow > 9999) {
                    return ResManager.loadKDString("单据明细的行号限制范围[1-9999]。", "OriginalBillValidateHelper_20", "imc-sim-service", new Object[0]);
                }

                // The business detail id is required and capped at 50 characters. Its allowed
                // characters are checked later, in the rule pass.
                String detailId = billDetailNewVo.getDetailId();
                if (StringUtils.isBlank(detailId)) {
                    return ResManager.loadKDString("业务系统“明细ID”不能为空。", "OriginalBillValidateHelper_21", "imc-sim-service", new Object[0]);
                }

                if (detailId.length() > 50) {
                    return ResManager.loadKDString("业务系统“明细ID值”字符长度应小于等于50。", "OriginalBillValidateHelper_22", "imc-sim-service", new Object[0]);
                }

                // A line property of 0 is treated as not supplied, so any nonzero value passes;
                // the permitted values themselves are not checked here.
                if (billDetailNewVo.getLineProperty() == 0) {
                    return ResManager.loadKDString("“行类型”不能为空。", "OriginalBillValidateHelper_23", "imc-sim-service", new Object[0]);
                }

            }

            // Only bills that passed every check reach this point, so the set holds the batch
            // numbers of fully checked bills.
            batchNoSet.add(batchNo);
        }
        // The first bill's batch quantity stands for the whole push, and quantities on later bills
        // are not read.
        Integer batchQuantity = billNewVos.get(0).getBatchQuantity();
        // More than one distinct batch number rejects the push outright. Otherwise a declared
        // quantity of zero or less is rejected.
        if (batchNoSet.size() > 1) {
            return ResManager.loadKDString("不能出现多个不同批次号订单。", "OriginalBillValidateHelper_24", "imc-sim-service", new Object[0]);
        } else if (batchNoSet.size() == 1 && batchQuantity != null && batchQuantity <= 0) {
            return ResManager.loadKDString("当前“批次号”下，“数量”应大于0。", "OriginalBillValidateHelper_35", "imc-sim-service", new Object[0]);
        }
        // A positive declared quantity must equal the number of bills sent; for example, a
        // quantity of 3 with two bills is rejected. A null quantity skips the count check.
        if (batchQuantity != null && batchQuantity > 0 && batchQuantity != billNewVos.size()) {
            return ResManager.loadKDString("同一批次号，单据数量不一致。", "OriginalBillValidateHelper_25", "imc-sim-service", new Object[0]);
        }
        // Null means the presence, length, duplicate and count checks all passed for every bill.
        return null;
    }

    /**
     * @param bills :批量原始单信息.
     * @return String :返回结果
     * @Title :dealCheckBillVoMethod
     * @Description :校验合并
     */
    public static String dealCheckBillVoMethod(List<BillVo> bills) {
        // Unlike the push checks, a blank batch number is skipped rather than rejected, so bills
        // without a batch can sit alongside bills of one batch number.
        Set<String> batchNoSet = new HashSet<>(8);
        Set<Integer> autoMergeSet = new HashSet<>(8);
        for (BillVo billVo : bills) {
            String batchNo = billVo.getBatchNo();
            if (StringUtils.isNotBlank(batchNo)) {
                batchNoSet.add(batchNo);
            }
            // The merge setting is read as an int, so every bill adds a value, and two bills with
            // different settings make the set grow past one.
            int autoMerge = billVo.getAutoMerge();
            autoMergeSet.add(autoMerge);
        }
        String errorMsg = null;
        if (batchNoSet.size() > 1) {
            errorMsg = ResManager.loadKDString("不能出现多个不同批次号订单。", "OriginalBillValidateHelper_24", "imc-sim-service", new Object[0]);
        }
        // Both checks always run, and when both fail the merge-rule message is returned because it
        // is assigned last.
        if (autoMergeSet.size() > 1) {
            errorMsg = ResManager.loadKDString("不能出现多种“合并规则”。", "OriginalBillValidateHelper_34", "imc-sim-service", new Object[0]);
        }
        // Null means the list can be handled as one batch under one merge rule; an empty list also
        // returns null.
        return errorMsg;
    }

    /**
     * @param billNewVos :批量原始单信息.
     * @return String :返回结果
     * @Title :dealCheckBillMatchRuleMethod
     * @Description :校验原始单字段是否符合规则
     */
    private static String dealCheckBillMatchRuleMethod(List<BillNewVo> billNewVos) {

        // This pass checks characters only. Presence and length were settled by the parameter
        // pass, and blank optional fields pass through checkIsMatchRule.
        for (BillNewVo billNewVo : billNewVos) {

            String businessSystemCode = billNewVo.getBusinessSystemCode();
            // Identifiers may contain only ASCII letters, digits, underscore and hyphen; for
            // example, a batch number containing a space or a dot fails the pattern.
            boolean flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", businessSystemCode);
            if (!flag) {
                return ResManager.loadKDString("“来源业务系统”不符合规则。", "OriginalBillValidateHelper_26", "imc-sim-service", new Object[0]);
            }
            String batchNo = billNewVo.getBatchNo();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", batchNo);
            if (!flag) {
                return ResManager.loadKDString("“批次号”不符合规则。", "OriginalBillValidateHelper_27", "imc-sim-service", new Object[0]);
            }
            String billNo = billNewVo.getBillNo();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", billNo);
            if (!flag) {
                return ResManager.loadKDString("“单据编号”不符合规则。", "OriginalBillValidateHelper_28", "imc-sim-service", new Object[0]);
            }
            // The contract number is checked only for its characters; the parameter pass gives it
            // no presence or length check.
            String contractNo = billNewVo.getContractNo();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", contractNo);
            if (!flag) {
                return ResManager.loadKDString("单据对应“合同编号”不符合规则。", "OriginalBillValidateHelper_29", "imc-sim-service", new Object[0]);
            }
            String applyOrgCode = billNewVo.getApplyOrgCode();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", applyOrgCode);
            if (!flag) {
                return ResManager.loadKDString("单据提交的“组织编码”不符合规则。", "OriginalBillValidateHelper_30", "imc-sim-service", new Object[0]);
            }
            String invoiceOrgCode = billNewVo.getInvoiceOrgCode();
            flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", invoiceOrgCode);
            if (!flag) {
                return ResManager.loadKDString("单据开票的“组织编码”不符合规则。", "OriginalBillValidateHelper_31", "imc-sim-service", new Object[0]);
            }
            String invoiceType = billNewVo.getInvoiceType();
            // A blank invoice type is replaced by a fixed default code before the lookup, so
            // omitting the type passes whenever the enum accepts that default.
            if (StringUtils.isBlank(invoiceType)) {
                invoiceType = "A01";
            }
            flag = InvoiceTypeNewEnum.checkIsMatchInvoiceType(invoiceType);
            if (!flag) {
                return ResManager.loadKDString("“发票类型”参数未匹配到。", "OriginalBillValidateHelper_32", "imc-sim-service", new Object[0]);
            }
            List<BillDetailNewVo> billDetailNewVoList = billNewVo.getBillLineDetail();
            // Iterated without a null check, relying on the parameter pass having rejected bills
            // with no detail lines.
            for (BillDetailNewVo billDetailNewVo : billDetailNewVoList) {
                String detailId = billDetailNewVo.getDetailId();
                flag = checkIsMatchRule("^[a-zA-Z0-9_-]+$", detailId);
                if (!flag) {
                    return ResManager.loadKDString("业务系统“明细ID”不符合规则。", "OriginalBillValidateHelper_33", "imc-sim-service", new Object[0]);
                }
            }
        }
        // Null means every identifier and the invoice type matched their rules.
        return null;
    }

    /**
     * @param regex :规则
     * @param text  :校验文本
     * @return boolean :返回结果
     * @Title :checkIsMatchRule
     * @Description :校验文本字符是否匹配规则
     */
    private static boolean checkIsMatchRule(String regex, String text) {
        // Blank text counts as a match, which is how optional fields pass; a blank pattern
        // likewise accepts any text.
        if (StringUtils.isBlank(text) || StringUtils.isBlank(regex)) {
            return true;
        }
        // The pattern is compiled on each call, and matches() requires the whole text to match, so
        // a valid prefix followed by one bad character still fails.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * @Title : dealValidateBuyerSellerInfo
     * @Description : 校验上传购销方信息是否超过数据库长度
     */
    public static ApiResult dealValidateBuyerSellerInfo(BillVo bill) {
        // Bills whose type InvoiceType.checkIsTaxInvoice accepts skip every length check and pass
        // at once. Other types are checked field by field, returning on the first field over its
        // limit.
        String invoiceType = bill.getInvoiceType();
        if (InvoiceType.checkIsTaxInvoice(invoiceType)) {
            return null;
        }
        //购方信息
        String buyerName = bill.getBuyerName();
        // Limits for both parties: name 100, taxpayer id 20, bank name 100, account number 50,
        // address 100 and telephone 20 characters. Each field is checked only when non-blank.
        if (StringUtils.isNotBlank(buyerName)) {
            if (buyerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
            }
        }
        String buyerTaxNo = bill.getBuyerTaxpayerId();
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            if (buyerTaxNo.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
            }
        }
        String buyerBankAndAccount = bill.getBuyerBankAndAccount();
        if (StringUtils.isNotBlank(buyerBankAndAccount)) {
            // The combined bank-and-account text is split by AddressSplitHelper into bank name as
            // key and account number as value. Each part is held to its own limit, so a long
            // combined string passes if each half fits.
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(buyerBankAndAccount);
            String buyerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerBankName)) {
                if (buyerBankName.length() > 100) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getMsg());
                }
            }
            String buyerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerBankNo)) {
                if (buyerBankNo.length() > 50) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
                }
            }
        }
        String buyerAddressAndTel = bill.getBuyerAddressAndTel();
        if (StringUtils.isNotBlank(buyerAddressAndTel)) {
            // Address and telephone arrive as one string and are split the same way, with the
            // address as key and the telephone as value.
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(buyerAddressAndTel);
            String buyerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(buyerAddress)) {
                if (buyerAddress.length() > 100) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getMsg());
                }
            }
            String buyerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(buyerTel)) {
                if (buyerTel.length() > 20) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getMsg());
                }
            }
        }
        //销方信息
        String sellerName = bill.getSellerName();
        // Seller fields are reached only after every buyer field has passed, and use the same
        // limits with the seller error codes.
        if (StringUtils.isNotBlank(sellerName)) {
            if (sellerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getMsg());
            }
        }
        String sellerTaxNo = bill.getSellerTaxpayerId();
        if (StringUtils.isNotBlank(sellerTaxNo)) {
            if (sellerTaxNo.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getMsg());
            }
        }
        String sellerBankAndAccount = bill.getSellerBankAndAccount();
        if (StringUtils.isNotBlank(sellerBankAndAccount)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitBankAndName(sellerBankAndAccount);
            String sellerBankName = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerBankName)) {
                if (sellerBankName.length() > 100) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getMsg());
                }
            }
            String sellerBankNo = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerBankNo)) {
                if (sellerBankNo.length() > 50) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getMsg());
                }
            }
        }
        String sellerAddressAndTel = bill.getSellerAddressAndTel();
        if (StringUtils.isNotBlank(sellerAddressAndTel)) {
            Pair<String, String> pairMap = AddressSplitHelper.splitAddressAndTel(sellerAddressAndTel);
            String sellerAddress = pairMap.getKey();
            if (StringUtils.isNotBlank(sellerAddress)) {
                if (sellerAddress.length() > 100) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getMsg());
                }
            }
            String sellerTel = pairMap.getValue();
            if (StringUtils.isNotBlank(sellerTel)) {
                if (sellerTel.length() > 20) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getMsg());
                }
            }
        }
        // Null means every present buyer and seller field fits its limit.
        return null;
    }

    /**
     * @Title : dealCheckBuyerInfoByIssueInvoice
     * @Description : 校验开票购方信息是否超过数据库长度
     */
    public static ApiResult dealCheckBuyerInfoByIssueInvoice(AllEInvoiceRequestDTO invoiceDTO) {
        // The request type must be one of the two fixed codes in the set. Any other value,
        // including null, which the Guava set never contains, is rejected before any field is
        // read.
        String invoiceType = invoiceDTO.getInvoiceType();
        ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01", "02");
        if (!invoiceTypeSet.contains(invoiceType)) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
        }
        String buyerName = invoiceDTO.getBuyerName();
        if (StringUtils.isNotBlank(buyerName)) {
            if (buyerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
            }
        }
        String buyerTaxNo = invoiceDTO.getBuyerTaxpayerId();
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            if (buyerTaxNo.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
            }
        }
        // Here bank name, account, address and telephone arrive as separate fields, so no
        // splitting is needed, and the limits match those used for bills.
        String buyerBankName = invoiceDTO.getBuyerBank();
        if (StringUtils.isNotBlank(buyerBankName)) {
            if (buyerBankName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getMsg());
            }
        }
        String buyerBankAccount = invoiceDTO.getBuyerBankAccount();
        if (StringUtils.isNotBlank(buyerBankAccount)) {
            if (buyerBankAccount.length() > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
            }
        }
        String buyerAddress = invoiceDTO.getBuyerAddress();
        if (StringUtils.isNotBlank(buyerAddress)) {
            if (buyerAddress.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getMsg());
            }
        }
        String buyerTel = invoiceDTO.getBuyerTel();
        if (StringUtils.isNotBlank(buyerTel)) {
            if (buyerTel.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getMsg());
            }
        }
        String buyerRecipientMail = invoiceDTO.getBuyerRecipientMail();
        // The email check runs last, only after every length check has passed, and its failure is
        // reported with the generic error code and the service's own message.
        String erorMsg = checkBuyerEmail(buyerRecipientMail);
        if (StringUtils.isNotBlank(erorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), erorMsg);
        }
        return null;
    }

    //校验邮箱
    private static String checkBuyerEmail(String buyerRecipientMail) {
        // InvoiceCheckService signals a rejected address by throwing MsgException, which is turned
        // into a returned message so the caller can wrap it in an ApiResult.
        try {
            InvoiceCheckService.checkBuyerEmail(buyerRecipientMail);
        } catch (MsgException e) {
            // The party word in the service's message is swapped so the text refers to the invoice
            // recipient instead of the buyer.
            return e.getErrorMsg().replace("购买方", "收票");
        }
        // Null means the service raised no MsgException for the address.
        return null;
    }


    /**
     * @Title : dealCheckSellerInfoByIssueInvoice
     * @Description : 校验开票销方信息是否超过数据库长度
     */
    public static ApiResult dealCheckSellerInfoByIssueInvoice(AllEInvoiceRequestDTO invoiceDTO) {
        // Repeats the buyer check's type gate, so the seller check rejects other types even when
        // it is called on its own.
        String invoiceType = invoiceDTO.getInvoiceType();
        ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01", "02");
        if (!invoiceTypeSet.contains(invoiceType)) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
        }
        String sellerName = invoiceDTO.getSellerName();
        if (StringUtils.isNotBlank(sellerName)) {
            if (sellerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getMsg());
            }
        }
        String sellerTaxNo = invoiceDTO.getSellerTaxpayerId();
        if (StringUtils.isNotBlank(sellerTaxNo)) {
            if (sellerTaxNo.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getMsg());
            }
        }
        String sellerBankName = invoiceDTO.getSellerBank();
        if (StringUtils.isNotBlank(sellerBankName)) {
            if (sellerBankName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getMsg());
            }
        }
        String sellerBankAccount = invoiceDTO.getSellerBankAccount();
        if (StringUtils.isNotBlank(sellerBankAccount)) {
            if (sellerBankAccount.length() > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getMsg());
            }
        }
        String sellerAddress = invoiceDTO.getSellerAddress();
        if (StringUtils.isNotBlank(sellerAddress)) {
            if (sellerAddress.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getMsg());
            }
        }
        String sellerTel = invoiceDTO.getSellerTel();
        if (StringUtils.isNotBlank(sellerTel)) {
            if (sellerTel.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getMsg());
            }
        }
        // Unlike the buyer check, no email or other format check follows the length checks.
        return null;
    }

    /**
     * @Title : dealCheckBuyerInfoByQuickRed
     * @Description : 校验快速红冲购方信息是否超过数据库长度
     */
    public static ApiResult dealCheckBuyerInfoByQuickRed(String buyerName, String buyerTaxpayerId, String buyerBank, String buyerBankAccount, String buyerTel,
                                                         String buyerAddress) {
        // Arguments are checked in a fixed order: name, taxpayer id, bank, account, address, then
        // telephone. The first field over its limit decides the error returned.
        if (StringUtils.isNotBlank(buyerName)) {
            if (buyerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(buyerTaxpayerId)) {
            if (buyerTaxpayerId.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(buyerBank)) {
            if (buyerBank.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTNAME_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(buyerBankAccount)) {
            if (buyerBankAccount.length() > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
            }
        }
        // Address is checked before telephone even though telephone comes first in the parameter
        // list, so when both are too long the address error is returned.
        if (StringUtils.isNotBlank(buyerAddress)) {
            if (buyerAddress.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(buyerTel)) {
            if (buyerTel.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERTEL_CHECK.getMsg());
            }
        }
        // Null means every non-blank argument fits its limit, and arguments that are all blank
        // pass.
        return null;
    }

    /**
     * @Title : dealCheckSellerInfoByQuickRed
     * @Description : 校验快速红冲销方信息是否超过数据库长度
     */
    public static ApiResult dealCheckSellerInfoByQuickRed(String sellerName, String sellerTaxpayerId, String sellerBank, String sellerBankAccount, String sellerTel,
                                                         String sellerAddress) {
        // Mirrors the buyer check with seller error codes and the same limits, including checking
        // address before telephone despite the parameter order.
        if (StringUtils.isNotBlank(sellerName)) {
            if (sellerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(sellerTaxpayerId)) {
            if (sellerTaxpayerId.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERID_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(sellerBank)) {
            if (sellerBank.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNTNAME_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(sellerBankAccount)) {
            if (sellerBankAccount.length() > 50) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERACCOUNT_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(sellerAddress)) {
            if (sellerAddress.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS_CHECK.getMsg());
            }
        }
        if (StringUtils.isNotBlank(sellerTel)) {
            if (sellerTel.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERTEL_CHECK.getMsg());
            }
        }
        // Null means every non-blank seller argument fits its limit.
        return null;
    }
}
