// Stand-in for the platform host's ORM utilities.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.ListDataSet;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        // Only this stub's ListDataSet is read; another DataSet fails this cast.
        ListDataSet list = (ListDataSet) dataSet;
        for (DynamicObject row : list.rows()) {
            rows.add(row);
        }
        return rows;
    }
}
