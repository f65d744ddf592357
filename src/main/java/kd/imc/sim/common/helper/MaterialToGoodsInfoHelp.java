/*
 * Maps the lines of source bills to goods info (invoice item) records, then copies the matched
 * record's name, code, tax code, rate, specification, unit and preferential-policy data onto those
 * lines. One path loads candidate records in batches and indexes them under keys made of a source
 * type code joined with '&' to codes and names. It then looks each line up by a key of the same
 * shape, chosen by the bill's push match rule. Another path asks MaterialInfoUtil for candidate
 * sets, sorts them by control strategy and priority, and returns the first whose filter condition
 * ConditionMatchHelper accepts for the bill. The fill methods either complete blank fields or
 * overwrite them, and per-org completion settings are read through a cache keyed by org id.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.GoodsInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.sim.common.dto.GoodsInfoQueryDTO;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only static final fields, so its methods share no mutable state of their own.
 */
public class MaterialToGoodsInfoHelp {

    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp.class);

    /**
     * Caps how many values go into one "in" filter in loadGoodsInfo, so a large value set becomes
     * several queries.
     */
    private static final int MAX_SIZE = 1000;//批量查询单次处理商品信息的数据量

    /**
     * Cache key prefix; getGoodsInfoCompletion appends the org id, so org 100 uses the key
     * GOODSINFO_COMPLETION100.
     */
    public static final String GOODSINFO_COMPLETION = "GOODSINFO_COMPLETION";

    public static final String CALCULATION_UNIT_CONVERSION_RATE = "calculation_unit_conversion_rate";

    /**
     * 根据单据明细初始化MaterialInfoUtil
     * @param bills 单据
     * @param orgId 组织
     * @param isBotp 是否botp
     **/
    @Deprecated
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> bills, long orgId, boolean isBotp) {
        // Collects the distinct non-blank goods codes, names and material types from every line of
        // every bill; the sets drop duplicates and blank values are never added.
        Set<String> codeSet = Sets.newHashSet();
        Set<String> nameSet = Sets.newHashSet();
        Set<String> materialTypeSet = Sets.newHashSet();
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
            }
        }
        // The returned instance is discarded here, so only the effects of getInstance itself
        // remain.
        MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, isBotp);
    }

    /**
     * 批量加载所有需要的商品信息基础资料
     * @param orgId 组织信息
     * @param bills 待加载的单据
     * @return 所有关联的商品信息
     */
    public static Map<String, DynamicObject> loadPushGoodsInfoData(long orgId, List<BillVo> bills) {
        // The records come from queries chosen by the first bill's push match rule; an empty
        // record list gives an empty map.
        List<DynamicObject> goodsInfoList = loadBatchesGoodsInfo(orgId, bills);
        Map<String, DynamicObject> goodsInfoMap = Maps.newHashMapWithExpectedSize(goodsInfoList.size());
        //拼接关联编码，来生成关联map
        for (DynamicObject goodsInfo : goodsInfoList) {
            // A record may have several source items and each item adds its own keys, so one
            // record can be reachable under many keys.
            DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : items) {
                // A blank source type is treated as the material source, so items without a type
                // still get material keys.
                String sourceType = StringUtils.isBlank(item.getString("sourcetype")) ?
                        GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode() : item.getString("sourcetype");
                GoodsInfoConstant.SourceTypeEnum sourceTypeEnum = GoodsInfoConstant.SourceTypeEnum.getValueByCode(sourceType);
                // Keys are the source type code, then '&' and that source's values;
                // getMappingGoodsInfo must build its lookup keys in exactly this shape. When two
                // records yield the same key, the one later in the list replaces the earlier one.
                switch (sourceTypeEnum) {
                    case MATERIAL:
                        // A material item gets four keys: number alone, name alone, number&name
                        // and number&name&model. For example, source type T, number M01 and name
                        // Bolt give T&M01, T&Bolt, T&M01&Bolt and T&M01&Bolt&<model>, so a line
                        // carrying a code, a name or both can find it.
                        String materialNo = item.getString("material_no".concat(".number"));
                        String materialName = item.getString("material_name");
                        String materialModelNum = item.getString("material_modelnum");
                        goodsInfoMap.put(sourceType + '&' + materialNo, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialName, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialNo + '&' + materialName, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialNo + '&' + materialName + '&' + materialModelNum, goodsInfo);
                        break;
                    case MATERIAL_TYPE:
                        // Material type items are reachable by type number, by type name, or by
                        // both joined.
                        String materialTypeNumber = item.getString("materialtype".concat(".number"));
                        String materialTypeName = item.getString("materialtype".concat(".name"));
                        goodsInfoMap.put(sourceType + '&' + materialTypeNumber, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialTypeName, goodsInfo);
                        goodsInfoMap.put(sourceType + '&' + materialTypeNumber + '&' + materialTypeName, goodsInfo);
                        break;
                    case GOODS_NAME:
                        materialName = item.getString("material_name");
                        materialModelNum = item.getString("material_modelnum");
                        // The name&model key is written whether or not the model is blank; string
                        // concatenation turns a null model into the text "null".
                        goodsInfoMap.put(sourceType + '&' + materialName + '&' + item.getString("material_modelnum"), goodsInfo);
                        if (StringUtils.isNotBlank(materialModelNum)) {
                            goodsInfoMap.put(sourceType + '&' + materialName + '&' + materialModelNum, goodsInfo);
                        }
                        // The model code alone forms a key, which the GOODS_NAME branch of
                        // getMappingGoodsInfo tries before the name&specification key.
                        String modelCode = item.getString("modelnum_code");
                        if (StringUtils.isNotBlank(modelCode)) {
                            goodsInfoMap.put(sourceType + '&' + modelCode, goodsInfo);
                        }
                        break;
                    case EXPENSE_ITEM:
                        // Expense items are keyed only by number and name together, so a line
                        // needs both to match.
                        String expenseItemNumber = item.getString("expenseitem".concat(".number"));
                        String expenseItemName = item.getString("expenseitem".concat(".name"));
                        goodsInfoMap.put(sourceType + '&' + expenseItemNumber + '&' + expenseItemName, goodsInfo);
                        break;
                    default:
                        break;
                }
            }
        }
        return goodsInfoMap;
    }

    /**
     * 需要加载的所有商品信息编码、名称
     */
    private static List<DynamicObject> loadBatchesGoodsInfo(Long org, List<BillVo> bills) {
        Set<String> nameSet = Sets.newHashSet();
        Set<String> codeSet = Sets.newHashSet();
        Set<String> materialTypeSet = Sets.newHashSet();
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
            }
        }
        // The capacity is only a size hint; the list grows as batches are appended.
        List<DynamicObject> goodsInfoBatchesList = Lists.newArrayListWithCapacity(nameSet.size());
        //取第一条单据的匹配原则
        String pushMatchRules = bills.get(0).getPushMatchRules();
        GoodsInfoConstant.PushMatchRulesEnum valueByCode = GoodsInfoConstant.PushMatchRulesEnum.getValueByCode(pushMatchRules);
        switch (valueByCode) {
            // The material rule queries by name and by material number separately, so a record
            // found both ways appears twice; the map built from the list just rewrites the same
            // keys.
            case DEFAULT_MATERIAL:
                goodsInfoBatchesList.addAll(loadGoodsInfo(nameSet, "bdm_goods_info_item.material_name", org));
                goodsInfoBatchesList.addAll(loadGoodsInfo(codeSet, "bdm_goods_info_item.material_no.number", org));
                break;
            case MATERIAL_TYPE:
                // Only the type name field is compared against the collected material types.
                goodsInfoBatchesList.addAll(loadGoodsInfo(materialTypeSet, "bdm_goods_info_item.materialtype.name", org));
                break;
            case GOODS_NAME:
                // The model code query is skipped when no line has a code, but names are always
                // queried.
                if (!codeSet.isEmpty()) {
                    goodsInfoBatchesList.addAll(loadGoodsInfo(codeSet, "bdm_goods_info_item.modelnum_code", org));
                }
                goodsInfoBatchesList.addAll(loadGoodsInfo(nameSet, "bdm_goods_info_item.material_name", org));
                break;
            case EXPENSE_ITEM:
                // Expense items are searched by number, using the goods codes of the lines.
                goodsInfoBatchesList.addAll(loadGoodsInfo(codeSet, "bdm_goods_info_item.expenseitem.number", org));
                break;
            // Any other rule, including matching by source material name, loads nothing, and the
            // resulting map stays empty.
            default:
                break;
        }
        return goodsInfoBatchesList;
    }

    private static List<DynamicObject> loadGoodsInfo(Set<String> fieldSet, String property, long org) {
        // The org filter from ImcBaseDataHelper is added to every batch query alongside the value
        // filter.
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(org);
        List<DynamicObject> goodsInfoBatchesList = Lists.newArrayListWithCapacity(fieldSet.size());
        //批量处理，不能一次加载所有的商品信息
        List<String> codeList = Lists.newArrayList(fieldSet);
        // Batches are [begin, end) windows of MAX_SIZE values. With 2500 values the loop covers
        // 0–1000, 1000–2000 and 2000–2500, the last window clipped by end. An empty set runs no
        // query and returns an empty list.
        for (int begin = 0; begin < fieldSet.size(); begin += MAX_SIZE) {
            int end = begin + MAX_SIZE > fieldSet.size() ? fieldSet.size() : begin + MAX_SIZE;
            List<String> tempList = codeList.subList(begin, end);
            QFilter tempFilter = new QFilter(property, "in", tempList);
            // Each batch comes back ordered by ctrlstrategy, then priority descending, but batches
            // are simply appended, so that order holds only within one batch.
            goodsInfoBatchesList.addAll(Lists.newArrayList(BusinessDataServiceHelper.load("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, new QFilter[]{orgFilter, tempFilter}, "ctrlstrategy ,priority desc")));
        }
        return goodsInfoBatchesList;
    }

    /**
     * 是否存在不是按物料名称比对的匹配原则
     * @param bills 单据
     * @return 是否需要加载商品信息
     **/
    public static boolean getLoadTag(List<BillVo> bills) {
        // Returns true at the first bill whose rule is not SOURCE_MATERIAL_NAME, and a null rule
        // also counts as different. An empty list, or one where every bill uses that rule, gives
        // false.
        for (BillVo bill : bills) {
            if (!GoodsInfoConstant.PushMatchRulesEnum.SOURCE_MATERIAL_NAME.getCode().equals(bill.getPushMatchRules())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 蓝字消息明细根据组装key匹配获取商品信息
     */
    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String matchRules,
                                                    Map<String, DynamicObject> goodsInfoMap) {
        // The key starts with the source type tied to the rule, which must equal the source type
        // code stored for the matching items by loadPushGoodsInfoData.
        GoodsInfoConstant.PushMatchRulesEnum pushMatchRulesEnum = GoodsInfoConstant.PushMatchRulesEnum.getValueByCode(matchRules);
        StringBuilder key = new StringBuilder(pushMatchRulesEnum.getSourceType());
        switch (pushMatchRulesEnum) {
            case DEFAULT_MATERIAL:
                // A blank code or name is left out, so a line with only a code looks up T&code,
                // one with only a name T&name, and one with both T&code&name. Each of these is a
                // key the material branch writes. With neither, the key is the bare source type;
                // every stored key contains '&', so the lookup returns null.
                if (StringUtils.isNotBlank(detail.getGoodsCode())) {
                    key.append('&').append(detail.getGoodsCode());
                }
                if (StringUtils.isNotBlank(detail.getGoodsName())) {
                    key.append('&').append(detail.getGoodsName());
                }
                break;
            case MATERIAL_TYPE:
                // The material type is appended even when blank; a null type becomes the text
                // "null".
                key.append('&').append(detail.getMaterialType());
                break;
            case GOODS_NAME:
                // A match by model code alone wins over the name and specification key.
                if (StringUtils.isNotBlank(detail.getGoodsCode())) {
                    StringBuilder modelCodeBuilder = new StringBuilder(pushMatchRulesEnum.getSourceType());
                    modelCodeBuilder.append('&').append(detail.getGoodsCode());
                    if (goodsInfoMap.get(modelCodeBuilder.toString()) != null) {
                        return goodsInfoMap.get(modelCodeBuilder.toString());
                    }
                }
                // Name and specification are appended unguarded. This mirrors the stored
                // name&model key, so the line's specification is compared with the item's model
                // number.
                key.append('&').append(detail.getGoodsName()).append('&').append(detail.getSpecification());
                break;
            case EXPENSE_ITEM:
                // Both number and name go into the key, matching the single number&name key stored
                // for expense items.
                key.append('&').append(detail.getGoodsCode()).append('&').append(detail.getGoodsName());
                break;
            // Returns before any map lookup, so from the return value alone a caller cannot tell
            // this case from a failed match.
            case SOURCE_MATERIAL_NAME:
                //比对商品物料一致不需要调用
                return null;
            default:
        }
        // For rules without a branch, the key is only the source type and finds nothing.
        return goodsInfoMap.get(key.toString());
    }

    /**
     * 初始化查询参数
     * @param codeSet 编码列表
     * @param nameSet 名称列表
     * @param materialTypeSet 物料分类列表
     * @param items 单据明细数据
     */
    @SdkDeprecated
    public static void intiQuerySet(Set<String> codeSet, Set<String> nameSet, Set<String> materialTypeSet, List<Map<String, Object>> items) {
        // Lines with rowtype "0" are skipped. Every other line, including one without a rowtype,
        // adds its non-blank spbm, goods name and material type to the caller's sets, which are
        // filled in place.
        for (Map<String, Object> item : items) {
            if ("0".equals(item.get("rowtype"))) {
                continue;
            }
            Object goodsCode = item.get("spbm");
            Object goodsName = item.get("goodsname");
            Object materialType = item.get("materialtype");
            if (StringUtils.isNotBlank(goodsCode)) {
                codeSet.add(goodsCode.toString());
            }
            if (StringUtils.isNotBlank(goodsName)) {
                nameSet.add(goodsName.toString());
            }
            if (StringUtils.isNotBlank(materialType)) {
                materialTypeSet.add(materialType.toString());
            }
        }
    }

    public static void fillInGoodsInfo(BillDetailVo detailVo, Map<String, DynamicObject> goodsNameMap, Map<String, DynamicObject> goodsCodeMap, boolean completion, boolean isCompletionPolicylogo) {
        // Shortcut that copies specification and unit onto normal lines and applies no filter, so
        // no bill is needed.
        fillInGoodsInfo(detailVo, goodsNameMap, goodsCodeMap, completion, isCompletionPolicylogo, true, false, null);
    }

    /**
     * 补录蓝字消息商品信息
     *
     * @param isUseGodsSpecAndUnit 使用商品规格和单位
     * @param isUseFilter          是否使用过滤条件
     */
    public static void fillInGoodsInfoByList(BillDetailVo detailVo, Map<String, List<DynamicObject>> goodsNameMap, Map<String, List<DynamicObject>> goodsCodeMap, boolean completion, boolean isCompletionPolicylogo, boolean isUseGodsSpecAndUnit, boolean isUseFilter, DynamicObject bill) {
        // The line's code is tried first; the name is used only when the code finds no list or an
        // empty one.
        String goodsCode = detailVo.getGoodsCode();
        String goodsName = detailVo.getGoodsName();
        List<DynamicObject> objList = goodsCodeMap.get(goodsCode);
        if (objList == null || objList.isEmpty()) {
            objList = goodsNameMap.get(goodsName);
        }
        if (objList == null || objList.isEmpty()) {
            return;
        }
        DynamicObject obj = null;
        // With filtering, the first record in list order whose filter_tag is blank or accepted for
        // the bill wins, so list order acts as priority. If none passes, obj stays null and the
        // line is left unchanged.
        if (isUseFilter) {
            for (DynamicObject object : objList) {
                String filterStr = object.getString("filter_tag");
                if (StringUtils.isNotBlank(filterStr)) {
                    if (!ConditionMatchHelper.verify(filterStr, bill)) {
                        continue;
                    }
                }
                obj = object;
                break;
            }
        } else {
            // Without filtering, the first record is taken whatever its filter says.
            obj = objList.get(0);
        }
        if (obj == null) {
            return;
        }
        fillGoodInfo(detailVo, completion, isCompletionPolicylogo, isUseGodsSpecAndUnit, obj);
    }

    /**
     * 补录蓝字消息商品信息
     *
     * @param completion             补录必填信息
     * @param isCompletionPolicylogo 补录必填优惠信息
     * @param isUseGodsSpecAndUnit 使用商品规格和单位
     * @param isUseFilter  是否使用过滤条件
     */
    public static void fillInGoodsInfo(BillDetailVo detailVo, Map<String, DynamicObject> goodsNameMap, Map<String, DynamicObject> goodsCodeMap, boolean completion, boolean isCompletionPolicylogo, boolean isUseGodsSpecAndUnit, boolean isUseFilter, DynamicObject bill) {
        String goodsCode = detailVo.getGoodsCode();
        String goodsName = detailVo.getGoodsName();
        // Only one record per key is held here. Once the code map finds a record, the name map is
        // not consulted, and if that record's filter rejects the bill, the line keeps its values.
        DynamicObject obj = goodsCodeMap.get(goodsCode);
        if (obj == null) {
            obj = goodsNameMap.get(goodsName);
        }
        if (obj == null) {
            return;
        }
        if (isUseFilter) {
            String filterStr = obj.getString("filter_tag");
            if (StringUtils.isNotBlank(filterStr)) {
                if (!ConditionMatchHelper.verify(filterStr, bill)) {
                    return;
                }
            }
        }
        fillGoodInfo(detailVo, completion, isCompletionPolicylogo, isUseGodsSpecAndUnit, obj);
    }

    private static void fillGoodInfo(BillDetailVo detailVo, boolean completion, boolean isCompletionPolicylogo, boolean isUseGodsSpecAndUnit, DynamicObject obj) {
        // Originals must be saved before the name below is overwritten, because setGoodsOriInfo
        // reads the line's current name, specification, unit and quantity.
        setGoodsOriInfo(detailVo);
        detailVo.setGoodsName(obj.getString("name"));
        detailVo.setGoodsCode(obj.getString("number"));
        // A tax rate already on the line is kept in both modes; only a blank rate is taken from
        // the record.
        if (StringUtils.isBlank(detailVo.getTaxRate())) {
            detailVo.setTaxRate(obj.getString("taxrate"));
        }
        // The id is turned into text and parsed, so obj.get("id") must print as a valid long.
        detailVo.setGoodsId(Long.valueOf(String.valueOf(obj.get("id"))));
        //是不是普通行
        boolean isNormal = "2".equals(detailVo.getLineProperty() + "");
        detailVo.setTaxCodeId(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("taxcode")));
        // Completion mode fills only the fields that are blank on the line; the else branch
        // overwrites them from the record.
        if (completion) {
            if (StringUtils.isBlank(detailVo.getSpecification()) && isNormal) {
                detailVo.setSpecification(obj.getString("specifications"));
            }
            if (StringUtils.isBlank(detailVo.getUnits()) && isNormal) {
                detailVo.setUnits(obj.getString("unit"));
            }
            if (StringUtils.isBlank(detailVo.getRevenueCode())) {
                detailVo.setRevenueCode(obj.getString("taxcode".concat(".").concat("mergecode")));
            }
            // The coal type code check uses isEmpty, so a whitespace-only value counts as present
            // here, unlike the isBlank checks around it.
            if (StringUtils.isEmpty(detailVo.getCoalTypeCode())) {
                detailVo.setCoalTypeCode(obj.getString("coaltypecode"));
            }
            if (isCompletionPolicylogo) {
                // A missing privilege flag becomes the record's flag, or 0 when the record has
                // none. This also keeps getPrivilegeFlag from being null in the check below. An
                // existing flag is kept.
                if (detailVo.getPrivilegeFlag() == null) {
                    String privilegeFlag = obj.getString("privilegeflag");
                    if (StringUtils.isNotBlank(privilegeFlag)) {
                        detailVo.setPrivilegeFlag(Integer.valueOf(privilegeFlag));
                    } else {
                        detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                    }
                }
                // Privilege content is filled only when the flag is 1 and the line has no content
                // yet.
                if ("1".equals(detailVo.getPrivilegeFlag().toString()) && StringUtils.isBlank(detailVo.getPrivilegeContent())) {
                    detailVo.setPrivilegeContent(obj.getString("privilegetype"));
                }
            }
        } else {
            // In overwrite mode, revenue code, privilege flag and content, and coal type code
            // always come from the record, even when the record's values are blank.
            detailVo.setRevenueCode(obj.getString("taxcode".concat(".").concat("mergecode")));
            // Specification and unit change only when the caller asks for them and the line is
            // normal; otherwise the line keeps its own values.
            if (isUseGodsSpecAndUnit && isNormal) {
                detailVo.setSpecification(obj.getString("specifications"));
                detailVo.setUnits(obj.getString("unit"));
            }
            // A blank flag on the record becomes 0; otherwise the text is parsed, so "1" gives 1.
            detailVo.setPrivilegeFlag(StringUtils.isBlank(obj.getString("privilegeflag")) ? 0 : Integer.parseInt(obj.getString("privilegeflag")));
            detailVo.setPrivilegeContent(obj.getString("privilegetype"));
            detailVo.setCoalTypeCode(obj.getString("coaltypecode"));
        }

    }

    private static void setGoodsOriInfo(BillDetailVo detailVo) {
        // Keeps the line as it was before matching, so the original name, specification, unit and
        // quantity stay readable after fillGoodInfo replaces them; the original goods code is not
        // kept here.
        detailVo.setOriGoodsName(detailVo.getGoodsName());
        detailVo.setOriSpecification(detailVo.getSpecification());
        detailVo.setOriUnit(detailVo.getUnits());
        detailVo.setOriNum(detailVo.getQuantity());
    }

    public static void setDetail(BillDetailVo detail, DynamicObject goodsInfo, String fillValueRule) {
        // This path keeps the original unit, name and goods code, but not the specification or
        // quantity.
        detail.setOriUnit(detail.getUnits());
        detail.setOriGoodsName(detail.getGoodsName());
        detail.setOriGoodsCode(detail.getGoodsCode());
        // The name is set before the tax code check, so the line already carries the new name when
        // a record without a tax code raises the error below.
        setGoodsName(detail, goodsInfo, fillValueRule);
        DynamicObject taxClassCode = goodsInfo.getDynamicObject("taxcode");
        // A goods info record without a tax classification code stops processing with a business
        // error that names the record's number.
        if (Objects.isNull(taxClassCode)) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取税分编码失败，请检查开票项“%s”。", "MaterialToGoodsInfoHelp_0", "imc-sim-service"), goodsInfo.getString("number")));
        }
        String number = taxClassCode.getString("mergecode");
        // The merge code is looked up through TaxClassCodeCheckHelper. That lookup's id is
        // preferred, and the record's own tax code id is used only when the lookup returns null.
        DynamicObject taxClassCodeByNumber = TaxClassCodeCheckHelper.geTaxCode(number);
        // Without a fill value rule, specification, unit and privilege data are overwritten from
        // the record. With a rule, the line keeps these values and only its name comes from the
        // rule.
        if (StringUtils.isBlank(fillValueRule)) {
            detail.setSpecification(goodsInfo.getString("specifications"));
            detail.setUnits(goodsInfo.getString("unit"));
            String privilegeFlag = goodsInfo.getString("privilegeflag");
            if (StringUtils.isBlank(privilegeFlag)) {
                detail.setPrivilegeFlag(0);
            } else {
                detail.setPrivilegeFlag(Integer.parseInt(privilegeFlag));
            }
            detail.setPrivilegeContent(goodsInfo.getString("privilegetype"));
            if (StringUtils.isBlank(detail.getTaxRate())) {
                detail.setTaxRate(goodsInfo.getString("taxrate"));
            }
        }

        if (null == taxClassCodeByNumber) {
            detail.setTaxCodeId(goodsInfo.getDynamicObject("taxcode").getLong("id"));
        } else {
            detail.setTaxCodeId(taxClassCodeByNumber.getLong("id"));
        }

        // Goods code, revenue code and goods id always come from the record, whatever the rule.
        detail.setGoodsCode(goodsInfo.getString("number"));
        detail.setRevenueCode(goodsInfo.getDynamicObject("taxcode").getString("mergecode"));
        detail.setGoodsId(Long.valueOf(String.valueOf(goodsInfo.get("id"))));
    }

    /**
     * 有取值规则时按规则从明细取商品名称，否则取开票项名称
     */
    private static void setGoodsName(BillDetailVo detail, DynamicObject goodsInfo, String fillValueRule) {
        String goodsName;
        // The rule names a property of the detail, and that property's value becomes the goods
        // name.
        if (StringUtils.isNotBlank(fillValueRule)) {
            goodsName = getGoodNameByField(detail, fillValueRule);
        } else {
            goodsName = goodsInfo.getString("name");
        }
        detail.setGoodsName(goodsName);
    }

    private static String getGoodNameByField(BillDetailVo detail, String field) {
        try {
            // The getter name is "get" plus the field with its first letter raised, so the rule
            // "goodsName" calls getGoodsName(). The getter must be public and take no arguments,
            // as getMethod requires.
            String s = "get" + captureName(field);
            Class<? extends BillDetailVo> clazz = detail.getClass();
            Method getMethod = clazz.getMethod(s);
            return getMethod.invoke(detail).toString();
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取原单数据失败,请正确填写取值规则。", "MaterialToGoodsInfoHelp_1", "imc-sim-service"));
        }

    }

    private static String captureName(String field) {
        // Subtracting 32 turns a lowercase ASCII letter into its uppercase form, so 'g' (103)
        // becomes 'G' (71). The field must start with such a letter, and an empty field throws
        // because cs[0] does not exist.
        char[] cs = field.toCharArray();
        cs[0] -= 32;
        return String.valueOf(cs);

    }


    /**
     * 依次按商品名称、物料、物料分类匹配商品
     *
     * @param code 编码
     * @param name 名称
     * @return 基础资料
     */

    @Deprecated
    public static DynamicObject getGoodInfoByMaterial(BillVo bill, String code, String name, Long org) {
        //方案1.商品名称匹配
        DynamicObject goodByMaterial = getGoodByGoodName(bill, code, name);
        //方案2. 物料编码/名称 匹配
        if (null == goodByMaterial) {
            // Material matching runs only when no goods-name candidate passed its filter.
            goodByMaterial = getGoodByMaterial(bill, code, name);
        }
        //方案3. 商品分类匹配
        if (null == goodByMaterial) {
            // As the last step, the given name is passed to getGoodByType as the material type.
            goodByMaterial = getGoodByType(bill, code, name);
        }
        return goodByMaterial;

    }

    /**
     * 商品名称匹配---根据原票商品名称，匹配来源为商品名称的基础资料，再进行过滤条件匹配
     *
     * @param code 编码
     * @param name 商品名称
     * @return 基础资料
     */
    public static DynamicObject getGoodByGoodName(BillVo bill, String code, String name) {
        // Candidates come from MaterialInfoUtil by code and name and are sorted, so the filter
        // check below sees them in priority order.
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        ArrayList<DynamicObject> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());
        for (DynamicObject dynamicObject : goodsByMaterList) {
            DynamicObjectCollection infoItem = dynamicObject.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                // 来源为商品名称且名称一致
                if ("2".equals(item.getString("sourcetype")) && item.getString("material_name").equals(name)) {
                    objects.add(dynamicObject);
                    break;
                }
            }
        }
        return getDynamicObject(bill, objects);
    }

    private static DynamicObject getDynamicObject(Object billObj, List<DynamicObject> goodsByMaterList) {
        DynamicObject bill;
        // A bill already held as a DynamicObject is used directly; any other object is copied into
        // a new sim_original_bill object so the filter condition can be evaluated against it.
        if (billObj instanceof DynamicObject) {
            bill = (DynamicObject) billObj;
        } else {
            bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.bean2DynamicObject(billObj, bill);
        }
        // Candidates are checked in the given order, and the first whose filter_tag the condition
        // helper accepts is returned. The tag is passed as is, blank or not, and null is returned
        // when none passes.
        for (DynamicObject good : goodsByMaterList) {
            String filterStr = good.getString("filter_tag");
            //证明匹配到了，即不用在匹配下一个
            if (ConditionMatchHelper.verify(filterStr, bill)) {
                LOGGER.info(String.format("开票项已匹配到，策略id为[%s]，策略条件为[%s]", good.getPkValue(), filterStr));
                return good;
            }
        }
        return null;
    }

    /**
     * 物料编码/名称匹配
     *
     * @param code 物料编码
     * @param name 物料名称
     * @return 基础资料
     */
    public static DynamicObject getGoodByMaterial(Object bill, String code, String name) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        // 每个开票项只要有一条明细匹配即可
        ArrayList<DynamicObject> objects = Lists.newArrayListWithExpectedSize(goodsByMaterList.size());
        for (DynamicObject goodsInfo : goodsByMaterList) {
            DynamicObjectCollection infoItem = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                // 来源类型为空时按物料处理
                boolean isMaterial = "0".equals(item.getString("sourcetype")) || StringUtils.isBlank(item.getString("sourcetype"));
                if (!isMaterial) {
                    continue;
                }
                // A matching material number or a matching material name is enough; code and name
                // need not both match.
                if (item.getString("material_no".concat(".number")).equals(code) || item.getString("material_no".concat(".name")).equals(name)) {
                    objects.add(goodsInfo);
                    break;
                }
            }
        }
        return getDynamicObject(bill, objects);
    }

    /**
     * 费用项目匹配
     *
     * @param number 费用项目编码
     * @param name   费用项目名称
     * @return 基础资料
     */
    public static DynamicObject getGoodByExpenseItem(Object bill, String number, String name) {
        // The whole bill is serialized to JSON for this log line on every call.
        LOGGER.info(String.format("MaterialToGoodsInfoHelp getGoodByExpenseItem bill:%s code:%s name:%s", SerializationUtils.toJsonString(bill), number, name));
        // Both number and name must be present; otherwise no lookup runs and null is returned.
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)){
            LOGGER.info("getGoodByExpenseItem 费用项目名称或者编码为空，不进行匹配");
            return null;
        }
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByExpenseItem(number, name);
        // The expense item candidates are not checked item by item here; only their filters and
        // sort order decide among them.
        return getDynamicObject(bill, sortedGoodsInfo(goodsByMaterSet));
    }

    public static DynamicObject getGoodByType(Object bill, String code, String type) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMaterType(code, type);
        // An empty or null candidate set returns null before sorting.
        if (CollectionUtils.isEmpty(goodsByMaterSet)) return null;
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        return getDynamicObject(bill, goodsByMaterList);
    }

    public static DynamicObject getGoodByMaterialNotFilter(String code, String name) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        // Same material match as getGoodByMaterial but with no filter: the first record in sorted
        // order that has a matching material item is returned.
        for (DynamicObject dynamicObject : goodsByMaterList) {
            DynamicObjectCollection infoItem = dynamicObject.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                if ("0".equals(item.getString("sourcetype")) || StringUtils.isBlank(item.getString("sourcetype"))) {
                    if (item.getString("material_no".concat(".number")).equals(code) || item.getString("material_no".concat(".name")).equals(name)) {
                        return dynamicObject;
                    }
                }
            }
        }
        return null;
    }

    private static List<DynamicObject> sortedGoodsInfo(Set<DynamicObject> goodsByMaterSet) {
        // The second sort sets the main order, ctrlstrategy descending as text. The
        // priority-ascending order from the first pass survives among equal ctrlstrategy values
        // only when the stream is ordered, because Stream.sorted is stable only then. Callers must
        // pass a non-null set.
        return goodsByMaterSet.stream()
                .sorted(Comparator.comparing(o -> o.getInt("priority")))
                .sorted(Comparator.comparing(o -> o.getString("ctrlstrategy"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
    }

    public static DynamicObject getGoodByNameNotFilter(String code, String name) {

        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMater(code, name);
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        for (DynamicObject dynamicObject : goodsByMaterList) {
            DynamicObjectCollection infoItem = dynamicObject.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject item : infoItem) {
                // 原标物料名称、机型
                if ("2".equals(item.getString("sourcetype"))) {
                    // The model code is compared only for a non-null code; a model code match or a
                    // material name match is enough.
                    if ((code != null && code.equals(item.getString("modelnum_code"))) || item.getString("material_name").equals(name)) {
                        return dynamicObject;
                    }
                }
            }
        }
        return null;
    }

    public static DynamicObject getGoodByTypeNotFilter(String code, String type) {
        Set<DynamicObject> goodsByMaterSet = MaterialInfoUtil.getGoodsByMaterType(code, type);
        if (CollectionUtils.isEmpty(goodsByMaterSet)) return null;
        List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsByMaterSet);
        // The first candidate after sorting is returned without any filter check.
        return goodsByMaterList.get(0);
    }

    public static Map<String, DynamicObject> initMaterialTypeName(Set<GoodsInfoQueryDTO> dtos) {
        // Only materials with enable 1 and status C are loaded.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        QFilter qFilter = null;
        // Each DTO adds a pair that requires number and name to match together, and the pairs are
        // joined with or, so one query covers all of them.
        for (GoodsInfoQueryDTO dto : dtos) {
            if (null == qFilter) {
                qFilter = new QFilter("number", "=", dto.getCode());
                qFilter.and("name", "=", dto.getName());
            } else {
                QFilter qFilter1 = new QFilter("number", "=", dto.getCode());
                qFilter1.and("name", "=", dto.getName());
                qFilter.or(qFilter1);
            }
        }
        filter.and(qFilter);
        DynamicObject[] materialsDO = BusinessDataServiceHelper.load("bd_material", "number,name,group", filter.toArray());
        Map<String, DynamicObject> materialType = new HashMap<>(materialsDO.length);
        for (DynamicObject material : materialsDO) {
            String number = material.getString("number");
            String name = material.getString("name");
            // The key is name, a colon, then number, so name Bolt and number M01 give "Bolt:M01";
            // a later material with the same pair replaces the earlier one.
            materialType.put(name + ':' + number, material);
        }
        return materialType;
    }

    public static DynamicObject getGoodByExpenseItemNotFilter(String number, String name) {
        LOGGER.info(String.format("MaterialToGoodsInfoHelp getGoodByExpenseItemNotFilter number:%s ,name:%s", number, name));

        Set<DynamicObject> goodsInfos = MaterialInfoUtil.getGoodsByExpenseItem(number, name);

        // With several expense item candidates, the first after sorting wins and no filter is
        // applied.
        if (CollectionUtils.isNotEmpty(goodsInfos)) {
            List<DynamicObject> goodsByMaterList = sortedGoodsInfo(goodsInfos);
            return goodsByMaterList.get(0);
        }
        LOGGER.info(String.format("ExpenseItem Mapping is null number:%s ,name:%s", number, name));
        return null;
    }

    /**
     * 公共方法，根据orgId获取补录信息
     */
    @SdkDeprecated
    public static boolean getCompletion(long orgId) {
        Map<String, Object> goodsInfoCompletion = getGoodsInfoCompletion(orgId);
        // Reads the cached or loaded setting map and unboxes the completion value to a boolean.
        return (boolean) goodsInfoCompletion.get("completion");
    }

    /**
     * 根据orgId获取是否补录优惠政策
     */
    @SdkDeprecated
    public static boolean getCompletionPolicylogo(long orgId) {
        Map<String, Object> goodsInfoCompletion = getGoodsInfoCompletion(orgId);
        return (boolean) goodsInfoCompletion.get("completion_policylogo");
    }

    private static Map<String, Object> getGoodsInfoCompletion(long orgId) {
        // A cached JSON string is deserialized into a map and returned without touching the
        // database.
        String goodsInfoCompletionStr = CacheHelper.get(GOODSINFO_COMPLETION + orgId);
        if (StringUtils.isNotBlank(goodsInfoCompletionStr)) {
            return SerializationUtils.fromJsonString(goodsInfoCompletionStr, Map.class);
        }
        // On a cache miss, the org's invoice item setting is loaded, selecting only completion and
        // completion_policylogo.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_inv_item_setting", String.join(",", "completion", "completion_policylogo"), new QFilter("org", "=", orgId).toArray());
        Map<String, Object> goodsInfoCompletionMap = new HashMap<>(4);
        // An org with no setting gets both flags false, and this default is cached too, so later
        // calls for that org do not query again.
        if (null == dynamicObject) {
            goodsInfoCompletionMap.put("completion", false);
            goodsInfoCompletionMap.put("completion_policylogo", false);
        } else {
            goodsInfoCompletionMap = DynamicObjectUtil.dynamicObject2Map(dynamicObject);
        }
        // The map is stored as JSON, so later calls read values produced by JSON parsing rather
        // than the loaded record.
        CacheHelper.put(GOODSINFO_COMPLETION + orgId, SerializationUtils.toJsonString(goodsInfoCompletionMap));
        return goodsInfoCompletionMap;
    }

    /**
     * 查询商品编码，
     *
     * @param detail 单据明细
     */
    @SdkDeprecated
    public static void setGoodsInfoByInstitute(Map<String, Object> detail, Map<String, String> goodsCodeMap) {
        // A line that already has a goods code is left unchanged and no query is made.
        if (StringUtils.isNotBlank(detail.get("goodscode"))) {
            return;
        }
        OpenInvoiceService service = new OpenInvoiceService();
        // The query uses the goods name only; when several goods come back, the first is used.
        List<GoodsInfo> goodsList = service.queryGoodsInfoByFpy((String) detail.get("goodsname"));
        LOGGER.info(String.format("MaterialToGoodsInfoHelp setGoodsInfoByInstitute goodsList:%s", SerializationUtils.toJsonString(goodsList)));
        if (CollectionUtils.isEmpty(goodsList)) {
            return;
        }
        GoodsInfo goodsInfo = goodsList.get(0);
        //取第一条
        String goodsCode = goodsInfo.getGoodsCode();
        detail.put("goodscode", goodsCode);
        // The code found is also written into goodsCodeMap under the goods name.
        goodsCodeMap.put((String) detail.get("goodsname"), goodsCode);
    }

    private static void setDetail(Map<String, Object> detail, DynamicObject goodByMaterial) {
        // The map keys differ from the record fields: spbm gets the goods info number, and
        // goodscode gets the tax classification merge code.
        detail.put("spbm", goodByMaterial.get("number"));
        detail.put("goodsname", goodByMaterial.getString("name"));
        detail.put("specification", goodByMaterial.get("specifications"));
        detail.put("goodscode", goodByMaterial.getDynamicObject("taxcode").getString("mergecode"));
        detail.put("unit", goodByMaterial.get("unit"));
        Object taxRate = detail.get("taxrate");
        // An existing tax rate is kept, while the policy flag, policy content, specification, unit
        // and id are always overwritten.
        if (StringUtils.isBlank(taxRate)) {
            detail.put("taxrate", goodByMaterial.get("taxrate"));
        }
        detail.put("policylogo", goodByMaterial.get("privilegeflag"));
        detail.put("policycontants", goodByMaterial.get("privilegetype"));
        detail.put("goodsid", goodByMaterial.get("id"));
    }

    /**
     * 蓝字数据处理，校验不通过的进行商品信息匹配
     *
     * @param detail 单据明细
     * @param spbm 编码
     * @param goodsName 商品名称
     */
    @SdkDeprecated
    public static void matchGoodsInfoJournal(Map<String, Object> detail, String spbm, String goodsName) {

        DynamicObject goodByMaterial;

        // Blank code and name become null before matching. Sources are tried in order: goods name,
        // material, material type, expense item. The first non-null result wins, and later sources
        // are not queried.
        goodByMaterial = getGoodByNameNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByMaterialNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        }
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByTypeNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        }
        if (null == goodByMaterial) {
            goodByMaterial = getGoodByExpenseItemNotFilter(StringUtils.isNotBlank(spbm) ? spbm : null, StringUtils.isNotBlank(goodsName) ? goodsName : null);
        }

        if (null != goodByMaterial) {
            // Nothing is written to the detail when no source matches.
            setDetail(detail, goodByMaterial);
        }
    }

    /**
     * 数量计算
     *
     * @param conversionRate 转换率
     * @param newNum         数量
     * @return 反算的结果
     */
    public static BigDecimal gerOriNum(BigDecimal conversionRate, BigDecimal newNum) {
        // A null quantity, or one that BigDecimalUtil.compareZero flags, is returned unchanged.
        if (null == newNum || BigDecimalUtil.compareZero(newNum)) {
            return newNum;
        }
        // Without a usable conversion rate (null, or flagged by compareZero) the quantity is
        // returned as is; otherwise UnitPriceHelper.calcNum derives the original quantity from the
        // quantity and the rate.
        return null == conversionRate || BigDecimalUtil.compareZero(conversionRate) ? newNum : UnitPriceHelper.calcNum(newNum, conversionRate);
    }

}
