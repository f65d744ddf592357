package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.file.fpy.enums.SpecialTypeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.MathUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds and saves red confirm bills from an original blue invoice, for both full and partial
 * red-offset cases.
 */
public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * @Description 根据发票生成红票确认单【根据原发票生成红票确认单】
     **/
    public static DynamicObject formatRedConfirm(String billNo, String orderNo, String redReason, DynamicObject invoice, String account) {
        if (invoice == null) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("“原发票”不存在。", "RedConfirmBillHelper_4", "imc-sim-service", new Object[0]));
        } else if (!InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("发票状态为“正常”才能提交红字确认单。", "RedConfirmBillHelper_5", "imc-sim-service", new Object[0]));
        } else if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("发票金额小于等于0，不能申请红字确认单。", "RedConfirmBillHelper_6", "imc-sim-service", new Object[0]));
        }
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // All invoice fields are copied first. The entry list is cleared and rebuilt below, so
        // none of the copied items survive.
        DynamicObjectUtil.copyDynamicObject(invoice, redConfirm);
        redConfirm.set("remark", null);
        redConfirm.set("issuetime", null);
        // account is never left null here, because a blank value becomes an empty string.
        if (StringUtils.isNotBlank(account)) {
            redConfirm.set("account", account);
        } else {
            redConfirm.set("account", "");
        }
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        items.clear();
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // When the original invoice numbers its lines from zero, originseq below is shifted by
        // one, so original seq 0 becomes 1.
        boolean startZero = checkOriginalInvoiceStartZero(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        for (int i = 0; i < invoiceItems.size(); i++) {
            DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
            String rowtype = invoiceItem.getString("rowtype");
            //过滤两条折扣行 合计为0的 标记为2的折扣行,仅保留一条红字金额为折扣金额的行,将折扣标记改为0
            if ("2".equals(rowtype)) {
                // A rowtype "2" line is read together with the row after it, taken as its discount
                // row. When the two amounts cancel, such as 100 and -100, both rows are dropped,
                // because the "1" row is skipped on its own turn below.
                DynamicObject discountItem = (DynamicObject) invoiceItems.get(i + 1);
                if (discountItem.getBigDecimal("amount").add(invoiceItem.getBigDecimal("amount")).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }
            //过滤标记为1的折扣行
            if ("1".equals(rowtype)) {
                // Rowtype "1" rows never become red lines themselves. When they don't cancel,
                // their amounts are folded into the preceding rowtype "2" line.
                continue;
            }
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItem, item);
            // seq follows the index in the original list, so skipped discount rows leave gaps.
            // With rows 0 and 1 as a kept "2"/"1" pair and row 2 a normal line, the seq values are
            // 1 and 3.
            item.set("seq", i + 1);
            item.set("originalinvoiceitemid", invoiceItem.get("id")); // 原发票明细id
            //负数单据的明细对应的原票序号，带零的发票对应的明细序号需加1 处理。
            item.set("originseq", startZero ? invoiceItem.getInt("seq") + 1 : invoiceItem.getInt("seq"));
            //红字数量 金额(不含税金额、税额、价税合计)都应该是负数
            item.set("num", item.getBigDecimal("num").negate());
            item.set("amount", item.getBigDecimal("amount").negate());
            item.set("tax", item.getBigDecimal("tax").negate());
            item.set("taxamount", item.getBigDecimal("taxamount").negate());
            // 红冲原因为04时，数量、单价置零
            if ("04".equals(redReason)) {
                item.set("num", BigDecimal.ZERO);
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }
            //如果标记为2的折扣行，则明细金额减去下一行的折扣额，标记改为0
            if ("2".equals(rowtype)) {
                // The merged line carries its discount itself, so it is marked as an ordinary row.
                item.set("rowtype", "0");
                DynamicObject discountItem = (DynamicObject) invoiceItems.get(i + 1);
                // Worked example: a blue line of 100 with a discount row of -10 becomes -100 after
                // negation, then -100 - (-10) = -90. The red line therefore carries the net amount
                // after discount, and tax and taxamount are netted the same way.
                item.set("amount", item.getBigDecimal("amount").subtract(discountItem.getBigDecimal("amount")));
                item.set("tax", item.getBigDecimal("tax").subtract(discountItem.getBigDecimal("tax")));
                item.set("taxamount", item.getBigDecimal("taxamount").subtract(discountItem.getBigDecimal("taxamount")));
                // 重新计算单价
                if (!MathUtils.isNullOrZero(item.getBigDecimal("num"))) {
                    // This runs only when num is non-zero. With red reason 04, num was already
                    // zeroed above, so prices stay zero. Amount and num are both negative here.
                    item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), item.getBigDecimal("num"), Boolean.TRUE));
                    item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), item.getBigDecimal("num"), Boolean.TRUE));
                }
            }
            // 全电选取的是过路过桥类型的发票，单据行需要生成过路过桥信息
            if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOLL.getCode().equals(invoice.getString("specialtype"))) {
                // For toll invoices this runs after the discount merge, so any unit prices
                // recalculated above are cleared again.
                item.set("specification", null);
                item.set("unit", null);
                item.set("taxunitprice", null);
                item.set("unitprice", null);
                item.set("num", null);
                item.set("vehplate", invoiceItem.getString("vehplate"));
                item.set("vehicletypecode", invoiceItem.getString("vehicletypecode"));
                item.set("vehicletypename", invoiceItem.getString("vehicletypename"));
                item.set("startdate", invoiceItem.getDate("startdate"));
                item.set("enddate", invoiceItem.getDate("enddate"));
            }
        }
        //生成红字发票都应该是负数
        redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());// 合计税额
        redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate()); //合计金额
        redConfirm.set("org", invoice.get("orgid")); // 数据所属组织=原发票的使用组织
        redConfirm.set("useorg", invoice.get("orgid")); //使用组织=原发票的使用组织
        redConfirm.set("createorg", invoice.get("orgid")); //创建组织=原发票的使用组织
        redConfirm.set("ctrlstrategy", "7"); // 控制策略
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode()); // 开票状态
        redConfirm.set("originalinvoiceno", invoice.get("invoiceno")); // 原发票号码
        redConfirm.set("originalinvoicecode", invoice.get("invoicecode")); // 原发票代码
        redConfirm.set("invoiceno", ""); // 红字发票号码置空
        redConfirm.set("originalissuetime", invoice.get("issuetime")); // 蓝票开票时间
        String originalInvoiceType = invoice.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType); // 原发票类型
        redConfirm.set("originalinvoiceamount", invoice.get("invoiceamount")); //带出原发票价税合计
        redConfirm.set("originaltotaltax", invoice.get("totaltax")); //带出原发票合计税额
        //蓝票类型转换为对应的全电票类型
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        if (StringUtils.isNotEmpty(orderNo)) {
            redConfirm.set("orderno", orderNo);
        }
        if (StringUtils.isNotEmpty(billNo)) {
            redConfirm.set("billno", billNo);
        }
        String specialtype = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(invoice.getString("specialtype"));
        redConfirm.set("specialtype", specialtype);
        redConfirm.set("systemsource", invoice.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // This uses the converted special type from above, not the raw value on the invoice.
        if (InvoiceSpecialType.isPurchaseType(specialtype)) {
            //收票方视角，申请方为进项抵扣不同意的购方
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            redConfirm.set("enteridentity", "1");
        } else {
            // 销方视角，红票申请方为销方
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
        }
        redConfirm.set("redreason", redReason);
        redConfirm.set("source", "4"); // 来源
        redConfirm.set("returnstatus", "2");
        // Status is derived from source, so source must be set before this line.
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId()); // 创建人
        if (null != invoice.getString("buyertelno")) {
            redConfirm.set("buyeraddr", invoice.getString("buyeraddr") + invoice.getString("buyertelno"));//购方地址
        }
        // 填充购销方信息
        setBuyerAndSalerInfo(redConfirm, invoice);
        return redConfirm;
    }

    /**
     * @Description 创建红字确认单
     **/
    public static DynamicObject createRedConfirmByBlue(BillVo bill, String orderNo, DynamicObject blueInvoiceObj, Boolean isPartRed, Boolean issueInvoice) {
        if (null == blueInvoiceObj) {
            String msg = ResManager.loadKDString("未查询到“原蓝票信息”。", "RedConfirmBillHelper_16", "imc-sim-service", new Object[0]);
            throw new MsgException(ErrorType.FAIL.getCode(), msg);
        }
        List<BillDetailVo> billDetailVos = bill.getBillDetail();
        // On the full-red path this map stays empty and is used only by the partial-red branch.
        Map<Integer, DynamicObject> invoiceDetailSeqMap = new HashMap<>(billDetailVos.size());
        String errmsg = ResManager.loadKDString("请先生成“红字确认单”，再将“红字确认单编号”关联填写到“开票申请单”后下推“开票”。", "RedConfirmBillHelper_9", "imc-sim-service", new Object[0]);
        if (!isPartRed) {
            //整票冲红，红票负数金额和蓝票金额不一致不让生成
            if (blueInvoiceObj.getBigDecimal("invoiceamount").compareTo(bill.getTotalAmount().abs()) != 0) {
                // The hint to generate the confirm bill first is kept only when the blue amount is
                // larger. For a blue amount of 100, a bill of -80 keeps the hint and a bill of
                // -120 drops it.
                if (blueInvoiceObj.getBigDecimal("invoiceamount").compareTo((bill.getTotalAmount()).abs()) < 0) {
                    errmsg = "";
                }
                throw new MsgException(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票金额不一致，单据金额[%1$s]，原蓝票金额[%2$s]。%3$s", "RedConfirmBillHelper_10", "imc-sim-service", new Object[0])
                                , bill.getTotalAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                                blueInvoiceObj.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP), errmsg));
            }
            // This is reached only when the totals matched, and the same rule applies to tax.
            if (blueInvoiceObj.getBigDecimal("totaltax").compareTo((bill.getTotalTaxAmount()).abs()) != 0) {
                if (blueInvoiceObj.getBigDecimal("totaltax").compareTo((bill.getTotalTaxAmount()).abs()) < 0) {
                    errmsg = "";
                }
                throw new MsgException(ErrorType.FAIL.getCode(),
                        String.format(ResManager.loadKDString("原蓝票生成红字确认单失败，单据金额与原蓝票税额不一致，单据税额[%1$s]，原蓝票税额[%2$s]。%3$s", "RedConfirmBillHelper_11", "imc-sim-service", new Object[0])
                                , bill.getTotalTaxAmount().setScale(2, BigDecimal.ROUND_HALF_UP),
                                blueInvoiceObj.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP), errmsg));
            }
        } else {
            //部分冲红，蓝票金额要大于单据金额
            invoiceDetailSeqMap = getInvoiceDetailSeqMap(blueInvoiceObj);
            StringBuilder errorBuilder = new StringBuilder();
            // Header and detail errors collect in one builder and are thrown together after the
            // loop, so every problem is reported at once.
            checkRedBlueHeader(bill, blueInvoiceObj, errorBuilder);
            for (BillDetailVo billDetailVo : billDetailVos) {
                Integer originalSeq = billDetailVo.getOriginalSeq();
                // A missing or non-positive original seq fails at once instead of being collected,
                // since no blue line could be looked up for it.
                if (null == originalSeq || originalSeq < 1) {
                    throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("部分红冲场景下，负数单据明细对应的“原蓝票序号”不能为空，且应从1开始，请检查。", "RedConfirmBillHelper_13", "imc-sim-service", new Object[0]));
                }
                // 判断明细金额是否超过原蓝票明细金额
                DynamicObject invoiceItem = invoiceDetailSeqMap.get(originalSeq);
                if (null == invoiceItem) {
                    //判断是否存在该蓝票明细
                    errorBuilder.append(ResManager.loadKDString("原蓝票不存在序号为“%s”的明细行。", "RedConfirmBillHelper_14", "imc-sim-service", new Object[]{originalSeq})).append("\n");
                } else {
                    //校验红蓝明细
                    checkRedBlueDetails(billDetailVo, invoiceItem, errorBuilder);
                    // Red amounts are compared by absolute value against the blue line. A blue
                    // line of 50 with a red line of -60 is rejected, and tax amount is checked the
                    // same way.
                    if (billDetailVo.getAmount().abs().compareTo(invoiceItem.getBigDecimal("amount")) > 0 || billDetailVo.getTaxAmount().abs().compareTo(invoiceItem.getBigDecimal("taxamount")) > 0) {
                        errorBuilder.append(ResManager.loadKDString("明细行%s的红冲金额大于原蓝票明细行金额，请检查。", "RedConfirmBillHelper_15", "imc-sim-service", new Object[]{originalSeq})).append("\n");
                    }
                }
            }
            if (errorBuilder.length() > 0) {
                throw new MsgException(ErrorType.FAIL.getCode(), errorBuilder.toString());
            }
        }
        // The default is written back onto the caller's bill, so the validation below never fails
        // for a blank reason.
        if (StringUtils.isBlank(bill.getRedReason())) {
            // 如果没有传输红冲原因，默认给一个
            bill.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        }
        if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(redConfirmBillRedReasonEnum -> redConfirmBillRedReasonEnum.getBillCode().equals(bill.getRedReason()))) {
            throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("红冲原因填写错误。", "RedConfirmBillHelper_12", "imc-sim-service", new Object[0]));
        }
        logger.info(String.format("红冲原因为：%s", bill.getRedReason()));
        DynamicObject redConfirmObj = null;
        //根据部分红冲还是整票冲红场景分别组装红字确认单
        if (isPartRed) {
            redConfirmObj = RedConfirmBillHelper.formatBillVoConfirm(bill, orderNo, blueInvoiceObj, invoiceDetailSeqMap);
        } else {
            // The full-red path receives the reason translated by getCodeByBillCode, while the
            // partial path reads it from the bill itself.
            redConfirmObj = RedConfirmBillHelper.formatRedConfirm(bill.getBillNo(), orderNo,
                    RedConfirmBillRedReasonEnum.getCodeByBillCode(bill.getRedReason()), blueInvoiceObj, bill.getAccount());
        }
        // 获取原发票关联的原始单据
        DynamicObject bill_inv_relation = BusinessDataServiceHelper.loadSingle("sim_bill_inv_relation", "sbillid", new QFilter("tbillid", "=", blueInvoiceObj.getPkValue()).toArray());
        if (bill_inv_relation != null) {
            //获取原始单据的购方红票邮箱 存储到红字确认单
            DynamicObject original_bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", "buyerredemail", new QFilter("id", "=", bill_inv_relation.get("sbillid")).toArray());
            if (original_bill != null) {
                redConfirmObj.set("buyerredemail", original_bill.getString("buyerredemail"));
            }
        }
        // 农副产品 申请方为进项抵扣不同意
        if (SpecialTypeEnum.PURCHASE_OF_AGRICULTURAL_PRODUCTS_02.getValue().equals(blueInvoiceObj.getString("specialtype"))) {
            redConfirmObj.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }
        // 保存红字确认单
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "sim_red_confirm_bill",
                new DynamicObject[]{redConfirmObj},
                null);
        // A failed save throws before any submit or delete is attempted.
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        // When an invoice is to be issued, the confirm bill is saved but not submitted here.
        if (!issueInvoice) {
            // 不需要开票，提交红字确认单，如果提交失败，则清除红字确认单数据
            ApiResult apiResult = submit(redConfirmObj);
            // A non-null result is treated as a failed submit. The bill saved above is deleted
            // before throwing, so a failed submit leaves no confirm bill behind.
            if (null != apiResult) {
                // 删除红字确认单
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"), new Object[]{redConfirmObj.getPkValue()});
                logger.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(apiResult)));
                throw new MsgException(apiResult.getErrorCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s。", "RedConfirmBillHelper_8", "imc-sim-service", new Object[0]), apiResult.getMessage()));
            }
        }
        return redConfirmObj;
    }
}
