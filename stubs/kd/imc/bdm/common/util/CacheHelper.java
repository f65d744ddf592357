// Replacement for the base-data module's shared cache: a map kept in this JVM.
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
