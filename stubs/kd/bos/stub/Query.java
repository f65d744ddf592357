// Part of the platform host stand-in: evaluates select lists, filters and orders over the store.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Stored rows of the entity that pass all filters, as copies, in store order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            if (matches(row, Collections.emptyMap(), filters)) {
                out.add(row.copy());
            }
        }
        return out;
    }

    public static boolean matches(DynamicObject row, Map<String, DynamicObject> bound, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Plain result rows: one per header row, or one per entry row where an entry field is selected. */
    public static List<DynamicObject> select(String entity, String selectFields, QFilter[] filters, String orderBys,
            int from, int length) {
        List<String[]> columns = columns(entity, selectFields);
        String entry = null;
        for (String[] c : columns) {
            String e = entryOf(entity, c[0]);
            if (e != null) {
                entry = e;
                break;
            }
        }
        DynamicObjectType resultType = new DynamicObjectType(entity);
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        List<DynamicObject> roots = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            if (entry == null) {
                if (matches(row, Collections.emptyMap(), filters)) {
                    roots.add(row);
                    contexts.add(Collections.emptyMap());
                }
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                Map<String, DynamicObject> bound = new HashMap<>();
                bound.put(entry, entryRow);
                if (matches(row, bound, filters)) {
                    roots.add(row);
                    contexts.add(bound);
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            order.add(i);
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            List<String> keys = Arrays.asList(orderBys.split(","));
            order.sort((a, b) -> {
                for (String key : keys) {
                    String[] parts = key.trim().split("\\s+");
                    int c = compare(value(roots.get(a), contexts.get(a), parts[0]),
                            value(roots.get(b), contexts.get(b), parts[0]));
                    if (c != 0) {
                        return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        List<DynamicObject> out = new ArrayList<>();
        int end = length < 0 ? order.size() : Math.min(order.size(), from + length);
        for (int i = Math.max(from, 0); i < end; i++) {
            int k = order.get(i);
            DynamicObject result = new DynamicObject(resultType);
            for (String[] c : columns) {
                Object v = value(roots.get(k), contexts.get(k), c[0]);
                result.set(c[1], v instanceof Multi ? ((Multi) v).values.isEmpty() ? null : ((Multi) v).values.get(0) : v);
            }
            out.add(result);
        }
        return out;
    }

    /** [path, alias] pairs of a select list; "*" or an empty list gives the header fields seen. */
    static List<String[]> columns(String entity, String selectFields) {
        List<String[]> out = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (DynamicObject row : Store.rows(entity)) {
                for (Map.Entry<String, Object> e : row.values().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)) {
                        names.add(e.getKey());
                    }
                }
            }
            names.add("id");
            for (String n : names) {
                out.add(new String[] {n, n});
            }
            return out;
        }
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            out.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return out;
    }

    /** The entry a path goes through, or null for a header path. */
    static String entryOf(String entity, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        if (EntityMetadataCache.getDataEntityType(entity).getProperty(head) instanceof kd.bos.entity.property.EntryProp) {
            return head;
        }
        for (DynamicObject row : Store.rows(entity)) {
            if (row.values().get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    /** Several values reached through an entry with no bound row: a condition holds when one of them does. */
    public static final class Multi {
        public final List<Object> values = new ArrayList<>();
    }

    /** The value at a path; a referenced row gives its id, an unbound entry gives a Multi. */
    public static Object value(DynamicObject root, Map<String, DynamicObject> bound, String path) {
        String[] segs = path.split("\\.");
        if (segs.length > 1 && segs[0].equals(root.getDataEntityType().getName())) {
            segs = Arrays.copyOfRange(segs, 1, segs.length);
        }
        return walk(root, bound, segs, 0);
    }

    private static Object walk(Object cur, Map<String, DynamicObject> bound, String[] segs, int i) {
        if (i == segs.length) {
            if (cur instanceof DynamicObject) {
                return ((DynamicObject) cur).getPkValue();
            }
            if (cur instanceof LocaleString) {
                return cur.toString();
            }
            return cur;
        }
        if (!(cur instanceof DynamicObject)) {
            return null;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        if (i == 0 && bound.containsKey(seg)) {
            return walk(bound.get(seg), bound, segs, i + 1);
        }
        Object v = obj.values().get(seg);
        if (v == null && "fbasedataid".equals(seg)) {
            return walk(obj, bound, segs, i + 1);
        }
        if (v instanceof DynamicObjectCollection) {
            Multi multi = new Multi();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object r = walk(row, bound, segs, i + 1);
                if (r instanceof Multi) {
                    multi.values.addAll(((Multi) r).values);
                } else {
                    multi.values.add(r);
                }
            }
            return multi;
        }
        return walk(v, bound, segs, i + 1);
    }

    /** One condition on a value. */
    public static boolean test(Object left, String cp, Object right) {
        if (left instanceof Multi) {
            for (Object v : ((Multi) left).values) {
                if (test(v, cp, right)) {
                    return true;
                }
            }
            return false;
        }
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
            case "==":
                return eq(left, right);
            case "!=":
            case "<>":
                return !eq(left, right);
            case ">":
                return left != null && compare(left, right) > 0;
            case ">=":
                return left != null && compare(left, right) >= 0;
            case "<":
                return left != null && compare(left, right) < 0;
            case "<=":
                return left != null && compare(left, right) <= 0;
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case "like":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private static boolean in(Object left, Object right) {
        for (Object r : asList(right)) {
            if (eq(left, r)) {
                return true;
            }
        }
        return false;
    }

    static List<Object> asList(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
        } else if (value instanceof String && ((String) value).contains(",")) {
            out.addAll(Arrays.asList(((String) value).split(",")));
        } else {
            out.add(value);
        }
        return out;
    }

    private static boolean like(Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        String regex = Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(left.toString()).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        return a.toString().equals(b.toString());
    }

    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    public static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    if (s.length() == pattern.replace("'", "").length()) {
                        return new SimpleDateFormat(pattern).parse(s);
                    }
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }
}
