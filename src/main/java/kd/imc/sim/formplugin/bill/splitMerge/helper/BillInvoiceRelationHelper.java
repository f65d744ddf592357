/*
 * Composes two hops of relations into direct ones: bill relations point from a source bill detail
 * to a target detail, invoice relations point from that detail on to an invoice, and each emitted
 * relation runs from the bill-side source straight to the invoice-side target. Each invoice
 * relation is matched to bill relations by detail id, or by bill id when its push type is "-1",
 * then handled one-to-one, as a merge, or as a positive/negative offset. The handlers share the
 * output list and draw down amount, tax and quantity on both input lists in place through
 * calcRelation, so the input DTOs come back altered. Zero-amount push relations are linked last,
 * reusing targets already produced.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;

public class BillInvoiceRelationHelper {

    /**
     * Invoice relations are processed in list order, so earlier ones draw down shared bill amounts
     * before later ones see them. A bill relation links to an invoice relation when its target
     * detail id equals the invoice relation's source detail id.
     */
    public static List<BillRelationDTO> mergeRelation(List<BillRelationDTO> billRelations, List<BillRelationDTO> invRelations) {
        // 单据明细-关系
        Map<Long, List<BillRelationDTO>> billRelationMap = billRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        // 新关系结果集
        List<BillRelationDTO> relationList = new ArrayList<>(invRelations.size());
        for (BillRelationDTO invRelation : invRelations) {
            // Push type "-1" links at bill level: every bill relation whose target bill id equals
            // this invoice relation's source bill id is paired with it.
            if ("-1".equals(invRelation.getPushType())) {
                // The grouping is rebuilt on every "-1" entry; amounts changed earlier do not
                // change which entries land in each group.
                Map<Long, List<BillRelationDTO>> billInvRelationMap = billRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettBillId));
                // 关联的单据关系
                List<BillRelationDTO> relatePush = billInvRelationMap.get(invRelation.getsBillId());
                // Only the first push handled here carries real values, because
                // handleSingleRelation zeroes the invoice relation's amount, tax and quantity;
                // later pushes get relations with zeros.
                for (BillRelationDTO push : relatePush) {
                    // 防止发票生成多条关系，校验去除已经存在的关系
                    if (relationList.stream().noneMatch(relation -> relation.gettBillId().equals(invRelation.gettBillId()) && relation.getsBillId().equals(push.getsBillId()))) {
                        handleSingleRelation(invRelation, push, relationList);
                    }
                }
                continue;
            }
            // Bill relations found here share one target detail, which is the invoice relation's
            // source detail.
            List<BillRelationDTO> billRelationlist = billRelationMap.get(invRelation.getsDetailId());
            // 一般规则，发票-单据明细一对一
            if (billRelationlist.size() == 1) {
                handleSingleRelation(invRelation, billRelationlist.get(0), relationList);
                continue;
            }
            // 合并开票规则，发票-单据明细一对多
            handleMergeRelation(invRelation, billRelationlist, relationList);
        }
        // 金额为0的需要生成对应的关系
        handleZeroPushRelation(billRelations, invRelations, relationList);
        return relationList;
    }

    /**
     * Builds the composed relation with source ids and org from the bill relation, and amounts,
     * target ids, table and push type from the invoice relation. It then subtracts the invoice
     * amount from the bill relation and zeroes the invoice relation. Example: bill 100, invoice 40
     * gives a relation of 40, leaving the bill at 60 and the invoice at 0.
     */
    private static void handleSingleRelation(BillRelationDTO relation, BillRelationDTO billRelationDTO, List<BillRelationDTO> relationList) {
        BillRelationDTO newRelation = new BillRelationDTO(billRelationDTO.getsBillId(), billRelationDTO.getsBillNo(), billRelationDTO.getsDetailId(),
                relation.gettBillId(), relation.gettBillNo(), relation.gettDetailId(), relation.getAmount(),
                relation.getTax(), relation.getNum(), relation.getPrice(), relation.gettTable(), relation.getPushType(), billRelationDTO.getOrgId());
        relationList.add(newRelation);
        calcRelation(billRelationDTO, relation);
    }

    /**
     * Spreads one invoice relation across several bill relations on the same detail, walking them
     * in list order and stopping once the invoice amount reaches zero.
     */
    private static void handleMergeRelation(BillRelationDTO invRelation, List<BillRelationDTO> billRelationlist, List<BillRelationDTO> relationList) {
        // Zero amounts count as neither sign, so mixed handling needs at least one strictly
        // positive and one strictly negative entry.
        boolean isPositiveAndNegative = billRelationlist.stream().anyMatch(o -> o.getAmount().compareTo(BigDecimal.ZERO) > 0) && billRelationlist.stream().anyMatch(o -> o.getAmount().compareTo(BigDecimal.ZERO) < 0);
        BigDecimal amount = BigDecimal.ZERO;
        if (isPositiveAndNegative) {
            // The net total decides which side absorbs the other: entries +100, +30 and -50 sum to
            // 80, so the negatives are offset against the positives. A net of exactly zero counts
            // as not positive.
            amount = billRelationlist.stream().map(BillRelationDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        for (BillRelationDTO billRelation : billRelationlist) {
            // Entries that start at zero, or were zeroed by an earlier offset in this loop, are
            // skipped.
            if (billRelation.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // 含正负数的多条分录合并开票逻辑，总金额为负则正数置为0后与负数建立1:1关系
            if (isPositiveAndNegative) {
                // The first call zeroes every opposite-sign entry, so later calls find nothing to
                // offset and only consume the current entry.
                handleMergePositiveAndNegativeRelation(billRelationlist, relationList, billRelation, invRelation, amount.compareTo(BigDecimal.ZERO) > 0);
                //发票额度已用完时跳出循环
                if (invRelation.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
                continue;
            }
            //发票额度已用完时跳出循环
            if (handleMergeCommonRelation(billRelation, invRelation, relationList)) {
                break;
            }
        }
    }

    /**
     * Runs after every invoice relation is handled, so the relations it copies targets from are
     * already in relationList. Each zero-push bill relation gets at most one relation and keeps
     * its own amount, tax, quantity and price.
     */
    private static void handleZeroPushRelation(List<BillRelationDTO> billRelations, List<BillRelationDTO> invRelations, List<BillRelationDTO> relationList) {
        List<BillRelationDTO> zeroRelations = billRelations.stream().filter(BillRelationDTO::isPushZero).collect(Collectors.toList());
        for (BillRelationDTO zeroRelation : zeroRelations) {
            // 无对应明细时，取第一张发票，直接关联整单
            if (zeroRelation.gettDetailId() == 0) {
                // The first invoice relation in input order whose source bill is the zero
                // relation's target bill is used; with no match, the zero relation stays unlinked.
                List<BillRelationDTO> relations = invRelations.stream().filter(relation -> relation.getsBillId().equals(zeroRelation.gettBillId())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(relations)) {
                    continue;
                }
                addZeroRelation(zeroRelation, relations.get(0), relationList);
                continue;
            }
            // 有对应明细时，查找平级明细
            List<BillRelationDTO> notZeroRelations = billRelations.stream().filter(relation -> relation.gettDetailId().equals(zeroRelation.gettDetailId()) && !relation.isPushZero()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(notZeroRelations)) {
                continue;
            }
            // 取平级明细对应第一条发票关系存入关系表
            List<BillRelationDTO> relations = relationList.stream().filter(relation -> relation.getsDetailId().equals(notZeroRelations.get(0).getsDetailId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(relations)) {
                continue;
            }
            addZeroRelation(zeroRelation, relations.get(0), relationList);
        }
    }

    /**
     * Source side, amounts and org come from the zero relation; target ids, table and push type
     * come from the chosen relation. Nothing is drawn down here.
     */
    private static void addZeroRelation(BillRelationDTO zeroRelation, BillRelationDTO relation, List<BillRelationDTO> relationList) {
        BillRelationDTO newRelation = new BillRelationDTO(zeroRelation.getsBillId(), zeroRelation.getsBillNo(), zeroRelation.getsDetailId(),
                relation.gettBillId(), relation.gettBillNo(), relation.gettDetailId(), zeroRelation.getAmount(),
                zeroRelation.getTax(), zeroRelation.getNum(), zeroRelation.getPrice(), relation.gettTable(), relation.getPushType(), zeroRelation.getOrgId());
        relationList.add(newRelation);
    }

    /**
     * isPositive is the net sign. Every opposite-sign entry is first linked at its full amount and
     * zeroed, then that opposite total is offset against same-sign entries, largest absolute
     * amount first. Because the net sign picks the larger side, the offset relations sum to zero
     * in amount, and the invoice amount stays untouched until the final call.
     */
    private static void handleMergePositiveAndNegativeRelation(List<BillRelationDTO> billRelationlist, List<BillRelationDTO> relationList,
                                                               BillRelationDTO billRelation, BillRelationDTO invRelation, boolean isPositive) {
        //反向分录的金额、数量、税额合计
        BigDecimal negetiveOrPositiveAmounts = BigDecimal.ZERO;
        BigDecimal negetiveOrPositiveNums = BigDecimal.ZERO;
        BigDecimal negetiveOrPositiveTaxs = BigDecimal.ZERO;

        List<BillRelationDTO> negetiveOrPositiveList = new ArrayList<>(billRelationlist.size());
        for (BillRelationDTO billRelationDTO : billRelationlist) {
            // Zero amounts fall on neither side.
            if ((isPositive && billRelationDTO.getAmount().compareTo(BigDecimal.ZERO) < 0) || (!isPositive && billRelationDTO.getAmount().compareTo(BigDecimal.ZERO) > 0)) {
                negetiveOrPositiveAmounts = BigDecimalUtil.add(negetiveOrPositiveAmounts, billRelationDTO.getAmount());
                negetiveOrPositiveNums = BigDecimalUtil.add(negetiveOrPositiveNums, billRelationDTO.getNum());
                negetiveOrPositiveTaxs = BigDecimalUtil.add(negetiveOrPositiveTaxs, billRelationDTO.getTax());
                negetiveOrPositiveList.add(billRelationDTO);
            }
        }
        // 反向分录与开票分录对应
        for (BillRelationDTO billRelationDTO : negetiveOrPositiveList) {
            //反向分录:开票分录为1:1的关系
            BillRelationDTO newRelation = new BillRelationDTO(billRelationDTO.getsBillId(), billRelationDTO.getsBillNo(), billRelationDTO.getsDetailId(),
                    invRelation.gettBillId(), invRelation.gettBillNo(), invRelation.gettDetailId(), billRelationDTO.getAmount(), billRelationDTO.getTax(),
                    billRelationDTO.getNum(), billRelationDTO.getPrice(), invRelation.gettTable(), invRelation.getPushType(), billRelationDTO.getOrgId());
            //已对应，就置为0
            billRelationDTO.setAmount(BigDecimal.ZERO);
            billRelationDTO.setTax(BigDecimal.ZERO);
            billRelationDTO.setNum(BigDecimal.ZERO);
            relationList.add(newRelation);
        }
        // 取同向分录按金额绝对值降序，优先抵扣金额大的分录
        List<BillRelationDTO> positiveOrNegetiveList;
        if (isPositive) {
            // Positive entries sorted descending and negative entries sorted ascending both put
            // the largest absolute amount first.
            positiveOrNegetiveList = billRelationlist.stream().filter(relation -> relation.getAmount().compareTo(BigDecimal.ZERO) > 0).sorted(Comparator.comparing(BillRelationDTO::getAmount).reversed()).collect(Collectors.toList());
        } else {
            positiveOrNegetiveList = billRelationlist.stream().filter(relation -> relation.getAmount().compareTo(BigDecimal.ZERO) < 0).sorted(Comparator.comparing(BillRelationDTO::getAmount)).collect(Collectors.toList());
        }
        // 反向分录额度抵扣到同向分录上
        for (BillRelationDTO billRelationDTO : positiveOrNegetiveList) {
            // Once the opposite total is used up, the remaining entries are left as they are.
            if (billRelationDTO.getAmount().compareTo(BigDecimal.ZERO) == 0 || negetiveOrPositiveAmounts.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // An entry no larger than what is left to offset is taken whole. Its amount is added
            // to the running total, which has the opposite sign and so moves toward zero. Example:
            // a total of -120 against +100 leaves -20.
            if (negetiveOrPositiveAmounts.abs().compareTo(billRelationDTO.getAmount().abs()) >= 0) {
                BillRelationDTO newRelation = new BillRelationDTO(billRelationDTO.getsBillId(), billRelationDTO.getsBillNo(), billRelationDTO.getsDetailId(),
                        invRelation.gettBillId(), invRelation.gettBillNo(), invRelation.gettDetailId(), billRelationDTO.getAmount(), billRelationDTO.getTax(),
                        billRelationDTO.getNum(), billRelationDTO.getPrice(), invRelation.gettTable(), invRelation.getPushType(), billRelationDTO.getOrgId());
                negetiveOrPositiveAmounts = BigDecimalUtil.add(negetiveOrPositiveAmounts, billRelationDTO.getAmount());
                negetiveOrPositiveTaxs = BigDecimalUtil.add(negetiveOrPositiveTaxs, billRelationDTO.getTax());
                negetiveOrPositiveNums = BigDecimalUtil.add(negetiveOrPositiveNums, billRelationDTO.getNum());
                //既然抽出来，就把当前开票分录置为0
                billRelationDTO.setTax(BigDecimal.ZERO);
                billRelationDTO.setAmount(BigDecimal.ZERO);
                billRelationDTO.setNum(BigDecimal.ZERO);
                relationList.add(newRelation);
                continue;
            }
            // A larger entry gives up only the remaining offset, with the sign flipped, and keeps
            // the rest. With +100, +30 and -50, the +100 entry gets a relation of 50, drops to 50,
            // and the loop stops.
            BillRelationDTO newRelation = new BillRelationDTO(billRelationDTO.getsBillId(), billRelationDTO.getsBillNo(), billRelationDTO.getsDetailId(),
                    invRelation.gettBillId(), invRelation.gettBillNo(), invRelation.gettDetailId(), negetiveOrPositiveAmounts.negate(), negetiveOrPositiveTaxs.negate(),
                    negetiveOrPositiveNums.negate(), billRelationDTO.getPrice(), invRelation.gettTable(), invRelation.getPushType(), billRelationDTO.getOrgId());
            //抽出反向额度
            billRelationDTO.setAmount(BigDecimalUtil.add(billRelationDTO.getAmount(), negetiveOrPositiveAmounts));
            billRelationDTO.setTax(BigDecimalUtil.add(billRelationDTO.getTax(), negetiveOrPositiveTaxs));
            billRelationDTO.setNum(BigDecimalUtil.add(billRelationDTO.getNum(), negetiveOrPositiveNums));
            relationList.add(newRelation);
            break;
        }
        // 无正负数后，消耗明细额度
        handleMergeCommonRelation(billRelation, invRelation, relationList);
    }

    /**
     * Allocates the invoice against one bill relation by absolute amount and returns true when the
     * caller should stop. Example: an invoice of 100 over entries of 60 and 70. The first gets 60,
     * the invoice drops to 40, and it returns false. The second, 70 > 40, gets 40 from the
     * invoice's values, keeps 30, and returns true.
     */
    private static boolean handleMergeCommonRelation(BillRelationDTO billRelation, BillRelationDTO invRelation, List<BillRelationDTO> relationList) {
        //直接跳出本次循环，即使有关系创建，也已经在handleMergePositiveAndNegativeRelation阶段处理过了
        if(billRelation.getAmount().compareTo(BigDecimal.ZERO) == 0){
            return true;
        }
        // 单据明细金额大于发票金额，生成新单据关系
        if (billRelation.getAmount().abs().compareTo(invRelation.getAmount().abs()) > 0) {
            // 关系生成使用发票的数据
            BillRelationDTO newRelation = new BillRelationDTO(billRelation.getsBillId(), billRelation.getsBillNo(), billRelation.getsDetailId(),
                    invRelation.gettBillId(), invRelation.gettBillNo(), invRelation.gettDetailId(), invRelation.getAmount(), invRelation.getTax(),
                    invRelation.getNum(), invRelation.getPrice(), invRelation.gettTable(), invRelation.getPushType(), billRelation.getOrgId());
            relationList.add(newRelation);
            // 扣减单据明细剩余额度
            calcRelation(billRelation, invRelation);
            return true;
        }
        // 单据明细可以全部冲抵，新增对等关系，更新发票剩余额度
        BillRelationDTO newRelation = new BillRelationDTO(billRelation.getsBillId(), billRelation.getsBillNo(), billRelation.getsDetailId(),
                invRelation.gettBillId(), invRelation.gettBillNo(), invRelation.gettDetailId(), billRelation.getAmount(), billRelation.getTax(),
                billRelation.getNum(), billRelation.getPrice(), invRelation.gettTable(), invRelation.getPushType(), billRelation.getOrgId());
        relationList.add(newRelation);
        // 单据明细已全部冲抵，继续处理下一条明细
        calcRelation(invRelation, billRelation);
        return invRelation.getAmount().compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Subtracts subRelation from relation field by field, then zeroes subRelation, so argument
     * order decides which side keeps the remainder. A quantity already zero on relation stays zero
     * rather than becoming minus the other quantity.
     */
    private static void calcRelation(BillRelationDTO relation, BillRelationDTO subRelation) {
        // 冲抵掉之后，更新剩余额度
        relation.setAmount(BigDecimalUtil.subtract(relation.getAmount(), subRelation.getAmount()));
        relation.setTax(BigDecimalUtil.subtract(relation.getTax(), subRelation.getTax()));
        relation.setNum(relation.getNum().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : BigDecimalUtil.subtract(relation.getNum(), subRelation.getNum()));

        // 被冲抵方置为0，防止后续再次被冲抵
        subRelation.setAmount(BigDecimal.ZERO);
        subRelation.setTax(BigDecimal.ZERO);
        subRelation.setNum(BigDecimal.ZERO);
    }

}
