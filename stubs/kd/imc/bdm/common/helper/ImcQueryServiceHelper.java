// Replacement for the base-data module's query helper over the platform's query service.
package kd.imc.bdm.common.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImcQueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    /**
     * The distinct rows of selectFields of the entity rows whose filterField is one of the values (never
     * null; no values give an empty collection).
     */
    public static DynamicObjectCollection queryDistinctCollection(String entityName, String selectFields,
            String filterField, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return QueryServiceHelper.queryDistinctCollection(entityName, selectFields,
                    new QFilter(filterField, "in", new Object[0]).toArray(), null);
        }
        return QueryServiceHelper.queryDistinctCollection(entityName, selectFields,
                new QFilter(filterField, "in", values).toArray(), null);
    }
}
