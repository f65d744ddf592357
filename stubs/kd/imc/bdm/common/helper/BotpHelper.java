// Replacement for the base-data module's helper for bills pushed from other modules (conversion settings).
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class BotpHelper {
    /** The system source of bills pushed from the receivables module's estimated receivables. */
    public static final String AR_ZANGU = "AR_ZANGU";

    /** Whether the system source is the receivables' estimated receivables. */
    public static boolean isFromArZANGU(Object systemSource) {
        return systemSource != null && AR_ZANGU.equals(systemSource.toString());
    }

    /** Whether pushed bills must match goods info: the setting "botp/force_goods_match" is "1". */
    public static boolean isForceGoodsMatch() {
        return "1".equals(ImcConfigUtil.getValue("botp", "force_goods_match"));
    }

    /**
     * Whether the bill's conversion setting ("botpparamconfig", a referenced row) asks for the submit
     * check only ("onlysubmitcheck").
     */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        DynamicObject config = bill.getDynamicObject("botpparamconfig");
        return config != null && config.getBoolean("onlysubmitcheck");
    }
}
