// Stand-in for the platform host's entity serializer: rows as JSON (fields, entry rows and referenced rows as nested objects).
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Converts rows recursively into maps, lists and text, then writes them as one JSON array with
 * circular-reference markers turned off.
 */
public class DynamicObjectSerializeUtil {
    /**
     * The type argument is unused here.
     */
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Object> rows = new ArrayList<>();
        for (Object row : dataEntities) {
            rows.add(plain(row));
        }
        return JSON.toJSONString(rows, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).values().entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }
}
