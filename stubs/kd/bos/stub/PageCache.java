// Part of the platform host stand-in: a page cache kept in a map.
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> all) {
        values.putAll(all);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return values;
    }

    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    public String getBigObject(String key) {
        return values.get(key);
    }
}
