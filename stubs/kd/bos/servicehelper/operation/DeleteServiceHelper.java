// Stand-in for the platform host's delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Deletes by primary key; the filtered form returns how many matching rows the store reported as
 * removed.
 */
public class DeleteServiceHelper {
    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Query.find(entityName, filters)) {
            if (Store.delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
