/*
 * Turns a picked tax classification code, or a saved goods record, into a map of values that
 * refill one invoice line on the form. The map is keyed by line fields such as "spbm", "xmmc",
 * "sl" and "slText". Both builders parse the current line from rowData as JSON, echo the action id
 * and row id, and set "hsbz" to "1". warpTaxRate lets the line's own rate win when detail tax
 * rates are edited on the bill. putSlText maps special VAT management types to coded "slText"
 * values.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.utils.MathUtils;

public class CreateInvoiceGoodsHelper {

    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceGoodsHelper.class);

    /**
     * Summary items ("sumitem" equal to "Y") are refused. Because the whole body is inside the
     * try, that refusal and any other failure, such as unparseable rowData, are logged and
     * rethrown as the generic "queryGoods" parse error.
     */
    public Map<String, Object> goodsTreeCloseBack(String rowData, String currentRow, String billEditDetailTaxRate,
                                                  String actionId, Object pkValue) {
        try {
            // 查询选中的税收分类编码
            String filed = "id,name,taxrate,mergecode,simplename,sumitem,vatspecialmanagement";
            DynamicObject baseTaxCode = BusinessDataServiceHelper.loadSingle(pkValue, "er_taxclasscode", filed);
            String simpleCodeName = baseTaxCode.getString("simplename");
            String goodsName = baseTaxCode.getString("name");
            BigDecimal taxRate = baseTaxCode.getBigDecimal("taxrate");
            String sumItem = baseTaxCode.getString("sumitem");
            if ("Y".equals(sumItem)) {
                throw new KDBizException(ResManager.loadKDString("不能选择为汇总项的商品编码。", "CreateInvoiceGoodsHelper_0", "imc-sim-service", new Object[]{}));
            }
            // 当前行数据
            JSONObject json = JSONObject.parseObject(rowData);
            // 回填数据
            Map<String, Object> showDataMap = Maps.newHashMapWithExpectedSize(16);
            showDataMap.put("eventkey", actionId);
            showDataMap.put("rowid", currentRow);
            showDataMap.put("spbm", baseTaxCode.get("mergecode"));
            showDataMap.put("spmc", "*" + simpleCodeName + "*");
            showDataMap.put("xmdj", json.getString("xmdj"));
            showDataMap.put("xmdjhs", json.getString("xmdjhs"));
            showDataMap.put("xmdw", json.getString("xmdw") == null ? "" : json.getString("xmdw"));
            showDataMap.put("ggxh", json.getString("ggxh") == null ? "" : json.getString("ggxh"));
            // The rate text comes from doubleValue, so a stored 0.1300 shows as "0.13".
            String taxRateStr = String.valueOf(taxRate.doubleValue());
            showDataMap.put("sl", taxRateStr);
            showDataMap.put("slText", taxRateStr);
            warpTaxRate(billEditDetailTaxRate, json, showDataMap);
            // 处理项目名称
            String xmmc = json.getString("xmmc");
            if (StringUtils.isEmpty(xmmc)) {
                xmmc = goodsName;
            } else if (xmmc.indexOf('*') != -1) {
                xmmc = xmmc.substring(xmmc.lastIndexOf('*') + 1);
            }
            // 增值税特殊处理
            if ("不征税".equals(baseTaxCode.getString("vatspecialmanagement"))) {
                showDataMap.put("slText", "0.00Z2");
            }
            showDataMap.put("xmmc", "*" + simpleCodeName + "*" + xmmc);
            showDataMap.put("index", json.getString("index"));
            showDataMap.put("hsbz", "1");
            return showDataMap;
        } catch (Exception e) {
            LOGGER.error("queryGoods解析异常。", e);
            throw new KDBizException(ResManager.loadKDString("queryGoods解析异常。", "CreateInvoiceGoodsHelper_1", "imc-sim-service", new Object[]{}));
        }
    }

    /**
     * Any non-empty billEditDetailTaxRate copies "sl" and "slText" from the row JSON over the
     * computed values, even when the row's values are null.
     */
    public static void warpTaxRate(String billEditDetailTaxRate, JSONObject json, Map<String, Object> showDataMap) {
        if (!StringUtils.isEmpty(billEditDetailTaxRate)) {
            showDataMap.put("sl", json.get("sl"));
            showDataMap.put("slText", json.get("slText"));
        }
    }

    /**
     * Values come from the goods record and its linked tax code. The row's unit and specification
     * are put first, but near the end they are overwritten by the record's "unit" and
     * "specifications".
     */
    public Map<String, Object> customerGoodsCloseBack(String rowData, String currentRow, String billEditDetailTaxRate,
                                                      String actionId, Object pkValue) {
        DynamicObject markObj = BusinessDataServiceHelper.loadSingle(pkValue, "bdm_goods_info");
        DynamicObject dynamicObject = markObj.getDynamicObject("taxcode");
        JSONObject json = JSONObject.parseObject(rowData);
        Map<String, Object> showDataMap = Maps.newHashMapWithExpectedSize(16);
        showDataMap.put("xmdj", json.getString("xmdj"));
        showDataMap.put("xmdw", json.getString("xmdw"));
        showDataMap.put("ggxh", json.getString("ggxh"));
        showDataMap.put("eventkey", actionId);
        showDataMap.put("rowid", currentRow);
        showDataMap.put("spbm", dynamicObject.getString("mergecode"));
        showDataMap.put("spmc", "*" + dynamicObject.get("simplename") + "*");
        showDataMap.put("zzstsgl", markObj.getString("privilegetype"));

        BigDecimal price = markObj.getBigDecimal("price");
        // Zero or null prices become empty text. Other prices drop trailing zeros, so 12.500
        // becomes "12.5".
        String xmdjStr = MathUtils.isNullOrZero(price) ? "" : price.stripTrailingZeros().toPlainString();
        BigDecimal prices = markObj.getBigDecimal("prices");
        String xmdjsStr = MathUtils.isNullOrZero(prices) ? "" : prices.stripTrailingZeros().toPlainString();
        String hsbz = markObj.getString("isinclusive");
        // When "isinclusive" is "1", "xmdj" takes "prices" and "xmdjhs" takes "price"; otherwise
        // it is the other way round.
        if ("1".equals(hsbz)) {
            showDataMap.put("xmdj", xmdjsStr);
            showDataMap.put("xmdjhs", xmdjStr);
        } else {
            showDataMap.put("xmdj", xmdjStr);
            showDataMap.put("xmdjhs", xmdjsStr);
        }

        String taxRate = markObj.getString("taxrate");
        // A rate of "0" sets only "sl". Any other non-blank rate goes through Double, so "0.130"
        // gives "0.13" for both "sl" and "slText". A blank rate leaves both unset.
        if ("0".equals(taxRate)) {
            showDataMap.put("sl", "0");
        } else {
            if (StringUtils.isNotBlank(taxRate)) {
                showDataMap.put("sl", String.valueOf(Double.valueOf(taxRate)));
                showDataMap.put("slText", String.valueOf(Double.valueOf(taxRate)));
            }
        }
        warpTaxRate(billEditDetailTaxRate, json, showDataMap);
        showDataMap.put("xmmc", "*" + dynamicObject.get("simplename") + "*" + markObj.getString("name"));
        showDataMap.put("xmdw", markObj.get("unit"));
        showDataMap.put("index", json.getString("index"));
        showDataMap.put("ggxh", markObj.get("specifications"));
        // 增值税特殊管理
        putSlText(showDataMap, markObj.getString("privilegeflag"), markObj.getString("privilegetype"));
        showDataMap.put("hsbz", "1");
        return showDataMap;
    }

    /**
     * With flag "0", only "普通零税率" sets a coded text. Any other flag switches on privilegeType,
     * which throws NullPointerException when it is null. Types not matched are kept in "zzstsgl"
     * and leave "slText" unchanged.
     */
    public static void putSlText(Map<String, Object> tmpMap, String privilegeFlag, String privilegeType) {
        if ("0".equals(privilegeFlag)) {
            if ("普通零税率".equals(privilegeType)) {
                tmpMap.put("slText", "0.00Z3");
            }
        } else {
            switch (privilegeType) {
                case "免税":
                    tmpMap.put("slText", "0.00Z1");
                    break;
                case "不征税":
                    tmpMap.put("slText", "0.00Z2");
                    break;
                case "出口退税":
                    tmpMap.put("slText", "0.00Z0");
                    break;
                default:
                    tmpMap.put("zzstsgl", privilegeType);
                    break;
            }
        }
    }
}
