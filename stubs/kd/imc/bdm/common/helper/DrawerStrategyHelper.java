// Replacement for the base-data module's drawer strategy helper (entity "bdm_drawer_strategy").
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;

/**
 * One strategy row per organisation ("org"): the names "drawer", "payee", "reviewer", the drawer of
 * red invoices issued on the tax platform ("reddrawer"), and the strategy codes "payeestrategy" and
 * "reviewerstrategy" (see PayeeStrategyEnum, ReviewerStrategyEnum).
 */
public class DrawerStrategyHelper {
    public static final String ENTITY = "bdm_drawer_strategy";

    /**
     * The drawer, payee and reviewer of an original bill: the names set in the drawer strategy of the
     * bill's organisation ("orgid"), and for any the strategy leaves blank (or without a strategy) the
     * bill's own. The device number does not change the result here.
     */
    public static DrawerInfo getOriginalBillDrawerStrategy(Object jqbh, DynamicObject bill) {
        DynamicObject strategy = load(bill.get("orgid"));
        DrawerInfo info = new DrawerInfo();
        info.setDrawer(strategyFirst(strategy, bill, "drawer"));
        info.setPayee(strategyFirst(strategy, bill, "payee"));
        info.setReviewer(strategyFirst(strategy, bill, "reviewer"));
        return info;
    }

    /**
     * The drawer, payee and reviewer of an invoice made without an original bill: the names given, and
     * for any given blank the one of the organisation's strategy ("" without one).
     */
    public static DrawerInfo getDrawerInfoNonOriginalBill(String drawer, String payee, String reviewer, long orgId,
            Object jqbh) {
        DynamicObject strategy = load(orgId);
        DrawerInfo info = new DrawerInfo();
        info.setDrawer(pick(strategy, drawer, "drawer"));
        info.setPayee(pick(strategy, payee, "payee"));
        info.setReviewer(pick(strategy, reviewer, "reviewer"));
        return info;
    }

    /** The organisation's payee and reviewer strategy codes (null codes without a strategy). */
    public static DrawerStrategyDTO getDrawerStrategyMethod(long orgId) {
        DynamicObject strategy = load(orgId);
        DrawerStrategyDTO dto = new DrawerStrategyDTO();
        if (strategy != null) {
            dto.setPayeeStrategy(strategy.getString("payeestrategy"));
            dto.setReviewerStrategy(strategy.getString("reviewerstrategy"));
        }
        return dto;
    }

    /**
     * The drawer of red invoices issued on the tax platform for the organisation: the strategy's
     * "reddrawer", else its "drawer"; an empty DrawerInfo without a strategy.
     */
    public static DrawerInfo getLeQiRedDrawerInfo(Long orgId) {
        DynamicObject strategy = orgId == null ? null : load(orgId);
        DrawerInfo info = new DrawerInfo();
        if (strategy != null) {
            String redDrawer = strategy.getString("reddrawer");
            info.setDrawer(redDrawer.trim().isEmpty() ? strategy.getString("drawer") : redDrawer);
            info.setPayee(strategy.getString("payee"));
            info.setReviewer(strategy.getString("reviewer"));
        }
        return info;
    }

    private static DynamicObject load(Object orgId) {
        if (orgId instanceof DynamicObject) {
            orgId = ((DynamicObject) orgId).getPkValue();
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter("org", "=", orgId).toArray());
    }

    private static String strategyFirst(DynamicObject strategy, DynamicObject bill, String field) {
        if (strategy != null && !strategy.getString(field).trim().isEmpty()) {
            return strategy.getString(field);
        }
        return bill.getString(field);
    }

    private static String pick(DynamicObject strategy, String own, String field) {
        if (own != null && !own.trim().isEmpty()) {
            return own;
        }
        return strategy == null ? "" : strategy.getString(field);
    }

    /** The organisation's drawer strategy rows, by "priority" (an empty array without any). */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        return BusinessDataServiceHelper.load(ENTITY,
                "id,org,drawer,payee,reviewer,reddrawer,payeestrategy,reviewerstrategy,drawerstrategy,filter_tag,priority",
                new QFilter("org", "=", orgId).toArray(), "priority asc");
    }
}
