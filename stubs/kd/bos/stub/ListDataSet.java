// Part of the platform host stand-in: a DataSet over query result rows.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class ListDataSet implements DataSet {
    private final List<DynamicObject> rows;
    private int next;

    public ListDataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new ObjectRow(rows.get(next++));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    static final class ObjectRow implements Row {
        private final DynamicObject row;

        ObjectRow(DynamicObject row) {
            this.row = row;
        }

        public Object get(String field) {
            return row.get(field);
        }

        public Object get(int index) {
            return row.get(index + 1);
        }

        public String getString(String field) {
            Object v = row.get(field);
            return v == null ? null : row.getString(field);
        }

        public Long getLong(String field) {
            return row.get(field) == null ? null : row.getLong(field);
        }

        public Integer getInteger(String field) {
            return row.get(field) == null ? null : row.getInt(field);
        }

        public BigDecimal getBigDecimal(String field) {
            return row.get(field) == null ? null : row.getBigDecimal(field);
        }

        public Boolean getBoolean(String field) {
            return row.get(field) == null ? null : row.getBoolean(field);
        }

        public Date getDate(String field) {
            return row.getDate(field);
        }
    }
}
