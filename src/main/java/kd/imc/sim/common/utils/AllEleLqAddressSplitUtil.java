/*
 * Splits an administrative-region name into province, city and the remaining detail by peeling
 * prefixes off the front with anchored regular expressions. A municipality match fills both
 * province and city. Otherwise an optional province prefix is removed first, then an optional city
 * prefix from what is left. Whatever no pattern matched remains in detail.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 把行政区划名称拆成数电发票地址要的省、市和其余部分
 */
public class AllEleLqAddressSplitUtil {

    private static final Pattern MUNICIPALITY = Pattern.compile("^(北京市|天津市|上海市|重庆市)");

    /**
     * The lazy quantifier stops at the first matching suffix, so a name containing 自治区 ends the
     * province there, even when more text follows.
     */
    private static final Pattern PROVINCE = Pattern.compile("^(.+?(?:特别行政区|自治区|省))");

    /**
     * The shortest prefix ending in one of these suffixes is taken, so for the rest "深圳市南山区" the
     * city is "深圳市".
     */
    private static final Pattern CITY = Pattern.compile("^(.+?(?:自治州|地区|盟|市))");

    private AllEleLqAddressSplitUtil() {
    }

    /**
     * 返回键 province、city、detail，值不为 null。直辖市的市与省相同，例如
     * "广东省深圳市南山区" 拆为 广东省、深圳市、南山区；"北京市朝阳区" 拆为 北京市、北京市、朝阳区。
     */
    public static Map<String, String> split(String address) {
        // Null or blank input yields empty strings for all three keys.
        String rest = StringUtils.isBlank(address) ? "" : address.trim();
        String province = "";
        String city = "";
        Matcher matcher = MUNICIPALITY.matcher(rest);
        if (matcher.find()) {
            province = matcher.group(1);
            city = province;
            rest = rest.substring(province.length());
        } else {
            matcher = PROVINCE.matcher(rest);
            if (matcher.find()) {
                province = matcher.group(1);
                rest = rest.substring(province.length());
            }
            // The city is looked for even when no province matched, so "苏州市姑苏区" gives an empty
            // province and city "苏州市".
            matcher = CITY.matcher(rest);
            if (matcher.find()) {
                city = matcher.group(1);
                rest = rest.substring(city.length());
            }
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("province", province);
        result.put("city", city);
        result.put("detail", rest);
        return result;
    }
}
