/*
 * Lists seat classes, each tied to one transport type, and answers which class names belong to a
 * given transport type code.
 */
package kd.imc.sim.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 旅客运输的座位等级，按交通工具类型分组
 */
public enum SeatClassTypeEnum {

    FLIGHT_BUS_CLASS("商务舱", TransportTypeEnum.FLIGHT),

    FLIGHT_FIRST_CLASS("一等舱", TransportTypeEnum.FLIGHT),

    FLIGHT_ECONOMY_CLASS("经济舱", TransportTypeEnum.FLIGHT),

    TRAIN_ONE_CLASS("一等座", TransportTypeEnum.TRAIN),

    TRAIN_TWO_CLASS("二等座", TransportTypeEnum.TRAIN),

    TRAIN_SOFT_CLASS("软卧", TransportTypeEnum.TRAIN),

    TRAIN_HARD_CLASS("硬卧", TransportTypeEnum.TRAIN),

    SHIP_ONE_CLASS("一等座", TransportTypeEnum.SHIP),

    SHIP_TWO_CLASS("二等座", TransportTypeEnum.SHIP),

    SHIP_THREE_CLASS("三等座", TransportTypeEnum.SHIP);

    private final String name;

    private final TransportTypeEnum transportType;

    SeatClassTypeEnum(String name, TransportTypeEnum transportType) {
        this.name = name;
        this.transportType = transportType;
    }

    public String getName() {
        return name;
    }

    /**
     * 交通工具类型下可选的座位等级名称，其他交通工具类型返回空列表
     */
    public static List<String> getSeatClassNameByCode(String transportTypeCode) {
        // Builds a new list in declaration order; for example, code "2" gives the four train
        // names. A null or unknown code gives an empty list, because the literal codes never equal
        // it. Names repeat across types, such as 一等座 for train and ship, so a name alone does not
        // identify a constant.
        List<String> names = new ArrayList<>();
        for (SeatClassTypeEnum seatClass : values()) {
            if (seatClass.transportType.getCode().equals(transportTypeCode)) {
                names.add(seatClass.name);
            }
        }
        return names;
    }
}
