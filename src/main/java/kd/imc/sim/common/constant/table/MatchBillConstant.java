/*
 * Holds the entity and entry names of the match bill and the status codes shared by its header and
 * item rows.
 */
package kd.imc.sim.common.constant.table;

/**
 * 匹配单（sim_match_bill）常量
 */
public class MatchBillConstant {

    /**
     * 匹配单实体
     */
    public static final String ENTITY = "sim_match_bill";

    /**
     * 匹配单明细分录
     */
    public static final String ENTRY_ITEM = "sim_original_bill_item";

    /**
     * 明细匹配到的原蓝票子分录
     */
    public static final String SUB_ENTRY_ORI_INVOICE = "subentryentity";

    /**
     * 明细匹配到的红字确认单子分录
     */
    public static final String SUB_ENTRY_RED_CONFIRM = "confirmsubentryentity";

    /**
     * 匹配状态：表头 matchstatus、明细 itemmatchstatus 共用
     */
    public enum MatchStatusEnum {
        /**
         * 未处理
         */
        UN_PROCESS("0", "未处理"),
        /**
         * 匹配成功
         */
        MATCH_SUCCESS("1", "匹配成功"),
        /**
         * 匹配失败
         */
        MATCH_FAIL("2", "匹配失败"),
        /**
         * 部分匹配成功
         */
        MATCH_PART_SUCCESS("3", "部分匹配成功");

        private final String code;

        private final String desc;

        /**
         * Codes run from "0" to "3", with partial success at "3" rather than between success and
         * failure, so ordering by code does not rank outcomes.
         */
        MatchStatusEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Returns the text stored in matchstatus or itemmatchstatus.
         */
        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
