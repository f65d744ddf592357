/*
 * Validates a merged invoice-application bill and, where the merge rule permits, offsets its
 * negative, positive or zero rows against other rows. checkMergeAmount is the main path: it checks
 * the bill total and the discount-row layout, then checks row signs. When offsetting is needed, it
 * loops over BillNegativeOffsetMethod until no more source bills are removed, then recalculates
 * quantities from unit prices. It mutates the passed bill and relation list in place. The other
 * static checks cover partly applied source bills, tax deviation, single-row deduction bills and
 * discount-row layout, and each is called on its own.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class BillCheckMethod {

    /**
     * Delegates with positiveIssue false, so offsetting works directly on the caller's bill and
     * relation list rather than on copies.
     */
    public static List<MergeRemoveBillDTO> checkMergeAmount(DynamicObject bill, List<BillRelationDTO> billRelationDTOList, Map<Long, DynamicObject> sBillMap, DynamicObject rule, boolean autoMerge) {
        return checkMergeAmount(bill, billRelationDTOList, sBillMap, rule, autoMerge, false);
    }


    /**
     * Returns the source bills removed while offsetting, or an empty list when no row needed it,
     * and throws KDBizException on the first failed rule. When offsetting runs, the bill's items
     * and quantities and billRelationDTOList are modified in place.
     */
    public static List<MergeRemoveBillDTO> checkMergeAmount(DynamicObject bill, List<BillRelationDTO> billRelationDTOList, Map<Long, DynamicObject> sBillMap, DynamicObject rule, boolean autoMerge, boolean positiveIssue) {
        BigDecimal totalamount = bill.getBigDecimal("totalamount");
        // compareTo ignores scale, so a total of 0.00 is rejected as well as 0.
        if (totalamount.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并之后“单据总金额”不能为0，开票申请单编号“%s”，请重新调整需要合并的单据。", "BillCheckMethod_0", "imc-sim-service", new Object[0]),
                        bill.getString("billno")));
        }

        // 含有负数行可合并解决
        boolean containNegativeRowMerge = false;
        // Offsetting is allowed only when the rule enables negative-row merging and either the
        // merge is automatic or the rule's nomergeoffset flag is set.
        boolean negativeRowMerge = ItemMerge2OneHelper.isNegativeRowMerge(rule) && (autoMerge || rule.getBoolean("nomergeoffset"));
        // Special type E06 turns offsetting off, so any sign-mismatched or zero-amount row below
        // will throw instead.
        if ("E06".equals(bill.getString("specialtype"))) {
            negativeRowMerge = false;
        }
        BigDecimal originAmount = bill.getBigDecimal("totalamount");
        DynamicObjectCollection detailEntity = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < detailEntity.size(); i++) {
            DynamicObject row = detailEntity.get(i);
            // Rows of type "2" go on to the sign checks, rows of type "1" get the discount checks
            // and then continue, and every other row type is skipped.
            if (!"2".equals(row.getString("rowtype"))) {
                if (!"1".equals(row.getString("rowtype"))) {
                    continue;
                }

                if (originAmount.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，负数单据不允许有折扣行,开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                                "BillCheckMethod_4", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }

                // Guards the read of row i - 1 below; here a leading discount row is an error,
                // whereas checkDiscount just skips it.
                if (i == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，第一行不能为折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                            "BillCheckMethod_8", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }

                DynamicObject preRow = detailEntity.get(i - 1);
                if ("1".equals(preRow.getString("rowtype"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，折扣行上一行不能为折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                            "BillCheckMethod_5", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }

                // A discount row must produce the same merge key as the row directly above it, so
                // it belongs to the goods row it discounts.
                String key = BillMergeMethod.getMergeBillDetailKey(row, null, rule, true);
                String preKey = BillMergeMethod.getMergeBillDetailKey(preRow, null, rule, true);
                if (!key.equals(preKey)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，折扣行上一行不为该行的被折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                            "BillCheckMethod_10", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }

                // Compares amounts without tax, i.e. remainvalidamount minus remainvalidtax. For
                // example, a goods row of 113 with tax 13 gives 100, and a discount of -56.5 with
                // tax -6.5 gives -50; since |-50| is at most 100, the check passes.
                BigDecimal oriPreAmount = preRow.getBigDecimal("remainvalidamount").subtract(preRow.getBigDecimal("remainvalidtax"));
                BigDecimal oriRowAmount = row.getBigDecimal("remainvalidamount").subtract(row.getBigDecimal("remainvalidtax"));

                if (oriPreAmount.compareTo(oriRowAmount.abs()) < 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，折扣行金额绝对值不能大于被折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                            "BillCheckMethod_6", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }

                BigDecimal preEntryTax = preRow.getBigDecimal("remainvalidtax");
                BigDecimal entryTax = row.getBigDecimal("remainvalidtax");
                // With the same figures, the goods tax of 13 is at least |-6.5|, so the check
                // passes.
                if (preEntryTax.compareTo(entryTax.abs()) < 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，折扣行税额绝对值不能大于被折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                            "BillCheckMethod_7", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }
                continue;
            }

            // 正数单据中仍有负数明细，未按规则允许负数行合并时报错
            if (originAmount.compareTo(BigDecimal.ZERO) > 0
                    && row.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) < 0) {
                // A negative row in a positive bill is only tolerated when offsetting is allowed,
                // and it marks the bill for the offset loop below.
                if (!negativeRowMerge) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败。负数商品无法被完全冲抵,开票申请单编号%1$s，商品名称%2$s，请重新调整需要合并的单据。",
                            "BillCheckMethod_1", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }
                containNegativeRowMerge = true;
            }

            /**
             * 负数单据中仍有正数明细，未按规则允许负数行合并时报错
             */
            if (originAmount.compareTo(BigDecimal.ZERO) < 0
                    && row.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) > 0) {
                // The mirror case is a positive row in a negative bill, which likewise needs
                // offsetting to be allowed.
                if (!negativeRowMerge) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，正数商品无法被完全冲抵,开票申请单编号%1$s，商品名称%2$s，请重新调整需要合并的单据。",
                            "BillCheckMethod_2", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }
                containNegativeRowMerge = true;
            }

            // A zero-amount row also needs offsetting; it is checked independently of the two sign
            // cases above.
            if (row.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
                if (!negativeRowMerge) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并之后明细金额不能为0,开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                            "BillCheckMethod_3", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), row.getString("goodsname")));
                }
                containNegativeRowMerge = true;
            }
        }

        List<MergeRemoveBillDTO> removedBills = new ArrayList<>();
        if (containNegativeRowMerge) {
            MergeRemoveBillDTO removeBill;
            DynamicObject cloneBill = bill;
            List<BillRelationDTO> cloneBillRelationDTOList = billRelationDTOList;
            // Each pass asks differentGoodsItemsMerge for one source bill to drop.
            // removeNegativeBill then takes it out of the original bill and relations, and the
            // loop ends only when the call returns null.
            do {
                // Cloning happens inside the loop, so each pass starts from a fresh copy of the
                // bill and relations after the previous removals. The JSON round trip gives a
                // separate copy of the DTO list.
                if (positiveIssue) {
                    // 正数开票时在单据和关系的副本上进行冲抵
                    cloneBill = (DynamicObject) new CloneUtils(false , false).clone(bill);
                    cloneBillRelationDTOList = JSONObject.parseArray(JSONObject.toJSONString(billRelationDTOList), BillRelationDTO.class);
                }
                // Without positiveIssue, cloneBill and cloneBillRelationDTOList are the original
                // objects, so the offset is applied to them directly.
                removeBill = BillNegativeOffsetMethod.differentGoodsItemsMerge(cloneBillRelationDTOList, sBillMap, cloneBill, rule, positiveIssue);
                if (removeBill != null) {
                    BillNegativeOffsetMethod.removeNegativeBill(removeBill, billRelationDTOList, bill);
                    removedBills.add(removeBill);
                }
            } while (removeBill != null);
            // Copies the last clone's bill number and items back onto the bill and recomputes the
            // header amounts from them. The relation list is refilled in place, so the caller's
            // list reference sees the offset relations.
            if (positiveIssue) {
                bill.set("billno", cloneBill.get("billno"));
                bill.set("sim_original_bill_item", cloneBill.get("sim_original_bill_item"));
                BillMergeMethod.calcBillHeadAmount(bill);
                billRelationDTOList.clear();
                billRelationDTOList.addAll(cloneBillRelationDTOList);
            }

            // 是否按负数叠加计算数量。
            boolean isNumAdd = "3".equals(rule.getString("negativeoffset")) || "2".equals(rule.getString("negativenumtype"));
            // Otherwise, quantities are recalculated from the unit price against the amount left
            // after offsetting.
            if (!isNumAdd) {
                // 按单价重新计算明细数量
                DynamicObjectCollection detailEntitys = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject detail : detailEntitys) {
                    // When hsbz is "0", unitprice is matched against the amount without tax;
                    // otherwise taxunitprice is matched against the amount including tax.
                    if ("0".equals(bill.getString("hsbz"))) {
                        // A missing or zero price cannot yield a quantity, so the quantity is set
                        // to zero and the row is left otherwise unchanged.
                        if (MathUtils.isNullOrZero(detail.getBigDecimal("unitprice"))) {
                            detail.set("remainvalidnum", BigDecimal.ZERO);
                            continue;
                        }
                        // The check uses tolerance DIFF_01. For example, a price of 10 and
                        // quantity 5 give 50 against an offset amount of 40, so the quantity is
                        // recalculated from 40 and 10, and mergelable is set to "2".
                        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(detail.getBigDecimal("unitprice"), detail.getBigDecimal("remainvalidnum")),
                                detail.getBigDecimal("remainvalidamount").subtract(detail.getBigDecimal("remainvalidtax")), InvoiceConstant.DIFF_01)) {
                            BigDecimal num = UnitPriceHelper.calcNum(detail.getBigDecimal("remainvalidamount").subtract(detail.getBigDecimal("remainvalidtax")),
                                    detail.getBigDecimal("unitprice"));
                            detail.set("remainvalidnum", num);
                            bill.set("mergelable", "2");
                        }
                    } else {
                        // This is the same rule as the branch above, but using the tax-inclusive
                        // price and amount.
                        if (MathUtils.isNullOrZero(detail.getBigDecimal("taxunitprice"))) {
                            detail.set("remainvalidnum", BigDecimal.ZERO);
                            continue;
                        }
                        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(detail.getBigDecimal("taxunitprice"), detail.getBigDecimal("remainvalidnum")),
                                detail.getBigDecimal("remainvalidamount"), InvoiceConstant.DIFF_01)) {
                            BigDecimal num = UnitPriceHelper.calcNum(detail.getBigDecimal("remainvalidamount"), detail.getBigDecimal("taxunitprice"));
                            detail.set("remainvalidnum", num);
                            bill.set("mergelable", "2");
                        }
                    }
                }
            }

        }
        return removedBills;
    }

    /**
     * For each bill item, finds the relations whose target detail id matches it and looks up the
     * source bill by the relation's source detail id. It rejects the whole merge if any such
     * source bill has confirmstate "1".
     */
    public static void checkPartApply(Map<Long, DynamicObject> sBillMap, DynamicObject bill, List<BillRelationDTO> billRelationDTOList) {
        // 开票申请单明细
        DynamicObjectCollection detailEntity = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject entryRow : detailEntity) {
            long tdetailPk = entryRow.getLong("id");
            for (BillRelationDTO billRelationDTO : billRelationDTOList) {
                // This compares the Long id with the item's long id by value, not by reference.
                if (!(billRelationDTO.gettDetailId().compareTo(tdetailPk) == 0)) {
                    continue;
                }
                // sBillMap is keyed here by source detail id, so the caller must supply a map
                // built on that key.
                Long sdetailPk = billRelationDTO.getsDetailId();
                DynamicObject sBill = sBillMap.get(sdetailPk);
                // 申请状态
                String confirmstate = sBill.getString("confirmstate");
                // 部分申请的单据不支持该合并规则
                if ("1".equals(confirmstate)) {
                    throw new KDBizException(ResManager.loadKDString("所选单据包含部分申请的单据不支持合并规则：正负合并时，明细合并剩余金额与同税率的行合并", "BillCheckMethod_9", "imc-sim-service", new Object[0]));
                }
            }
        }
    }

    /**
     * 明细重新计算后的税额和原税额相差较大（按传入的偏差值界定）
     */
    public static boolean checkItemIsMoreThanDeviation(DynamicObject sBillItem, DynamicObject sBill, BigDecimal invp) {
        // 取出 含税金额、原有税额金额、税率、可扣除额
        BigDecimal bizAmount = sBillItem.getBigDecimal("remainvalidamount");
        // The recalculation starts from the amount without tax, obtained by subtracting this
        // original tax from the remaining amount.
        BigDecimal originReMainTax = sBillItem.getBigDecimal("remainvalidtax");
        // 可扣除额
        BigDecimal deduction = BillCalcMethod.getDeduction(sBill, sBillItem);
        // Discount rows are recalculated with no deduction, whatever getDeduction returned.
        if ("1".equals(sBillItem.getString("rowtype"))) {
            deduction = BigDecimal.ZERO;
        }
        // 重新计算税额
        BigDecimal reCalcTax = TaxCalcUtil.calTax(bizAmount.subtract(originReMainTax), deduction, sBillItem.getString("taxrate"), false, 6);
        boolean more = BigDecimalUtil.compare(reCalcTax,originReMainTax, invp);
        // Returns the negation of BigDecimalUtil.compare with the tolerance invp, so callers get
        // true exactly when compare reports false.
        return !more;
    }
    /**
     * 校验差额征税
     *
     * @param sBillList
     */
    public static void checkDeduction(List<DynamicObject> sBillList) {
        // Bills that do not use deduction taxation are skipped, so only they can pass with several
        // goods rows.
        for (DynamicObject sBill : sBillList) {
            // A bill counts as deduction-taxed if either TaxedTypeEnum check matches its
            // taxationstyle or its deduction field is non-zero.
            boolean isDeduction = TaxedTypeEnum.alleTaxedTypeDeduction(sBill.getString("taxationstyle"))
                    || TaxedTypeEnum.deduction.getValue().equals(sBill.getString("taxationstyle"))
                    || sBill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0;
            if (!isDeduction) {
                continue;
            }
            // 需要差额开票，判断开票申请单中的非折扣行行数
            DynamicObjectCollection billItems = sBill.getDynamicObjectCollection("sim_original_bill_item");
            // Counts the rows that are not discount rows. For example, one goods row plus its
            // discount row gives 1 and passes, while two goods rows give 2 and throw.
            long count = billItems.stream().filter(item -> !item.getString("rowtype").equals("1")).count();
            if (count > 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("“差额征税”不能包含多行明细，开票申请单编号%s，请选择明细合并进行处理。", "BillCheckMethod_13", "imc-sim-service", new Object[0]), sBill.getString("billno")));
            }
        }
    }

    /**
     * Applies the same discount-row checks as checkMergeAmount, but without the merge-key match,
     * and a discount row in first position is skipped rather than rejected.
     */
    public static void checkDiscount(DynamicObject bill) {
        BigDecimal originAmount = bill.getBigDecimal("totalamount");
        DynamicObjectCollection detailEntity = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < detailEntity.size(); i++) {
            DynamicObject row = detailEntity.get(i);
            if (!"1".equals(row.getString("rowtype"))) {
                continue;
            }
            if (originAmount.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，负数单据不允许有折扣行,开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                        "BillCheckMethod_4", "imc-sim-service", new Object[0]),
                        bill.getString("billno"), row.getString("goodsname")));
            }
            // A leading discount row has no row above it to check against, so it is allowed
            // through here.
            if (i == 0) {
                continue;
            }
            DynamicObject preRow = detailEntity.get(i - 1);
            if ("1".equals(preRow.getString("rowtype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，折扣行上一行不能为折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                        "BillCheckMethod_5", "imc-sim-service", new Object[0]),
                        bill.getString("billno"), row.getString("goodsname")));
            }

            BigDecimal oriPreAmount = preRow.getBigDecimal("remainvalidamount").subtract(preRow.getBigDecimal("remainvalidtax"));
            BigDecimal oriRowAmount = row.getBigDecimal("remainvalidamount").subtract(row.getBigDecimal("remainvalidtax"));

            // This is the same net-amount rule as in checkMergeAmount: the amount without tax on
            // the row above must be at least the absolute value of the discount.
            if (oriPreAmount.compareTo(oriRowAmount.abs()) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，折扣行金额绝对值不能大于被折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                        "BillCheckMethod_6", "imc-sim-service", new Object[0]),
                        bill.getString("billno"), row.getString("goodsname")));
            }

            BigDecimal preEntryTax = preRow.getBigDecimal("remainvalidtax");
            BigDecimal entryTax = row.getBigDecimal("remainvalidtax");
            // The tax on the row above must likewise cover the absolute value of the discount's
            // tax.
            if (preEntryTax.compareTo(entryTax.abs()) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并失败，折扣行税额绝对值不能大于被折扣行，开票申请单编号%1$s，商品名称%2$s，请调整需要合并的单据。",
                        "BillCheckMethod_7", "imc-sim-service", new Object[0]),
                        bill.getString("billno"), row.getString("goodsname")));
            }

        }
    }

}
