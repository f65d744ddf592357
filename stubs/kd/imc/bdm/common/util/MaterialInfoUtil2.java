// Replacement for the base-data module's goods-info matcher that answers with goods-info beans.
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.GoodsInfoItemVo;
import kd.imc.bdm.common.dto.GoodsInfoVo;

/**
 * Like MaterialInfoUtil, also matching the given material and expense-item ids when loading; the
 * matches come back as GoodsInfoVo (one bean per goods info and thread, its items in usedItems).
 */
public class MaterialInfoUtil2 {
    private static final Log LOGGER = LogFactory.getLog(MaterialInfoUtil2.class);
    private static final ThreadLocal<MaterialInfoUtil2> CURRENT = new ThreadLocal<>();

    private final List<DynamicObject> goodsInfos;
    private final Map<Object, GoodsInfoVo> beans = new LinkedHashMap<>();

    private MaterialInfoUtil2(List<DynamicObject> goodsInfos) {
        this.goodsInfos = goodsInfos;
    }

    /** Loads the goods info for the thread and returns the loaded set; isBotp makes no difference here. */
    public static MaterialInfoUtil2 getInstance(long orgId, Set<String> names, Set<String> codes, Set<String> materialTypes,
            boolean isBotp, Set<Long> materialIds, Set<Long> expenseIds) {
        MaterialInfoUtil2 util = new MaterialInfoUtil2(MaterialInfoUtil.load(orgId, names, codes, materialTypes, materialIds, expenseIds));
        CURRENT.set(util);
        return util;
    }

    private static MaterialInfoUtil2 current() {
        MaterialInfoUtil2 util = CURRENT.get();
        return util == null ? new MaterialInfoUtil2(new ArrayList<>()) : util;
    }

    private Set<GoodsInfoVo> toBeans(Set<DynamicObject> rows) {
        Set<GoodsInfoVo> out = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            out.add(beans.computeIfAbsent(row.getPkValue(), k -> toBean(row)));
        }
        return out;
    }

    private static GoodsInfoVo toBean(DynamicObject goods) {
        GoodsInfoVo vo = new GoodsInfoVo();
        vo.setFilterTag(goods.getString("filter_tag"));
        vo.setPriority(goods.getInt("priority"));
        vo.setCtrlstrategy(goods.getString("ctrlstrategy"));
        List<GoodsInfoItemVo> items = new ArrayList<>();
        for (DynamicObject row : goods.getDynamicObjectCollection(MaterialInfoUtil.ITEMS)) {
            GoodsInfoItemVo item = new GoodsInfoItemVo();
            item.setSourcetype(row.getString("sourcetype"));
            item.setMaterialName(row.getString("material_name"));
            item.setMaterial(row.getDynamicObject("material_no"));
            item.setBaseUnit(row.getDynamicObject("baseunit"));
            item.setIssueUnit(row.getDynamicObject("issueunit"));
            item.setModelnumRate(row.getString("modelnumrate"));
            items.add(item);
        }
        vo.setUsedItems(items);
        return vo;
    }

    public static Set<GoodsInfoVo> getGoodsByMater(String code, String name) {
        MaterialInfoUtil2 util = current();
        return util.toBeans(MaterialInfoUtil.byMaterial(util.goodsInfos, code, name));
    }

    public static Set<GoodsInfoVo> getGoodsByExpenseItem(String number, String name) {
        return getGoodsByExpenseItem(number, name, false);
    }

    public static Set<GoodsInfoVo> getGoodsByExpenseItem(String number, String name, boolean isLogDetail) {
        MaterialInfoUtil2 util = current();
        Set<GoodsInfoVo> found = util.toBeans(MaterialInfoUtil.byExpenseItem(util.goodsInfos, number, name));
        if (isLogDetail) {
            LOGGER.info(String.format("expense item %s/%s matches %s goods info", number, name, found.size()));
        }
        return found;
    }

    public static Set<GoodsInfoVo> getGoodsByMaterType(String code, String type, boolean isLogDetail) {
        MaterialInfoUtil2 util = current();
        Set<GoodsInfoVo> found = util.toBeans(MaterialInfoUtil.byMaterialType(util.goodsInfos, code, type));
        if (isLogDetail) {
            LOGGER.info(String.format("material %s of type %s matches %s goods info", code, type, found.size()));
        }
        return found;
    }
}
