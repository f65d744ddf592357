/*
 * Sorts special invoice type codes in two ways. Fixed sets answer group questions: purchase,
 * single header row, or mergeable. The nested enum maps each all-electronic code to its name, a
 * gold flag and the tax platform's element code. Every enum lookup goes through the private
 * getByCode linear scan, which returns null for an unknown or null code. The public converters
 * turn that null into "00", an empty string or the input itself. The sets and the enum are kept
 * apart, so a code can be in the enum without being in any set.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 特殊票种
 */
public class InvoiceSpecialType {

    /**
     * 普通发票（没有特殊票种）
     */
    public static final String NORMAL = "00";

    /**
     * 收购发票：由购买方开具，购销方互换
     */
    private static final Set<String> PURCHASE_TYPES = new HashSet<>(Arrays.asList("02", "E24"));

    /**
     * 特定要素在表头只有一组（含不动产地址 simpleaddress）的特殊票种：建筑服务、不动产销售、不动产经营租赁
     */
    private static final Set<String> ONE_ROW_TYPES = new HashSet<>(Arrays.asList("E03", "E05", "E06"));

    /**
     * 特定要素只在明细行上的特殊票种，单据可以合并开票：成品油、自产农产品销售、卷烟、金银首饰批发和零售
     */
    private static final Set<String> MERGE_TYPES = new HashSet<>(Arrays.asList("E01", "E12", "E18", "E26", "E27"));

    private InvoiceSpecialType() {
    }

    /**
     * 是否收购发票（农产品收购 02、报废产品收购 E24）
     */
    public static boolean isPurchaseType(String specialType) {
        // HashSet.contains(null) is false, so a null code is never a purchase type; the same holds
        // for the two checks below.
        return PURCHASE_TYPES.contains(specialType);
    }

    /**
     * 是否表头只有一组特定要素（带不动产地址）的数电特殊票种（E03、E05、E06）
     */
    public static boolean allEleSpecialOneRow(String specialType) {
        return ONE_ROW_TYPES.contains(specialType);
    }

    /**
     * 是否可以合并开票的数电特殊票种（E01、E12、E18、E26、E27）
     */
    public static boolean allEleSpecialMerge(String specialType) {
        return MERGE_TYPES.contains(specialType);
    }

    /**
     * 是否数电发票的特殊票种
     */
    public static boolean allEleSpecialType(String specialType) {
        // True for any enum code, which includes the plain code "02" as well as the E-codes; "00"
        // and null give false.
        return InvoiceSpecialTypeEnum.getByCode(specialType) != null;
    }

    /**
     * 是否黄金交易类特殊票种（E33至E37）
     */
    public static boolean isGoldSpecialType(String specialType) {
        InvoiceSpecialTypeEnum type = InvoiceSpecialTypeEnum.getByCode(specialType);
        // Among the constants below the gold flag is true only for E33 to E37, so the jewellery
        // codes E26 and E27 give false.
        return type != null && type.gold;
    }

    /**
     * 数电发票的特殊票种
     */
    public enum InvoiceSpecialTypeEnum {

        AGRICULTURE_PURCHASE("02", "农产品收购", false, "16"),

        OIL("E01", "成品油", false, "01"),

        BUILDING("E03", "建筑服务", false, "03"),

        FREIGHT("E04", "货物运输", false, "04"),

        ESTATE_SALE("E05", "不动产销售", false, "05"),

        ESTATE_LEASE("E06", "不动产经营租赁", false, "06"),

        VEHICLE_VESSEL_TAX("E07", "代收车船税", false, "07"),

        ALL_ELE_TOLL("E08", "通行费", false, "08"),

        PASSENGER_TRANSPORT("E09", "旅客运输", false, "09"),

        INPATIENT_MEDICAL("E10", "医疗服务（住院）", false, "10"),

        OUTPATIENT_MEDICAL("E11", "医疗服务（门诊）", false, "11"),

        SELF_PRODUCED_AGRICULTURE("E12", "自产农产品销售", false, "12"),

        TRACTOR("E13", "拖拉机和联合收割机", false, "13"),

        VEHICLE("E14", "机动车", false, "14"),

        TOBACCO("E18", "卷烟", false, "18"),

        SCRAP_PURCHASE("E24", "报废产品收购", false, "24"),

        GOLD_SILVER_WHOLESALE("E26", "金银首饰批发", false, "26"),

        GOLD_SILVER_RETAIL("E27", "金银首饰零售", false, "27"),

        GOLD_EXCHANGE_PURCHASE("E33", "黄金交易结算（交易所购入）", true, "33"),

        GOLD_EXCHANGE_SALE("E34", "黄金交易结算（交易所销售）", true, "34"),

        GOLD_MEMBER_INVESTMENT("E35", "会员单位投资性黄金", true, "35"),

        GOLD_MEMBER_NON_INVESTMENT("E36", "会员单位非投资性黄金", true, "36"),

        GOLD_CUSTOMER_STANDARD("E37", "客户标准黄金", true, "37");

        private final String code;

        private final String description;

        private final boolean gold;

        /**
         * 税局平台的特定要素类型代码
         */
        private final String lqCode;

        InvoiceSpecialTypeEnum(String code, String description, boolean gold, String lqCode) {
            this.code = code;
            this.description = description;
            this.gold = gold;
            this.lqCode = lqCode;
        }

        public String getCode() {
            return code;
        }

        public String getLqCode() {
            return lqCode;
        }

        /**
         * 发票的特殊票种转为数电的特殊票种：数电特殊票种原样返回，其他（空、00 普通发票等）为 "00"
         */
        public static String getCodeBySpecialType(String specialType) {
            InvoiceSpecialTypeEnum type = getByCode(specialType);
            // Example: "E03" returns "E03", while null, "00" or an unknown "X1" all return NORMAL.
            return type == null ? NORMAL : type.code;
        }

        /**
         * 税局平台的特定要素类型代码转为特殊票种，如 "03" 得 "E03"、"16" 得 "02"；空或没有对应的特殊票种时为空串
         */
        public static String getCodeByLqCode(String lqCode) {
            for (InvoiceSpecialTypeEnum type : values()) {
                // Compared as type.lqCode.equals(lqCode), so a null argument matches nothing; the
                // shown lqCodes are all distinct, so at most one constant matches.
                if (type.lqCode.equals(lqCode)) {
                    return type.code;
                }
            }
            return "";
        }

        /**
         * 特殊票种转为税局平台的特定要素类型代码，如 "E03" 得 "03"；普通发票等没有特定要素的为空串
         */
        public static String getLqCodeBySpecialType(String specialType) {
            InvoiceSpecialTypeEnum type = getByCode(specialType);
            return type == null ? "" : type.lqCode;
        }

        /**
         * 特殊票种的名称，不是数电特殊票种时返回原代码
         */
        public static String getDescriptionByCode(String code) {
            InvoiceSpecialTypeEnum type = getByCode(code);
            // Example: "E09" gives its Chinese name, while "00" is not in the enum and comes back
            // as "00".
            return type == null ? code : type.description;
        }

        private static InvoiceSpecialTypeEnum getByCode(String code) {
            // Linear scan over all 23 constants; a null code equals none of them, so the result is
            // null.
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }
}
