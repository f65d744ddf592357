/*
 * Keeps an invoice item's goods name and short name consistent with the "*short*name" convention.
 * It works in one direction or the other depending on whether the goods name already starts with
 * an asterisk. A second call is harmless, because after the first call the goods name begins with
 * "*".
 */
package kd.imc.sim.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 商品简称处理：发票商品名称格式为“*简称*名称”
 */
public class SimpleGoodsNameUtil {

    /**
     * 商品名称开头的“*简称*”
     */
    public static final Pattern REGEX_GOODS_NAME = Pattern.compile("^\\*[^*]+\\*");

    private SimpleGoodsNameUtil() {
    }

    /**
     * 商品名称已带简称时，取出简称（含星号）放入简化商品名称；
     * 否则有简化商品名称时，把“*简称*”拼到商品名称前面
     *
     * @param item 发票明细（goodsname、simplegoodsname）
     */
    public static void handlerSimpleGoodsName(DynamicObject item) {
        String goodsName = item.getString("goodsname");
        // A leading asterisk always ends processing here. A name such as "*abc" without a closing
        // asterisk leaves simplegoodsname untouched.
        if (StringUtils.isNotBlank(goodsName) && goodsName.startsWith("*")) {
            Matcher matcher = REGEX_GOODS_NAME.matcher(goodsName);
            if (matcher.find()) {
                item.set("simplegoodsname", matcher.group());
            }
            return;
        }
        String simpleName = item.getString("simplegoodsname");
        // Both values are needed; if either is blank, the item is not changed.
        if (StringUtils.isBlank(simpleName) || StringUtils.isBlank(goodsName)) {
            return;
        }
        // For short name "食品" and goods name "饼干", this sets "*食品*" and "*食品*饼干". A short name
        // that already starts with "*" is used as is.
        String wrapped = simpleName.startsWith("*") ? simpleName : '*' + simpleName + '*';
        item.set("simplegoodsname", wrapped);
        item.set("goodsname", wrapped + goodsName);
    }
}
