// Replacement for the base-data module's batch push settings (how invoices reach buyers; entity "bdm_batch_push_setting").
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A setting row: "taxno" (the seller's tax number; blank for every seller), "buyertaxnos" (the buyers'
 * tax numbers, comma-separated; blank for every buyer), "enable" ("0" disabled), "pushemail" and
 * "pushsms" (whether the buyer gets a mail and a text message).
 */
public class BatchPushMailSettingHelper {
    public static final String ENTITY = "bdm_batch_push_setting";

    /**
     * The enabled setting for the invoice's seller and buyer, the most specific first: the seller's with
     * the buyer listed, the seller's for every buyer, one for every seller with the buyer listed, one
     * for every seller and buyer; null when none applies.
     */
    public static DynamicObject matchBatchPushMailSetting(DynamicObject invoice) {
        String seller = invoice.getString("salertaxno");
        String buyer = invoice.getString("buyertaxno");
        DynamicObject best = null;
        int bestRank = 0;
        for (DynamicObject setting : BusinessDataServiceHelper.load(ENTITY, "",
                new QFilter("enable", "!=", "0").toArray(), "id")) {
            String taxNo = setting.getString("taxno").trim();
            String buyers = setting.getString("buyertaxnos").trim();
            if (!taxNo.isEmpty() && !taxNo.equals(seller)) {
                continue;
            }
            boolean buyerListed = false;
            if (!buyers.isEmpty()) {
                for (String listed : buyers.split(",")) {
                    buyerListed |= listed.trim().equals(buyer);
                }
                if (!buyerListed) {
                    continue;
                }
            }
            int rank = (taxNo.isEmpty() ? 0 : 2) + (buyerListed ? 1 : 0) + 1;
            if (rank > bestRank) {
                best = setting;
                bestRank = rank;
            }
        }
        return best;
    }
}
