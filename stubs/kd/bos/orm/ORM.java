// Stand-in for the platform host's ORM entry: queries the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Query;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int from, int length) {
        // algoKey is ignored here, and rows come from the in-memory store through Query, not from
        // a database.
        return new ListDataSet(Query.select(entityName, selectFields, filters, orderBys, from, length));
    }
}
