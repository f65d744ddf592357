// Stand-in for the platform host's data of an entry grid: its rows and the grid data map (rowcount).
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;
    private final Map<String, Object> data = new HashMap<>();

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
        data.put("rowcount", dataEntitys.length);
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
