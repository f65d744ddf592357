// Replacement for the base-data module's file-handling checks.
package kd.imc.bdm.file.util;

import java.util.Collection;
import java.util.Map;

public class Handle {
    /** Whether the value holds something: not null, text not blank, collections, maps and arrays not empty. */
    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** Whether the value is null, blank text, or an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }
}
