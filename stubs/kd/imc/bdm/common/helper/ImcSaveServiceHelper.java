// Replacement for the base-data module's save helper: writes rows to the store through the platform's save service.
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcSaveServiceHelper {
    public static void update(DynamicObject[] rows) {
        if (rows != null && rows.length > 0) {
            SaveServiceHelper.update(rows);
        }
    }

    public static void update(DynamicObject row) {
        if (row != null) {
            SaveServiceHelper.update(row);
        }
    }

    public static void update(List<DynamicObject> rows) {
        if (rows != null && !rows.isEmpty()) {
            SaveServiceHelper.update(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Saves the row (a new row gets its id) and returns it. */
    public static DynamicObject save(DynamicObject row) {
        if (row != null) {
            SaveServiceHelper.save(row);
        }
        return row;
    }

    /** Saves the rows (new rows get their ids) and returns them. */
    public static DynamicObject[] save(DynamicObject[] rows) {
        if (rows == null || rows.length == 0) {
            return new DynamicObject[0];
        }
        SaveServiceHelper.save(rows);
        return rows;
    }

    /** Saves the rows (new rows get their ids) and returns them as an array. */
    public static DynamicObject[] save(List<DynamicObject> rows) {
        return rows == null ? new DynamicObject[0] : save(rows.toArray(new DynamicObject[0]));
    }

    /** Runs the entity's save operation (its op plug-ins and validators) on the rows; a null option is the default one. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] rows, OperateOption option) {
        return SaveServiceHelper.saveOperate(entityName, rows, option == null ? OperateOption.create() : option);
    }
}
