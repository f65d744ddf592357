// Stand-in for the platform host's JSON serialization (entity rows are written as their field maps).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.stub.Launcher;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(Launcher.plain(value), Launcher.PLAIN_VALUES, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
