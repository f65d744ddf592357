/*
 * Builds a new sim_vatinvoice object from a RIM invoice object and returns it. The code shown does
 * not save it. Header fields are copied across with fixed defaults, and each RIM item becomes a
 * numbered detail line. Items are handled strictly in order, because a non-positive row rewrites
 * the row before it, and the goods codes and line count feed back into header flags. Finally one
 * existing sim_vatinvoice with the same number (and code, when present) is looked up, and if found
 * its special type, drawer and buyer property replace the values set here.
 */
package kd.imc.sim.formplugin.bill.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 将RIM对象中的发票数据转为tobill发票
 *
 */
public class RimInvoiceHelper {

    /**
     * 全电电子发票实体
     */
    private static final String RIM_ALL_E_BILL_KEY = "rim_inv_electric";
    /**
     * 电子二手车发票
     */
    private static final String rim_inv_usedcar_ele = "rim_inv_usedcar_ele";
    /**
     * 电子机动车发票
     */
    private static final String rim_inv_motor_ele = "rim_inv_motor_ele";
    private static final String rim_inv_motor = "rim_inv_motor";
    /**
     * 二手车发票
     */
    private static final String rim_inv_usedcar = "rim_inv_usedcar";

    /**
     * 根据RIM发票构建【sim_vatinvoice】发票对象
     *
     * 若已存在发票号码相同的发票，沿用其特定业务类型、开票人、购方性质
     */
    public static DynamicObject createInvoiceByRim(DynamicObject rimInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("issuetime", rimInvoice.get("invoice_date"));
        DynamicObject invoiceType = rimInvoice.getDynamicObject("invoice_type");
        if (invoiceType != null) {
            // The RIM type's base-data number is mapped to this invoice type code; when the RIM
            // invoice has no type, invoicetype stays unset.
            invoice.set("invoicetype", InvoiceType.getInvoiceTypeCodeByBaseCode(invoiceType.getString("number")));
        }
        invoice.set("salertaxno", rimInvoice.get("saler_tax_no"));
        invoice.set("salername", rimInvoice.get("saler_name"));

        // The RIM entity name decides which optional fields are read, so bank and address data are
        // copied for every RIM entity except rim_inv_electric.
        String name = rimInvoice.getDynamicObjectType().getName();
        if (!RIM_ALL_E_BILL_KEY.equals(name)){// 全电电子发票不需要以下字段
            invoice.set("salerbank", rimInvoice.get("saler_account"));
            invoice.set("saleraddr", rimInvoice.get("saler_address_phone"));
            invoice.set("buyerbank", rimInvoice.get("buyer_account"));
            invoice.set("buyeraddr", rimInvoice.get("buyer_address_phone"));
        }
        invoice.set("buyertaxno", rimInvoice.get("buyer_tax_no"));
        // Buyer property starts as "0" and is replaced only by a matching existing invoice further
        // down.
        invoice.set("buyerproperty", "0");
        invoice.set("buyername", rimInvoice.get("buyer_name"));
        invoice.set("totalamount", rimInvoice.get("total_amount"));
        invoice.set("totaltax", rimInvoice.get("total_tax_amount"));
        invoice.set("invoiceamount", rimInvoice.get("invoice_amount"));
        // 全电发票无invoice_code字段
        if(DynamicObjectUtil.checkDynamicObjectHasField(rimInvoice,"invoice_code")){
            invoice.set("invoicecode", rimInvoice.get("invoice_code"));
        }
        invoice.set("invoiceno", rimInvoice.get("invoice_no"));
        // The bill number is a fresh batch number, unrelated to the RIM invoice number.
        invoice.set("billno", UUID.getBatchNumber());
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(rimInvoice.getDynamicObject("org")));
        invoice.set("hsbz", "0");
        invoice.set("remark", rimInvoice.get("remark"));

        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        DynamicObjectCollection rimItems = rimInvoice.getDynamicObjectCollection("items");
        // Starts as "00" and becomes "11" once any item's goods code begins with 1030402; later
        // items never switch it back.
        String specialType = "00";
        for (int i = 0; i < rimItems.size(); i++) {
            DynamicObject rimItem = rimItems.get(i);
            DynamicObject item = invoiceItems.addNew();
            // Sequence numbers are 1-based, so the first RIM item gets seq 1.
            item.set("seq", i + 1);
            item.set("goodsname", rimItem.get("goods_name"));
            item.set("goodscode", rimItem.get("goods_code"));
            item.set("specification", rimItem.get("spec_model"));//规格型号
            item.set("unitprice", rimItem.get("unit_price"));
            BigDecimal num = rimItem.getBigDecimal("num");
            item.set("num", num);
            // The rate is stored as text without trailing zeros, e.g. 0.130 becomes "0.13".
            item.set("taxrate", rimItem.getBigDecimal("tax_rate").stripTrailingZeros().toString());
            item.set("unit", rimItem.get("unit"));
            item.set("amount", rimItem.get("detail_amount"));
            item.set("tax", rimItem.get("tax_amount"));
            // Amount and tax are read back from the line just filled, e.g. 100.00 + 13.00 gives a
            // tax-inclusive amount of 113.00.
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            // A null or zero quantity leaves the tax-inclusive unit price unset; otherwise e.g.
            // 113.00 / 3 gives 37.66666667 (8 places, HALF_UP).
            if(!MathUtils.isNullOrZero(num)){
                item.set("taxunitprice",item.getBigDecimal("taxamount").divide(num, 8, RoundingMode.HALF_UP));
            }
            String goodsCode = item.getString("goodscode");
            if(goodsCode.startsWith("1030402")){
                specialType = "11";
            }
            // Only a strictly positive amount makes a normal row "0"; a zero amount is treated
            // like a negative one. For amounts 100, -10 the rows end as "2", "1".
            if(item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0){
                item.set("rowtype", "0");
            }else {
                // 非正金额行为折扣行，上一行标记为被折扣行
                item.set("rowtype", "1");
                // A first row with a non-positive amount has no row to mark. With amounts 100,
                // -10, -5 the middle discount row is overwritten to "2", giving "2", "2", "1".
                if (i > 0) {
                    invoiceItems.get(i-1).set("rowtype", "2");
                }
            }
            item.set("taxpremark", rimItem.get("preferential_policy"));
            item.set("zzstsgl", rimItem.get("vat_exception"));
        }
        // More than eight lines sets the list mark, e.g. 9 lines give "1" and 8 lines give "0".
        if(invoiceItems.size() > 8) {
            invoice.set("inventorymark","1");
        }else {
            invoice.set("inventorymark","0");
        }
        invoice.set("specialtype", specialType);
        // 按发票号码（及发票代码，如有）查询已有发票，沿用其部分字段
        QFilter blueFilter = new QFilter("invoiceno", "=", rimInvoice.get("invoice_no"));
        if (DynamicObjectUtil.checkDynamicObjectHasField(rimInvoice, "invoice_code")) {
            blueFilter.and(new QFilter("invoicecode", "=", rimInvoice.get("invoice_code")));
        }
        // Only the three fields copied below are selected.
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                String.join(",", "specialtype", "drawer", "buyerproperty"),
                blueFilter.toArray());
        // The lookup matches on invoice number, and on invoice code when the RIM invoice has one.
        // When it finds a match, the special type derived from goods codes above is discarded.
        if (blueInvoice != null) {
            invoice.set("specialtype", blueInvoice.getString("specialtype"));
            // Drawer is set only from a matching invoice and is otherwise left at its default.
            invoice.set("drawer", blueInvoice.getString("drawer"));
            invoice.set("buyerproperty", blueInvoice.getString("buyerproperty"));
        }
        return invoice;
    }

}
