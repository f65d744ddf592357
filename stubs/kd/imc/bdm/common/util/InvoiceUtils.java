// Replacement for the base-data module's invoice utilities: type families, length settings, card nations and red-line arithmetic.
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;

public class InvoiceUtils {
    /** Card type of the mainland resident identity card. */
    public static final String CARD_RESIDENT_ID = "201";
    /** Card type of the Hong Kong and Macao residents' mainland travel permit. */
    public static final String CARD_HK_MACAO_PERMIT = "210";
    /** Card type of the Taiwan residents' mainland travel permit. */
    public static final String CARD_TAIWAN_PERMIT = "213";

    /** Whether the type is an all-electronic ("xdp") type. */
    public static boolean isAllEInvoice(Object invoiceType) {
        return invoiceType != null && invoiceType.toString().contains("xdp");
    }

    /**
     * Whether the special type is one of the all-electronic specific-element types: "E" and two digits
     * (E01 oil ... E37 gold) or the agricultural purchase type "02"; "00", blank and the tax-device
     * types are not.
     */
    public static boolean isAllESpecialType(String specialType) {
        return specialType != null && ("02".equals(specialType) || specialType.matches("E\\d{2}"));
    }

    /** Whether the type is a tax-device special invoice (paper or electronic). */
    public static boolean isSpecialInvoice(String invoiceType) {
        return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is a tax-device normal invoice (paper or electronic; the volume type is not). */
    public static boolean isNormalInvoice(String invoiceType) {
        return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is an electronic invoice: tax-device electronic or all-electronic (normal or special). */
    public static boolean isEtcInvoice(String invoiceType) {
        return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /** The type codes of all special invoices. */
    public static List<String> getSpecialInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ALL_E_SPECIAL.getTypeCode());
    }

    /**
     * Whether a discount row must follow a normal row: on unless the setting
     * "invoice_item/normal_row_check" is "0".
     */
    public static boolean normalRowCheck() {
        return !"0".equals(ImcConfigUtil.getValue("invoice_item", "normal_row_check"));
    }

    /** Whether the organisation's issuing setting cuts an over-long remark ("remarktolong" is TO_LONG_SPLIT). */
    public static boolean isCutRemark(Long orgId) {
        return isSplit(orgId, "remarktolong");
    }

    /** Whether the organisation's issuing setting cuts an over-long specification. */
    public static boolean isCutSpecification(Long orgId) {
        return isSplit(orgId, "specificationtolong");
    }

    private static boolean isSplit(Long orgId, String field) {
        DynamicObject setting = IssueInvSettingHelper.getIssueInvSetting(orgId);
        return BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(setting.getString(field));
    }

    /** The first maxLength characters of the remark. */
    public static String cutRemarkChar(String remark, int maxLength) {
        return cutChar(remark, maxLength);
    }

    /** The first maxLength characters of the specification. */
    public static String cutSpecificationChar(String specification, int maxLength) {
        return cutChar(specification, maxLength);
    }

    private static String cutChar(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /**
     * The nation (bd_country row) the card shows: the resident identity card gives "CN", the Hong Kong
     * and Macao permit "HK" or "MO" by its first letter, the Taiwan permit "TW"; other cards, or a
     * country not in the store, give null.
     */
    public static DynamicObject getNation(String cardType, String cardNo) {
        String number = null;
        if (CARD_RESIDENT_ID.equals(cardType)) {
            number = "CN";
        } else if (CARD_HK_MACAO_PERMIT.equals(cardType) && cardNo != null && !cardNo.isEmpty()) {
            char first = Character.toUpperCase(cardNo.charAt(0));
            number = first == 'H' ? "HK" : first == 'M' ? "MO" : null;
        } else if (CARD_TAIWAN_PERMIT.equals(cardType)) {
            number = "TW";
        }
        if (number == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bd_country", "id,number,name",
                new QFilter("number", "=", number).toArray());
    }

    /** Decimal places of a unit price or quantity worked out for a red line. */
    public static final int PRICE_SCALE = 8;
    /** Item rows a tax-device invoice shows before the goods go to a list (inventorymark "1"). */
    public static final int MAX_INVOICE_ROWS = 8;
    /** Row type of an item carrying a discount (the discount row follows it) and of the discount row. */
    public static final String ROW_DISCOUNTED = "2";
    public static final String ROW_DISCOUNT = "1";
    /** The special-business header fields and entries an invoice takes over from its bill. */
    private static final String[] SPECIAL_FIELDS = {"landtaxno", "simpleaddress", "detailaddress", "startleasedate",
        "endleasedate", "buildingname", "crosscitysign", "estateid", "areaunit", "approvedprice", "actualturnover",
        "estatecode", "crosscitytaxverifyno"};
    private static final String[] SPECIAL_ENTRIES = {"freights", "estatesales", "travelers", "vehichevesselships"};

    /** Whether the type is the all-electronic special invoice ("08xdp"). */
    public static boolean isAllESpecialInvoice(String invoiceType) {
        return InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is an all-electronic vehicle-sale invoice (paper "03xdp" or electronic "03xdpe"). */
    public static boolean isAllEVehicleInv(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is the all-electronic paper vehicle-sale invoice ("03xdp"). */
    public static boolean isAllEPaperVehicleInvoice(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is the all-electronic paper used-car invoice ("15xdp"). */
    public static boolean isAllEPapperUsedCarInvoice(String invoiceType) {
        return InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is a used-car invoice ("15xdp" or "15xdpe"). */
    public static boolean isUsedCarInvoice(String invoiceType) {
        return InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType);
    }

    /** Whether the type is a vehicle-sale invoice (tax device "006" or all-electronic "03xdp"/"03xdpe"). */
    public static boolean isVehicleInvoice(String invoiceType) {
        return InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType) || isAllEVehicleInv(invoiceType);
    }

    /** The tax-device paper types, whose rolls carry preprinted codes and numbers: 004, 007, 025, 006. */
    public static List<String> getPaperInvoiceType() {
        return Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
    }

    /** Whether the invoice is printed on paper: a tax-device paper type or an all-electronic paper type (03xdp, 15xdp). */
    public static boolean isPaperInvoice(String invoiceType) {
        return getPaperInvoiceType().contains(invoiceType) || isAllEPaperVehicleInvoice(invoiceType)
                || isAllEPapperUsedCarInvoice(invoiceType);
    }

    /** The types a red invoice of the tax device may have, as name -> code (paper special, paper normal, electronic normal, electronic special). */
    public static Map<String, String> getRedInvoiceType() {
        Map<String, String> types = new LinkedHashMap<>();
        for (InvoiceType type : new InvoiceType[] {InvoiceType.PAPER_SPECIAL_INVOICE, InvoiceType.PAPER_NOMAL_INVOICE,
            InvoiceType.ELECTRICAL_NORMAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE}) {
            types.put(type.getName(), type.getTypeCode());
        }
        return types;
    }

    /** Whether the invoice is a red all-electronic invoice, issued against a red-confirm bill: issue type "1" and an all-electronic type. */
    public static boolean isRedConfirmInvoice(String issueType, String invoiceType) {
        return "1".equals(issueType) && isAllEInvoice(invoiceType);
    }

    /** The invoices ("sim_vatinvoice") with this code and number; a blank code matches the number among invoices without code. */
    public static QFilter getInvoiceFilter(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (invoiceCode == null || invoiceCode.trim().isEmpty()) {
            return filter.and(QFilter.isNull("invoicecode").or("invoicecode", "=", ""));
        }
        return filter.and("invoicecode", "=", invoiceCode.trim());
    }

    /**
     * Whether the seller and the buyer of the bill ("salertaxno", "buyertaxno") are both enterprises of
     * this system (bdm_enterprise_baseinfo).
     */
    public static boolean isBothEpExist(DynamicObject bill) {
        String seller = bill.getString("salertaxno");
        String buyer = bill.getString("buyertaxno");
        if (seller.trim().isEmpty() || buyer.trim().isEmpty()) {
            return false;
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", seller).toArray())
                && kd.bos.servicehelper.QueryServiceHelper.exists("bdm_enterprise_baseinfo", new QFilter("number", "=", buyer).toArray());
    }

    /**
     * The red unit price of an item of the invoice ("items"): what is left to redden of it
     * ("itemremainredamount", after an earlier sales discount), else its amount net of the discount row
     * that follows it (row type "2" then "1"), divided by its quantity, to 8 places, as plain text; ""
     * when the quantity is zero.
     */
    public static String calculateRedPrice(DynamicObject item, DynamicObject invoice) {
        return calculateRedPrice(item, invoice.getDynamicObjectCollection("items"));
    }

    /** The red unit price of the item among the items (see calculateRedPrice(item, invoice)). */
    public static String calculateRedPrice(DynamicObject item, DynamicObjectCollection items) {
        BigDecimal num = item.getBigDecimal("num");
        if (num.compareTo(BigDecimal.ZERO) == 0) {
            return "";
        }
        BigDecimal remaining = item.containsProperty("itemremainredamount") ? item.getBigDecimal("itemremainredamount") : BigDecimal.ZERO;
        BigDecimal amount = remaining.signum() != 0 ? remaining : netAmount(item, items);
        return amount.divide(num, PRICE_SCALE, RoundingMode.HALF_UP).abs().stripTrailingZeros().toPlainString();
    }

    /**
     * The red quantity of the item: its amount net of its discount row divided by its unit price, to 8
     * places, as plain text (the sign of the amount); "0" when the unit price is zero.
     */
    public static String calculateRedNum(DynamicObject item, DynamicObjectCollection items) {
        BigDecimal price = item.getBigDecimal("unitprice");
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        return netAmount(item, items).divide(price, PRICE_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** The item's amount plus the amount of the discount row right after it (when the item is a discounted row). */
    private static BigDecimal netAmount(DynamicObject item, DynamicObjectCollection items) {
        BigDecimal amount = item.getBigDecimal("amount");
        if (!ROW_DISCOUNTED.equals(item.getString("rowtype")) || items == null) {
            return amount;
        }
        for (int i = 0; i < items.size() - 1; i++) {
            if (isSameRow(items.get(i), item) && ROW_DISCOUNT.equals(items.get(i + 1).getString("rowtype"))) {
                return amount.add(items.get(i + 1).getBigDecimal("amount"));
            }
        }
        return amount;
    }

    private static boolean isSameRow(DynamicObject a, DynamicObject b) {
        if (a == b) {
            return true;
        }
        Object ida = a.getPkValue();
        Object idb = b.getPkValue();
        if (ida != null && idb != null && !"0".equals(ida.toString()) && ida.toString().equals(idb.toString())) {
            return true;
        }
        return a.getInt("seq") == b.getInt("seq") && a.getString("goodsname").equals(b.getString("goodsname"))
                && a.getBigDecimal("amount").compareTo(b.getBigDecimal("amount")) == 0;
    }

    /** The rows with every value as text (numbers in plain notation, null as ""), for the page. */
    public static JSONArray convertField2String(JSONArray rows) {
        JSONArray out = new JSONArray();
        if (rows == null) {
            return out;
        }
        for (Object row : rows) {
            if (!(row instanceof Map)) {
                out.add(row);
                continue;
            }
            JSONObject converted = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
                Object value = e.getValue();
                String text;
                if (value == null) {
                    text = "";
                } else if (value instanceof BigDecimal) {
                    text = ((BigDecimal) value).toPlainString();
                } else if (value instanceof Double || value instanceof Float) {
                    text = new BigDecimal(value.toString()).toPlainString();
                } else {
                    text = value.toString();
                }
                converted.put(String.valueOf(e.getKey()), text);
            }
            out.add(converted);
        }
        return out;
    }

    /**
     * Sets the list mark ("inventorymark") of tax-device invoices: "1" when the invoice has more item
     * rows than an invoice shows (8; a paper or electronic special or normal type), else "0";
     * all-electronic, volume and vehicle invoices get "0". The map caches the row limit per invoice
     * type (the setting "invoice_item/max_rows", 8 when not set).
     */
    public static void dealInvoicesListMark(HashMap<String, Integer> rowLimits, List<DynamicObject> invoices) {
        Map<String, Integer> limits = rowLimits == null ? new HashMap<>() : rowLimits;
        for (DynamicObject invoice : invoices) {
            String invoiceType = invoice.getString("invoicetype");
            if (!isSpecialInvoice(invoiceType) && !isNormalInvoice(invoiceType)) {
                invoice.set("inventorymark", "0");
                continue;
            }
            int limit = limits.computeIfAbsent(invoiceType, k -> rowLimit());
            invoice.set("inventorymark", invoice.getDynamicObjectCollection("items").size() > limit ? "1" : "0");
        }
    }

    private static int rowLimit() {
        String value = ImcConfigUtil.getValue("invoice_item", "max_rows");
        if (value != null && value.trim().matches("\\d+")) {
            return Integer.parseInt(value.trim());
        }
        return MAX_INVOICE_ROWS;
    }

    /**
     * Copies the bill's special-business data onto the invoice: the estate and cross-city header fields
     * the bill has a value for, and the rows of its freight, estate-sale, traveller and
     * vehicle-and-vessel entries (new rows, without the bill's row ids).
     */
    public static void setSpecialItemToInvoiceByBill(DynamicObject bill, DynamicObject invoice) {
        for (String field : SPECIAL_FIELDS) {
            Object value = bill.containsProperty(field) ? bill.get(field) : null;
            if (value != null && !"".equals(value)) {
                invoice.set(field, value);
            }
        }
        for (String entry : SPECIAL_ENTRIES) {
            if (!(bill.values().get(entry) instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection sourceRows = bill.getDynamicObjectCollection(entry);
            DynamicObjectCollection targetRows = invoice.getDynamicObjectCollection(entry);
            targetRows.clear();
            for (DynamicObject row : sourceRows) {
                DynamicObjectUtil.copyDynamicObject(row, targetRows.addNew(), false);
            }
        }
    }


    /** Whether the type is an electronic all-electronic vehicle-sale or used-car invoice ("03xdpe", "15xdpe"). */
    public static boolean isAllEVehicleOrAllEUsedCar(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(invoiceType);
    }

    /**
     * Whether the invoice is a paper volume invoice ("025") and the setting VOLUME_INVOICE_CREATE_PDF is
     * "1", so that it gets a layout file and can be sent like an electronic one.
     */
    public static boolean isVolumeInvCreatePdf(DynamicObject invoice) {
        return invoice != null && InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getString("invoicetype"))
                && "1".equals(ImcConfigUtil.getValue(kd.imc.bdm.common.enums.CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF));
    }

    /**
     * The countries (bd_country) with this number; throws a business exception naming the number when
     * there is none.
     */
    public static DynamicObject[] queryNations(String number) {
        DynamicObject[] nations = BusinessDataServiceHelper.load("bd_country", "id,number,name",
                new QFilter("number", "=", number == null ? "" : number.trim()).toArray());
        if (nations.length == 0) {
            throw new kd.bos.exception.KDBizException(String.format("国籍“%s”不存在。", number));
        }
        return nations;
    }

    /**
     * Clears what a synchronised invoice may carry that is no code: a direction (issuetype) or status
     * (invoicestatus) that is no whole number is removed, a type (invoicetype) that is no known type code
     * becomes the code of its name or is removed. Item rows without goods name, amount and tax are
     * dropped and a row type other than "0", "1", "2" becomes "0".
     */
    public static void filterOneInvoiceIllegalItems(DynamicObject invoice) {
        if (invoice == null) {
            return;
        }
        for (String field : new String[] {"issuetype", "invoicestatus"}) {
            Object value = invoice.get(field);
            if (value != null && !value.toString().trim().matches("-?\\d+")) {
                invoice.set(field, null);
            }
        }
        Object type = invoice.get("invoicetype");
        if (type != null && !type.toString().isEmpty() && InvoiceType.getDescription(type.toString()).isEmpty()) {
            invoice.set("invoicetype", InvoiceType.getCodeByDesc(type.toString().trim()));
        }
        if (!invoice.containsProperty("items")) {
            return;
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        items.removeIf(item -> item.getString("goodsname").trim().isEmpty() && item.getBigDecimal("amount").signum() == 0
                && item.getBigDecimal("tax").signum() == 0);
        for (DynamicObject item : items) {
            String rowType = item.getString("rowtype");
            if (!"0".equals(rowType) && !ROW_DISCOUNT.equals(rowType) && !ROW_DISCOUNTED.equals(rowType)) {
                item.set("rowtype", "0");
            }
        }
    }

    /**
     * Whether the invoice code and number rules apply to the type: it is one of the tax invoice types
     * (see InvoiceType); other types (blank or unknown) are not checked.
     */
    public static boolean isExecuteInvoiceRule(String invoiceType) {
        if (invoiceType == null) {
            return false;
        }
        for (InvoiceType type : InvoiceType.values()) {
            if (type.getTypeCode().equals(invoiceType.trim())) {
                return true;
            }
        }
        return false;
    }
}
