// Part of the platform host stand-in: the one in-memory store (entity number -> rows by id).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final List<String> WRITES = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(100000000000000000L);

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
        WRITES.clear();
        IDS.set(100000000000000000L);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores a copy of the row (ids are given to the row and its entry rows first) and returns its id. */
    public static synchronized Object save(String entity, DynamicObject row) {
        assignIds(row);
        Object id = key(row.getPkValue());
        table(entity).put(id, row.copy());
        WRITES.add("save " + entity + " " + id);
        return row.getPkValue();
    }

    /**
     * Writes the fields set on the row over the stored row, as an update of an object built with
     * only some fields does; a row not stored yet is stored as it is.
     */
    public static synchronized Object update(String entity, DynamicObject row) {
        assignIds(row);
        Object id = key(row.getPkValue());
        DynamicObject stored = table(entity).get(id);
        DynamicObject merged = stored == null ? row.copy() : stored.copy();
        if (stored != null) {
            for (Map.Entry<String, Object> e : row.copy().values().entrySet()) {
                merged.set(e.getKey(), e.getValue());
            }
        }
        table(entity).put(id, merged);
        WRITES.add("save " + entity + " " + id);
        return row.getPkValue();
    }

    private static void assignIds(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            row.set("id", nextId());
        }
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    assignIds(entryRow);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        boolean removed = table(entity).remove(key(id)) != null;
        if (removed) {
            WRITES.add("delete " + entity + " " + key(id));
        }
        return removed;
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(key(id));
        return row == null ? null : row.copy();
    }

    /** The stored rows themselves, for reading. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The writes since the last call, in order. */
    public static synchronized List<String> drainWrites() {
        List<String> out = new ArrayList<>(WRITES);
        WRITES.clear();
        return out;
    }

    static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }
}
