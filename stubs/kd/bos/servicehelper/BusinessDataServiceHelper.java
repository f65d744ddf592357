// Stand-in for the platform host's business-data service: loads full rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = Store.get(entityName, pk);
        if (row == null) {
            throw new KDBizException("数据不存在: " + entityName + " " + pk);
        }
        return refresh(row);
    }

    /**
     * selectProperties is ignored in this stub and the whole row comes back, whereas the platform
     * loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Query.find(entityName, filters);
        return rows.isEmpty() ? null : refresh(rows.get(0));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    /**
     * No cache is used in this stub: the row is read from the store, and a missing one gives null
     * instead of the exception that loadSingle throws.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        DynamicObject row = Store.get(entityName, pk);
        return row == null ? null : refresh(row);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject idRow : Query.select(entityName, "id", filters, orderBy, 0, top)) {
            DynamicObject row = Store.get(entityName, idRow.getPkValue());
            if (row != null && out.stream().noneMatch(r -> r.getPkValue().equals(row.getPkValue()))) {
                out.add(refresh(row));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get(type.getName(), pk);
            if (row != null) {
                out.add(refresh(row));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Collection<?> pks, DynamicObjectType type) {
        return load(pks.toArray(), type);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> out = new java.util.LinkedHashMap<>();
        for (DynamicObject row : load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> out = new java.util.LinkedHashMap<>();
        for (DynamicObject row : load(entityName, selectProperties, filters, orderBy)) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    public static void batchLoad(Object[] rows) {
        // rows handed in are full already
    }

    /** Referenced rows that the store holds are given as they stand now. */
    private static DynamicObject refresh(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) e.getValue();
                DynamicObject now = Store.get(ref.getDataEntityType().getName(), ref.getPkValue());
                if (now != null) {
                    e.setValue(now);
                }
            }
        }
        return row;
    }
}
