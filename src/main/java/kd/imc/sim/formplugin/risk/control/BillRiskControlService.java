/*
 * Checks a bill against the enabled risk rules for its entity and triggering action. Each rule
 * that hits produces a record in the risk record entity, and all records are saved in one call,
 * including those from rules that do not block. A failed ApiResult is returned only when a hit
 * rule's control mode is forbid; otherwise the result is null and the operation may go on.
 */
package kd.imc.sim.formplugin.risk.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据风控：按风控规则（sim_risk_control_rule）检查单据，命中的规则记入风控记录单（sim_risk_control_record）。
 * 规则按单据实体（billentity）和触发操作（executeaction）生效，条件为单据字段（field）与比较值（value）按
 * 比较符（operator：=、!=、>、>=、<、<=、in、not in、like）比较；管控方式（controlmode）为禁止时拦截操作。
 */
public class BillRiskControlService {

    private static final Log LOGGER = LogFactory.getLog(BillRiskControlService.class);

    private BillRiskControlService() {
    }

    /**
     * 单张单据风控检查
     *
     * @param bill          单据
     * @param entityName    单据实体
     * @param executeAction 触发风控的操作
     * @return 通过返回 null；命中禁止类规则时返回失败原因
     */
    public static ApiResult riskControlSingleApi(DynamicObject bill, String entityName,
                                                 RiskControlRecordConstant.ExecuteActionEnum executeAction) {
        // Only rules matching both the entity and the action code and flagged enable "1" are
        // loaded.
        DynamicObject[] rules = BusinessDataServiceHelper.load(RiskControlRecordConstant.RULE_ENTITY,
                String.join(",", "id", "name", "billentity", "executeaction", "field", "operator", "value", "controlmode", "message", "enable"),
                new QFilter("billentity", "=", entityName).and("executeaction", "=", executeAction.getCode())
                        .and("enable", "=", "1").toArray());
        // With no rules nothing is saved and the check passes.
        if (rules.length == 0) {
            return null;
        }
        List<DynamicObject> records = new ArrayList<>(rules.length);
        List<String> forbidMessages = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            if (!isHit(bill, rule)) {
                continue;
            }
            String message = rule.getString("message");
            // A rule without its own message gets a default text built from the rule name.
            if (StringUtils.isBlank(message)) {
                message = String.format(ResManager.loadKDString("单据触发风控规则：%s。", "BillRiskControlService_0", "imc-sim-formplugin"),
                        rule.getString("name"));
            }
            records.add(buildRecord(bill, entityName, executeAction, rule, message));
            // Every hit is recorded, but only forbid-mode hits contribute to blocking the
            // operation.
            if (RiskControlRecordConstant.CONTROL_FORBID.equals(rule.getString("controlmode"))) {
                forbidMessages.add(message);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        // Hits from non-forbid rules are recorded but still return null, so the caller proceeds.
        if (forbidMessages.isEmpty()) {
            return null;
        }
        LOGGER.info(String.format("单据%s风控拦截：%s", bill.getString("billno"), forbidMessages));
        // Blocking messages are joined with ";": two forbid hits with messages "A" and "B" give
        // "A;B".
        return ApiResult.fail(String.join(";", forbidMessages), ApiErrCodeEnum.ERROR.getCode());
    }

    /**
     * Builds an unsaved record that ties the bill, action and rule together, stamped with the
     * current user and the current time.
     */
    private static DynamicObject buildRecord(DynamicObject bill, String entityName,
                                             RiskControlRecordConstant.ExecuteActionEnum executeAction,
                                             DynamicObject rule, String message) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RiskControlRecordConstant.ENTITY);
        record.set("billentity", entityName);
        record.set("billid", bill.getPkValue());
        record.set("billno", bill.getString("billno"));
        record.set("executeaction", executeAction.getCode());
        record.set("rule", rule.getPkValue());
        record.set("rulename", rule.getString("name"));
        record.set("controlmode", rule.getString("controlmode"));
        record.set("message", message);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return record;
    }

    /**
     * 单据字段值与规则比较值比较；两边都是数字时按数值比较，否则按文本比较
     */
    private static boolean isHit(DynamicObject bill, DynamicObject rule) {
        // A rule without a field never hits.
        String field = rule.getString("field");
        if (StringUtils.isBlank(field)) {
            return false;
        }
        // The bill field is read by the name stored on the rule; a reference field is compared by
        // its primary key.
        Object fieldValue = bill.get(field);
        if (fieldValue instanceof DynamicObject) {
            fieldValue = ((DynamicObject) fieldValue).getPkValue();
        }
        // A null field value becomes "", and a BigDecimal uses toPlainString, so 1E+3 is compared
        // as "1000".
        String billValue = fieldValue == null ? "" : (fieldValue instanceof BigDecimal
                ? ((BigDecimal) fieldValue).toPlainString() : fieldValue.toString());
        String ruleValue = StringUtils.trimToEmpty(rule.getString("value"));
        // The operator is trimmed and lower-cased, so "IN" and " in " both work; an unknown
        // operator never hits.
        String operator = StringUtils.trimToEmpty(rule.getString("operator")).toLowerCase();
        switch (operator) {
            case "=":
                return compare(billValue, ruleValue) == 0;
            case "!=":
            case "<>":
                return compare(billValue, ruleValue) != 0;
            case ">":
                return compare(billValue, ruleValue) > 0;
            case ">=":
                return compare(billValue, ruleValue) >= 0;
            case "<":
                return compare(billValue, ruleValue) < 0;
            case "<=":
                return compare(billValue, ruleValue) <= 0;
            case "in":
                return inList(billValue, ruleValue);
            case "not in":
                return !inList(billValue, ruleValue);
            case "like":
                // like is a case-sensitive substring test, and an empty rule value never hits.
                return StringUtils.isNotEmpty(ruleValue) && billValue.contains(ruleValue);
            default:
                return false;
        }
    }

    private static boolean inList(String billValue, String ruleValue) {
        // The rule value is a comma list with entries trimmed, and each entry goes through
        // compare: bill "2.0" is in "1, 2" because both sides are numbers.
        return Arrays.stream(ruleValue.split(",")).map(String::trim).anyMatch(value -> compare(billValue, value) == 0);
    }

    /**
     * Values that BigDecimalUtil.isNumber accepts on both sides are compared numerically, so "10"
     * > "9"; otherwise String.compareTo applies, where "10" sorts before "9".
     */
    private static int compare(String billValue, String ruleValue) {
        if (BigDecimalUtil.isNumber(billValue) && BigDecimalUtil.isNumber(ruleValue)) {
            return new BigDecimal(billValue.trim()).compareTo(new BigDecimal(ruleValue.trim()));
        }
        return billValue.compareTo(ruleValue);
    }
}
