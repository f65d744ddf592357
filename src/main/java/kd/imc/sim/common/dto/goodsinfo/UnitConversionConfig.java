/*
 * Bundles the settings for converting invoice item units, together with a StringBuilder that
 * gathers the reasons a conversion did not happen.
 */
package kd.imc.sim.common.dto.goodsinfo;

/**
 * 开票项单位换算的配置，builder收集未换算的原因
 */
public class UnitConversionConfig {

    private StringBuilder builder = new StringBuilder();

    /**
     * 计量单位是否取开票项
     */
    private boolean unitToGoodsInfo;

    /**
     * 匹配规则类型，物料匹配或优先级匹配（"00"、"01"）时才做单位换算
     */
    private String matchRulesType;

    /**
     * 数量换算精度
     */
    private int precision;

    /**
     * 源单单价精度
     */
    private int fromPricePrecision;

    /**
     * The builder starts empty and the getter returns the same instance, so reasons appended by
     * several steps pile up in one message.
     */
    public StringBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(StringBuilder builder) {
        this.builder = builder;
    }

    public boolean getUnitToGoodsInfo() {
        return unitToGoodsInfo;
    }

    public void setUnitToGoodsInfo(boolean unitToGoodsInfo) {
        this.unitToGoodsInfo = unitToGoodsInfo;
    }

    public String getMatchRulesType() {
        return matchRulesType;
    }

    public void setMatchRulesType(String matchRulesType) {
        this.matchRulesType = matchRulesType;
    }

    /**
     * Both precisions are ints that default to 0 when never set. An unset precision cannot be told
     * apart from a chosen scale of 0.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getFromPricePrecision() {
        return fromPricePrecision;
    }

    public void setFromPricePrecision(int fromPricePrecision) {
        this.fromPricePrecision = fromPricePrecision;
    }
}
