package kd.imc.sim.common.model.invoice;

/**
 * 特殊票种
 */
public class InvoiceSpecialType {

    private InvoiceSpecialType() {
    }

    /**
     * 是否数电发票的特殊票种
     */
    public static boolean allEleSpecialType(String specialType) {
        return InvoiceSpecialTypeEnum.getByCode(specialType) != null;
    }

    /**
     * 是否黄金交易类特殊票种（E33至E37）
     */
    public static boolean isGoldSpecialType(String specialType) {
        InvoiceSpecialTypeEnum type = InvoiceSpecialTypeEnum.getByCode(specialType);
        return type != null && type.gold;
    }

    /**
     * 数电发票的特殊票种
     */
    public enum InvoiceSpecialTypeEnum {

        AGRICULTURE_PURCHASE("02", "农产品收购", false),

        OIL("E01", "成品油", false),

        BUILDING("E03", "建筑服务", false),

        FREIGHT("E04", "货物运输", false),

        ESTATE_SALE("E05", "不动产销售", false),

        ESTATE_LEASE("E06", "不动产经营租赁", false),

        VEHICLE_VESSEL_TAX("E07", "代收车船税", false),

        ALL_ELE_TOLL("E08", "通行费", false),

        PASSENGER_TRANSPORT("E09", "旅客运输", false),

        INPATIENT_MEDICAL("E10", "医疗服务（住院）", false),

        OUTPATIENT_MEDICAL("E11", "医疗服务（门诊）", false),

        SELF_PRODUCED_AGRICULTURE("E12", "自产农产品销售", false),

        TRACTOR("E13", "拖拉机和联合收割机", false),

        VEHICLE("E14", "机动车", false),

        TOBACCO("E18", "卷烟", false),

        SCRAP_PURCHASE("E24", "报废产品收购", false),

        GOLD_SILVER_WHOLESALE("E26", "金银首饰批发", false),

        GOLD_SILVER_RETAIL("E27", "金银首饰零售", false),

        GOLD_EXCHANGE_PURCHASE("E33", "黄金交易结算（交易所购入）", true),

        GOLD_EXCHANGE_SALE("E34", "黄金交易结算（交易所销售）", true),

        GOLD_MEMBER_INVESTMENT("E35", "会员单位投资性黄金", true),

        GOLD_MEMBER_NON_INVESTMENT("E36", "会员单位非投资性黄金", true),

        GOLD_CUSTOMER_STANDARD("E37", "客户标准黄金", true);

        private final String code;

        private final String description;

        private final boolean gold;

        InvoiceSpecialTypeEnum(String code, String description, boolean gold) {
            this.code = code;
            this.description = description;
            this.gold = gold;
        }

        public String getCode() {
            return code;
        }

        /**
         * 特殊票种的名称，不是数电特殊票种时返回原代码
         */
        public static String getDescriptionByCode(String code) {
            InvoiceSpecialTypeEnum type = getByCode(code);
            return type == null ? code : type.description;
        }

        private static InvoiceSpecialTypeEnum getByCode(String code) {
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }
}
