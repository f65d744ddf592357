/*
 * Shared helpers for bill split services. They look up an invoice type's amount limit and reject a
 * missing or zero limit. They pick the batch number from a comma-joined bill number. They reset
 * the header of a newly built, not yet issued invoice to default values. They copy entry
 * collections that a source and a target have in common.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.IBillSplitService;

/**
 * 发票拆分通用服务类
 */
public abstract class AbstractBillSplitServiceImpl implements IBillSplitService {

    /**
     * 获取票种对应的限额，用于计算拆分上限
     */
    public static Map<String, BigDecimal> getLimitMap(LimitAmountsDTO limitAmountsDTO) {

        // Keyed by invoice type code. The four paper and electronic types take their limits from
        // the DTO, while paper roll and both all-electronic types get 16 nines, which makes them
        // effectively unlimited.
        Map<String, BigDecimal> limitMap = new HashMap<>();
        limitMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), limitAmountsDTO.getPcLimitAmt());
        limitMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), limitAmountsDTO.getPsLimitAmt());
        limitMap.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), limitAmountsDTO.getEcLimitAmt());
        limitMap.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), limitAmountsDTO.getEsLimitAmt());
        limitMap.put(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), new BigDecimal("9999999999999999"));
        // 全电普票16个9
        limitMap.put(InvoiceType.ALL_E_NORMAL.getTypeCode(), new BigDecimal("9999999999999999"));
        // 全电专票16个9
        limitMap.put(InvoiceType.ALL_E_SPECIAL.getTypeCode(), new BigDecimal("9999999999999999"));
        return limitMap;
    }

    /**
     * 获取单据票种的限额，限额为空或为0时抛出异常
     *
     * @param limitAmounts
     * @param bill
     */
    public BigDecimal checkLimit(LimitAmountsDTO limitAmounts, DynamicObject bill) {

        // 获取限额
        Map<String, BigDecimal> limitMap = getLimitMap(limitAmounts);
        String invoiceType = bill.getString("invoicetype");
        // An invoice type outside the seven keys yields null here, and null is rejected in the
        // same way as zero.
        BigDecimal limitAmount = limitMap.get(bill.getString("invoicetype"));
        if(MathUtils.isNullOrZero(limitAmount)) {
            // The error names the type through its description, not its code.
            throw new KDBizException(String.format(ResManager.loadKDString("%s限额不能为0。", "AbstractBillSplitServiceImpl_0", "imc-sim-service", new Object[0]), InvoiceType.getInvoiceDescription(invoiceType)));
        } else {
            return limitAmount;
        }
    }

    /**
     * 获取合并单号的第一个号码作为批次单号
     * @param billNo
     * @return
     */
    public String getMergeBillNoFirst(String billNo) {
        try {
            // For "A,B,C" this returns "A", and a value with no comma comes back whole. A null
            // billNo throws inside the try, so the catch returns null.
            String[] billNos = billNo.split(",");
            return billNos[0];
        } catch (Exception e) {
            return billNo;
        }
    }

    /**
     * 构建未开票主实体数据
     * 
     * @param invoice
     */
    public static void buildMainInvoiceData(DynamicObject invoice) {

        // 设置是否需要审批，默认不需要
        invoice.set("buyertype", "4");
        // A split invoice starts with no approval required and a blank bill status.
        invoice.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        invoice.set("billstatus", "");

        // 设置创建时间，默认当前时间
        invoice.set("createtime", new Date());
        // No issue time is set yet because the invoice has not been issued.
        invoice.set("issuetime", null);

        // 设置回写状态
        invoice.set("issuewritebackstatus", "0");
        // Both writeback flags are reset to fixed string codes so nothing carries over from the
        // copied bill.
        invoice.set("abolishwritebackstatus", "2");

        // 清空发票状态
        invoice.set("invoicestatus", "");
        // 设置开票管理状态为无
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());

        // 订单号使用生成的UUID
        invoice.set("orderno", UUID.randomUUID());

        // 设置开票人，默认为当时操作拆分的人
        invoice.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
    }

    /**
     * 拷贝源与目标共有的其他分录（排除指定分录）
     *
     * @param source 拷贝数据源
     * @param target 目标数据
     * @param excludeEntry 排除的分录
     */
    public static void copyOtherEntry(DynamicObject source, DynamicObject target, Set<String> excludeEntry) {
        DataEntityPropertyCollection sourcePropertyCollection = source.getDataEntityType().getProperties();
        DataEntityPropertyCollection targetPropertyCollection = target.getDataEntityType().getProperties();
        // Walks the target's properties and acts only on entry properties that also exist on the
        // source and are not in excludeEntry.
        for (IDataEntityProperty property : targetPropertyCollection) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            if (!sourcePropertyCollection.containsKey(property.getName())) {
                continue;
            }
            if (excludeEntry.contains(property.getName())) {
                continue;
            }
            DynamicObjectCollection sourceDyCollection = source.getDynamicObjectCollection(property.getName());
            DynamicObjectCollection targetDyCollection = target.getDynamicObjectCollection(property.getName());
            // Existing target rows are cleared first so a repeat copy replaces them instead of
            // appending duplicates; each source row then gets one new target row.
            targetDyCollection.clear();
            for (DynamicObject sourceDy : sourceDyCollection) {
                DynamicObject targetDy = targetDyCollection.addNew();
                DynamicObjectUtil.copyDynamicObject(sourceDy, targetDy);
            }
        }
    }
}
