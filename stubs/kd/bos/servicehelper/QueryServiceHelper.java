// Stand-in for the platform host's query service: plain result rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Query;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return collection(entityName, Query.select(entityName, selectFields, filters, orderBys, 0, top));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Query.select(entityName, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.select(entityName, "id", filters, null, 0, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObjectCollection queryDistinctCollection(String entityName, String selectFields,
            QFilter[] filters, String orderBys) {
        DynamicObjectCollection out = collection(entityName, new java.util.ArrayList<>());
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (DynamicObject row : Query.select(entityName, selectFields, filters, orderBys, 0, -1)) {
            if (seen.add(row.values().toString())) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * algoKey is ignored in this stub, and all rows are read at once into a list-backed data set,
     * whereas the platform's DataSet reads rows from the database as they are iterated.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new ListDataSet(Query.select(entityName, selectFields, filters, orderBys, 0, -1));
    }

    private static DynamicObjectCollection collection(String entityName, List<DynamicObject> rows) {
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        out.addAll(rows);
        return out;
    }
}
