// Replacement for the base-data module's drawer strategy helper (entity "bdm_drawer_strategy").
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.DrawerInfo;

public class DrawerStrategyHelper {
    public static final String ENTITY = "bdm_drawer_strategy";

    /**
     * The drawer, payee and reviewer of an original bill: the names set in the drawer strategy of the
     * bill's organisation ("orgid"), and for any the strategy leaves blank (or without a strategy) the
     * bill's own. The device number does not change the result here.
     */
    public static DrawerInfo getOriginalBillDrawerStrategy(Object jqbh, DynamicObject bill) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(ENTITY, "drawer,payee,reviewer",
                new QFilter("org", "=", bill.get("orgid")).toArray());
        DrawerInfo info = new DrawerInfo();
        info.setDrawer(pick(strategy, bill, "drawer"));
        info.setPayee(pick(strategy, bill, "payee"));
        info.setReviewer(pick(strategy, bill, "reviewer"));
        return info;
    }

    private static String pick(DynamicObject strategy, DynamicObject bill, String field) {
        if (strategy != null && !strategy.getString(field).trim().isEmpty()) {
            return strategy.getString(field);
        }
        return bill.getString(field);
    }
}
