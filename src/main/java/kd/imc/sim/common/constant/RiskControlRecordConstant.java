/*
 * Holds entity names, control-mode codes and the triggering action for risk control records and
 * rules.
 */
package kd.imc.sim.common.constant;

/**
 * 风控记录单（sim_risk_control_record）及风控规则（sim_risk_control_rule）常量
 */
public class RiskControlRecordConstant {

    /**
     * 风控记录单
     */
    public static final String ENTITY = "sim_risk_control_record";

    /**
     * 风控规则
     */
    public static final String RULE_ENTITY = "sim_risk_control_rule";

    /**
     * 管控方式：禁止
     */
    public static final String CONTROL_FORBID = "1";

    /**
     * 管控方式：仅提示并记录
     */
    public static final String CONTROL_WARN = "2";

    /**
     * 触发风控的单据操作
     */
    public enum ExecuteActionEnum {

        /**
         * This is the only action defined, so a lookup by any code other than "1" finds nothing;
         * its "1" matches CONTROL_FORBID's text but belongs to a separate set of codes.
         */
        EXECUTE_ACTION_ENTRY("1", "录入");

        private final String code;

        private final String name;

        ExecuteActionEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
