// Stand-in for the platform host's business-data reader: loads referenced rows from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static DynamicObject[] loadRefence(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
