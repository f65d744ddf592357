/*
 * Builds red (negative) invoice items from a blue invoice's items and turns red items into the
 * JSON rows the invoice page uses. convertItemsBlueToRed decides once, for the whole invoice,
 * whether to red the remaining amounts or the original amounts. It then walks the blue items in
 * order and keeps the last red row it produced, so a following discount row can be folded into it.
 * setAmounts is where a red row's amount, tax, taxamount, quantity and unit prices are set, and
 * mergeDiscount reuses it after adjusting the totals.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 红字发票明细：由蓝票明细生成红票明细，以及红票明细转为开票页面的明细JSON
 */
public class RedInvoiceUtil {

    /**
     * 明细行性质：0正常行，1折扣行，2被折扣行
     */
    private static final String ROW_NORMAL = "0";

    /**
     * Of the row types, only normal and discount are named here; any other type is handled like a
     * normal row.
     */
    private static final String ROW_DISCOUNT = "1";

    private RedInvoiceUtil() {
    }

    /**
     * 按蓝票明细生成红票明细（entity 发票实体的 items 分录行，不保存）。
     * <ul>
     * <li>有明细还有可红冲金额（itemremainredamount）时按可红冲金额、税额、数量红冲，跳过已红冲完的行和折扣行
     * （可红冲金额已扣除折扣）；所有行都已红冲完时按原金额、税额、数量红冲，折扣行并入上一行。</li>
     * <li>正常行后紧跟金额相抵的折扣行时两行都不红冲。</li>
     * <li>红票行的数量、金额、税额、价税合计为负数，单价为正数（按金额 / 数量重算；数量按可红冲金额 / 单价算出时沿用蓝票单价），行性质为正常行，
     * originseq 为蓝票行号。</li>
     * </ul>
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject blueInvoice, List<DynamicObject> blueItems, String entity) {
        // A new object of the given entity supplies an items collection of the right type; that
        // object itself is neither saved nor returned.
        DynamicObjectCollection redItems = BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectCollection("items");
        // A single nonzero remaining amount on any item switches the whole invoice to
        // remaining-amount mode.
        boolean useRemain = false;
        for (DynamicObject blueItem : blueItems) {
            if (MathUtils.isNotZero(blueItem.getBigDecimal("itemremainredamount"))) {
                useRemain = true;
                break;
            }
        }
        // The invoice counts as all-electronic when its type is, or when iselepaper is "1". The
        // flag is passed to PriceHelper when unit prices are calculated.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(blueInvoice.getString("invoicetype"))
                || "1".equals(blueInvoice.getString("iselepaper"));
        DynamicObject lastRed = null;
        for (int i = 0; i < blueItems.size(); i++) {
            DynamicObject blueItem = blueItems.get(i);
            if (ROW_DISCOUNT.equals(blueItem.getString("rowtype"))) {
                // In remaining mode discount rows are dropped. In original mode a discount row is
                // merged into the previous red row, or dropped when there is none, for example
                // when the preceding row was skipped.
                if (!useRemain && lastRed != null) {
                    mergeDiscount(lastRed, blueItem, isAllEle);
                }
                continue;
            }
            // A row followed by a discount row of the same absolute amount, such as 100.00 and
            // -100.00, nets to zero. Both are skipped by moving i past the discount and clearing
            // lastRed.
            if (i + 1 < blueItems.size()) {
                DynamicObject next = blueItems.get(i + 1);
                if (ROW_DISCOUNT.equals(next.getString("rowtype"))
                        && next.getBigDecimal("amount").abs().compareTo(blueItem.getBigDecimal("amount").abs()) == 0) {
                    i++;
                    lastRed = null;
                    continue;
                }
            }
            BigDecimal amount = useRemain ? blueItem.getBigDecimal("itemremainredamount") : blueItem.getBigDecimal("amount");
            // A row with nothing left to red produces no red row and also stops a following
            // discount from merging.
            if (MathUtils.isNullOrZero(amount)) {
                lastRed = null;
                continue;
            }
            BigDecimal tax = useRemain ? blueItem.getBigDecimal("itemremainredtax") : blueItem.getBigDecimal("tax");
            // addNew appends to redItems immediately, so the row is already part of the result
            // before its fields are filled.
            DynamicObject redItem = redItems.addNew();
            copyGoods(blueItem, redItem);
            redItem.set("originseq", blueItem.getInt("seq"));
            BigDecimal num = remainNum(blueItem, amount, useRemain);
            // Amount, tax and quantity are negated here, so setAmounts receives negative values
            // for all three.
            setAmounts(redItem, amount.negate(), tax.negate(), num == null ? null : num.negate(), isAllEle);
            // 数量按可红冲金额 / 单价算出时，单价、含税单价沿用蓝票行
            if (num != null && num.compareTo(blueItem.getBigDecimal("num")) != 0 && MathUtils.isNullOrZero(blueItem.getBigDecimal("itemremainrednum"))) {
                redItem.set("unitprice", blueItem.getBigDecimal("unitprice"));
                redItem.set("taxunitprice", blueItem.getBigDecimal("taxunitprice"));
            }
            // Only a row that was actually created can absorb a following discount.
            lastRed = redItem;
        }
        return redItems;
    }

    /**
     * 红票明细转为开票页面的明细JSON：每行 {index, xmlx, xmmc, spbm, spmc, ggxh, xmdw, xmsl, xmdj, xmdjhs, xmje,
     * xmjehs, se, sl, slText, zzstsgl, kce}，金额、税额保留两位，数量、单价为0时为空。
     */
    public static JSONArray convertRedDynamicObjectItemsToJsonArray(DynamicObject invoice, List<DynamicObject> redItems) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < redItems.size(); i++) {
            DynamicObject item = redItems.get(i);
            // JSONObject(true) keeps insertion order, so each row's keys appear in the order they
            // are put.
            JSONObject row = new JSONObject(true);
            row.put("index", String.valueOf(i + 1));
            // A blank row type is sent as "0", the normal row.
            row.put("xmlx", StringUtils.isBlank(item.getString("rowtype")) ? ROW_NORMAL : item.getString("rowtype"));
            row.put("xmmc", item.getString("goodsname"));
            row.put("spbm", item.getString("goodscode"));
            row.put("spmc", simpleName(item.getString("goodsname")));
            row.put("ggxh", item.getString("specification"));
            row.put("xmdw", item.getString("unit"));
            BigDecimal num = item.getBigDecimal("num");
            // stripTrailingZeros drops padding, so 2.500 becomes "2.5"; zero or null becomes an
            // empty string.
            row.put("xmsl", MathUtils.isNullOrZero(num) ? "" : num.stripTrailingZeros().toPlainString());
            BigDecimal price = item.getBigDecimal("unitprice");
            row.put("xmdj", MathUtils.isNullOrZero(price) ? "" : price.stripTrailingZeros().toPlainString());
            BigDecimal taxPrice = item.getBigDecimal("taxunitprice");
            row.put("xmdjhs", MathUtils.isNullOrZero(taxPrice) ? "" : taxPrice.stripTrailingZeros().toPlainString());
            // Amounts are rounded half up to two places, so -12.345 becomes "-12.35".
            row.put("xmje", item.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toPlainString());
            row.put("xmjehs", item.getBigDecimal("taxamount").setScale(2, RoundingMode.HALF_UP).toPlainString());
            row.put("se", item.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).toPlainString());
            String rate = item.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
            String slText = rateText(rate, item.getString("taxpremark"), item.getString("zzstsgl"));
            row.put("slText", slText);
            // sl is "0" for a zero rate; otherwise it is the stripped rate, so 0.130 gives "0.13".
            row.put("sl", MathUtils.isNullOrZero(item.getBigDecimal("taxrate")) ? "0" : rate);
            row.put("zzstsgl", "1".equals(item.getString("taxpremark")) ? item.getString("zzstsgl") : "");
            // kce is the invoice-level deduction, negated and repeated on every row; a deduction
            // of 50 gives "-50.00".
            row.put("kce", invoice.getBigDecimal("deduction").negate().setScale(2, RoundingMode.HALF_UP).toPlainString());
            array.add(row);
        }
        return array;
    }

    private static void copyGoods(DynamicObject blueItem, DynamicObject redItem) {
        // Descriptive, tax-rate, policy, vehicle and date fields are copied unchanged. Amounts are
        // left to setAmounts.
        for (String field : new String[] {"goodsname", "goodscode", "specification", "unit", "taxrate", "zzstsgl",
            "taxpremark", "vehplate", "vehicletypecode", "vehicletypename", "startdate", "enddate"}) {
            redItem.set(field, blueItem.get(field));
        }
        // Every red row is a normal row, whatever the blue row's type was.
        redItem.set("rowtype", ROW_NORMAL);
    }

    /**
     * 可红冲的数量：按可红冲金额红冲时取可红冲数量（itemremainrednum），没有时按可红冲金额 / 单价算；
     * 蓝票行没有数量时为 null
     */
    private static BigDecimal remainNum(DynamicObject blueItem, BigDecimal amount, boolean useRemain) {
        BigDecimal num = blueItem.getBigDecimal("num");
        if (MathUtils.isNullOrZero(num)) {
            return null;
        }
        // In original mode, or when the remaining amount equals the blue amount, the full blue
        // quantity is used.
        if (!useRemain || amount.compareTo(blueItem.getBigDecimal("amount")) == 0) {
            return num;
        }
        BigDecimal remainNum = blueItem.getBigDecimal("itemremainrednum");
        // A recorded remaining quantity takes priority over a computed one.
        if (MathUtils.isNotZero(remainNum)) {
            return remainNum;
        }
        BigDecimal price = blueItem.getBigDecimal("unitprice");
        if (MathUtils.isNullOrZero(price)) {
            return num;
        }
        // The amount here is still positive. A remaining amount of 20 at price 3 gives 6.66666667
        // (8 places, half up); 20 at price 4 gives 5 once zeros are stripped.
        return amount.divide(price, 8, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static void setAmounts(DynamicObject redItem, BigDecimal amount, BigDecimal tax, BigDecimal num, boolean isAllEle) {
        redItem.set("amount", amount);
        redItem.set("tax", tax);
        redItem.set("taxamount", amount.add(tax));
        // Without a quantity the row carries amounts only, and quantity and both unit prices are
        // set to zero.
        if (num == null || num.signum() == 0) {
            redItem.set("num", BigDecimal.ZERO);
            redItem.set("unitprice", BigDecimal.ZERO);
            redItem.set("taxunitprice", BigDecimal.ZERO);
            return;
        }
        redItem.set("num", num);
        // The unit price comes from amount and quantity, and the tax-inclusive price from amount
        // plus tax.
        redItem.set("unitprice", PriceHelper.calcPriceOrNum(amount, num, isAllEle));
        redItem.set("taxunitprice", PriceHelper.calcPriceOrNum(amount.add(tax), num, isAllEle));
    }

    /**
     * 按原金额红冲时折扣行并入上一红票行：红票金额、税额加回折扣（折扣行金额为负）
     */
    private static void mergeDiscount(DynamicObject redItem, DynamicObject discountItem, boolean isAllEle) {
        // Both the red amount and the discount amount are negative, so subtracting moves the total
        // toward zero: red -100 and discount -10 give -90.
        BigDecimal amount = redItem.getBigDecimal("amount").subtract(discountItem.getBigDecimal("amount"));
        BigDecimal tax = redItem.getBigDecimal("tax").subtract(discountItem.getBigDecimal("tax"));
        BigDecimal num = redItem.getBigDecimal("num");
        // The existing quantity is kept, and unit prices are recalculated from the new totals.
        setAmounts(redItem, amount, tax, MathUtils.isNullOrZero(num) ? null : num, isAllEle);
    }

    /**
     * 商品名称中的简称，如 "*食品*大米" 得 "*食品*"；没有简称时为空串
     */
    private static String simpleName(String goodsName) {
        if (goodsName == null) {
            return "";
        }
        int start = goodsName.indexOf('*');
        // For "*food*rice", start is 0 and end is 5, so substring(0, 6) gives "*food*". A name
        // with one '*' or none gives "".
        int end = start < 0 ? -1 : goodsName.indexOf('*', start + 1);
        return end < 0 ? "" : goodsName.substring(start, end + 1);
    }

    /**
     * 页面税率下拉的值：零税率按优惠政策为 0.00Z0（出口退税、出口零税）、0.00Z1（免税）、0.00Z2（不征税），
     * 普通零税率为 0.00Z3；0.1 为 0.10；其他为税率本身
     */
    private static String rateText(String rate, String taxPreMark, String policy) {
        // The rate arrives already stripped, so 0.00 comes in as "0" and 0.10 as "0.1". A zero
        // rate with preference mark "1" but any other policy text falls through to 0.00Z3.
        if ("0".equals(rate)) {
            if ("1".equals(taxPreMark)) {
                if ("出口退税".equals(policy) || "出口零税".equals(policy)) {
                    return "0.00Z0";
                }
                if ("免税".equals(policy)) {
                    return "0.00Z1";
                }
                if ("不征税".equals(policy)) {
                    return "0.00Z2";
                }
            }
            return "0.00Z3";
        }
        return "0.1".equals(rate) ? "0.10" : rate;
    }
}
