// Replacement for the sibling base-data module's split-rule table (bdm_split_rule) constants.
package kd.imc.bdm.common.constant.table;

public interface SplitRuleTable {
}
