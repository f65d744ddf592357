// Replacement for the base-data module's shared cache: maps kept in this JVM (entries may carry a time to live).
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    /** Expiry time (epoch millis) of the entries put with a time to live. */
    private static final Map<String, Long> EXPIRY = new ConcurrentHashMap<>();
    private static final Map<String, Object> LOCAL = new ConcurrentHashMap<>();

    static {
        kd.bos.stub.Launcher.onRun(() -> {
            CACHE.clear();
            EXPIRY.clear();
            LOCAL.clear();
        });
    }

    /** The cached text, or null when absent or expired. */
    public static String get(String key) {
        Long expiry = EXPIRY.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            CACHE.remove(key);
            EXPIRY.remove(key);
            return null;
        }
        return CACHE.get(key);
    }

    /** Caches the text without expiry (a null value removes the entry). */
    public static void put(String key, String value) {
        EXPIRY.remove(key);
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    /** Caches the text for the given number of seconds; each put renews the time to live. */
    public static void put(String key, String value, int timeoutSeconds) {
        put(key, value);
        if (value != null) {
            EXPIRY.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    public static void remove(String key) {
        CACHE.remove(key);
        EXPIRY.remove(key);
    }

    /** The value kept in this node's local cache, or null. */
    public static Object getLocalCache(String key) {
        return LOCAL.get(key);
    }

    /** Keeps a value in this node's local cache (a null value removes the entry). */
    public static void putLocalCache(String key, Object value) {
        if (value == null) {
            LOCAL.remove(key);
        } else {
            LOCAL.put(key, value);
        }
    }
}
