// Replacement for the base-data module's tax classification code lookup (entity "er_taxclasscode").
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxClassCodeCheckHelper {
    public static final String ENTITY = "er_taxclasscode";
    /** The length of a full (merged) tax classification code. */
    public static final int CODE_LENGTH = 19;

    /** The tax classification code row whose merged code ("mergecode") is the code, or null. */
    public static DynamicObject geTaxCode(String mergeCode) {
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter("mergecode", "=", mergeCode).toArray());
    }

    /**
     * The tax classification code row with this id, or null when there is none or it is a summary
     * item ("sumitem" = "Y"), which cannot be put on an invoice line.
     */
    public static DynamicObject geTaxCodeById(Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject taxCode = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter("id", "=", id).toArray());
        if (taxCode == null || "Y".equals(taxCode.getString("sumitem"))) {
            return null;
        }
        return taxCode;
    }

    /**
     * The code as a full 19-digit merged code: trimmed and padded with trailing zeros ("1010101" gives
     * "1010101000000000000"); a longer code or null stays as it is.
     */
    public static String fillInTaxCode(String taxCode) {
        if (taxCode == null) {
            return null;
        }
        StringBuilder code = new StringBuilder(taxCode.trim());
        while (code.length() < CODE_LENGTH) {
            code.append('0');
        }
        return code.toString();
    }
}
