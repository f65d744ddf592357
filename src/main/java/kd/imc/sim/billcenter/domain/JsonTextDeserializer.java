/*
 * Fastjson deserializer for nested fields whose value may be either a JSON object or a string of
 * JSON text. It reads the raw value and then parses it again into the field's declared type.
 */
package kd.imc.sim.billcenter.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

/**
 * 前置系统返回的嵌套数据既可能是 JSON 对象，也可能是 JSON 文本，两种都解析为字段声明的类型
 */
public class JsonTextDeserializer implements ObjectDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object raw = parser.parse(fieldName);
        if (raw == null) {
            return null;
        }
        if (raw instanceof String) {
            String text = ((String) raw).trim();
            // Text that is blank after trimming gives null, so whitespace alone never reaches the
            // parser.
            return text.isEmpty() ? null : (T) JSON.parseObject(text, type);
        }
        if (raw instanceof JSONObject) {
            // An object is written back to text and parsed again, so the declared type is returned
            // rather than a JSONObject.
            return (T) JSON.parseObject(((JSONObject) raw).toJSONString(), type);
        }
        return null;
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LBRACE;
    }
}
