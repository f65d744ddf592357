/*
 * Offsets opposite-sign goods rows inside one merged bill. differentGoodsItemsMerge groups goods
 * rows by normalised tax rate into rows to offset and rows that can absorb them, and checks each
 * rate's capacity before changing anything. It then calls offsetRow for every row to offset;
 * offsetRow spreads that row's amount, tax and optional quantity over targets and splits its
 * relations in proportion. removeZeroRows then drops rows that reached zero. When capacity is
 * short under positive-only issuing, a MergeRemoveBillDTO is returned, to be passed to
 * removeNegativeBill before offsetting again. The item collection and the relations list are
 * edited in place, and each relation is repointed to a surviving row or to detail 0 whenever its
 * row goes.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 合并单据的负数行冲抵：
 * 与单据合计方向相反的商品行（正数单据中的负数行、负数单据中的正数行）按同税率冲抵到方向相同的商品行上，
 * 优先冲抵同一商品（商品名称、税率、商品编码、优惠政策相同）的行，其次冲抵金额大的行；
 * 冲抵后被冲抵行的关联关系转到冲抵它的行上，被冲抵行及金额为0的行从单据中去除。
 */
public class BillNegativeOffsetMethod {

    /**
     * Scale for split ratios and split quantities; money parts are rounded to 2 decimals.
     */
    private static final int NUM_SCALE = 10;

    private BillNegativeOffsetMethod() {
    }

    /**
     * 不同商品行之间的负数冲抵
     *
     * @param relations     原单明细与合并单明细的关联关系（冲抵时被改写）
     * @param sBillMap      原单明细id - 原单
     * @param bill          合并后的单据（冲抵时被改写）
     * @param rule          合并规则
     * @param positiveIssue 是否仅正数开票（正负单据合并）
     * @return 仅正数开票时，同税率的可冲抵金额不足则返回无法被冲抵的原单（单据未被改动），由调用方去除后再冲抵；
     * 冲抵完成返回 null。非仅正数开票时可冲抵金额不足直接报错
     */
    public static MergeRemoveBillDTO differentGoodsItemsMerge(List<BillRelationDTO> relations, Map<Long, DynamicObject> sBillMap,
                                                              DynamicObject bill, DynamicObject rule, boolean positiveIssue) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Bill direction comes from the sum of all rows, discount rows included; a zero sum counts
        // as positive.
        int sign = sumAmount(items).signum() < 0 ? -1 : 1;

        // 按税率分组：需冲抵的行与可冲抵的行
        Map<String, List<DynamicObject>> offsetRows = new LinkedHashMap<>();
        // Order here does not matter because offsetRow sorts the candidates. offsetRows is a
        // LinkedHashMap so rates are processed in the order their first row appears.
        Map<String, List<DynamicObject>> takeRows = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Discount rows are neither offset nor used as targets; they only reduce the room of
            // the goods row before them.
            if ("1".equals(item.getString("rowtype"))) {
                continue;
            }
            // Rows whose remaining amount is zero join neither group and are later removed by
            // removeZeroRows.
            int itemSign = item.getBigDecimal("remainvalidamount").signum();
            // The rate is normalised so that values like 0.13 and 0.130 fall into the same group.
            String taxRate = normalRate(item.getString("taxrate"));
            if (itemSign == -sign) {
                offsetRows.computeIfAbsent(taxRate, k -> new ArrayList<>()).add(item);
            } else if (itemSign == sign) {
                takeRows.computeIfAbsent(taxRate, k -> new ArrayList<>()).add(item);
            }
        }

        // 先校验：同税率可冲抵金额不足时返回该税率下无法冲抵的原单
        for (Map.Entry<String, List<DynamicObject>> entry : offsetRows.entrySet()) {
            BigDecimal need = entry.getValue().stream().map(item -> item.getBigDecimal("remainvalidamount").abs())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Capacity sums room, which is a row's amount less its following discount rows, so a
            // row fully used up by discounts adds nothing.
            BigDecimal capacity = takeRows.getOrDefault(entry.getKey(), new ArrayList<>(0)).stream()
                    .map(item -> room(items, item)).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (capacity.compareTo(need) < 0) {
                // Only the first row of the short rate decides which bill to remove. The method
                // returns before editing any row, so the bill is unchanged; later rates are not
                // checked in this call.
                DynamicObject offsetRow = entry.getValue().get(0);
                // Without positiveIssue, or when that row has no relations, getRemoveBill is not
                // used or returns null, and the exception below is thrown.
                MergeRemoveBillDTO removeBill = positiveIssue ? getRemoveBill(offsetRow, relations, sBillMap, sign) : null;
                if (removeBill == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并失败，同税率的商品金额不够“负数行冲抵”，开票申请单编号%1$s，商品名称%2$s，请重新调整需要合并的单据。",
                            "BillNegativeOffsetMethod_0", "imc-sim-service"), bill.getString("billno"), offsetRow.getString("goodsname")));
                }
                return removeBill;
            }
        }

        // Quantities move onto targets only when negativeoffset is 3 or negativenumtype is 2;
        // otherwise targets keep their own quantity.
        boolean isNumAdd = "3".equals(rule.getString("negativeoffset")) || "2".equals(rule.getString("negativenumtype"));
        for (Map.Entry<String, List<DynamicObject>> entry : offsetRows.entrySet()) {
            // All offset rows of a rate share this candidate list, and room reads live amounts, so
            // later rows see the room already consumed by earlier ones.
            List<DynamicObject> candidates = takeRows.getOrDefault(entry.getKey(), new ArrayList<>(0));
            for (DynamicObject offsetRow : entry.getValue()) {
                offsetRow(items, offsetRow, candidates, relations, rule, isNumAdd);
            }
        }
        // 金额为0的行不再开具，关联关系按0行推送
        removeZeroRows(items, relations);
        // Header totals are recomputed after rows are removed, so they reflect only the surviving
        // rows.
        BillMergeMethod.calcBillHeadAmount(bill);
        return null;
    }

    /**
     * 从合并单据及关联关系中去除无法被冲抵的原单
     */
    public static void removeNegativeBill(MergeRemoveBillDTO removeBill, List<BillRelationDTO> relations, DynamicObject bill) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // If two rows share an id, the first one is kept.
        Map<Long, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        Iterator<BillRelationDTO> iterator = relations.iterator();
        while (iterator.hasNext()) {
            BillRelationDTO relation = iterator.next();
            // Only relations of the bill being removed are handled; each one's share is taken back
            // off the merged row it points to.
            if (!Objects.equals(relation.getsBillId(), removeBill.getBillId())) {
                continue;
            }
            DynamicObject item = relation.gettDetailId() == null ? null : itemMap.get(relation.gettDetailId());
            if (item != null) {
                BigDecimal amount = nz(relation.getAmount());
                BigDecimal tax = nz(relation.getTax());
                // remainvalidamount includes tax, so amount plus tax is subtracted. Example:
                // relation amount 100 and tax 13 lower it by 113 and lower remainvalidtax by 13.
                item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").subtract(amount.add(tax)));
                item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").subtract(tax));
                // Quantity is reduced only when both the row and the relation have one.
                if (item.getBigDecimal("remainvalidnum") != null && relation.getNum() != null) {
                    item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").subtract(relation.getNum()));
                }
            }
            // The relation is dropped whether or not its row was found.
            iterator.remove();
        }
        // 没有关联关系的明细随原单一起去除
        items.removeIf(item -> relations.stream().noneMatch(relation -> Objects.equals(relation.gettDetailId(), item.getLong("id"))));
        // 合并单号中去除该原单单号
        String billNos = bill.getString("billno");
        // billno holds comma-separated merged numbers. Every exact match of the removed number is
        // dropped and the rest are rejoined in order, so A,B,C without B becomes A,C.
        if (StringUtils.isNotBlank(billNos) && StringUtils.isNotBlank(removeBill.getBillNo())) {
            List<String> keep = new ArrayList<>();
            for (String billNo : billNos.split(",")) {
                if (!billNo.equals(removeBill.getBillNo())) {
                    keep.add(billNo);
                }
            }
            bill.set("billno", String.join(",", keep));
        }
        // Header totals are recomputed from the rows left after removal.
        BillMergeMethod.calcBillHeadAmount(bill);
    }

    /**
     * 合并后数量的处理：
     * 金额为0的明细不再开具（关联关系按0行推送）；金额不为0而数量为0，或数量与金额方向相反的明细，
     * 数量与单价无法开具，清空数量及单价并标记单据数量已变更
     */
    public static void handleNumZero(DynamicObject rule, boolean isMergeBillDetail, DynamicObject bill, List<BillRelationDTO> relations) {
        // Runs only for detail merges or when the rule allows negative row merging; otherwise the
        // bill is left untouched.
        if (!isMergeBillDetail && !ItemMerge2OneHelper.isNegativeRowMerge(rule)) {
            return;
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Zero-amount rows are removed, and their relations repointed, before the quantity checks
        // run.
        removeZeroRows(items, relations);
        for (DynamicObject item : items) {
            if ("1".equals(item.getString("rowtype"))) {
                continue;
            }
            BigDecimal num = item.getBigDecimal("remainvalidnum");
            BigDecimal amount = item.getBigDecimal("remainvalidamount");
            // A remaining quantity of zero matters only when the row originally had a non-zero
            // num; a row that never had a quantity is left alone.
            boolean hadNum = num != null && !MathUtils.isNullOrZero(item.getBigDecimal("num"));
            boolean numZero = hadNum && num.signum() == 0;
            // Example: remaining amount -50 with remaining num 2 has opposite signs, so the
            // quantity and both prices are cleared.
            boolean numOpposite = num != null && num.signum() != 0 && num.signum() != amount.signum();
            if (numZero || numOpposite) {
                item.set("remainvalidnum", null);
                item.set("unitprice", null);
                item.set("taxunitprice", null);
                // Any single cleared row marks the whole bill; nothing here resets the mark.
                bill.set("mergelable", "1");
            }
        }
    }

    /**
     * Greedily spreads one opposite-sign row over candidates, taking from each up to its room. It
     * then moves amount, tax, optional quantity and relations to those targets and deletes the
     * row.
     */
    private static void offsetRow(DynamicObjectCollection items, DynamicObject offsetRow, List<DynamicObject> candidates,
                                  List<BillRelationDTO> relations, DynamicObject rule, boolean isNumAdd) {
        BigDecimal origin = offsetRow.getBigDecimal("remainvalidamount").abs();
        String goodsKey = BillMergeMethod.getMergeBillDetailKey(offsetRow, null, rule, true);
        List<DynamicObject> sorted = new ArrayList<>(candidates);
        // 同一商品优先，其次可冲抵金额大的行
        sorted.sort(Comparator.comparing((DynamicObject row) -> goodsKey.equals(BillMergeMethod.getMergeBillDetailKey(row, null, rule, true)) ? 0 : 1)
                .thenComparing(row -> room(items, row), Comparator.reverseOrder()));

        List<DynamicObject> targets = new ArrayList<>();
        List<BigDecimal> takes = new ArrayList<>();
        BigDecimal rest = origin;
        // Example: origin 150 with candidates whose room is 100 and 80 takes 100 and then 50,
        // leaving rest 0.
        for (DynamicObject candidate : sorted) {
            if (rest.signum() == 0) {
                break;
            }
            BigDecimal take = room(items, candidate).min(rest);
            // A candidate with no room left is skipped rather than ending the loop.
            if (take.signum() <= 0) {
                continue;
            }
            targets.add(candidate);
            takes.add(take);
            rest = rest.subtract(take);
        }

        BigDecimal offsetTax = offsetRow.getBigDecimal("remainvalidtax");
        BigDecimal offsetNum = offsetRow.getBigDecimal("remainvalidnum");
        BigDecimal takenTax = BigDecimal.ZERO;
        BigDecimal takenNum = BigDecimal.ZERO;
        List<BillRelationDTO> rowRelations = relations.stream()
                .filter(relation -> Objects.equals(relation.gettDetailId(), offsetRow.getLong("id"))).collect(Collectors.toList());
        Map<BillRelationDTO, BigDecimal[]> allocated = new IdentityHashMap<>(rowRelations.size());
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject target = targets.get(i);
            boolean last = i == targets.size() - 1;
            // The ratio is this target's share of the whole row, and the last target receives the
            // exact remainder. Example: tax -19.5 over takes 100 and 50 of 150 gives ratio
            // 0.6666666667, so -13.00 goes to the first target and -6.50 to the last.
            BigDecimal ratio = takes.get(i).divide(origin, NUM_SCALE, RoundingMode.HALF_UP);
            BigDecimal partTax = last ? offsetTax.subtract(takenTax) : offsetTax.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            takenTax = takenTax.add(partTax);
            // 被冲抵行金额方向与目标行相反，直接相加即为冲抵
            BigDecimal signedTake = offsetRow.getBigDecimal("remainvalidamount").signum() < 0 ? takes.get(i).negate() : takes.get(i);
            target.set("remainvalidamount", target.getBigDecimal("remainvalidamount").add(signedTake));
            target.set("remainvalidtax", target.getBigDecimal("remainvalidtax").add(partTax));
            // Quantity moves only with isNumAdd, a non-zero offset quantity and a target that has
            // a quantity; a target without a quantity keeps null.
            if (isNumAdd && !MathUtils.isNullOrZero(offsetNum) && target.getBigDecimal("remainvalidnum") != null) {
                BigDecimal partNum = last ? offsetNum.subtract(takenNum) : offsetNum.multiply(ratio).setScale(NUM_SCALE, RoundingMode.HALF_UP);
                takenNum = takenNum.add(partNum);
                target.set("remainvalidnum", target.getBigDecimal("remainvalidnum").add(partNum).stripTrailingZeros());
            }
            // 关联关系按冲抵金额的比例转到冲抵行上
            for (BillRelationDTO relation : rowRelations) {
                // allocated tracks, per relation by identity, how much has already been handed
                // out, so the last target receives exactly the rest.
                BigDecimal[] done = allocated.computeIfAbsent(relation, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                BigDecimal amount = last ? nz(relation.getAmount()).subtract(done[0]) : nz(relation.getAmount()).multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                BigDecimal tax = last ? nz(relation.getTax()).subtract(done[1]) : nz(relation.getTax()).multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                BigDecimal num = relation.getNum() == null ? null
                        : (last ? relation.getNum().subtract(done[2]) : relation.getNum().multiply(ratio).setScale(NUM_SCALE, RoundingMode.HALF_UP));
                done[0] = done[0].add(amount);
                done[1] = done[1].add(tax);
                done[2] = done[2].add(num == null ? BigDecimal.ZERO : num);
                BillRelationDTO part = copyRelation(relation);
                part.settDetailId(target.getLong("id"));
                part.setAmount(amount);
                part.setTax(tax);
                part.setNum(num);
                relations.add(part);
            }
        }
        // The originals are removed only after every part has been added, so no relation still
        // points at the deleted row.
        relations.removeAll(rowRelations);
        // Because room locates rows with indexOf, later room calls see the positions after this
        // removal.
        items.remove(offsetRow);
    }

    private static void removeZeroRows(DynamicObjectCollection items, List<BillRelationDTO> relations) {
        Iterator<DynamicObject> iterator = items.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            // Goods and discount rows alike are removed at zero; their relations stay but point at
            // detail 0 with pushZero set.
            if (item.getBigDecimal("remainvalidamount").signum() != 0) {
                continue;
            }
            long itemId = item.getLong("id");
            for (BillRelationDTO relation : relations) {
                if (Objects.equals(relation.gettDetailId(), itemId)) {
                    relation.settDetailId(0L);
                    relation.setPushZero(true);
                }
            }
            iterator.remove();
        }
    }

    /**
     * 商品行可被冲抵的金额：其后折扣行的金额须仍能被该行覆盖
     */
    private static BigDecimal room(DynamicObjectCollection items, DynamicObject item) {
        BigDecimal amount = item.getBigDecimal("remainvalidamount").abs();
        // If the item is not in the collection, indexOf gives -1, the loop starts at 0 and the i
        // >= 1 guard ends it at once, so the full amount is returned.
        int index = items.indexOf(item);
        for (int i = index + 1; i >= 1 && i < items.size(); i++) {
            DynamicObject next = items.get(i);
            if (!"1".equals(next.getString("rowtype"))) {
                break;
            }
            // Example: a goods row of 100 followed by discount rows of -10 and -5 leaves room 85;
            // a result below zero becomes 0.
            amount = amount.subtract(next.getBigDecimal("remainvalidamount").abs());
        }
        return amount.max(BigDecimal.ZERO);
    }

    /**
     * 无法冲抵的原单：该行关联关系中与单据方向相反、金额最大的来源单据
     */
    private static MergeRemoveBillDTO getRemoveBill(DynamicObject offsetRow, List<BillRelationDTO> relations,
                                                    Map<Long, DynamicObject> sBillMap, int sign) {
        // Multiplying by sign makes min pick the amount furthest against the bill's direction; for
        // a positive bill, amounts -30 and -80 give -80.
        BillRelationDTO relation = relations.stream()
                .filter(r -> Objects.equals(r.gettDetailId(), offsetRow.getLong("id")))
                .min(Comparator.comparing(r -> nz(r.getAmount()).multiply(BigDecimal.valueOf(sign))))
                .orElse(null);
        if (relation == null) {
            return null;
        }
        // The map is looked up by the relation's source detail id. When no bill is found, the
        // number and total come from the relation itself.
        DynamicObject sBill = sBillMap.get(relation.getsDetailId());
        String billNo = sBill == null ? relation.getsBillNo() : sBill.getString("billno");
        // The fallback total is this relation's amount plus tax only.
        BigDecimal totalAmount = sBill == null ? nz(relation.getAmount()).add(nz(relation.getTax())) : sBill.getBigDecimal("totalamount");
        return new MergeRemoveBillDTO(relation.getsBillId(), billNo, totalAmount);
    }

    private static BillRelationDTO copyRelation(BillRelationDTO relation) {
        // Copies the constructor fields plus sub-detail id, tax deviation and pushZero; offsetRow
        // then overwrites target detail, amount, tax and num.
        BillRelationDTO copy = new BillRelationDTO(relation.getsBillId(), relation.getsBillNo(), relation.getsDetailId(),
                relation.gettBillId(), relation.gettBillNo(), relation.gettDetailId(), relation.getAmount(), relation.getTax(),
                relation.getNum(), relation.getPrice(), relation.gettTable(), relation.getPushType(), relation.getOrgId());
        copy.setsSubDetailId(relation.getsSubDetailId());
        copy.setTaxDeviation(relation.getTaxDeviation());
        copy.setPushZero(relation.isPushZero());
        return copy;
    }

    private static BigDecimal sumAmount(DynamicObjectCollection items) {
        // Sums every row, discount rows included.
        return items.stream().map(item -> item.getBigDecimal("remainvalidamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static String normalRate(String taxRate) {
        // Blank rates share the empty-string key, and a rate that cannot be parsed is kept
        // verbatim as its own key.
        if (StringUtils.isBlank(taxRate)) {
            return "";
        }
        try {
            return new BigDecimal(taxRate).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return taxRate;
        }
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
