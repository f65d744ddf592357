/*
 * Matches bill lines to invoicing goods records and rescales a matched line's quantity and prices
 * into the goods record's unit. The first method gathers the codes, names, types and ids from the
 * bills and hands them to MaterialInfoUtil2.getInstance; the getGood* methods then query
 * MaterialInfoUtil2 statically, order the candidates with sortedGoodsInfo, and return the first
 * whose filter tag passes ConditionMatchHelper against the bill. For unit conversion,
 * setUnitConversion runs a chain of guards and finds the material item that matches the bill line.
 * It then sets the line's unit and calls setInvoiceUintPrice, which rewrites quantity, prices and
 * rate fields using numerator/denominator pairs from multiUnitMap.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.GoodsInfoItemVo;
import kd.imc.bdm.common.dto.GoodsInfoVo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil2;
import kd.imc.sim.common.dto.goodsinfo.UnitConversionConfig;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 物料向货物服务编码匹配的助手类
 * 处理匹配问题
 */
public class MaterialToGoodsInfoHelp2 {

    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp2.class);
    /**
     * Used as both arguments to ImcConfigUtil.getValue in setInvoiceUintPrice; the value read
     * there decides, through getConversionConfig, whether source prices are recomputed from source
     * amounts.
     */
    public static final String CALCULATION_UNIT_CONVERSION_RATE = "calculation_unit_conversion_rate";

    /**
     * 收集单据明细中的物料编码、名称、类型、物料id和费用项目id，并据此初始化MaterialInfoUtil2
     * 
     * @param bills 单据列表
     * @param orgId 组织id
     * @param isBotp 是否botp
     */
    public static void instanceMaterialInfoUtilByBillList2(List<BillVo> bills, long orgId, boolean isBotp) {
        // Sets drop duplicates across all lines of all bills; blank strings, null ids and zero ids
        // are skipped, so only usable keys reach MaterialInfoUtil2.
        Set<String> codeSet = Sets.newHashSet();
        Set<String> nameSet = Sets.newHashSet();
        Set<String> materialTypeSet = Sets.newHashSet();
        Set<Long> materialIdSet = Sets.newHashSet();
        Set<Long> expenseIdSet = Sets.newHashSet();

        for (BillVo bill : bills) {
            for (BillDetailVo detailVo : bill.getBillDetail()) {
                String goodsCode = detailVo.getGoodsCode();
                String goodsName = detailVo.getGoodsName();
                String materialType = detailVo.getMaterialType();
                if (StringUtils.isNotBlank(goodsCode)) {
                    codeSet.add(goodsCode);
                }
                if (StringUtils.isNotBlank(goodsName)) {
                    nameSet.add(goodsName);
                }
                if (StringUtils.isNotBlank(materialType)) {
                    materialTypeSet.add(materialType);
                }
                if (null != detailVo.getMaterialId() && 0 !=detailVo.getMaterialId()) {
                    materialIdSet.add(detailVo.getMaterialId());
                }
                if (null!=detailVo.getExpenseId() && 0 !=detailVo.getExpenseId()) {
                    expenseIdSet.add(detailVo.getExpenseId());
                }
                
            }
        }

        // All five sets are passed even when empty, for example for bills with no detail lines.
        MaterialInfoUtil2.getInstance(orgId, nameSet, codeSet, materialTypeSet,isBotp,materialIdSet,expenseIdSet);
    }


    /**
     * 根据策略获取一个货物
     * 1、先用名称匹配费用项目来源的货物；
     * 2、匹配不到，再用物料去匹配；
     * 3、仍匹配不到，再用物料类型去匹配
     * 
     * @param bill 发票对象
     * @param code 物料编码
     * @param name 物料名称
     * @param org  主体（可能为空）
     * @return 最匹配的货物
     */
    @Deprecated
    public static GoodsInfoVo getGoodInfoByMaterial(BillVo bill, String code, String name, Long org,
                                                    boolean isLogDetail) {

        // Fallback order: expense-item goods matched by name first, then material-sourced goods,
        // then goods matched by type; each later step runs only when the earlier one returned
        // null.
        GoodsInfoVo goodByMaterial = getGoodByGoodName(bill, code, name);
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByMaterial(bill, code, name);
        }
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByType(bill, code, name, isLogDetail);
        }
        return goodByMaterial;
    }

    /**
     * 用名称匹配来源为费用项目的开票项
     * 
     * @param bill 发票对象
     * @param code 物料编码
     * @param name 物料名称
     * @return
     */
    public static GoodsInfoVo getGoodByGoodName(BillVo bill, String code, String name) {



        // Candidates come from the code/name lookup, but only goods with at least one source type
        // "2" item whose material name equals name are kept.
        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMater(code, name);

        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        ArrayList<GoodsInfoVo> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());
        for (GoodsInfoVo goodsInfoVo : goodsByMaterList) {
            List<GoodsInfoItemVo> usedItems = goodsInfoVo.getUsedItems();
            for (GoodsInfoItemVo item : usedItems) {
                // 物料0 ||费用项目2
                if ("2".equals(item.getSourcetype()) && item.getMaterialName().equals(name)) {
                    // The break stops after the first qualifying item, so each goods record is
                    // added to the list at most once.
                    objects.add(goodsInfoVo);
                    break;
                }
            }
        }
        // The candidates are already in sortedGoodsInfo order, so the first one whose filter
        // passes wins; if none passes, null is returned.
        return getDynamicObject(bill, objects);
    }


    private static GoodsInfoVo getDynamicObject(Object billObj, List<GoodsInfoVo> goodsByMaterList) {
        DynamicObject bill ;
        // The filter conditions are checked against a DynamicObject, so a bean is copied into a
        // new "sim_original_bill" object first; a DynamicObject is used as it is.
        if(billObj instanceof DynamicObject){
            bill = (DynamicObject) billObj;
        }else{
            bill  = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.bean2DynamicObject(billObj,bill);
        }

        for (GoodsInfoVo good : goodsByMaterList) {
            //使用过滤条件
            String filterStr = good.getFilterTag();
            // Returns on the first goods record in list order whose filter tag passes verify; an
            // empty list or no passing record gives null.
            if (ConditionMatchHelper.verify(filterStr, bill)) {
                return good;
            }
        }
        return null;
    }

    /**
     * 用物料维度去匹配货物字段
     * 
     * @param bill 发票对象
     * @param code 物料编码
     * @param name 物料名称
     * @return
     */
    public static GoodsInfoVo getGoodByMaterial(Object bill, String code, String name) {

        // Uses the same code/name lookup as getGoodByGoodName, but keeps only goods that have a
        // material-sourced item.
        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMater(code, name);

        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        ArrayList<GoodsInfoVo> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());
        for (GoodsInfoVo goodsInfo : goodsByMaterList) {
            List<GoodsInfoItemVo> usedItems = goodsInfo.getUsedItems();
            for (GoodsInfoItemVo item : usedItems) {
                // 物料0 ||费用项目2
                boolean isMaterial = "0".equals(item.getSourcetype()) || StringUtils.isBlank(item.getSourcetype());
                // Source type "0" or blank counts as material; either the number or the name is
                // enough, so with code "M01" an item with material number M01 matches even when
                // its name differs.
                if (isMaterial && (item.getMaterial().getString("number").equals(code)||item.getMaterial().getString("name").equals(name))) {
                    objects.add(goodsInfo);
                    break;
                }
            }
        }
        return getDynamicObject(bill, objects);
    }

    /**
     * 用费用项目维度去匹配货物字段
     * 
     * @param number 费用项目编码
     * @param name 费用项目名称
     * @return
     */
    public static GoodsInfoVo getGoodByExpenseItem(Object bill,String number, String name ){

        // Both the expense number and the name are required; if either is blank, the method
        // returns null without querying MaterialInfoUtil2.
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
            LOGGER.info("getGoodByExpenseItem 费用项目名称或者编码为空，不进行匹配");
            return null;
        }

        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByExpenseItem(number, name);

        return getDynamicObject(bill, sortedGoodsInfo(goodsByMaterSet));
    }

    /**
     * 用费用项目维度去匹配货物字段
     * 
     * @param number 费用项目编码
     * @param name 费用项目名称
     * @return
     */
    public static GoodsInfoVo getGoodByExpenseItem(Object bill,String number, String name,
                                                   boolean isLogDetail) {

        // Same guard as the overload above, except the log line is written only when isLogDetail
        // is set.
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
            if (isLogDetail) {
                LOGGER.info("getGoodByExpenseItem 费用项目名称或者编码为空，不进行匹配");
            }

            return null;
        }

        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByExpenseItem(number, name, isLogDetail);

        return getDynamicObject(bill, sortedGoodsInfo(goodsByMaterSet));
    }

    /**
     * 根据物料类型，匹配货物
     * 
     * @param bill 发票对象
     * @param code 物料编码
     * @param type 物料类型
     * @return
     */
    public static GoodsInfoVo getGoodByType(Object bill, String code, String type,
                                            boolean isLogDetail) {

        Set<GoodsInfoVo> goodsByMaterSet = MaterialInfoUtil2.getGoodsByMaterType(code, type, isLogDetail);

        // An empty result returns null at once and skips building the bill DynamicObject in
        // getDynamicObject.
        if (CollectionUtils.isEmpty(goodsByMaterSet)) {
            return null;
        }

        List<GoodsInfoVo> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        return getDynamicObject(bill, goodsByMaterList);
    }

    private static List<GoodsInfoVo> sortedGoodsInfo(Set<GoodsInfoVo> goodsByMaterSet) {
        // The second sort sees an ordered stream, so it is stable: ctrlstrategy descending is the
        // main key and priority ascending breaks ties. For example A(ctrl 1, prio 5), B(ctrl 1,
        // prio 2), C(ctrl 0, prio 1) sorts to B, A, C.
        List<GoodsInfoVo> goodsByMaterList = goodsByMaterSet.stream()
                .sorted(Comparator.comparing(GoodsInfoVo::getPriority))
                .sorted(Comparator.comparing(GoodsInfoVo::getCtrlstrategy, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        return goodsByMaterList;
    }


    /**
     * 对发票项的价格、金额、数量进行单位换算
     * 
     * @param unitConversionConfig
     * @param goodByMaterial
     * @param billItem
     * @param isAllEle
     */
    public static void setUnitConversion(UnitConversionConfig unitConversionConfig, GoodsInfoVo goodByMaterial,
            DynamicObject billItem, boolean isAllEle, Map<Long,List<DynamicObject>> multiUnitMap) {
        // The config's builder collects the reason for each early exit or skipped item, so callers
        // can see why no conversion happened.
        StringBuilder description = unitConversionConfig.getBuilder();
        if (!unitConversionConfig.getUnitToGoodsInfo()) {
            description.append(ResManager.loadKDString("“计量单位”没有取下游。", "MaterialToGoodsInfoHelp_2",
                    "imc-sim-service", new Object[0]));
            return;
        }
        // Only match rule types "01" and "00" go on to conversion.
        if (!"01".equals(unitConversionConfig.getMatchRulesType())
                && !"00".equals(unitConversionConfig.getMatchRulesType())) {
            description.append(ResManager.loadKDString("“单位换算”非“物料匹配”或者“优先级匹配”。",
                    "MaterialToGoodsInfoHelp_3", "imc-sim-service", new Object[0]));
            return;
        }

        String benchMark = billItem.getString("benchmark");
        if ("1".equals(benchMark)) {
            description.append(ResManager.loadKDString("“金额基准”不匹配。", "MaterialToGoodsInfoHelp_4",
                    "imc-sim-service", new Object[0]));
            return;
        }

        DynamicObject materielfield = billItem.getDynamicObject("materielfield");
        if (null == materielfield) {
            description.append(ResManager.loadKDString("单据的“物料”字段为空。", "MaterialToGoodsInfoHelp_5",
                    "imc-sim-service", new Object[0]));
            return;
        }
        // The bill line's material primary key is compared with each item's material key; this
        // picks which item's rate and units apply.
        Object invoiceItemsCode = materielfield.getPkValue();
        List<GoodsInfoItemVo> usedItems = goodByMaterial.getUsedItems();
        for (GoodsInfoItemVo item : usedItems) {
            // Only items whose source type is the MATERIAL code are considered; expense-sourced
            // items cannot drive a unit conversion.
            if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(item.getSourcetype())) {
                continue;
            }
            String billItemUnit = billItem.getString("oriunit");
            // This note is appended once for each material item that reaches this check, so it can
            // appear several times before a later item matches.
            if (StringUtils.isBlank(billItemUnit) || null == item.getBaseUnit()) {
                description.append(ResManager.loadKDString("单据的原始计量单位字段为空或者开票项目的计量单位为空。",
                        "MaterialToGoodsInfoHelp_6", "imc-sim-service", new Object[0]));
                continue;
            }
            DynamicObject material = item.getMaterial();
            if (!invoiceItemsCode.equals(material.getPkValue())) {
                continue;
            }
            // The bill's original unit text is compared with the Simplified Chinese name of the
            // item's base unit, not with its key.
            if (!billItemUnit.equals(item.getBaseUnit().getLocaleString("name").getLocaleValue_zh_CN())) {
                description.append(ResManager.loadKDString("单据的“原始计量单位名称”和“开票项的计量单位名称”不等。",
                        "MaterialToGoodsInfoHelp_7", "imc-sim-service", new Object[0]));
                continue;
            }
            String modelnumRate = item.getModelnumRate();
            // An item without a rate is skipped without a note.
            if (StringUtils.isEmpty(modelnumRate)) {
                continue;
            }
            // The target unit defaults to the material's base unit; the item's issue unit, when
            // present, replaces it both here and in unitfield.
            DynamicObject targetUnit = material.getDynamicObject("baseunit");
            billItem.set("unitfield", material.get("baseunit"));
            if (null != item.getIssueUnit()) {
                billItem.set("unitfield", item.getIssueUnit());
                targetUnit = item.getIssueUnit();
            }
            BigDecimal conversionRate = new BigDecimal(modelnumRate);
            description.append(ResManager.loadKDString("准备进入“计量单位转换”。", "MaterialToGoodsInfoHelp_8",
                    "imc-sim-service", new Object[0]));
            setInvoiceUintPrice(conversionRate, billItem, "", unitConversionConfig.getPrecision(),
                    unitConversionConfig.getFromPricePrecision(), isAllEle, targetUnit, multiUnitMap, material, item);
            // Stops after the first item that reaches conversion; any later matching items are
            // ignored.
            return;
        }
    }

    private static DynamicObject matchUnit(Map<Long, List<DynamicObject>> multiUnitMap,DynamicObject material,DynamicObject unit){
        //多计量单位匹配到
        List<DynamicObject> units = multiUnitMap.get(material.getPkValue());
        // A missing list for this material and a list with no matching row both end in a
        // KDBizException naming the material number.
        if(null == units){
            throw new KDBizException(String.format(ResManager.loadKDString("获取物料多计量单位失败,物料:%s", "MaterialToGoodsInfoHelp_15",
                    "imc-sim-service", new Object[0]),material.getString("number")));
        }
        for(DynamicObject numRateUnit:units){
            // A row matches when its measureunitid key equals the unit's id.
            if(DynamicObjectUtil.getDynamicObjectLongValue(numRateUnit.getDynamicObject("measureunitid"))==unit.getLong("id")){
                return numRateUnit;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("未查询到物料%1$s的计量单位%2$s对应的多计量单位", "MaterialToGoodsInfoHelp_16",
                "imc-sim-service", new Object[0]),material.getString("number"),unit.getString("name")));

    }

    /**
     * 转换发票项的数量、单价
     * 
     * @param conversionRate,换算比例
     * @param billItem,原始发票项
     * @param hsbz,含税标志
     * @param precision,数量换算精度
     * @param fromPricePrecision 源单单价精度
     * @param isAllEle,是否全电票
     */
    public static void setInvoiceUintPrice(BigDecimal conversionRate, DynamicObject billItem, String hsbz,
            int precision, int fromPricePrecision, boolean isAllEle, DynamicObject targetUnit,
            Map<Long,List<DynamicObject>> multiUnitMap,DynamicObject material,GoodsInfoItemVo item) {
        // Conversion runs only when the line has a quantity and the rate is present and not 1;
        // otherwise the else branch just logs.
        if (!StringUtils.isBlank(billItem.getString("num")) && !StringUtils.isBlank(conversionRate)
                && conversionRate.compareTo(BigDecimal.ONE) != 0) {

            BigDecimal num = billItem.getBigDecimal("num");
            // The line is left unchanged, with no exception, when BigDecimalUtil.compareZero(num)
            // is true.
            if(BigDecimalUtil.compareZero(num)){
                return;
            }

            // The source unit is the item's base unit. getNumRateInfo can throw here, after the
            // caller has already set unitfield on the line.
            JSONObject sourceInfo = getNumRateInfo(multiUnitMap,material,item.getBaseUnit());
            BigDecimal sourceNumerator = sourceInfo.getBigDecimal("numerator");
            BigDecimal sourceDenominator = sourceInfo.getBigDecimal("denominator");

            JSONObject targetInfo = getNumRateInfo(multiUnitMap,material,targetUnit);
            BigDecimal targetNumerator = targetInfo.getBigDecimal("numerator");
            BigDecimal targetDenominator = targetInfo.getBigDecimal("denominator");
            // newNum = num × (sN/sD) × (tD/tN), kept at 20 decimals before
            // UnitPriceHelper.getNumValue. Example: source ratio 1/1, target 12/1, num 24 gives
            // 24×1×1/(1×12) = 2.
            BigDecimal longNum = num.multiply(sourceNumerator).multiply(targetDenominator)
                    .divide(sourceDenominator.multiply(targetNumerator), 20, RoundingMode.HALF_UP);
            BigDecimal newNum = UnitPriceHelper.getNumValue(longNum, ResManager.loadKDString("经过单位转换率后计算的数量",
                    "MaterialToGoodsInfoHelp_9", "imc-sim-service", new Object[0]));


            // The four ratio parts are stored as plain strings in JSON in unitchangeinfo, so the
            // conversion can be read back from the line.
            JSONObject unitChangeInfo = new JSONObject();
            unitChangeInfo.put("sourceNumerator",sourceNumerator.stripTrailingZeros().toPlainString());
            unitChangeInfo.put("sourceDenominator",sourceDenominator.stripTrailingZeros().toPlainString());
            unitChangeInfo.put("targetNumerator",targetNumerator.stripTrailingZeros().toPlainString());
            unitChangeInfo.put("targetDenominator",targetDenominator.stripTrailingZeros().toPlainString());
            billItem.set("unitchangeinfo",unitChangeInfo.toJSONString());


            /****单价****/
            String conversionConfig = ImcConfigUtil.getValue(CALCULATION_UNIT_CONVERSION_RATE, CALCULATION_UNIT_CONVERSION_RATE);
            // Prices scale by the inverse factor (sD×tN)/(sN×tD). With the ratios above,
            // taxunitprice 5 becomes 5×12/1 = 60, and 60×2 = 120 matches a taxamount of 120.
            BigDecimal priceDivisor = sourceDenominator.multiply(targetNumerator);
            BigDecimal priceDividend = sourceNumerator.multiply(targetDenominator);
            BigDecimal taxUnitPriceByRate = billItem.getBigDecimal("taxunitprice").multiply(priceDivisor).divide(priceDividend,
                    PriceHelper.getMaxPointLength(billItem.getBigDecimal("taxunitprice"), conversionRate, isAllEle),
                    RoundingMode.HALF_UP).stripTrailingZeros();
            BigDecimal taxAmountDiff = BigDecimalUtil.abs(taxUnitPriceByRate.multiply(newNum).subtract(billItem.getBigDecimal("taxamount")));
            // The rescaled price is kept only when price × newNum is within 0.01 of the original
            // tax amount; otherwise PriceHelper.calcPriceOrNum derives the price from taxamount
            // and newNum.
            BigDecimal newTaxUnitPrice = taxAmountDiff.compareTo(new BigDecimal("0.01")) < 0 ? taxUnitPriceByRate : PriceHelper.calcPriceOrNum(billItem.getBigDecimal("taxamount"), newNum, isAllEle);

            // Same check as for the tax price, made against the untaxed amount.
            BigDecimal unitPriceByRate = billItem.getBigDecimal("unitprice").multiply(priceDivisor).divide(priceDividend,
                    PriceHelper.getMaxPointLength(billItem.getBigDecimal("unitprice"), conversionRate, isAllEle),
                    RoundingMode.HALF_UP).stripTrailingZeros();
            BigDecimal amountDiff = BigDecimalUtil.abs(unitPriceByRate.multiply(newNum).subtract(billItem.getBigDecimal("amount")));
            BigDecimal newUnitPrice = amountDiff.compareTo(new BigDecimal("0.01")) < 0 ? unitPriceByRate : PriceHelper.calcPriceOrNum(billItem.getBigDecimal("amount"), newNum, isAllEle);

            // Writes happen only after both price calculations, because those calculations read
            // the original taxunitprice and unitprice from the line.
            billItem.set("num", newNum);
            billItem.set("taxunitprice", newTaxUnitPrice);
            billItem.set("unitprice", newUnitPrice);

            // Source prices are divided by the item's rate, not by the multi-unit ratios, and
            // rounded to fromPricePrecision.
            BigDecimal newFromTaxPrice = billItem.getBigDecimal("fromtaxprice").divide(conversionRate, fromPricePrecision,
                    RoundingMode.HALF_UP);
            BigDecimal newFromPrice = billItem.getBigDecimal("fromprice").divide(conversionRate, fromPricePrecision,
                    RoundingMode.HALF_UP);
            // Only the untaxed source price is checked against fromamount, but when it is more
            // than 0.01 off and the config allows, both source prices are recomputed from their
            // amounts.
            BigDecimal abs = BigDecimalUtil.abs(newFromPrice.multiply(newNum).subtract(billItem.getBigDecimal("fromamount")));
            // 差额超过0.01且配置为空或为true时，单价改为金额除以数量
            if (abs.compareTo(new BigDecimal("0.01")) > 0 && getConversionConfig(conversionConfig)) {
                newFromTaxPrice = billItem.getBigDecimal("fromtaxamount").divide(newNum, fromPricePrecision,
                        RoundingMode.HALF_UP);
                newFromPrice = billItem.getBigDecimal("fromamount").divide(newNum, fromPricePrecision,
                        RoundingMode.HALF_UP);
            }
            billItem.set("fromtaxprice", newFromTaxPrice);
            billItem.set("fromprice", newFromPrice);

            // The remaining valid quantity is reset to the converted quantity.
            billItem.set("remainvalidnum", newNum);
            // modelnumrate stores the item's rate itself, while the two fields below hold unit
            // rates looked up through multiUnitMap.
            billItem.set("modelnumrate", conversionRate);
            billItem.set("orimodelnumrate", getNumRate(multiUnitMap,material,item.getBaseUnit()));// 原始计量单位与基本计量单位的换算率
            billItem.set("CURRENTMODELNUMRATE", getNumRate(multiUnitMap,material,targetUnit));// 开票项当前单位与基本计量单位的换算率
            // The unit text becomes the target unit's name, matching the unitfield the caller set.
            billItem.set("unit", targetUnit.getString("name"));

        } else {
            LOGGER.info("没有数量，不涉及计算换算率 换算率为1 不进行反算");
        }
    }

    private static boolean getConversionConfig(String conversionConfig) {
        // A blank value counts as true; otherwise only "true" in any letter case enables it, so
        // "yes" gives false.
        return StringUtils.isBlank(conversionConfig) ? true : Boolean.parseBoolean(conversionConfig);
    }

    /**
     * 由基本计量单位到该计量单位的换算率
     * @param multiUnitMap
     * @param material
     * @param unit
     * @return
     */
    private static BigDecimal getNumRate(Map<Long, List<DynamicObject>> multiUnitMap, DynamicObject material, DynamicObject unit) {
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        long baseUnitPk = DynamicObjectUtil.getDynamicObjectLongValue(baseUnit);
        // The base unit always has rate 1 and needs no multi-unit row; any other unit must have
        // one, or matchUnit throws.
        if(baseUnitPk == unit.getLong("id")){
            return BigDecimal.ONE;
        }
        // The rate is read from the matched row by MaterialInfoUtil.getModelNumRate and converted
        // by BigDecimalUtil.transDecimal.
        return BigDecimalUtil.transDecimal(MaterialInfoUtil.getModelNumRate(matchUnit(multiUnitMap,material,unit)));
    }


    private static JSONObject getNumRateInfo(Map<Long, List<DynamicObject>> multiUnitMap, DynamicObject material, DynamicObject unit) {
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        long baseUnitPk = DynamicObjectUtil.getDynamicObjectLongValue(baseUnit);
        JSONObject json = new JSONObject();

        // The base unit gets 1/1 here, so converting from or to the base unit needs a multi-unit
        // row only for the other unit.
        if(baseUnitPk == unit.getLong("id")){
            json.put("numerator",BigDecimal.ONE);
            json.put("denominator",BigDecimal.ONE);
            return json;
        }
        // For any other unit the numerator and denominator come from its multi-unit row; matchUnit
        // throws if that row is missing.
        DynamicObject multiUnit = matchUnit(multiUnitMap,material,unit);
        json.put("numerator",multiUnit.getBigDecimal("numerator"));
        json.put("denominator",multiUnit.getBigDecimal("denominator"));
        return json;

    }
}
