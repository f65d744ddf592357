/*
 * Fills an invoice application bill from configured settings: seller address and bank, split or
 * merge rule, and drawer, payee and reviewer, plus a lookup of the blue-invoice rule for a red
 * reason. Each matcher walks its candidates in order and stops at the first whose filter_tag
 * passes ConditionMatchHelper.verify, setting fields on the bill object without saving it.
 * matchSplitOrMergeRule loads its rules once per call through loadSplitRules or loadMergeRules,
 * while the other matchers take arrays the caller has already loaded and ordered.
 */
package kd.imc.sim.formplugin.match;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.enums.PayeeStrategyEnum;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单按开票设置匹配
 */
public class BillMatchHelper {

    /**
     * 按红冲原因取组织可用的匹配蓝票规则（bdm_match_ori_inv_setting）：
     * 组织可见、已启用、适用红冲原因（redreason，多个以逗号分隔）包含该原因的规则中按编码取第一个，
     * 没有时返回 null
     *
     * @param redReasonCode 红冲原因
     * @param orgId 组织
     * @return 匹配蓝票规则（完整数据）
     */
    public static DynamicObject checkCtrlConfig(String redReasonCode, long orgId) {
        if (StringUtils.isBlank(redReasonCode)) {
            return null;
        }
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bdm_match_ori_inv_setting", orgId)
                .and("enable", "=", "1");
        // Ordered by number, so the lowest number wins when several settings list the same reason;
        // only id, number and redreason are read here, and only the winner is loaded in full at
        // the return.
        DynamicObjectCollection settings = QueryServiceHelper.query("bdm_match_ori_inv_setting",
                String.join(",", "id", "number", "redreason"), filter.toArray(), "number");
        for (DynamicObject setting : settings) {
            String redReasons = setting.getString("redreason");
            if (StringUtils.isBlank(redReasons)) {
                continue;
            }
            // Both sides are trimmed, so a redreason of "A, B" matches the code "B ".
            for (String redReason : redReasons.split(",")) {
                if (redReasonCode.trim().equals(redReason.trim())) {
                    return BusinessDataServiceHelper.loadSingle(setting.get("id"), "bdm_match_ori_inv_setting");
                }
            }
        }
        return null;
    }

    /**
     * 按销方开票设置（sim_invoice_setting，按调用方给的顺序）匹配销方地址电话和开户行账号：
     * 取第一个过滤条件（filter_tag）满足单据的设置，把 invoiceaddr、openuserbank 写入单据的
     * saleraddr、salerbank。没有满足的设置时单据不变。
     */
    public void matchSalerAddrAndBank(DynamicObject bill, DynamicObject[] settings) {
        if (settings == null) {
            return;
        }
        for (DynamicObject setting : settings) {
            // A setting with a blank filter_tag passes verify, so it matches every bill and hides
            // any setting after it.
            if (ConditionMatchHelper.verify(setting.getString("filter_tag"), bill)) {
                bill.set("saleraddr", setting.getString("invoiceaddr"));
                bill.set("salerbank", setting.getString("openuserbank"));
                return;
            }
        }
    }

    /**
     * 拆合规则类型：拆分规则，写入单据的 splitrule（规则编码）
     */
    public static final String RULE_TYPE_SPLIT = "1";

    /**
     * 拆合规则类型：合并规则，写入单据的 mergerule（bdm_merge_rule_strategy）
     */
    public static final String RULE_TYPE_MERGE = "2";

    /**
     * 按组织的拆分规则（ruleType 为 "1"）或合并规则（ruleType 为 "2"）匹配单据：规则按优先级（priority）
     * 取第一个过滤条件（filter_tag，为空时都满足）满足单据的启用规则。已有规则的单据不变，没有满足的规则时单据不变。
     */
    public void matchSplitOrMergeRule(Long orgId, List<DynamicObject> bills, String ruleType) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        boolean isSplit = RULE_TYPE_SPLIT.equals(ruleType);
        String field = isSplit ? "splitrule" : "mergerule";
        DynamicObject[] rules = null;
        for (DynamicObject bill : bills) {
            // Split stores a rule number as text and merge stores a reference, so presence means
            // non-blank text or a non-zero id.
            boolean hasRule = isSplit ? StringUtils.isNotBlank(bill.getString(field))
                    : DynamicObjectUtil.getDynamicObjectLongValue(bill.get(field)) != 0L;
            if (hasRule) {
                continue;
            }
            // Rules are loaded once, on the first bill that still needs one, and reused for the
            // rest; if every bill already has a rule nothing is queried.
            if (rules == null) {
                rules = isSplit ? loadSplitRules(orgId) : loadMergeRules(orgId);
            }
            for (DynamicObject rule : rules) {
                if (ConditionMatchHelper.verify(rule.getString("filter_tag"), bill)) {
                    // Split writes the rule number, merge writes the rule object itself; the break
                    // keeps the first match in priority order.
                    bill.set(field, isSplit ? rule.getString("number") : rule);
                    break;
                }
            }
        }
    }

    /**
     * 按开票人策略给单据的开票人（drawer）、收款人（payee）、复核人（reviewer）赋值：取第一个过滤条件
     * （filter_tag）满足单据的策略，都不满足时用默认策略。策略的 drawerstrategy 依次为开票人、收款人、复核人的取值方式
     * （逗号分隔，如 "1,1,1"；为空时取 payeestrategy、reviewerstrategy）："2" 为不指定（清空，开票时取设备默认），
     * 其他取策略上的人员，策略上为空时保留单据上的值。
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] drawerStrategies, DynamicObject defaultDrawerStrategy) {
        // The default strategy applies when no strategy matches or the array is null; if it is
        // null too, the bill is left alone.
        DynamicObject strategy = defaultDrawerStrategy;
        if (drawerStrategies != null) {
            for (DynamicObject drawerStrategy : drawerStrategies) {
                if (ConditionMatchHelper.verify(drawerStrategy.getString("filter_tag"), bill)) {
                    strategy = drawerStrategy;
                    break;
                }
            }
        }
        if (strategy == null) {
            return;
        }
        String drawerStrategy = strategy.getString("drawerstrategy");
        // Without drawerstrategy the drawer code is empty, so the drawer only takes the strategy's
        // person, while payee and reviewer follow their own strategy fields.
        String[] codes = StringUtils.isNotBlank(drawerStrategy) ? drawerStrategy.split(",")
                : new String[]{"", strategy.getString("payeestrategy"), strategy.getString("reviewerstrategy")};
        String[] fields = {"drawer", "payee", "reviewer"};
        for (int i = 0; i < fields.length; i++) {
            // Missing positions count as an empty code. Example: "2,1" clears the drawer, sets the
            // payee from the strategy if it has one, and for the reviewer, which has no code,
            // still copies the strategy's reviewer when it is non-blank.
            String code = i < codes.length ? codes[i].trim() : "";
            if (PayeeStrategyEnum.DEVICE_DEFAULT.getCode().equals(code)) {
                bill.set(fields[i], "");
            } else if (strategy.containsProperty(fields[i]) && StringUtils.isNotBlank(strategy.getString(fields[i]))) {
                bill.set(fields[i], strategy.getString(fields[i]));
            }
        }
    }

    private DynamicObject[] loadSplitRules(Long orgId) {
        // Rules of this organization plus those with org 0 are taken, and any enable value other
        // than "0" counts as enabled; this priority-then-number order makes the first match in
        // matchSplitOrMergeRule the winner.
        QFilter filter = new QFilter("org", "in", new Object[]{orgId, 0L}).and("enable", "!=", "0");
        return BusinessDataServiceHelper.load(SplitRuleHelper.ENTITY, "id,number,name,org,filter_tag,priority",
                filter.toArray(), "priority asc,number asc");
    }

    private DynamicObject[] loadMergeRules(Long orgId) {
        // Unlike split rules, merge rules go through the base data filter and need enable to be
        // exactly "1".
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bdm_merge_rule_strategy", orgId).and("enable", "=", "1");
        return BusinessDataServiceHelper.load("bdm_merge_rule_strategy", "id,number,name,filter_tag,priority",
                filter.toArray(), "priority asc,number asc");
    }
}
