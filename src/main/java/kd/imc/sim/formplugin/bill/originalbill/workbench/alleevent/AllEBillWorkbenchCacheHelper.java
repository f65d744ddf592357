/*
 * Reads the workbench's state out of the page cache through
 * AbstractBillWorkbenchCustomEvent.getPageCacheVal; each getter owns one key or key pattern. Id
 * lists are stored as comma-separated strings and parsed by one private splitter, so a missing key
 * yields an empty list. Bill relations are stored once under mergeRelations and filtered by target
 * id to serve either merge bills or match bills. Some getters map an absent value to 0, null, an
 * empty list or an empty JSON object; the rest return the cached string as read.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 数电开票工作台页面缓存的读取
 * <p>缓存值均经 AbstractBillWorkbenchCustomEvent.putPageCache 压缩编码，这里用 getPageCacheVal 解码。</p>
 */
public class AllEBillWorkbenchCacheHelper {

    private AllEBillWorkbenchCacheHelper() {
    }

    /**
     * 当前组织id（currentOrg），未缓存时为0
     */
    public static Long getCurrentOrg(AbstractFormPlugin that) {
        String currentOrg = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, AbstractBillWorkbenchCustomEvent.CURRENT_ORG);
        // A blank value gives 0 instead of throwing, but a non-numeric value still throws
        // NumberFormatException.
        return StringUtils.isBlank(currentOrg) ? 0L : Long.parseLong(currentOrg);
    }

    /**
     * 当前销方税号（currentSalerTaxNo）
     */
    public static String getCurrentSellerTaxNo(AbstractFormPlugin that) {
        return AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentSalerTaxNo");
    }

    /**
     * 工作台中的开票申请单id（pks）
     */
    public static List<String> getCacheBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "pks");
    }

    /**
     * 正数合并单id（mergebillPks）
     */
    public static List<String> getCacheMergeBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "mergebillPks");
    }

    /**
     * 已保存的正数合并单id（save_mergebillPks）
     */
    public static List<String> getSavedMergeBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "save_mergebillPks");
    }

    /**
     * 负数匹配单id（matchbillPks）
     */
    public static List<String> getCacheMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "matchbillPks");
    }

    /**
     * 已保存的负数匹配单id（save_matchbillPks）
     */
    public static List<String> getSavedMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "save_matchbillPks");
    }

    /**
     * 按id缓存的匹配单，未缓存时为 null
     */
    public static DynamicObject getCacheMatchBillById(AbstractFormPlugin that, Long matchBillId) {
        // Match bills are cached under their own id as the key, written as String.valueOf of the
        // id.
        String matchBillStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, String.valueOf(matchBillId));
        if (StringUtils.isBlank(matchBillStr)) {
            return null;
        }
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // Each call builds a new object from the JSON, so edits to the returned bill leave the
        // cached string unchanged.
        DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
        return matchBill;
    }

    /**
     * 开票申请单与负数匹配单的关联关系
     */
    public static List<BillRelationDTO> getCacheMatchBillRelations(AbstractFormPlugin that) {
        return getRelationsByTarget(that, getCacheMatchBillIdList(that));
    }

    /**
     * 开票申请单与正数合并单的关联关系
     */
    public static List<BillRelationDTO> getCacheMergeBillRelations(AbstractFormPlugin that) {
        return getRelationsByTarget(that, getCacheMergeBillIdList(that));
    }

    /**
     * 合并前后的单号映射（billNoMap）
     */
    public static JSONObject getCacheBillNoMap(AbstractFormPlugin that) {
        String billNoMap = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "billNoMap");
        return StringUtils.isBlank(billNoMap) ? new JSONObject() : JSONObject.parseObject(billNoMap);
    }

    /**
     * 合并单拆分出的发票（合并单id + "invoice"）
     */
    public static String getCacheBillInvoiceStr(AbstractFormPlugin that, String mergeBillId) {
        return AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId + "invoice");
    }

    /**
     * 合并单与发票的拆分关联关系（合并单id + "relation"）
     */
    public static String getCacheBillInvoiceRelations(AbstractFormPlugin that, String mergeBillId) {
        return AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId + "relation");
    }

    /**
     * 逗号分隔的发票id（如 invoiceIdPks、redInvoiceIdPks）
     */
    public static List<Long> getCacheInvoiceIdList(AbstractFormPlugin that, String key) {
        // Every piece must parse as a long. For example, "1, 2,,3" becomes [1, 2, 3] once the
        // splitter trims the pieces and drops the blank one.
        return getIdList(that, key).stream().map(Long::parseLong).collect(Collectors.toList());
    }

    private static List<String> getIdList(AbstractFormPlugin that, String key) {
        String ids = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, key);
        List<String> idList = new ArrayList<>();
        if (StringUtils.isBlank(ids)) {
            return idList;
        }
        // For example, "a, b,," gives [a, b]: split drops the trailing empty pieces and the blank
        // check drops the inner ones.
        for (String id : ids.split(",")) {
            if (StringUtils.isNotBlank(id)) {
                idList.add(id.trim());
            }
        }
        return idList;
    }

    private static List<BillRelationDTO> getRelationsByTarget(AbstractFormPlugin that, List<String> targetIds) {
        String relations = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations");
        if (StringUtils.isBlank(relations)) {
            return new ArrayList<>();
        }
        // A set gives a fast membership test per relation. Target ids are compared as text, so
        // they must match the cached id strings exactly.
        Set<String> targets = new HashSet<>(targetIds);
        // Relations whose target is not among the given ids are dropped, so an empty id list gives
        // an empty result.
        return JSONArray.parseArray(relations, BillRelationDTO.class).stream()
                .filter(relation -> targets.contains(String.valueOf(relation.gettBillId())))
                .collect(Collectors.toList());
    }
}
