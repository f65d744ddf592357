// Replacement for the base-data module's loading helper over the platform's business data service.
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImcBusinessDataServiceHelper {
    /** The slice size of one IN filter. */
    private static final int BATCH = 1000;

    /**
     * The rows of the entity (with the select properties) whose keyField is one of the values, loaded in
     * slices of 1 000 values; no values give an empty array.
     */
    public static DynamicObject[] batchLoad(String entityName, String selectProperties, String keyField,
            Collection<?> values) {
        List<DynamicObject> rows = new ArrayList<>();
        if (values != null && !values.isEmpty()) {
            List<Object> all = new ArrayList<>(values);
            for (int from = 0; from < all.size(); from += BATCH) {
                List<Object> slice = all.subList(from, Math.min(all.size(), from + BATCH));
                for (DynamicObject row : BusinessDataServiceHelper.load(entityName, selectProperties,
                        new QFilter(keyField, "in", new ArrayList<>(slice)).toArray())) {
                    rows.add(row);
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
