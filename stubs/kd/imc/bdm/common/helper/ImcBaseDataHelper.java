// Replacement for the base-data module's base-data filters by organisation.
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

public class ImcBaseDataHelper {
    /** The goods info ("bdm_goods_info") of the organisation. */
    public static QFilter getGoodsInfoFilter(long orgId) {
        return new QFilter("org", "=", orgId);
    }

    /** The buildings ("bdm_estatelease_info") of the organisation. */
    public static QFilter getMatchBuildingFilter(Long orgId) {
        return new QFilter("org", "=", orgId);
    }

    /** The red-confirm bills ("sim_red_confirm_bill") of the organisation (their data organisation "org"). */
    public static QFilter getRedConfirmFilter(long orgId) {
        return new QFilter("org", "=", orgId);
    }
}
