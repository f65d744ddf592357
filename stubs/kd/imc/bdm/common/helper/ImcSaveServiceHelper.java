// Replacement for the base-data module's save helper: writes rows to the store.
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcSaveServiceHelper {
    public static void update(DynamicObject[] rows) {
        SaveServiceHelper.update(rows);
    }
}
