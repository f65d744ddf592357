// Replacement for the base-data module's goods-info matcher: the organisation's goods info rows, found by material, type or expense item.
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant.SourceTypeEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * getInstance loads, for the current thread, the goods info ("bdm_goods_info", items in
 * "bdm_goods_info_item") of an organisation that any of the given names, codes or material types
 * can match; the getGoodsBy... methods then pick from what was loaded.
 */
public class MaterialInfoUtil {
    static final String ITEMS = "bdm_goods_info_item";
    private static final ThreadLocal<MaterialInfoUtil> CURRENT = new ThreadLocal<>();

    private final List<DynamicObject> goodsInfos;

    private MaterialInfoUtil(List<DynamicObject> goodsInfos) {
        this.goodsInfos = goodsInfos;
    }

    /** Loads the goods info for the thread and returns the loaded set; isBotp makes no difference here. */
    public static MaterialInfoUtil getInstance(long orgId, Set<String> names, Set<String> codes,
            Set<String> materialTypes, boolean isBotp) {
        MaterialInfoUtil util = new MaterialInfoUtil(load(orgId, names, codes, materialTypes, null, null));
        CURRENT.set(util);
        return util;
    }

    static List<DynamicObject> load(long orgId, Set<String> names, Set<String> codes, Set<String> materialTypes,
            Set<Long> materialIds, Set<Long> expenseIds) {
        Set<Long> groupIds = groupIds(codes);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES,
                ImcBaseDataHelper.getGoodsInfoFilter(orgId).toArray(), "ctrlstrategy ,priority desc")) {
            for (DynamicObject item : goods.getDynamicObjectCollection(ITEMS)) {
                if (related(item, names, codes, materialTypes, materialIds, expenseIds, groupIds)) {
                    out.add(goods);
                    break;
                }
            }
        }
        return out;
    }

    /** The ids of the groups of the materials ("bd_material") numbered by the codes. */
    private static Set<Long> groupIds(Set<String> codes) {
        Set<Long> ids = new LinkedHashSet<>();
        if (codes != null && !codes.isEmpty()) {
            for (DynamicObject material : QueryServiceHelper.query("bd_material", "group",
                    new QFilter("number", "in", new ArrayList<>(codes)).toArray())) {
                ids.add(material.getLong("group"));
            }
        }
        return ids;
    }

    private static boolean related(DynamicObject item, Set<String> names, Set<String> codes, Set<String> materialTypes,
            Set<Long> materialIds, Set<Long> expenseIds, Set<Long> groupIds) {
        return in(codes, item.getString("material_no.number")) || in(names, item.getString("material_no.name"))
                || in(names, item.getString("material_name")) || in(codes, item.getString("modelnum_code"))
                || in(materialTypes, item.getString("materialtype.number")) || in(materialTypes, item.getString("materialtype.name"))
                || groupIds.contains(DynamicObjectUtil.getDynamicObjectLongValue(item.get("materialtype")))
                || in(codes, item.getString("expenseitem.number")) || in(names, item.getString("expenseitem.name"))
                || (materialIds != null && materialIds.contains(DynamicObjectUtil.getDynamicObjectLongValue(item.get("material_no"))))
                || (expenseIds != null && expenseIds.contains(DynamicObjectUtil.getDynamicObjectLongValue(item.get("expenseitem"))));
    }

    private static boolean in(Set<String> values, String value) {
        return values != null && !value.isEmpty() && values.contains(value);
    }

    /** The goods info loaded for the current thread (none before getInstance). */
    static List<DynamicObject> loaded() {
        MaterialInfoUtil util = CURRENT.get();
        return util == null ? new ArrayList<>() : util.goodsInfos;
    }

    private static boolean isSource(DynamicObject item, SourceTypeEnum source) {
        String sourceType = item.getString("sourcetype");
        if (sourceType.isEmpty()) {
            sourceType = SourceTypeEnum.MATERIAL.getCode();
        }
        return source.getCode().equals(sourceType);
    }

    /**
     * Goods info with a material item whose material number is the code or name is the name, or a
     * goods-name item whose name is the name or model code is the code.
     */
    static Set<DynamicObject> byMaterial(List<DynamicObject> goodsInfos, String code, String name) {
        Set<DynamicObject> out = new LinkedHashSet<>();
        for (DynamicObject goods : goodsInfos) {
            for (DynamicObject item : goods.getDynamicObjectCollection(ITEMS)) {
                boolean material = isSource(item, SourceTypeEnum.MATERIAL)
                        && (equal(item.getString("material_no.number"), code) || equal(item.getString("material_no.name"), name));
                boolean goodsName = isSource(item, SourceTypeEnum.GOODS_NAME)
                        && (equal(item.getString("material_name"), name) || equal(item.getString("modelnum_code"), code));
                if (material || goodsName) {
                    out.add(goods);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Goods info with a material-type item whose type (number or name) is the type, or is the group of
     * the material ("bd_material") numbered code.
     */
    static Set<DynamicObject> byMaterialType(List<DynamicObject> goodsInfos, String code, String type) {
        long groupId = 0L;
        if (code != null && !code.isEmpty()) {
            DynamicObject material = QueryServiceHelper.queryOne("bd_material", "group", new QFilter("number", "=", code).toArray());
            groupId = material == null ? 0L : material.getLong("group");
        }
        Set<DynamicObject> out = new LinkedHashSet<>();
        for (DynamicObject goods : goodsInfos) {
            for (DynamicObject item : goods.getDynamicObjectCollection(ITEMS)) {
                if (!isSource(item, SourceTypeEnum.MATERIAL_TYPE)) {
                    continue;
                }
                long typeId = DynamicObjectUtil.getDynamicObjectLongValue(item.get("materialtype"));
                if (equal(item.getString("materialtype.number"), type) || equal(item.getString("materialtype.name"), type)
                        || (groupId != 0L && groupId == typeId)) {
                    out.add(goods);
                    break;
                }
            }
        }
        return out;
    }

    /** Goods info with an expense-item item whose expense item has this number and name. */
    static Set<DynamicObject> byExpenseItem(List<DynamicObject> goodsInfos, String number, String name) {
        Set<DynamicObject> out = new LinkedHashSet<>();
        for (DynamicObject goods : goodsInfos) {
            for (DynamicObject item : goods.getDynamicObjectCollection(ITEMS)) {
                if (isSource(item, SourceTypeEnum.EXPENSE_ITEM) && equal(item.getString("expenseitem.number"), number)
                        && equal(item.getString("expenseitem.name"), name)) {
                    out.add(goods);
                    break;
                }
            }
        }
        return out;
    }

    private static boolean equal(String value, String wanted) {
        return wanted != null && !wanted.isEmpty() && wanted.equals(value);
    }

    public static Set<DynamicObject> getGoodsByMater(String code, String name) {
        return byMaterial(loaded(), code, name);
    }

    public static Set<DynamicObject> getGoodsByMaterType(String code, String type) {
        return byMaterialType(loaded(), code, type);
    }

    public static Set<DynamicObject> getGoodsByExpenseItem(String number, String name) {
        return byExpenseItem(loaded(), number, name);
    }

    /** The conversion rate of a multi-unit row: numerator ÷ denominator (10 places, trailing zeros dropped). */
    public static BigDecimal getModelNumRate(DynamicObject multiUnit) {
        return multiUnit.getBigDecimal("numerator").divide(multiUnit.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }

    /**
     * The material's multi-unit rows ("bd_multimeasureunit": materialid, measureunitid, numerator,
     * denominator) that also meet the filters.
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("materialid", "=", materialId));
        if (filters != null) {
            all.addAll(filters);
        }
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "id,materialid,measureunitid,numerator,denominator",
                all.toArray(new QFilter[0]));
    }
}
