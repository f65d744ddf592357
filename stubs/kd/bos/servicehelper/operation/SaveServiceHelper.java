// Stand-in for the platform host's save service: writes rows to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = Store.save(rows[i].getDataEntityType().getName(), rows[i]);
        }
        return rows;
    }

    public static Object[] save(DynamicObject row) {
        return save(new DynamicObject[] {row});
    }

    /** Writes the fields set on each row over the stored row (see Store.update). */
    public static void update(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.update(row.getDataEntityType().getName(), row);
        }
    }

    public static void update(DynamicObject row) {
        update(new DynamicObject[] {row});
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] rows, OperateOption option) {
        return Operations.execute("save", entityName, rows, option);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] rows) {
        return saveOperate(entityName, rows, OperateOption.create());
    }
}
