/*
 * Lists the upstream system codes the bill center recognises, each paired with a display name.
 */
package kd.imc.sim.common.constant;

/**
 * 账单中心的前置系统编码
 */
public enum BillCenterSystemEnum {

    /** 环企票务、餐饮：提取码前两位 11~15 */
    SYSTEM_GALA_GZPW("GZPW", "环企票务（11）"),
    SYSTEM_GALA_GZCY("GZCY", "环企餐饮（12）"),
    SYSTEM_GALA_ZHPW("ZHPW", "环企票务（13）"),
    SYSTEM_GALA_ZHCY("ZHCY", "环企餐饮（14）"),
    SYSTEM_GALA_QYCY("QYCY", "环企餐饮（15）"),

    /** 新票务系统：订单号前两位 41、21、31 */
    SYSTEM_NEW_TAX("NEW_TAX", "新票务系统（41）"),
    SYSTEM_NEW_GZPWN("NEW_GZPWN", "新票务系统（21）"),
    SYSTEM_NEW_ZHPWN("NEW_ZHPWN", "新票务系统（31）"),

    /** Hero 餐饮系统 */
    SYSTEM_HERO_GZCLXJH1("GZCLXJH1", "Hero"),
    SYSTEM_HERO_PANDAH1("PANDAH1", "Hero"),
    SYSTEM_HERO_MSH1("MSH1", "Hero"),
    SYSTEM_HERO_QYCLGC1("QYCLGC1", "Hero"),
    SYSTEM_HERO_CH1N("CH1N", "Hero"),
    SYSTEM_HERO_CHIMEL1N("CHIMEL1N", "Hero"),
    SYSTEM_HERO_HQBH1N("HQBH1N", "Hero"),
    SYSTEM_HERO_PH1N("PH1N", "Hero"),

    /** Gourmet 餐饮系统 */
    SYSTEM_GOURMET_CHIMEL1("CHIMEL1", "Gourmet"),
    SYSTEM_GOURMET_HQBH1("HQBH1", "Gourmet"),
    SYSTEM_GOURMET_PH1("PH1", "Gourmet"),
    SYSTEM_GOURMET_CH1("CH1", "Gourmet");

    private final String code;

    /**
     * Names are shared, for example every Hero entry has the name "Hero", so only code identifies
     * a constant; several codes differ only by a trailing letter, as "CH1" and "CH1N", so matching
     * must be exact.
     */
    private final String name;

    BillCenterSystemEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returned exactly as declared; a lookup that compares with equals is case-sensitive, so "ch1"
     * matches no constant.
     */
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
