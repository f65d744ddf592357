// Stand-in for the platform host's query filter, evaluated in memory by the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Query;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined to this one, in order; with deep, also those joined to them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> out = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            out.add(new QFilterNest((String) nest[0], filter));
            if (deep) {
                out.addAll(filter.getNests(true));
            }
        }
        return out;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Whether a row passes: this condition, then each nested one, left to right. */
    public boolean test(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean result = "1".equals(property) && "=".equals(cp) ? Query.eq("1", value)
                : Query.test(Query.value(row, bound, property), cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public boolean test(DynamicObject row) {
        return test(row, Collections.emptyMap());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " "
                + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }

    /** One filter joined with and/or. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
