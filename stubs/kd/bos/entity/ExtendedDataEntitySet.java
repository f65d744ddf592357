// Stand-in for the platform host's set of converted rows, found by entity key (the bill or one of its entries).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = entities.get(entityKey);
        return found == null ? new ExtendedDataEntity[0] : found.toArray(new ExtendedDataEntity[0]);
    }
}
