package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.ExtraInfoHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitAisinoDTO;
import kd.imc.sim.split.dto.SmsResultDto;

/**
 * 按拆分规则【商品全部相同的分成一张】拆分：
 * 商品名称、编码、规格型号、单位和税率都相同的明细归为一组，每组单独按规则拆分，互不混开在同一张发票上。
 * 折扣行跟随其前面的被折扣行归组。
 */
public class SplitBySameTypeServiceImpl extends SplitByRuleServiceImpl {

    private static final String KEY_SEPARATOR = "\u0001";

    @Override
    public SplitResponseDTO split(SplitRequestDTO request) {
        DynamicObject bill = request.getBill();
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, List<DynamicObject>> groups = groupBySameGoods(bill, items);
        if (groups.isEmpty()) {
            // 没有可拆分的明细时交给拆分引擎，由其给出失败原因
            groups.put("", new ArrayList<>(items));
        }
        checkGroupAmount(bill, groups);

        List<DynamicObject> invoices = new ArrayList<>(groups.size());
        List<BillRelationDTO> relations = new ArrayList<>(items.size());
        // 各组的发票序号接续编号
        int invoiceIndex = 1;
        for (List<DynamicObject> groupItems : groups.values()) {
            DynamicObjectCollection groupCollection = new DynamicObjectCollection(items.getDynamicObjectType(), items.getParent(), groupItems);
            SplitAisinoDTO splitAisinoDTO = buildSplitDto(request, groupCollection);
            SmsResultDto resultDto = doSplitBill(splitAisinoDTO);
            SplitResponseDTO groupResponse = handlerSplitResult(resultDto, request, invoiceIndex);
            invoices.addAll(groupResponse.getInvoices());
            relations.addAll(groupResponse.getRelations());
            invoiceIndex += groupResponse.getInvoices().size();
        }
        //复制额外信息
        ExtraInfoHelper.copyExtraInfo(invoices, request);
        return new SplitResponseDTO(invoices, relations);
    }

    /**
     * 正数单据中，负数商品只能与同一商品的正数明细冲抵，冲抵后仍不为正数的商品组无法开具
     */
    private void checkGroupAmount(DynamicObject bill, Map<String, List<DynamicObject>> groups) {
        BigDecimal billAmount = groups.values().stream().flatMap(List::stream)
                .map(item -> item.getBigDecimal("remainvalidamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (billAmount.signum() <= 0) {
            return;
        }
        for (List<DynamicObject> groupItems : groups.values()) {
            BigDecimal groupAmount = groupItems.stream().map(item -> item.getBigDecimal("remainvalidamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if (groupAmount.signum() <= 0) {
                throw new MsgException("9998", String.format(ResManager.loadKDString("单据编号%1$s商品“%2$s”的负数明细无法被同一商品的正数明细冲抵，请回退至“开票申请单”进行调整。",
                        "SplitBySameTypeServiceImpl_1", "imc-sim-service"), bill.getString("billno"), groupItems.get(0).getString("goodsname")));
            }
        }
    }

    /**
     * 按商品分组，跳过剩余金额为0的明细；折扣行归入其被折扣行所在的组
     */
    private Map<String, List<DynamicObject>> groupBySameGoods(DynamicObject bill, DynamicObjectCollection items) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(items.size());
        String preKey = null;
        for (DynamicObject item : items) {
            String key;
            if ("1".equals(item.getString("rowtype"))) {
                if (preKey == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s，商品名称%2$s：折扣行前没有被折扣行。",
                            "SplitBySameTypeServiceImpl_0", "imc-sim-service"), bill.getString("billno"), item.getString("goodsname")));
                }
                key = preKey;
            } else {
                key = String.join(KEY_SEPARATOR, item.getString("goodsname"), item.getString("goodscode"),
                        item.getString("specification"), item.getString("unit"), item.getString("taxrate"));
                preKey = key;
            }
            if (item.getBigDecimal("remainvalidamount").signum() == 0) {
                continue;
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
        }
        return groups;
    }
}
