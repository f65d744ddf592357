/*
 * Holds one rule for matching a negative bill against blue invoices as a plain mutable bean. Each
 * setting is a private field that is read and written only through its getter and setter, with no
 * validation, parsing or checks between fields. Field lists and allowed-value lists are kept as
 * raw comma-separated strings, so whoever reads the rule splits and interprets them. Defaults
 * differ by field: some strings start empty, two field names start with set values, amountStandard
 * starts true while every other boolean starts false, and the numbers start at zero or null.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数单据匹配蓝票的规则配置（取自 bdm_match_ori_inv_setting）
 */
public class MinusBillMatchConfig {

    /**
     * 规则ID
     */
    private Long id;

    /**
     * 表头匹配字段，逗号分隔
     */
    private String headField = "";

    /**
     * 明细匹配字段，逗号分隔
     */
    private String itemField = "";

    /**
     * 销售折让时扣减的蓝票金额字段
     */
    private String matchAmountField = "itemremainredamount";

    /**
     * 单价浮动比较的蓝票单价字段
     */
    private String matchPriceField = "unitprice";

    /**
     * 单价浮动值，为空时不限制单价
     */
    private BigDecimal unitPriceAffect;

    /**
     * 单价浮动方式：percent 百分比，amount 固定金额，none 不浮动
     */
    private String unitPriceAffectType;

    /**
     * 是否忽略单价
     */
    private boolean ignorePrice;

    /**
     * 销售折让时是否不比较单价
     */
    private boolean discountMatchPrice;

    /**
     * 单据明细是否允许匹配多行蓝票明细
     */
    private boolean matchMultiRow;

    /**
     * 蓝票明细是否允许被多行单据明细匹配
     */
    private boolean blueItemCanMatchMultiRow;

    /**
     * true 按金额匹配，false 按数量匹配
     */
    private boolean amountStandard = true;

    /**
     * 是否允许税额尾差
     */
    private boolean allowTaxDiff;

    /**
     * 是否强制保留数量小数位
     */
    private boolean forceRetention;

    /**
     * 数量保留的小数位数
     */
    private int quantityLimit;

    /**
     * 数电红票是否允许匹配税控蓝票
     */
    private boolean matchSkp;

    /**
     * 蓝票优先顺序：timefar、timenear、amountsmall、amountbig
     */
    private String blueOrder = "";

    /**
     * 开票日期范围单位：month 或 day
     */
    private String timeType = "";

    /**
     * 开票日期范围起
     */
    private int start;

    /**
     * 开票日期范围止
     */
    private int end;

    /**
     * 可匹配的增值税用途，逗号分隔，-1 表示空值
     */
    private String matchValueAddedTaxuses;

    /**
     * 可匹配的入账状态，逗号分隔，-1 表示空值
     */
    private String matchCreditingStatus;

    /**
     * 可匹配的消费税用途，逗号分隔，-1 表示空值
     */
    private String matchExciseTaxPurposes;

    /**
     * Null until set, because the field has no initializer.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Starts as an empty string rather than null. In Java "".split(",") yields one empty element,
     * not an empty array, so a reader splitting this value must skip blank tokens.
     */
    public String getHeadField() {
        return headField;
    }

    public void setHeadField(String headField) {
        this.headField = headField;
    }

    public String getItemField() {
        return itemField;
    }

    public void setItemField(String itemField) {
        this.itemField = itemField;
    }

    /**
     * Defaults to the item field itemremainredamount. The setter accepts any string, null
     * included, and that replaces the default.
     */
    public String getMatchAmountField() {
        return matchAmountField;
    }

    public void setMatchAmountField(String matchAmountField) {
        this.matchAmountField = matchAmountField;
    }

    /**
     * Defaults to unitprice. As with the amount field, a null passed to the setter is stored as it
     * is.
     */
    public String getMatchPriceField() {
        return matchPriceField;
    }

    public void setMatchPriceField(String matchPriceField) {
        this.matchPriceField = matchPriceField;
    }

    /**
     * Null until set, since the field has no initializer; per the field note, null leaves the unit
     * price unconstrained.
     */
    public BigDecimal getUnitPriceAffect() {
        return unitPriceAffect;
    }

    public void setUnitPriceAffect(BigDecimal unitPriceAffect) {
        this.unitPriceAffect = unitPriceAffect;
    }

    /**
     * Also null until set, so a rule that is never given a type holds none of percent, amount or
     * none.
     */
    public String getUnitPriceAffectType() {
        return unitPriceAffectType;
    }

    public void setUnitPriceAffectType(String unitPriceAffectType) {
        this.unitPriceAffectType = unitPriceAffectType;
    }

    public boolean getIgnorePrice() {
        return ignorePrice;
    }

    public void setIgnorePrice(boolean ignorePrice) {
        this.ignorePrice = ignorePrice;
    }

    public boolean getDiscountMatchPrice() {
        return discountMatchPrice;
    }

    public void setDiscountMatchPrice(boolean discountMatchPrice) {
        this.discountMatchPrice = discountMatchPrice;
    }

    public boolean getMatchMultiRow() {
        return matchMultiRow;
    }

    public void setMatchMultiRow(boolean matchMultiRow) {
        this.matchMultiRow = matchMultiRow;
    }

    public boolean getBlueItemCanMatchMultiRow() {
        return blueItemCanMatchMultiRow;
    }

    public void setBlueItemCanMatchMultiRow(boolean blueItemCanMatchMultiRow) {
        this.blueItemCanMatchMultiRow = blueItemCanMatchMultiRow;
    }

    /**
     * The only boolean that starts true: a fresh rule matches by amount unless this is set false
     * to match by quantity.
     */
    public boolean getAmountStandard() {
        return amountStandard;
    }

    public void setAmountStandard(boolean amountStandard) {
        this.amountStandard = amountStandard;
    }

    public boolean getAllowTaxDiff() {
        return allowTaxDiff;
    }

    public void setAllowTaxDiff(boolean allowTaxDiff) {
        this.allowTaxDiff = allowTaxDiff;
    }

    public boolean getForceRetention() {
        return forceRetention;
    }

    public void setForceRetention(boolean forceRetention) {
        this.forceRetention = forceRetention;
    }

    /**
     * Starts at 0 and is not range-checked, so a negative count can be stored.
     */
    public int getQuantityLimit() {
        return quantityLimit;
    }

    public void setQuantityLimit(int quantityLimit) {
        this.quantityLimit = quantityLimit;
    }

    public boolean getMatchSkp() {
        return matchSkp;
    }

    public void setMatchSkp(boolean matchSkp) {
        this.matchSkp = matchSkp;
    }

    public String getBlueOrder() {
        return blueOrder;
    }

    public void setBlueOrder(String blueOrder) {
        this.blueOrder = blueOrder;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    /**
     * start and end are plain ints that start at 0, with no check that start comes before end.
     * Their unit comes from timeType.
     */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Unlike headField and itemField, the three allowed-value lists have no initializer and stay
     * null until set, so a reader must handle null as well as an empty string.
     */
    public String getMatchValueAddedTaxuses() {
        return matchValueAddedTaxuses;
    }

    public void setMatchValueAddedTaxuses(String matchValueAddedTaxuses) {
        this.matchValueAddedTaxuses = matchValueAddedTaxuses;
    }

    public String getMatchCreditingStatus() {
        return matchCreditingStatus;
    }

    public void setMatchCreditingStatus(String matchCreditingStatus) {
        this.matchCreditingStatus = matchCreditingStatus;
    }

    public String getMatchExciseTaxPurposes() {
        return matchExciseTaxPurposes;
    }

    public void setMatchExciseTaxPurposes(String matchExciseTaxPurposes) {
        this.matchExciseTaxPurposes = matchExciseTaxPurposes;
    }
}
