// Stand-in for the platform host's metadata cache: one type per entity, grown from the rows seen.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Schema;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> Schema.apply(new MainEntityType(name)));
    }

    public static void clear() {
        TYPES.clear();
    }
}
