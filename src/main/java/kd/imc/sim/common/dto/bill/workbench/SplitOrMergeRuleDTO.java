/*
 * Pairs a rule code with its display name for the split, merge or match rules offered in the
 * workbench.
 */
package kd.imc.sim.common.dto.bill.workbench;

/**
 * 工作台可选的拆分/合并/匹配规则
 */
public class SplitOrMergeRuleDTO {

    /**
     * 规则编码
     */
    private String ruleCode;

    /**
     * 规则名称
     */
    private String ruleName;

    /**
     * The no-argument form leaves both fields null for filling through setters, while the
     * two-argument form sets both at once.
     */
    public SplitOrMergeRuleDTO() {
    }

    public SplitOrMergeRuleDTO(String ruleCode, String ruleName) {
        this.ruleCode = ruleCode;
        this.ruleName = ruleName;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
