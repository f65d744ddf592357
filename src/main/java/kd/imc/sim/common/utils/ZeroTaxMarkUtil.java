/*
 * Derives an item's zero-rate mark from its tax rate, preferential flag and policy text, then
 * writes the mark back onto the item. ZeroTaxRateShowHelper reuses getZeroTaxMark and isZeroRate
 * for its preview display.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 零税率标识：0 出口退税，1 免税，2 不征税，3 普通零税率；非零税率为空
 */
public class ZeroTaxMarkUtil {

    private ZeroTaxMarkUtil() {
    }

    /**
     * 按明细税率及优惠政策设置零税率标识
     *
     * @param item 发票明细（taxrate、taxpremark、zzstsgl、zerotaxmark）
     */
    public static void handlerZeroTaxMark(DynamicObject item) {
        item.set("zerotaxmark", getZeroTaxMark(item.getString("taxrate"), item.getString("taxpremark"), item.getString("zzstsgl")));
    }

    /**
     * 零税率标识
     *
     * @param taxRate   税率
     * @param taxPreMark 是否享受优惠政策，1 享受
     * @param policy    优惠政策内容
     */
    public static String getZeroTaxMark(String taxRate, String taxPreMark, String policy) {
        if (!isZeroRate(taxRate)) {
            return "";
        }
        // The keywords are checked in a fixed order: 免税, then 不征税, then 出口. A policy that mentions
        // both 免税 and 出口 therefore yields "1".
        if ("1".equals(taxPreMark) && StringUtils.isNotBlank(policy)) {
            if (policy.contains("免税")) {
                return "1";
            }
            if (policy.contains("不征税")) {
                return "2";
            }
            if (policy.contains("出口")) {
                return "0";
            }
        }
        // A zero rate lands here when the flag is not "1", the policy is blank, or no keyword
        // matches.
        return "3";
    }

    /**
     * 税率是否为0（"0"、"0.00"等）
     */
    public static boolean isZeroRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return false;
        }
        try {
            // The comparison is numeric, so "0", "0.00" and "-0" are all zero. Text such as "0%"
            // is not a number and gives false.
            return new BigDecimal(taxRate.trim()).signum() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
