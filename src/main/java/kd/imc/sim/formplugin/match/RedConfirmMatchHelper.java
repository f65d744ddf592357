/*
 * matchRedConfirm runs through the match bills in list order. For each bill not yet matched,
 * findRedConfirm turns its identifying fields into a query and returns the first candidate that
 * passes isAmountMatch and was not taken earlier in the same call, and writeMatchResult fills the
 * result fields in memory. usedRedConfirmIds is the state shared across bills: occupystatus in the
 * database is only updated once at the end, so without the set two bills in one batch could take
 * the same confirmation. The match bills themselves are not saved here.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 负数匹配单自动匹配红字确认单。
 * 可匹配的红字确认单：销方税号相同，购方税号相同（匹配单有购方税号时），确认状态为有效（01-04），未被占用；
 * 匹配单指定了红字确认单编号（infocode）时只匹配该确认单，指定了原蓝票时只匹配该蓝票的确认单，
 * 有红冲原因时红冲原因须一致；价税合计须相等，金额、税额按开票参数“负数单据税额容差”（negativebilldiff）比较：
 * 容差为0时金额、税额须相等，否则税额差不超过容差。
 * 匹配成功的匹配单按“自动匹配红字确认单”（matchtarget 1、matchtype 1）写入匹配结果，红字确认单置为已占用；
 * 未匹配到的匹配单不做修改
 */
public class RedConfirmMatchHelper {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmMatchHelper.class);

    private static final String RED_CONFIRM = "sim_red_confirm_bill";

    /**
     * 有效（未作废）的确认状态
     */
    private static final String[] VALID_CONFIRM_STATUS = {"01", "02", "03", "04"};

    private static final String RED_CONFIRM_FIELDS = String.join(",", "id", "number", "salertaxno", "buyertaxno",
            "originalinvoicecode", "originalinvoiceno", "redreason", "confirmstatus", "occupystatus", "invoiceamount",
            "totaltax", "totalamount");

    /**
     * 匹配红字确认单，结果写回匹配单（未保存）
     *
     * @param matchBills 待匹配的匹配单
     */
    public void matchRedConfirm(List<DynamicObject> matchBills) {
        if (CollectionUtils.isEmpty(matchBills)) {
            return;
        }
        // 本次已匹配的红字确认单，不再匹配给其他匹配单
        Set<Long> usedRedConfirmIds = new HashSet<>(matchBills.size());
        // List order decides conflicts: an earlier bill takes a confirmation that a later bill
        // would also have fit.
        for (DynamicObject matchBill : matchBills) {
            // Bills already matched are skipped, so a re-run neither re-matches them nor occupies
            // another confirmation.
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                continue;
            }
            DynamicObject redConfirm = findRedConfirm(matchBill, usedRedConfirmIds);
            if (redConfirm == null) {
                LOGGER.info(String.format("匹配单%s未匹配到红字确认单", matchBill.getString("billno")));
                continue;
            }
            usedRedConfirmIds.add(redConfirm.getLong("id"));
            writeMatchResult(matchBill, redConfirm);
        }
        if (!usedRedConfirmIds.isEmpty()) {
            // One batched update flags every confirmation chosen in this call as occupied ("1"),
            // which also keeps them out of later queries through the occupystatus filter; no call
            // is made when none matched.
            new MinusBillMatchHelper().updateInvoiceOccupyStatus(usedRedConfirmIds, "1", RED_CONFIRM);
        }
    }

    private DynamicObject findRedConfirm(DynamicObject matchBill, Set<Long> usedRedConfirmIds) {
        String salerTaxNo = matchBill.getString("salertaxno");
        // Without a seller tax number there is nothing to query and the bill counts as unmatched.
        if (StringUtils.isBlank(salerTaxNo)) {
            return null;
        }
        QFilter filter = new QFilter("salertaxno", "=", salerTaxNo)
                .and("confirmstatus", "in", VALID_CONFIRM_STATUS)
                .and("occupystatus", "!=", "1");
        String buyerTaxNo = matchBill.getString("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            filter.and("buyertaxno", "=", buyerTaxNo);
        }
        String infoCode = matchBill.getString("infocode");
        if (StringUtils.isNotBlank(infoCode)) {
            filter.and("number", "=", infoCode);
        }
        String blueInvoiceNo = matchBill.getString("blueinvoiceno");
        // The blue invoice code narrows the search only together with a number; a code without a
        // number is ignored.
        if (StringUtils.isNotBlank(blueInvoiceNo)) {
            filter.and("originalinvoiceno", "=", blueInvoiceNo);
            String blueInvoiceCode = matchBill.getString("blueinvoicecode");
            if (StringUtils.isNotBlank(blueInvoiceCode)) {
                filter.and("originalinvoicecode", "=", blueInvoiceCode);
            }
        }
        String redReason = matchBill.getString("redreason");
        if (StringUtils.isNotBlank(redReason)) {
            // The bill's red reason is converted to the confirmation's own code; when no code
            // maps, the reason filter is dropped instead of blocking the match.
            String redReasonCode = RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason);
            if (StringUtils.isNotBlank(redReasonCode)) {
                filter.and("redreason", "=", redReasonCode);
            }
        }
        // Ordered by id, so among equal fits the confirmation with the lowest id is taken.
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load(RED_CONFIRM, RED_CONFIRM_FIELDS, filter.toArray(), "id");
        if (redConfirms == null || redConfirms.length == 0) {
            return null;
        }
        // The tolerance is read from the bill's organization, only after candidates have been
        // found.
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(
                DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")), "negativebilldiff");
        for (DynamicObject redConfirm : redConfirms) {
            if (!usedRedConfirmIds.contains(redConfirm.getLong("id")) && isAmountMatch(matchBill, redConfirm, negativeBillDiff)) {
                return redConfirm;
            }
        }
        return null;
    }

    /**
     * 价税合计须相等；容差为0时金额、税额须相等，否则税额差（绝对值）不超过容差
     */
    private boolean isAmountMatch(DynamicObject matchBill, DynamicObject redConfirm, BigDecimal negativeBillDiff) {
        // Both sides are rounded to two places half up and null counts as zero, so 100.005 and
        // 100.01 compare equal.
        BigDecimal applyTotalAmount = scale(matchBill.getBigDecimal("applytotalamount"));
        if (applyTotalAmount.compareTo(scale(redConfirm.getBigDecimal("totalamount"))) != 0) {
            return false;
        }
        BigDecimal applyTax = scale(matchBill.getBigDecimal("applytax"));
        BigDecimal redConfirmTax = scale(redConfirm.getBigDecimal("totaltax"));
        if (MathUtils.isZero(negativeBillDiff)) {
            return applyTax.compareTo(redConfirmTax) == 0
                    && scale(matchBill.getBigDecimal("applyamount")).compareTo(scale(redConfirm.getBigDecimal("invoiceamount"))) == 0;
        }
        // Signs are dropped before comparing: tax -13.00 against -12.98 differs by 0.02, which
        // passes a tolerance of 0.06 or -0.06, since the tolerance is taken as absolute too.
        BigDecimal taxDiff = redConfirmTax.abs().subtract(applyTax.abs()).abs();
        return negativeBillDiff.abs().compareTo(taxDiff) >= 0;
    }

    private BigDecimal scale(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 写入匹配结果：每行明细匹配成功并关联该红字确认单，匹配金额取红字确认单
     */
    private void writeMatchResult(DynamicObject matchBill, DynamicObject redConfirm) {
        matchBill.set("matchtarget", "1");
        matchBill.set("matchtype", "1");
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchinvoicenum", 1);
        matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        List<DynamicObject> itemList = new ArrayList<>(items);
        for (DynamicObject item : itemList) {
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            DynamicObjectCollection redConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            // Earlier confirmation links on the item are cleared, leaving exactly one row pointing
            // at this confirmation.
            redConfirmItems.clear();
            DynamicObject redConfirmItem = redConfirmItems.addNew();
            redConfirmItem.set("confirminfocode", redConfirm.getString("number"));
            redConfirmItem.set("redconfirmpk", redConfirm.getPkValue());
            redConfirmItem.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
            redConfirmItem.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
        }
        // The matched figures come from the confirmation, so under a tolerance the matched tax can
        // differ from the bill's applied tax by up to that tolerance.
        matchBill.set("matchamount", redConfirm.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", redConfirm.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", redConfirm.getBigDecimal("totalamount"));
    }
}
