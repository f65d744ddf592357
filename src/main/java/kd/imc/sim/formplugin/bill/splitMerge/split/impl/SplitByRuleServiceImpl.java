/*
 * Splits one original bill into one or more draft VAT invoice objects by a custom split rule.
 * support accepts only non-default rule codes and caches the rule on the request, which split and
 * the result handling later read. split checks the quota for the invoice type, then either hands
 * off to SplitBySameTypeServiceImpl or builds an engine request from each item's remaining amounts
 * and runs SMSERN. handlerSplitResult turns the engine output into sim_vatinvoice objects plus
 * BillRelationDTO links, adjusting quantities and prices per line. For non all-electronic bills
 * using the DIFF_AVG_001 method, it also moves tax rounding differences into line amounts.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.SplitRuleTable;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeTaxDeviationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.ExtraInfoHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.dto.SplitAisinoDTO;
import kd.imc.sim.split.SMSERN;
import kd.imc.sim.split.dto.BillDealResultDto;
import kd.imc.sim.split.dto.BillDetailDto;
import kd.imc.sim.split.dto.BillDetailIdDto;
import kd.imc.sim.split.dto.BillSubjectDto;
import kd.imc.sim.split.dto.InvoiceDetailDto;
import kd.imc.sim.split.dto.InvoiceSubjectDto;
import kd.imc.sim.split.dto.SmsResultDto;

import org.apache.commons.collections.CollectionUtils;

/**
 * Rule-driven split strategy. support must run before split whenever the request has no rule
 * object, because split dereferences getRuleObj() without a null check.
 */
public class SplitByRuleServiceImpl extends AbstractBillSplitServiceImpl implements SplitRuleTable {
    private static Log LOGGER = LogFactory.getLog(SplitByRuleServiceImpl.class);

    /**
     * Keys are exact engine error texts after the bill id has been replaced by the bill number.
     * Values are the prompts shown instead, so any wording difference falls through to the raw
     * engine message.
     */
    public static final Map<String, String> ERROR_MSG_MAP = new ImmutableMap.Builder<String, String>()
            .put(ResManager.loadKDString("“负数行冲抵”时“税率”应一致。负数行“税率”相同的商品明细“金额”不够“冲抵”，请调整“冲抵金额”。",
                    "SplitByRuleServiceImpl_0", "imc-sim-service"),
                    ResManager.loadKDString("负数行冲抵“金额”大于“税率”一致的正数行“金额”，请回退至“开票申请单”进行调整。",
                    "SplitByRuleServiceImpl_1", "imc-sim-service")
            ).build();

    /**
     * Built-in rule codes served by other strategies; support declines every code in this set even
     * when a rule object is present.
     */
    public static final ImmutableSet<String> DEFAULT_RULE = ImmutableSet.of("imc_no_split", "imc_split_by_detail",
            "imc_split_by_amount", "imc_split_by_invoice_quantity", "imc_deduction_split");

    @Override
    public boolean support(SplitRequestDTO request) {
        // A blank code means no rule was chosen, so this strategy never applies.
        if (StringUtils.isBlank(request.getRuleCode())) {
            return false;
        }

        // 如果拆分规则是默认规则，则不能使用当前策略执行
        if (DEFAULT_RULE.contains(request.getRuleCode())) {
            return false;
        }
        // A rule object already on the request is accepted without checking that it belongs to the
        // request's rule code.
        if (request.getRuleObj() != null) {
            return true;
        }
        // Looks the rule up by the bill's org and rule code and stores it on the request, so
        // support has a side effect that split relies on.
        DynamicObject rule = SplitRuleHelper.getRuleByCode(DynamicObjectUtil.getDynamicObjectLongValue(request.getBill().get("orgid")), request.getRuleCode());
        if (null == rule) {
            return false;
        }
        request.setRuleObj(rule);
        return true;
    }

    @Override
    public SplitResponseDTO split(SplitRequestDTO request) {
        // Precondition: non-null, either supplied by the caller or set by support.
        DynamicObject rule = request.getRuleObj();
        // 校验限额
        String invoiceType = request.getBill().getString("invoicetype");
        // Quotas come from one of three places. All-electronic types use the rule's normal or
        // special all-electronic limit. Other types use the rule's paper and electronic limits
        // when splitwithamount is set, and the device limits otherwise. A null or zero quota
        // aborts with code 9999.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            if (MathUtils.isNullOrZero(rule.getBigDecimal(InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType) ? "allelecommonlimitamount" : "allelespeciallimitamount"))) {
                throw new MsgException("9999", String.format(ResManager.loadKDString("拆合规则设置“%s”的“限额”不能为0。",
                        "SplitByRuleServiceImpl_2", "imc-sim-service"), InvoiceType.getDescription(invoiceType)));
            }
        } else if (rule.getBoolean("splitwithamount")) {
            // 根据【规则】中【根据金额拆分】判断【限额】
            if (checkRuleQuota(rule, invoiceType)) {
                throw new MsgException("9999", String.format(ResManager.loadKDString("拆合规则设置“%s”的“限额”不能为0。",
                        "SplitByRuleServiceImpl_2", "imc-sim-service"), InvoiceType.getDescription(invoiceType)));
            }
        } else {
            // 根据【开具设备】中【限额】判断
            if (checkDevQuota(request.getLimitAmounts(), invoiceType)) {
                throw new MsgException("9999", String.format(ResManager.loadKDString("开票设备设置“%s”的“限额”不能为0。",
                        "SplitByRuleServiceImpl_3", "imc-sim-service"), InvoiceType.getDescription(invoiceType)));
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("单据编号[%s]执行的拆分规则是[%s]",
                    request.getBill().getString("billno"),
                    SerializationUtils.toJsonString(rule)));
        }

        // 根据【规则】中【商品全部相同的分成一张】进行设置
        if (rule.getBoolean("itemsplittype")) {
            return new SplitBySameTypeServiceImpl().split(request);
        }
        // Invoice numbering starts at splitorder 1; the index is passed by value, so the caller
        // sees no change to it.
        SplitAisinoDTO splitAisinoDTO = buildSplitDto(request, request.getBill().getDynamicObjectCollection("sim_original_bill_item"));
        SmsResultDto resultDto = doSplitBill(splitAisinoDTO);
        SplitResponseDTO splitResponseDTO = handlerSplitResult(resultDto, request, 1);
        List<DynamicObject> invoices = splitResponseDTO.getInvoices();
        //复制额外信息
        ExtraInfoHelper.copyExtraInfo(invoices, request);

        return splitResponseDTO;
    }


    /**
     * Returns true, meaning the split must stop, when the device sets no limit, or a zero limit,
     * for this invoice type.
     */
    private boolean checkDevQuota(LimitAmountsDTO devLimit, String invoiceType) {
        Map<String, BigDecimal> limitMap = getLimitMap(devLimit);
        BigDecimal invoiceAmount = limitMap.get(invoiceType);
        return MathUtils.isNullOrZero(invoiceAmount);
    }

    /**
     * Returns true when the quota is unusable. The paper volume type gets a fixed 9999999999.99
     * and so always passes. A type outside the five keys gets null and also returns true.
     */
    private boolean checkRuleQuota(DynamicObject rule, String invoiceType) {
        Map<String, BigDecimal> limitMap = new HashMap<>();
        limitMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), rule.getBigDecimal("papercommonlimitamount"));
        limitMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), rule.getBigDecimal("paperspeciallimitamount"));
        limitMap.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), rule.getBigDecimal("elecommonlimitamount"));
        limitMap.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), rule.getBigDecimal("elespeciallimitamount"));
        limitMap.put(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), new BigDecimal("9999999999.99"));
        BigDecimal invoiceAmount = limitMap.get(invoiceType);
        return MathUtils.isNullOrZero(invoiceAmount);
    }

    /**
     * 封装拆合接口dto
     */
    public SplitAisinoDTO buildSplitDto(SplitRequestDTO request, DynamicObjectCollection items) {
        // Only items with a non-zero remaining tax-inclusive amount become engine details; see
        // getDtoByItems.
        BillSubjectDto billSubjectDto = new BillSubjectDto();
        List<BillDetailDto> billDList = getDtoByItems(items, request.getBill());
        billSubjectDto.setBillDList(billDList);
        billSubjectDto.setsBillNo(request.getBill().getString("billno"));
        // The target invoice number is taken from billNoMap by the source bill number; Map.get
        // yields null if that number has no entry.
        billSubjectDto.setBillNO(request.getBillNoMap().get(request.getBill().getString("billno")));

        // requireNonNull throws NullPointerException when the bill's invoice type has no Hx code,
        // before the engine is ever called.
        String invType = Objects.requireNonNull(InvoiceType.getTypeCodeHx(request.getBill().getString("invoicetype")));
        invType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCodeHx().equals(invType) ? "52" : invType;

        // Integer.parseInt needs a numeric code; a non-numeric one throws NumberFormatException.
        billSubjectDto.setInvKind(Integer.parseInt(invType));
        // The two flags compare the bill's taxationstyle and specialtype against fixed codes; any
        // other value yields false.
        return new SplitAisinoDTO.Builder(request)
                .billSList(billSubjectDto)
                .isAllEReducedTax(TaxedTypeEnum.all_e_reduced_tax.getValue().equals(request.getBill().getString("taxationstyle")))
                .isOil("08".equals(request.getBill().getString("specialtype")))
                .builder();
    }

    /**
     * Maps each bill item to an engine detail using remaining (not original) values. The first
     * pass builds the details. The second fills in discount lines that had no tax rate of their
     * own.
     */
    private List<BillDetailDto> getDtoByItems(DynamicObjectCollection items, DynamicObject bill) {
        List<BillDetailDto> detailDtos = Lists.newArrayListWithExpectedSize(items.size());
        // Holds the first non-empty rate in item order. For example, rates "", "0.13", "0.06" give
        // 0.13, which discount lines without a rate later inherit.
        BigDecimal taxRate = null;
        for (DynamicObject item : items) {
            // 剩余含税金额为0的明细跳过
            if (item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BillDetailDto billDetailDto = new BillDetailDto();
            billDetailDto.setBillNO(bill.getString("id"));
            billDetailDto.setBillDetailNO(item.getString("id"));
            billDetailDto.setGoodsName(item.getString("goodsname"));
            billDetailDto.setGoodsCode(item.getString("goodscode"));
            billDetailDto.setGoodsModel(item.getString("specification"));
            billDetailDto.setGoodsUnit(item.getString("unit"));
            billDetailDto.setAmts(item.getBigDecimal("remainvalidnum"));
            billDetailDto.setTaxAmt(item.getBigDecimal("remainvalidtax"));

            // Row type "1" marks a discount line; the engine gets line property 4 with one
            // discount row. All other row types become normal lines (0, 0).
            if ("1".equals(item.getString("rowtype"))) {
                // 折扣行
                billDetailDto.setLineProperty(4);
                billDetailDto.setDisRows(1);
            } else {
                billDetailDto.setLineProperty(0);
                billDetailDto.setDisRows(0);
            }

            // Items with an empty rate keep a null rate, which the second pass only fills for
            // discount lines.
            if (StringUtils.isNotEmpty(item.getString("taxrate"))) {
                billDetailDto.setTaxRate(new BigDecimal(item.getString("taxrate")));
                if (taxRate == null) {
                    taxRate = billDetailDto.getTaxRate();
                }
            }

            billDetailDto.setTaxPre(item.getInt("policylogo"));
            billDetailDto.setTaxPreCon(item.getString("policycontants"));
            billDetailDto.setLineNote(item.getString("remark"));
            billDetailDto.setBy1(item.getString("billsourceid"));
            // The tax-inclusive flag comes from the bill header, so every detail of one bill
            // carries the same value.
            billDetailDto.setIncludeTax(bill.getInt("hsbz"));
            //无税单价
            billDetailDto.setPrice(item.getBigDecimal("unitprice"));
            //含税单价
            billDetailDto.setPriceIncTax(item.getBigDecimal("taxunitprice"));
            // Net amount is the remaining tax-inclusive amount minus the remaining tax. For
            // example, 113.00 and 13.00 give 100.00.
            billDetailDto.setAmounts(item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax")));
            billDetailDto.setAmountsIncTax(item.getBigDecimal("remainvalidamount"));
            detailDtos.add(billDetailDto);
        }

        // 折扣行的【税率】未设置时的补偿操作
        for (BillDetailDto billDetailDto : detailDtos) {
            // All three conditions must hold; a normal line with no rate stays null.
            if (4 == billDetailDto.getLineProperty() && billDetailDto.getDisRows() == 1 && billDetailDto.getTaxRate() == null) {
                billDetailDto.setTaxRate(taxRate);
            }
        }
        return detailDtos;
    }

    /**
     * Serialises the engine request only for logging; the engine receives the same DTO object.
     */
    public SmsResultDto doSplitBill(SplitAisinoDTO requestDto) {
        String splitRequestStr = JSONObject.toJSONString(requestDto.getSmsRequestDto());
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("jar包调用入参:" + splitRequestStr);
        }
        SmsResultDto smsr = new SMSERN().doSMSER(requestDto.getSmsRequestDto());
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("jar包调用输出:" + JSON.toJSONString(smsr));
        }

        return smsr;
    }


    /**
     * 处理拆分后的结果返回对象
     */
    public SplitResponseDTO handlerSplitResult(SmsResultDto resultDto, SplitRequestDTO request, int invoiceIndex) {
        // 拆分后的发票
        List<InvoiceSubjectDto> invoiceSList = resultDto.getInvoiceSList();
        // Capacity of 1 only guards against an empty list. The loop below uses invoiceSList
        // directly and does not null-check it.
        List<DynamicObject> invoices = new ArrayList<>(CollectionUtils.isEmpty(invoiceSList) ? 1 : resultDto.getInvoiceSList().size());
        // 单据内明细关联信息（用于生成关联关系）
        List<BillRelationDTO> relationDTOS = Lists.newArrayList();

        String invoiceType = request.getBill().getString("invoicetype");
        String isElePaper = request.getBill().getString("iselepaper");
        // Paper-printed electronic bills (iselepaper "1") count as all-electronic here. This
        // raises the allowed unit-price length in calcPrice.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
        // An overall engine failure aborts with code 9999 before any invoice is built.
        if (!resultDto.isSuccess()) {
            throw new MsgException("9999", resultDto.getErrorMsg());
        }
        // If any bill was not processed, every failed entry's message is joined after the prefix
        // and thrown with code 9998. No partial invoices are returned.
        if (resultDto.getTotals() != resultDto.getDoSucc()) {
            List<BillDealResultDto> bdrList = resultDto.getBdrList();
            StringBuilder buf = new StringBuilder();
            buf.append(ResManager.loadKDString("拆分处理失败-",
                    "SplitByRuleServiceImpl_4", "imc-sim-service"));
            for (BillDealResultDto bdr : bdrList) {
                if (!bdr.isSuccess()) {
                    String errMsg = bdr.getErrorMsg();
                    if (StringUtils.isNotBlank(errMsg)) {
                        //替换拆分异常信息中的单据id为单号
                        String errorMsg = bdr.getErrorMsg().replace(String.valueOf(request.getBill().getLong("id")), request.getBill().getString("billno"));
                        //匹配到已知错误信息时替换提示
                        if (null != ERROR_MSG_MAP.get(errorMsg)) {
                            errorMsg = ERROR_MSG_MAP.get(errorMsg);
                        }
                        buf.append(errorMsg);
                    } else {
                        buf.append(ResManager.loadKDString("拆分失败",
                                "SplitByRuleServiceImpl_5", "imc-sim-service"));
                    }
                }
            }
            throw new MsgException("9998", buf.toString());
        }

        // Indexed by item id, so each engine line can find its source item through the relation's
        // source detail id.
        DynamicObjectCollection billItems = request.getBill().getDynamicObjectCollection("sim_original_bill_item");
        Map<Long, DynamicObject> billItemMap = new HashMap<>(billItems.size());
        for (DynamicObject billItem : billItems) {
            billItemMap.put(billItem.getLong("id"), billItem);
        }

        DynamicObject rule = request.getRuleObj();
        // Every split invoice receives the same target bill number from billNoMap; only
        // splitorder, counting up from invoiceIndex, tells them apart.
        for (InvoiceSubjectDto invoice : invoiceSList) {
            String invoiceBillNo = request.getBillNoMap().get(request.getBill().getString("billno"));
            DynamicObject batchObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            DynamicObjectUtil.copyDynamicObjectWithOutItems(request.getBill(), batchObj);
            batchObj.set("billno", invoiceBillNo);
            batchObj.set("splitorder", invoiceIndex);
            invoiceIndex++;
            initPrepareInvoice(batchObj, request, invoice);
            DynamicObject preItemDetail = null;
            List<InvoiceDetailDto> invoiceDetailList = invoice.getInvoiceDetailList();
            // First pass over the lines. countNum sums all quantities. iscount records whether
            // each quantity has more decimals than quantitydecimallimit; with limit 2, 1.234 adds
            // true and 1.23 adds false.
            BigDecimal countNum = BigDecimal.ZERO;
            Set<Boolean> iscount = Sets.newHashSetWithExpectedSize(2);
            for (InvoiceDetailDto invoiceDetailDto : invoiceDetailList) {
                if (Objects.nonNull(invoiceDetailDto.getAmts())) {
                    countNum = countNum.add(invoiceDetailDto.getAmts());
                    BigDecimal amts = invoiceDetailDto.getAmts();
                    iscount.add(amts.setScale(rule.getInt("quantitydecimallimit"), BigDecimal.ROUND_HALF_UP).compareTo(amts) != 0);
                }
            }

            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (int i = 0; i < invoiceDetailList.size(); i++) {
                InvoiceDetailDto invoiceDetail = invoiceDetailList.get(i);
                // 设置子行id，保证主子表的关系
                Long detailId = DBServiceHelper.genGlobalLongId();
                Set<BillDetailIdDto> detailIdSet = invoiceDetail.getDetailIdSet();

                BillRelationDTO billRelation = null;
                // An engine line merged from several source details yields one relation per source
                // detail. billRelation ends as the last one, and that one chooses which source
                // item is copied.
                for (BillDetailIdDto detail : detailIdSet) {
                    billRelation = new BillRelationDTO(
                            Long.valueOf(Long.parseLong(detail.getBillNO())),
                            "",
                            Long.valueOf(Long.parseLong(detail.getBillDetailNO())),
                            Long.valueOf(batchObj.getLong("id")),
                            invoiceBillNo,
                            detailId,
                            invoiceDetail.getAmounts(),
                            invoiceDetail.getTaxAmt(),
                            invoiceDetail.getAmts(),
                            invoiceDetail.getPrice(),
                            "sim_vatinvoice",
                            "1",
                            DynamicObjectUtil.getDynamicObjectLongValue(request.getBill().get("orgid")));
                    relationDTOS.add(billRelation);
                }

                DynamicObject itemDetail = batchObj.getDynamicObjectCollection("items").addNew();
                //原始单据的一些信息复制
                if (billRelation != null && billItemMap.get(billRelation.getsDetailId()) != null) {
                    DynamicObject billItem = billItemMap.get(billRelation.getsDetailId());
                    DynamicObjectUtil.copyDynamicObject(billItem, itemDetail);
                    itemDetail.set("simplegoodsname", billItem.getString("goodssimplename"));
                }
                itemDetail.set("id", detailId);
                itemDetail.set("seq", i);

                initPrepareInvoiceItem(itemDetail, invoiceDetail);

                invoiceAmount = invoiceAmount.add(invoiceDetail.getAmounts());
                tax = tax.add(invoiceDetail.getTaxAmt());
                // A discount line marks the nearest earlier normal line as discounted (rowtype
                // "2") and takes its goods code. preItemDetail is reset only per invoice, not per
                // line.
                if (invoiceDetail.getLineProperty() == 4) {
                    itemDetail.set("rowtype", "1");
                    if (null != preItemDetail) {
                        preItemDetail.set("rowtype", "2");
                        itemDetail.set("goodscode", preItemDetail.get("goodscode"));
                    }
                } else {
                    itemDetail.set("rowtype", "0");
                    preItemDetail = itemDetail;
                }
                //固定数量
                if (rule.getBoolean("fixedquantity")) {
                    if (!MathUtils.isNullOrZero(itemDetail.getBigDecimal("num"))) {
                        //是否固定数量
                        itemDetail.set("num", rule.get("quantity"));
                        //可合并标识
                        batchObj.set("mergelable", "1");
                    }
                }
                //数量处理方式
                else if ((iscount.size() > 1 || (!iscount.isEmpty() && iscount.iterator().next())) && "2".equals(rule.getString("dealnum")) &
                        (("1".equals(rule.getString("detailsplitrule")) && "2".equals(rule.getString("detailquantitysplitrule")))
                                || ("0".equals(rule.getString("detailsplitrule")))) &&
                        !MathUtils.isNullOrZero(itemDetail.getBigDecimal("num"))) {
                    countNum = dealInvoiceNum(itemDetail, rule, countNum, (i + 1) == invoiceDetailList.size());
                }

                // 单价存在精度大时处理
                calcPrice(itemDetail, isAllEle);
            }
            // Totals sum the engine's line values. The later deviation step moves tax into amount,
            // which leaves totalamount unchanged.
            batchObj.set("invoiceamount", invoiceAmount);
            batchObj.set("totaltax", tax);
            batchObj.set("totalamount", invoiceAmount.add(tax));
            invoices.add(batchObj);
        }

        // 差异前移
        adjustmentTaxDeviation(invoices, relationDTOS, request.getBill());

        return new SplitResponseDTO(invoices, relationDTOS);
    }

    /**
     * 调整差异
     */
    private void adjustmentTaxDeviation(List<DynamicObject> invoices, List<BillRelationDTO> relationList, DynamicObject bill) {
        // 全电票跳过
        if (InvoiceUtils.isAllEInvoice(invoices.get(0).getString("invoicetype"))) {
            // Only the first invoice's type is checked; all-electronic invoices keep the engine's
            // tax values.
            return;
        }

        // AVG_001 计算方式
        TaxDiffEnum taxDiff = new BillMergeHelper().getTaxDiff(bill, bill.getString("jqbh"));
        // The deviation method comes from the bill and its jqbh; every method other than
        // DIFF_AVG_001 leaves the taxes untouched.
        if (taxDiff != TaxDiffEnum.DIFF_AVG_001) {
            return;
        }

        // 每张发票踢出差异前移
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            // 计算每张发票可接受的差异
            BigDecimal allowTaxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size()));
            Map<Integer, MergeTaxDeviationDTO> taxDeviationMap = new HashMap<>(items.size());
            // 计算所有的(税差)
            for (int i = 0; i < items.size(); i++) {
                // Map keys are line indexes; per-line deviations are kept at 6 decimals, while the
                // invoice total is rounded to 2.
                taxDeviationMap.put(i, new MergeTaxDeviationDTO("", getTaxDeviation(items.get(i))));
            }
            BigDecimal taxDeviationSum = getTaxDeviationSum(invoice);
            // 可接受的差异 < 本张发票差异
            while (allowTaxDeviation.compareTo(taxDeviationSum.abs()) < 0) {
                // 获取调整税差行
                Integer taxDeviationNearIndex = BillMergeHelper.getTaxDeviationNear(new ArrayList<>(taxDeviationMap.entrySet()), taxDeviationSum);
                if (taxDeviationNearIndex == null) {
                    // 无法再消除差异，直接结束
                    break;
                }
                DynamicObject item = items.get(taxDeviationNearIndex);
                // 按照规则调整
                BigDecimal calcTax = TaxCalcUtil.calTax(item.getBigDecimal("amount"), BigDecimal.ZERO, item.getString("taxrate"), false, 2);
                // 税额的差异部分加到金额上
                BigDecimal diffTax = item.getBigDecimal("tax").subtract(calcTax);
                item.set("tax", calcTax);
                item.set("amount", item.getBigDecimal("amount").add(diffTax));
                // 重算单价
                calcPrice(item, false);
                invoice.set("totaltax", invoice.getBigDecimal("totaltax").subtract(diffTax));
                invoice.set("invoiceamount", invoice.getBigDecimal("invoiceamount").add(diffTax));
                // 已调整的行不再参与调整
                taxDeviationMap.remove(taxDeviationNearIndex);
                taxDeviationSum = getTaxDeviationSum(invoice);
                // 同步关系数据
                relationList.stream().filter(relation -> relation.gettBillId().equals(invoice.getLong("id")) && relation.gettDetailId().equals(item.getLong("id"))).findFirst().ifPresent(relation -> {
                    relation.setTax(calcTax);
                    relation.setAmount(item.getBigDecimal("amount"));
                    relation.setTaxDeviation(diffTax);
                });
            }
        }
    }


    /**
     * 获取发票的税差
     */
    private static BigDecimal getTaxDeviationSum(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            taxDeviationSum = taxDeviationSum.add(getTaxDeviation(item));
        }
        // Line deviations are summed at 6 decimals and only the total is rounded, to 2 decimals
        // with HALF_UP.
        return taxDeviationSum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 获取明细的税差
     */
    private static BigDecimal getTaxDeviation(DynamicObject item) {
        // A positive result means the stored tax exceeds the recalculated tax at 6 decimals.
        BigDecimal calcTax = TaxCalcUtil.calTax(item.getBigDecimal("amount"), BigDecimal.ZERO, item.getString("taxrate"), false, 6);
        return item.getBigDecimal("tax").subtract(calcTax).setScale(6, RoundingMode.HALF_UP);
    }


    private void initPrepareInvoice(DynamicObject prePareInvoice, SplitRequestDTO request, InvoiceSubjectDto invoice) {
        DynamicObject originalBill = request.getBill();
        //可合并标识
        prePareInvoice.set("mergelable", invoice.isOneUnchange() ? "1" : "");
        // A fresh global id per invoice; relations and tax-deviation matching reference this id.
        prePareInvoice.set("id", DBServiceHelper.genGlobalLongId());
        prePareInvoice.set("inventorymark", invoice.getListFlag());
        prePareInvoice.set("orgid", originalBill.get("orgid"));
        prePareInvoice.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        prePareInvoice.set("batchbelong", getMergeBillNoFirst(originalBill.getString("billno")));
        // Later checks overwrite earlier ones: "0" by default, "2" for a non-zero deduction, "1"
        // when reduced, then the all-electronic reduced value.
        prePareInvoice.set("taxedtype", "0");

        // 补充扣除额
        if (null != originalBill.get("deduction") && originalBill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0) {
            prePareInvoice.set("taxedtype", "2");
        }

        // 减按计征
        if (ReducedHelper.isReduced(originalBill.get("taxationstyle"))) {
            prePareInvoice.set("taxedtype", "1");
        }
        if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(originalBill.getString("taxationstyle"))) {
            prePareInvoice.set("taxedtype", TaxedTypeEnum.all_e_reduced_tax.getValue());
        }

        // 根据单据设置特殊票种字段
        InvoiceUtils.setSpecialItemToInvoiceByBill(request.getBill(), prePareInvoice);
        // 根据拆分规则 设置备注
        String remark = originalBill.getString("invoiceremark");
        DynamicObject ruleObj = request.getRuleObj();
        // Rules 0 and 1 append the engine's invoice note to the bill remark. Rule 3 appends all
        // source item remarks, optionally de-duplicated and joined by the rule's separator. Any
        // other value keeps the bill remark alone.
        int remarkRule = ruleObj.getInt("invoiceremarkrule");
        switch (remarkRule) {
            case 0:
            case 1:
                remark += invoice.getInvoiceNote();
                break;
            case 3: {
                DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                Stream<String> remrakStream = items.stream().map(item -> item.getString("remark"));
                if (ruleObj.getBoolean("remarkautodistinct")) {
                    remrakStream = remrakStream.distinct();
                }
                String splitRegex = ruleObj.getString("remarksplitregex");
                // The two-character text backslash-n configured in the rule becomes the platform
                // line separator rather than a literal backslash and n.
                if ("\\n".equals(splitRegex)) {
                    splitRegex = System.lineSeparator();
                }
                remark += remrakStream.collect(Collectors.joining(splitRegex));
                break;
            }
            default:
                break;
        }
        // 非全电票按GBK截取230，全电票最多450个字符
        String isElePaper = request.getBill().getString("iselepaper");
        // Non-electronic-paper, non all-electronic invoices are cut to 230 GBK units. The rest
        // keep at most 450 Java chars.
        if (!InvoiceUtils.isAllEInvoice(prePareInvoice.getString("invoicetype")) && !"1".equals(isElePaper)) {
            prePareInvoice.set("remark", GBKUtils.cutGBKString(remark, 230));
        } else {
            prePareInvoice.set("remark", remark.length() > 450 ? remark.substring(0, 450) : remark);
        }
        // Header fields are finalised last, after the type, tax style and remark are all set.
        buildMainInvoiceData(prePareInvoice);
    }

    private void initPrepareInvoiceItem(DynamicObject itemDetail, InvoiceDetailDto invoiceDetailDto) {
        itemDetail.set("billsourceid", invoiceDetailDto.getBy1());
        itemDetail.set("goodsname", invoiceDetailDto.getGoodsName());
        itemDetail.set("specification", invoiceDetailDto.getGoodsModel());
        itemDetail.set("unit", invoiceDetailDto.getGoodsUnit());
        itemDetail.set("num", invoiceDetailDto.getAmts());
        itemDetail.set("unitprice", invoiceDetailDto.getPrice());
        itemDetail.set("taxunitprice", invoiceDetailDto.getPriceIncTax());
        itemDetail.set("amount", invoiceDetailDto.getAmounts());
        itemDetail.set("tax", invoiceDetailDto.getTaxAmt());
        // The tax-inclusive amount is derived as net plus tax, so it stays consistent with the
        // engine values even when source items were copied in.
        itemDetail.set("taxamount", invoiceDetailDto.getAmounts().add(invoiceDetailDto.getTaxAmt()));
        itemDetail.set("taxrate", invoiceDetailDto.getTaxRate());
        itemDetail.set("goodscode", invoiceDetailDto.getGoodsCode());
        itemDetail.set("taxflag", invoiceDetailDto.getIncludeTax());
        itemDetail.set("taxpremark", invoiceDetailDto.getTaxPre());
        itemDetail.set("zzstsgl", invoiceDetailDto.getTaxPreCon());
        itemDetail.set("zerotaxmark", invoiceDetailDto.getZeroTax());

        // 简化商品名称
        SimpleGoodsNameUtil.handlerSimpleGoodsName(itemDetail);
        // 处理零税率标识
        ZeroTaxMarkUtil.handlerZeroTaxMark(itemDetail);
    }

    /**
     * 数量处理方式:
     * 非最后一行的数量按规则小数位截断，最后一行数量取剩余量
     */
    private BigDecimal dealInvoiceNum(DynamicObject itemDetail, DynamicObject rule, BigDecimal countNum, boolean isLastDetail) {
        // Non-last lines are truncated (ROUND_DOWN) to the limit, and the last line takes what
        // remains of countNum. With limit 2 and quantities 1.234, 2.345, 3.421, countNum is 7.000.
        // The lines become 1.23, then 2.34, then 3.43, keeping the total at 7.00.
        int numLimit = rule.getInt("quantitydecimallimit");
        if (isLastDetail) {
            itemDetail.set("num", countNum);
            return BigDecimal.ZERO;
        }
        BigDecimal tempNum = itemDetail.getBigDecimal("num").setScale(numLimit, BigDecimal.ROUND_DOWN);
        // If truncation gives zero, for example 0.004 at limit 2, the line keeps its original
        // quantity and its full value is subtracted.
        if (tempNum.compareTo(BigDecimal.ZERO) == 0) {
            return countNum.subtract(itemDetail.getBigDecimal("num"));
        }
        if (tempNum.compareTo(itemDetail.getBigDecimal("num")) != 0) {
            itemDetail.set("num", tempNum);
        }
        return countNum.subtract(tempNum);
    }

    /**
     * Shared with adjustmentTaxDeviation, which always passes false and so uses the 16-character
     * limit.
     */
    public static void calcPrice(DynamicObject item, boolean isAllEle) {
        BigDecimal num = item.getBigDecimal("num");
        // 数量为0时单价直接置为0
        if (MathUtils.isNullOrZero(num)) {
            item.set("taxunitprice", BigDecimal.ZERO);
            item.set("unitprice", BigDecimal.ZERO);
            return;
        }

        BigDecimal unitPrice = item.getBigDecimal("unitprice");
        // The length counts the plain string, including sign and decimal point. For example,
        // 3.33333333333333333 has 19 characters and exceeds 16.
        int unitPriceLength = unitPrice.stripTrailingZeros().toPlainString().length();
        int priceMaxLength = 16;
        if (isAllEle) {
            priceMaxLength = 25;
        }
        // The net price is recalculated from amount and quantity when BigDecimalUtil.compare
        // returns true for quantity times price against amount under tolerance DIFF_01, or when
        // the price is too long.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), item.getBigDecimal("amount"), InvoiceConstant.DIFF_01) || unitPriceLength > priceMaxLength) {
            item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), num, isAllEle));
        }
        BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
        int taxUnitPriceLength = taxUnitPrice.stripTrailingZeros().toPlainString().length();
        // The tax-inclusive price is checked the same way against taxamount, independently of the
        // net price.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), item.getBigDecimal("taxamount"), InvoiceConstant.DIFF_01)
                || taxUnitPriceLength > priceMaxLength) {
            item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), num, isAllEle));
        }
    }
}
