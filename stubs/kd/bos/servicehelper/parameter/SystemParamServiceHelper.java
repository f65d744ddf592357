// Stand-in for the platform host's system parameter service: public parameters are the first stored row of the entity named.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SystemParamServiceHelper {
    /** The parameters of this form id, or null when none are stored. */
    public static Map<String, Object> loadPublicParametersFromCache(String formId) {
        List<DynamicObject> rows = Store.rows(formId);
        if (rows.isEmpty()) {
            return null;
        }
        return new LinkedHashMap<>(rows.get(0).values());
    }
}
