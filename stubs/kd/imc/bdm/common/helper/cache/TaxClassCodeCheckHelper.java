// Replacement for the base-data module's tax classification code lookup (entity "er_taxclasscode").
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxClassCodeCheckHelper {
    public static final String ENTITY = "er_taxclasscode";

    /** The tax classification code row whose merged code ("mergecode") is the code, or null. */
    public static DynamicObject geTaxCode(String mergeCode) {
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter("mergecode", "=", mergeCode).toArray());
    }
}
