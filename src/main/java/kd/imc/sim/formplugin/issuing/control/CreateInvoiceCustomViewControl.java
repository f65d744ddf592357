/*
 * Drives the invoice page's HTML custom controls by building a map whose "eventkey" names the
 * action and handing it to ViewUtil.bindDataToHtml with the target control key. Item data comes
 * from JSON strings in the page cache ("loadItems", "loadDeducItems" and similar), so these
 * entries must be written before initCustomViewData runs. initCustomInvalidViewData does exactly
 * that for an existing invoice. Settings missing from the cache are sent as defaults rather than
 * left out.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;

/**
 * 开票页面的自定义控件（html）：购销方名称控件的标题，商品明细控件（customcontrolap）的加载和可编辑控制
 */
public class CreateInvoiceCustomViewControl extends CreateInvoiceBaseControl {

    /**
     * Key of the goods item control; initCustomViewData and updateItemEnable both send their data
     * to it.
     */
    private static final String ITEMS_CONTROL = "customcontrolap";

    /**
     * 更新名称控件（querytitlediy 购方名称、salernamediy 销方名称等）显示的名称
     */
    public static void updateTitleToCustomView(AbstractFormPlugin plugin, String customViewKey, String title) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "updateTitle");
        // A null title is sent as an empty string, so the control clears the name instead of
        // receiving null.
        showDataMap.put("buyername", title == null ? "" : title);
        ViewUtil.bindDataToHtml(plugin, showDataMap, customViewKey);
    }

    /**
     * 把页面缓存中已转换的明细（loadItems）和差额、货运、旅客、车船税明细加载到商品明细控件。
     * editType：0可编辑，1只读，2单据来源（不能改金额、税率）；issueType 为开票类型（空为蓝票）；
     * taxDiff 为查看时显示的尾差，可为 null。
     */
    public static void initCustomViewData(AbstractFormPlugin plugin, String editType, String issueType, BigDecimal taxDiff) {
        Map<String, Object> showDataMap = new HashMap<>(16);
        showDataMap.put("eventkey", "loadData");
        showDataMap.put("editType", StringUtils.isBlank(editType) ? "0" : editType);
        showDataMap.put("kplx", StringUtils.isBlank(issueType) ? IssueTypeEnum.blue.getValue() : issueType);
        String taxAdjustMode = plugin.getPageCache().get("taxAdjustMode");
        // Without a cached tax adjust mode, "-1" is sent.
        showDataMap.put("taxAdjustMode", StringUtils.isBlank(taxAdjustMode) ? "-1" : taxAdjustMode);
        String hsbz = plugin.getPageCache().get("loadTaxFlag");
        // A cached tax flag takes priority; the model's hsbz field is used only when the cache
        // entry is blank.
        showDataMap.put("hsbz", StringUtils.isBlank(hsbz) ? plugin.getView().getModel().getValue("hsbz") : hsbz);
        String qdhp = plugin.getPageCache().get("qdhp");
        showDataMap.put("qdhp", StringUtils.isBlank(qdhp) ? "0" : qdhp);
        // The main item list is always sent, as an empty array when "loadItems" is blank. The
        // other four lists are added only when their cache entry has content.
        showDataMap.put("items", InvoiceUtils.convertField2String(parse(plugin.getPageCache().get("loadItems"))));
        putIfPresent(plugin, showDataMap, "deducItems", "loadDeducItems");
        putIfPresent(plugin, showDataMap, "freightItems", "loadFreightItems");
        putIfPresent(plugin, showDataMap, "travelerItems", "loadTravelerItems");
        putIfPresent(plugin, showDataMap, "vesselShipItems", "loadVesselShipItems");
        if (taxDiff != null) {
            showDataMap.put("taxDiff", taxDiff.toPlainString());
        }
        ViewUtil.bindDataToHtml(plugin, showDataMap, ITEMS_CONTROL);
    }

    /**
     * 复制开票、作废重开：按已有发票初始化明细控件。发票的明细等转换后放入页面缓存，含税标志和清单标志取发票上的，
     * 以可编辑方式加载。
     */
    public static void initCustomInvalidViewData(AbstractFormPlugin plugin, DynamicObject invoice) {
        // The items must be in the page cache before initCustomViewData reads it, so this call has
        // to come first.
        CreateInvoiceWaitControl.putItems2PageCache(plugin, invoice);
        plugin.getPageCache().put("loadTaxFlag", invoice.getString("hsbz"));
        // Any inventory mark other than "1", including null, is cached as "0".
        plugin.getPageCache().put("qdhp", "1".equals(invoice.getString("inventorymark")) ? "1" : "0");
        initCustomViewData(plugin, "0", invoice.getString("issuetype"), null);
    }

    /**
     * 数电特殊票种的明细只能按特殊票种的规则编辑，通知明细控件按当前特殊票种控制可编辑列
     */
    public static void updateItemEnable(AbstractFormPlugin plugin) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "updateItemEnable");
        showDataMap.put("specialtype", plugin.getView().getModel().getValue("specialtype"));
        showDataMap.put("invoicetype", plugin.getView().getModel().getValue("invoicetype"));
        ViewUtil.bindDataToHtml(plugin, showDataMap, ITEMS_CONTROL);
    }

    private static void putIfPresent(AbstractFormPlugin plugin, Map<String, Object> showDataMap, String key, String cacheKey) {
        String value = plugin.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(value)) {
            // A blank entry is skipped entirely, so the control gets no key at all rather than an
            // empty list.
            showDataMap.put(key, parse(value));
        }
    }

    private static JSONArray parse(String json) {
        // Blank or null input gives an empty array instead of being handed to the parser.
        return StringUtils.isBlank(json) ? new JSONArray() : JSONArray.parseArray(json);
    }
}
