/*
 * Maps the three transport types that need a seat class to fixed string codes, which
 * SeatClassTypeEnum compares against.
 */
package kd.imc.sim.common.enums;

/**
 * 旅客运输的交通工具类型（需要填写座位等级的几种）
 */
public enum TransportTypeEnum {

    /**
     * 飞机
     */
    FLIGHT("1"),

    /**
     * 火车
     */
    TRAIN("2"),

    /**
     * 船舶
     */
    SHIP("7");

    private final String code;

    TransportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
