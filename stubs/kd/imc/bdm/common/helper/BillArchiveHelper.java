// Replacement for the base-data module's bill archive helper.
package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.ImcConfigUtil;

public class BillArchiveHelper {
    /**
     * The entity archived rows of the entity are moved to: the setting "bill_archive/<entity>"; null when
     * the entity is not archived.
     */
    public static String getArchiveEnetity(String entityName) {
        String archive = ImcConfigUtil.getValue("bill_archive", entityName);
        return archive == null || archive.trim().isEmpty() ? null : archive.trim();
    }
}
