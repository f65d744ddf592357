/*
 * Fills an invoice-issuing form for two QR-code flows and pushes goods lines into an HTML item
 * grid. initScanInvoice loads a scan-invoice record, copies buyer and org data into the model,
 * and, when a device number is set, loads that device's default goods and binds it as one line.
 * insertItems loads the seller's enabled static QR setting and appends each of its entries to any
 * existing non-empty lines. buildGoodToItem and buildQrGoodToItem share one mapping from goods
 * fields to line keys, and isItemsJsonEmpty decides whether posted lines are kept.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 二维码入口 等扫码开具
 */
public class CreateInvoiceScanControl extends CreateInvoiceBaseControl {

    private static final Log LOGGER = LogFactory.getLog(CreateInvoiceScanControl.class);

    public static void initScanInvoice(Object pk, AbstractFormPlugin formPlugin, IFormView view) {

        // The record keyed by pk supplies org, buyer name, address, phone, bank and account below;
        // a missing record fails at the first get.
        DynamicObject scanDynamicObject = BusinessDataServiceHelper.loadSingle(pk, "sim_scan_invoice");
        // 扫码开具只提供正数发票
        Map<String, String> issueTypeSelectMap = new HashMap<>();
        // A single-entry map makes "0" the only issue type the dropdown offers.
        issueTypeSelectMap.put(ResManager.loadKDString("正数发票", "CreateInvoiceScanControl_0", "imc-sim-service", new Object[0]), "0");
        ViewUtil.setDropDownViewData(formPlugin, "issuetype", issueTypeSelectMap);

        autoBaseInit(scanDynamicObject, formPlugin);

        view.getModel().setValue("orgid", scanDynamicObject.getDynamicObject("org"));

        view.getModel().setValue("remark", "");
        // Address and phone are joined with one space into a single buyer field, as are bank and
        // account on the next line.
        view.getModel().setValue("buyeraddr", scanDynamicObject.get("address") + " " + scanDynamicObject.get("invoicephone"));
        view.getModel().setValue("buyerbank", scanDynamicObject.get("bank") + " " + scanDynamicObject.get("bankaccount"));

        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("buyername", scanDynamicObject.get("buyername"));
        showDataMap.put("isInit", "1");
        showDataMap.put("eventkey", "updateTitle");
        // The isInit flag and updateTitle event key tell the title control to render the buyer
        // name.
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "querytitlediy");

        // The device number is read after autoBaseInit and the org value are applied, so any value
        // they set is seen here.
        String deviceNo = (String) view.getModel().getValue("jqbh");
        if (StringUtils.isNotBlank(deviceNo)) {
            QFilter filter = new QFilter("eqinfono", "=", deviceNo);
            filter.and("defaultgoods", "=", Boolean.TRUE);
            // Only the setting row marked as the device's default goods is used; with no such row
            // no line is preloaded.
            DynamicObject defaultGood = QueryServiceHelper.queryOne("bdm_scaninvoice_setting", "goodscode", filter.toArray());
            if (defaultGood != null) {
                String goodsCode = defaultGood.getString("goodscode");

                filter = new QFilter("number", "=", goodsCode);
                // Goods are matched by number equal to the setting's goods code; if none is found
                // the grid is left as it is.
                DynamicObject good = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, filter.toArray());
                if (good != null) {
                    JSONArray goodJsonArray = buildGoodToItem(good);

                    showDataMap = new HashMap<>(8);
                    showDataMap.put("items", InvoiceUtils.convertField2String(goodJsonArray));
                    showDataMap.put("editType", "0");
                    showDataMap.put("kplx", "0");
                    showDataMap.put("taxAdjustMode", "-1");
                    showDataMap.put("eventkey", "loadData");
                    showDataMap.put("hsbz", view.getModel().getValue("hsbz"));
                    // The same flags and event key are sent by insertItems, so both paths load
                    // lines into the grid identically.
                    ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
                }
            }
        }
        // The invoice type is read last so the view is refreshed for the type now held in the
        // model.
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        CreateInvoiceBaseControl.updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType), invoiceType, view);
    }


    /**
     * 扫码开具使用的方式
     */
    public static JSONArray buildGoodToItem(DynamicObject good) {
        JSONArray jsonArray = new JSONArray();
        JSONObject item = new JSONObject();
        // The goods must have a tax code; its merged code and short name feed the line's code and
        // name.
        DynamicObject taxRateCodeDynamicObject = good.getDynamicObject("taxcode");
        String taxCode = taxRateCodeDynamicObject.getString("mergecode");
        item.put("spbm", taxCode);
        String simpleCodeName = taxRateCodeDynamicObject.getString("simplename");
        // The short name is wrapped in asterisks, and the goods name gets this prefix unless
        // already present: short name A and name B give "*A*B", while name "*A*B" stays unchanged.
        simpleCodeName = String.format("*%s*", simpleCodeName);
        item.put("spmc", simpleCodeName);

        String goodsName = good.getString("name");

        if (!goodsName.contains(simpleCodeName)) {
            goodsName = simpleCodeName + goodsName;
        }
        item.put("xmmc", goodsName);
        item.put("xmlx", "0");
        item.put("xmdw", good.get("unit"));

        String yhzcbs = good.getString("privilegeflag");
        String yhzcnr = good.getString("privilegetype");
        String slText = good.getString("taxrate");
        // The rate text is normalised for display: "0.1" becomes "0.10" and every zero form
        // becomes "0.00Z3"; other rates pass through, while sl below keeps the raw rate.
        if ("0.1".equals(slText)) {
            slText = "0.10";
        } else if ("0.00".equals(slText) || "0.0".equals(slText) || "0".equals(slText)) {
            slText = "0.00Z3";
        }
        item.put("slText", slText);
        item.put("sl", good.getString("taxrate"));

        // With privilege flag "1" the privilege type overrides the rate text, and the three
        // simplified-levy types also set a fixed rate and copy the type into zzstsgl; unknown
        // types keep the rate text and still copy the type.
        if ("1".equals(yhzcbs)) {
            if ("出口退税".equals(yhzcnr) || "出口零税".equals(yhzcnr)) {
                item.put("slText", "0.00Z0");
            } else if ("免税".equals(yhzcnr)) {
                item.put("slText", "0.00Z1");
            } else if ("不征税".equals(yhzcnr)) {
                item.put("slText", "0.00Z2");
            } else if ("按3%简易征收".equals(yhzcnr)) {
                item.put("slText", "0.03");
                item.put("zzstsgl", yhzcnr);
            } else if ("按5%简易征收减按1.5%计征".equals(yhzcnr)) {
                item.put("slText", "0.015");
                item.put("zzstsgl", yhzcnr);
            } else if ("按5%简易征收".equals(yhzcnr)) {
                item.put("slText", "0.05");
                item.put("zzstsgl", yhzcnr);
            } else {
                item.put("zzstsgl", yhzcnr);
            }
        } else {
            item.put("zzstsgl", "");
        }

        item.put("ggxh", good.get("specifications"));
        item.put("kce", "");
        String goodHsbz = good.getString("isinclusive");
        BigDecimal hsPrice;
        BigDecimal price;
        // isinclusive "0" takes the tax-inclusive price from prices and the net price from price;
        // any other value swaps them, so price 113 and prices 100 with flag "1" give 113 inclusive
        // and 100 net.
        if ("0".equals(goodHsbz)) {
            hsPrice = good.getBigDecimal("prices");
            price = good.getBigDecimal("price");
        } else {
            hsPrice = good.getBigDecimal("price");
            price = good.getBigDecimal("prices");
        }
        // Quantity, tax and amounts start blank; only unit prices are prefilled.
        item.put("xmsl", "");
        item.put("se", "");
        item.put("xmje", "");

        item.put("xmjehs", "");
        // A zero tax-inclusive price leaves both unit prices blank instead of showing 0; this
        // price must not be null.
        if (BigDecimal.ZERO.compareTo(hsPrice) != 0) {
            item.put("xmdj", price);
            item.put("xmdjhs", hsPrice);
        } else {
            item.put("xmdj", "");
            item.put("xmdjhs", "");
        }
        jsonArray.add(item);
        return jsonArray;
    }

    /**
     * 插入明细行数据
     */
    public static void insertItems(AbstractFormPlugin formPlugin, String itemsJson) {
        // The org is needed to look up the seller tax number, so the method stops early without
        // one.
        if (null == formPlugin.getView().getModel().getValue("orgid")) {
            throw new KDBizException(ResManager.loadKDString("组织不存在", "CreateInvoiceBaseControl_0", "imc-sim-service", new Object[0]));
        }
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(
                DynamicObjectUtil.getDynamicObjectLongValue(formPlugin.getView().getModel().getValue("orgid")));
        // The setting must match the seller tax number, be in status "C" and be enabled;
        // loadSingle returns at most one such record.
        QFilter qFilter = new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).and("status", "=", "C").and("enable", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_static_qrcode_setting", qFilter.toArray());
        if (null == dynamicObject) {
            LOGGER.error("不存在对应组织的开票项设置");
            throw new KDBizException(ResManager.loadKDString("未查询到默认开票项，请到“发票云>基础资料>开票参数设置>静态二维码设置”进行检查。",
                    "CreateInvoiceScanControl_1", "imc-sim-service", new Object[0]));
        }
        // An empty entry list is rejected with the same message as a missing setting.
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("static_qrcode_issue_entry");
        if (null == items || items.size() == 0) {
            LOGGER.error("不存在对应组织的开票项明细行");
            throw new KDBizException(ResManager.loadKDString("未查询到默认开票项，请到“发票云>基础资料>开票参数设置>静态二维码设置”进行检查。",
                    "CreateInvoiceScanControl_1", "imc-sim-service", new Object[0]));
        }
        JSONArray goodJsonArray;
        try {
            // Lines that isItemsJsonEmpty treats as empty are dropped, so only lines with real
            // content survive; unparseable JSON also starts from an empty array.
            goodJsonArray = isItemsJsonEmpty(itemsJson) ? new JSONArray() : JSONObject.parseArray(itemsJson);
        } catch (Exception e) {
            LOGGER.error("json解析异常", e);
            goodJsonArray = new JSONArray();
        }
        // Setting entries are appended after the existing lines in their stored order, so calling
        // this twice adds them twice.
        for (DynamicObject item : items) {
            goodJsonArray.add(buildQrGoodToItem(item));
        }
        LOGGER.info("goodJsonArray:{}", goodJsonArray);
        Map<String, Object> showDataMap = new HashMap<>(8);
        showDataMap.put("items", InvoiceUtils.convertField2String(goodJsonArray));
        showDataMap.put("editType", "0");
        showDataMap.put("kplx", "0");
        showDataMap.put("taxAdjustMode", "-1");
        showDataMap.put("eventkey", "loadData");
        showDataMap.put("hsbz", formPlugin.getView().getModel().getValue("hsbz"));
        ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
    }

    /**
     * 静态二维码使用的方式
     */
    public static JSONObject buildQrGoodToItem(DynamicObject good) {
        // Mirrors buildGoodToItem but reads goodsname, specification and taxunitprice from a
        // static QR setting entry and returns one object rather than an array.
        JSONObject item = new JSONObject();
        DynamicObject taxRateCodeDynamicObject = good.getDynamicObject("taxcode");
        String taxCode = taxRateCodeDynamicObject.getString("mergecode");
        item.put("spbm", taxCode);
        String simpleCodeName = taxRateCodeDynamicObject.getString("simplename");
        simpleCodeName = String.format("*%s*", simpleCodeName);
        item.put("spmc", simpleCodeName);

        String goodsName = good.getString("goodsname");

        if (!goodsName.contains(simpleCodeName)) {
            goodsName = simpleCodeName + goodsName;
        }
        item.put("xmmc", goodsName);
        item.put("xmlx", "0");
        item.put("xmdw", good.get("unit"));

        String yhzcbs = good.getString("privilegeflag");
        String yhzcnr = good.getString("privilegetype");
        String slText = good.getString("taxrate");
        if ("0.1".equals(slText)) {
            slText = "0.10";
        } else if ("0.00".equals(slText) || "0.0".equals(slText) || "0".equals(slText)) {
            slText = "0.00Z3";
        }
        item.put("slText", slText);
        item.put("sl", good.getString("taxrate"));

        if ("1".equals(yhzcbs)) {
            if ("出口退税".equals(yhzcnr) || "出口零税".equals(yhzcnr)) {
                item.put("slText", "0.00Z0");
            } else if ("免税".equals(yhzcnr)) {
                item.put("slText", "0.00Z1");
            } else if ("不征税".equals(yhzcnr)) {
                item.put("slText", "0.00Z2");
            } else if ("按3%简易征收".equals(yhzcnr)) {
                item.put("slText", "0.03");
                item.put("zzstsgl", yhzcnr);
            } else if ("按5%简易征收减按1.5%计征".equals(yhzcnr)) {
                item.put("slText", "0.015");
                item.put("zzstsgl", yhzcnr);
            } else if ("按5%简易征收".equals(yhzcnr)) {
                item.put("slText", "0.05");
                item.put("zzstsgl", yhzcnr);
            } else {
                item.put("zzstsgl", yhzcnr);
            }
        } else {
            item.put("zzstsgl", "");
        }

        item.put("ggxh", good.get("specification"));
        item.put("kce", "");
        // Only a tax-inclusive price exists here, so the net unit price is always left blank.
        BigDecimal hsPrice = good.getBigDecimal("taxunitprice");

        item.put("xmsl", "");
        item.put("se", "");
        item.put("xmje", "");
        item.put("xmjehs", "");
        // A zero price leaves xmdjhs blank; a null price fails here.
        if (BigDecimal.ZERO.compareTo(hsPrice) != 0) {
            item.put("xmdj", "");
            item.put("xmdjhs", hsPrice);
        } else {
            item.put("xmdj", "");
            item.put("xmdjhs", "");
        }
        return item;
    }

    /**
     * 判断商品行明细json是否为空，除xmlx外所有字段都为空的行视为空
     */
    public static boolean isItemsJsonEmpty(String json) {
        // Null, empty or whitespace-only input counts as empty.
        if (StringUtils.isBlank(json)) {
            return true;
        }
        try {
            JSONArray array = JSONObject.parseArray(json);
            if (array == null || array.isEmpty()) {
                return true;
            }

            // A row counts as content only if some key other than xmlx has a non-blank value, so
            // [{"xmlx":"0","xmmc":""}] is empty while [{"xmlx":"0","xmmc":"A"}] is not.
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // 遍历对象中的每个属性（除了xmlx字段）
                for (String key : obj.keySet()) {
                    // 跳过xmlx字段
                    if ("xmlx".equals(key)) {
                        continue;
                    }
                    // 如果找到任何不为空的属性值，说明json不为空
                    if (StringUtils.isNotBlank(obj.getString(key))) {
                        // One non-blank field anywhere in any row makes the whole array non-empty.
                        return false;
                    }
                }
            }
            // Reached only when every row holds nothing but xmlx or blank values.
            return true;
        } catch (Exception e) {
            // Any exception while parsing or scanning yields true, so insertItems then discards
            // the posted lines.
            LOGGER.error("json解析异常", e);
            return true;
        }
    }
}
