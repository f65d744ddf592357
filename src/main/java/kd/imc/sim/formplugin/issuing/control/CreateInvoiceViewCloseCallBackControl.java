/*
 * Routes the result of each dialog closed on the invoice issuing page back into that page,
 * choosing the handler by the action id the dialog was opened with. Most handlers read the
 * returned selection or value and load the matching records. They then either set fields on the
 * form model or push an event map keyed by "eventkey" to the "customcontrolap" custom control
 * through ViewUtil.bindDataToHtml. Two handlers read state the page put in its page cache before
 * opening the dialog: the discount handler needs "rowData" and the deduction-row handler needs
 * "deducIndex".
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * title 页面相关 handle Events
 *
 */
@SdkDeprecated
public class CreateInvoiceViewCloseCallBackControl extends CreateInvoiceBaseControl {

    /**
     * Dispatches on event.getActionId(); a callback whose id matches no case does nothing. Several
     * handlers cast the return data to a fixed type, so each dialog must return the type its case
     * expects.
     */
    public static void handleCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        switch (event.getActionId()) {
            case "queryGoods":
                // A goods dialog closed without a choice returns null; stopping here keeps the
                // page from being sent an empty goods row.
                if (event.getReturnData() == null) return;
                Map<String, Object> map = CreateInvoiceControl.handleGoodsCodeCloseCallBack(event, plugin);
                // Fields are blanked after the goods data is built and before it reaches the page,
                // so the cleared values override what the chosen goods supplied.
                clearDataFromSpecialType(plugin, map);

                ViewUtil.bindDataToHtml(plugin, map, "customcontrolap");
                break;
            // 选择开票地址
            case "close_call_back_seller_bank_addr":
                handleChooseSaleAddress(event, plugin.getView());
                break;
            // 打开折扣
            case "close_call_back_discount":
                handleDiscountCloseCallBack(event, plugin);
                break;
            // 购方
            case "close_call_back_buyer_name":
                handleBuyerTitleCloseCallBack(event, plugin, "buyertaxno", "buyername", "buyeraddr", "buyerbank",
                    "querytitlediy");
                break;
            // 销方
            case "close_call_back_seller_name":
                handleBuyerTitleCloseCallBack(event, plugin, "salertaxno", "salername", "saleraddr", "salerbank",
                    "salernamediy");
                break;
            case "callback_sim_deduction_dialog":
                CreateInvoiceControl.confirmDeduction(event, plugin);
                break;
            case "callback_sim_input_red_invoice":
                CreateInvoiceRedControl.confirmInputRedInvoice(event, plugin, plugin.getView(), false);
                break;
            case "callback_sim_invoice_volumn_info_dialog":
                CreateInvoiceControl.handleSelectInvoiceVolumn(event, plugin);
                break;
            case "bdm_tax_login":// 税务登录
                // The login dialog hands back the platform response, or null when no response came
                // back, which is reported as a failed login.
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO)event.getReturnData();
                if (null != response) {
                    // The request path stored in the response's custom params tells which action
                    // needed the login. A credit quota query is followed by refreshing the quota;
                    // any other path reopens the invoice page data with an empty map.
                    if (AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath()
                        .equals(response.getCustomParams().get("request_path"))) {
                        CreateInvoiceControl.setCreditQuota(plugin);
                    } else {
                        CreateInvoiceControl.openInvoiceBindDataToHtml(plugin, Maps.newHashMap());
                    }
                } else {
                    plugin.getView()
                        .showErrorNotification(ResManager.loadKDString("登录失败，请检查数电账号",
                            "CreateInvoiceViewCloseCallBackControl_0", "imc-sim-service", new Object[0]));
                }
                break;
            // Both selection dialogs return the chosen invoice rows and feed the same deduction
            // row handler.
            case "chooseAllEInvoice":
            case "chooseInvoice":
                updateCezsRow(plugin, event);
                break;
            default:
                break;

        }
    }

    /**
     * Works on the map in place. For E06 and E05 it blanks the spec and unit keys; for E03 it also
     * blanks both unit price keys. Any other value, including null, leaves the map unchanged.
     */
    private static void clearDataFromSpecialType(AbstractFormPlugin plugin, Map<String, Object> map) {
        // 按特定业务类型清空规格型号、单位等字段
        Object specialType = plugin.getView().getModel().getValue("specialtype");
        if ("E06".equals(specialType)) {
            map.put("ggxh", "");
            map.put("xmdw", "");
        }
        if ("E03".equals(specialType)) {
            map.put("ggxh", "");
            map.put("xmdw", "");
            map.put("xmdj", "");
            map.put("xmdjhs", "");
        }
        if ("E05".equals(specialType)) {
            map.put("ggxh", "");
            map.put("xmdw", "");
        }
    }

    /**
     * Builds one row from the invoices picked in the dialog and sends it to the page under the
     * event key "setCEZSRow". The row records the deduction reference of the invoice: the
     * e-invoice number for fully electronic invoices, code and number otherwise. It also holds the
     * amount already deducted from it across saved invoices, its issue date and amounts, and the
     * row index the page cached as "deducIndex".
     */
    private static void updateCezsRow(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        if (null != data) {
            ListSelectedRowCollection pks = (ListSelectedRowCollection)data;
            Object[] invoicePks = pks.getPrimaryKeyValues();
            // Only the six fields read below are loaded, keeping the query narrow.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "invoiceamount", "totalamount", "issuetime",
                    "invoicetype", "invoicecode", "invoiceno"),
                new QFilter("id", "in", invoicePks).toArray());
            QFilter qFilter;
            HashMap<String, Object> stringStringHashMap = new HashMap<>();

            // Read once before the loop; if the page did not cache it before opening the dialog,
            // the row is sent with a null index.
            String deducIndex = plugin.getPageCache().get("deducIndex");
            for (DynamicObject invoice : invoices) {
                // 判断是否为数电发票
                if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                    stringStringHashMap.put("etaxinvoiceno", invoice.getString("invoiceno"));
                    // 查询发票的扣除原票据册码和号码
                    qFilter = new QFilter("deductions.etaxinvoiceno", "=",
                        invoice.getString("invoiceno"));
                } else {
                    stringStringHashMap.put("deductioninvoicecode", invoice.getString("invoicecode"));
                    stringStringHashMap.put("deductioninvoiceno", invoice.getString("invoiceno"));
                    // 查询发票的扣除原票据册码和号码
                    qFilter = new QFilter("deductions.deductioninvoicecode", "=",
                        invoice.getString("invoicecode"))
                        .and("deductions.deductioninvoiceno", "=", invoice.getString("invoiceno"));
                }
                // Queries every saved invoice whose deduction entries reference this invoice,
                // giving one result per matching deduction line.
                DynamicObjectCollection invoiceList =
                    QueryServiceHelper.query("sim_vatinvoice", "deductions.deductionamount",
                        qFilter.toArray());
                // 计算发票的 已扣除金额
                if (!invoiceList.isEmpty()) {
                    // Sums those deduction lines starting from zero; for example lines of 30.00
                    // and 20.50 give 50.50. When no line matches, this key is not written here.
                    stringStringHashMap.put("deductionedamount",
                        invoiceList.stream()
                            .map(inv -> inv.getBigDecimal("deductions.deductionamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add));
                }
                stringStringHashMap.put("invoicedate", DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd"));
                stringStringHashMap.put("evidenceamount", invoice.getBigDecimal("totalamount"));
                // The amount to deduct now is sent as null, to be filled in on the page.
                stringStringHashMap.put("deductionamount", null);
                stringStringHashMap.put("orievidenceamount", invoice.getBigDecimal("invoiceamount"));
                stringStringHashMap.put("index", deducIndex);
            }
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("eventkey", "setCEZSRow");
            showDataMap.put("rowData", stringStringHashMap);
            ViewUtil.bindDataToHtml(plugin, showDataMap, "customcontrolap");
        }
    }

    @SdkDeprecated
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        if (returnData != null) {
            for (ListSelectedRow row : returnData) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                DynamicObject object =
                    BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
                updateSaleAddressView(object, view);
            }
        }
    }

    /**
     * Copies the invoice address and bank of an invoice setting record onto the seller fields; the
     * record must not be null.
     */
    public static void updateSaleAddressView(DynamicObject object, IFormView view) {
        view.getModel().setValue("saleraddr", object.getString("invoiceaddr"));
        view.getModel().setValue("salerbank", object.getString("openuserbank"));
    }

    /**
     * Turns the discount returned by the dialog into a negative discount line for the row cached
     * as "rowData", then sends it to the page with event key "opendiscount". The cached row must
     * hold a tax rate "sl" that parses as a number, otherwise the BigDecimal constructor throws. A
     * null return leaves the page unchanged.
     */
    public static void handleDiscountCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin formPlugin) {
        BigDecimal discount = (BigDecimal)event.getReturnData();

        if (discount != null) {
            String rowData = formPlugin.getPageCache().get("rowData");
            JSONObject json = JSONObject.parseObject(rowData);

            Object taxRate = json.get("sl");
            BigDecimal oneBig = new BigDecimal(1);
            BigDecimal taxRateBig;
            if (taxRate instanceof BigDecimal) {
                taxRateBig = (BigDecimal)taxRate;
            } else {
                taxRateBig = new BigDecimal(String.valueOf(taxRate));
            }

            BigDecimal discountTaxAmount;// 折扣含税金额
            BigDecimal discountAmount;// 折扣金额
            BigDecimal seBigDecimal;// 折扣税额
            // When hsbz is "1" the entered discount includes tax, so the net amount is found by
            // dividing out the rate; otherwise the entered amount is net and tax is added. With
            // rate 0.13: inclusive 113 gives -113, net -100.00000000 and tax -13.00; exclusive 100
            // gives net -100, tax -13.00 and inclusive -113.00.
            if ("1".equals(formPlugin.getView().getModel().getValue("hsbz"))) {
                discountTaxAmount = discount.negate();
                // Eight decimal places keep precision through the tax step before the final
                // rounding to two places.
                discountAmount = discountTaxAmount.divide(oneBig.add(taxRateBig), 8, BigDecimal.ROUND_HALF_UP);
                seBigDecimal = discountAmount.multiply(taxRateBig).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                discountAmount = discount.negate();
                seBigDecimal = discountAmount.multiply(taxRateBig).setScale(2, BigDecimal.ROUND_HALF_UP);
                discountTaxAmount = discountAmount.add(seBigDecimal);
            }

            // Only the net amount and tax are rounded to two places here. The tax-inclusive amount
            // keeps the scale it got above: two places for net entry, the scale of the entered
            // discount for inclusive entry.
            json.put("xmje", discountAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());//折扣金额
            json.put("xmjehs", discountTaxAmount.toString());// 折扣含税金额
            json.put("xmlx", "1");// 行类型
            // 折扣行项目关联字段置空
            json.put("ggxh", "");
            json.put("xmdw", "");
            json.put("xmdj", "");
            json.put("xmdjhs", "");
            json.put("xmsl", "");
            json.put("se", seBigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString());// 折扣税额
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("eventkey", "opendiscount");
            // The whole cached row goes back with its other keys untouched, together with the
            // form's invoice type and special type.
            showDataMap.put("rowData", json);
            showDataMap.put("invoicetype", formPlugin.getView().getModel().getValue("invoicetype"));
            showDataMap.put("specialtype", formPlugin.getView().getModel().getValue("specialtype"));
            ViewUtil.bindDataToHtml(formPlugin, showDataMap, "customcontrolap");
        }
    }

    /**
     * 开票页面 销方/购方名称选择抬头后
     */
    public static void handleBuyerTitleCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin formPlugin,
                                                     String taxNo, String name, String addr, String bank,
                                                     String customViewKey) {
        // Only the first selected row is used. The field names passed in let the same code fill
        // either buyer or seller fields; passing "buyertaxno" as taxNo is what marks the buyer
        // case.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        if (returnData != null) {
            ListSelectedRow row = returnData.get(0);
            String filed = "taxno,name,telephone,addr,openingbank,bankaccount,mobilephone,email,idcode,buyertype";
            DynamicObject buyerTitleDynamicObject =
                BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bdm_invice_title_strate", filed);
            boolean isBuyer = "buyertaxno".equals(taxNo);
            // The tax number field comes from taxno when buyertype is "1" or "3" and from idcode
            // when it is "2". On the buyer side, buyerproperty becomes "0", "1" or "2"
            // respectively. Any other buyertype leaves both fields unchanged.
            if ("1".equals(buyerTitleDynamicObject.getString("buyertype"))) {
                formPlugin.getView().getModel().setValue(taxNo, buyerTitleDynamicObject.get("taxno"));
                if (isBuyer) {
                    formPlugin.getView().getModel().setValue("buyerproperty", "0");
                }
            } else if ("2".equals(buyerTitleDynamicObject.getString("buyertype"))) {
                formPlugin.getView().getModel().setValue(taxNo, buyerTitleDynamicObject.get("idcode"));
                if (isBuyer) {
                    formPlugin.getView().getModel().setValue("buyerproperty", "1");
                }
            } else if ("3".equals(buyerTitleDynamicObject.getString("buyertype"))) {
                formPlugin.getView().getModel().setValue(taxNo, buyerTitleDynamicObject.get("taxno"));
                if (isBuyer) {
                    formPlugin.getView().getModel().setValue("buyerproperty", "2");
                }
            }
            // Name, address and bank are set whatever the buyertype.
            formPlugin.getView().getModel().setValue(name, buyerTitleDynamicObject.getString("name"));
            formPlugin.getView().getModel().setValue(addr, buyerTitleDynamicObject.get("addr"));
            formPlugin.getView().getModel().setValue(bank, buyerTitleDynamicObject.get("openingbank"));
            if (isBuyer) {
                // Phone and email are filled only on the buyer side.
                formPlugin.getView().getModel().setValue("buyerphone", buyerTitleDynamicObject.get("mobilephone"));
                formPlugin.getView().getModel().setValue("buyeremail", buyerTitleDynamicObject.get("email"));
            }
            // Also passes the chosen name to the custom view named by customViewKey.
            CreateInvoiceCustomViewControl.updateTitleToCustomView(formPlugin, customViewKey,
                buyerTitleDynamicObject.getString("name"));
        }
    }

}
