// Part of the platform host stand-in: reads plugins.json (form id -> form plug-ins, entity/operation -> op plug-ins, conversions -> convert plug-in).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public final class Registry {
    private static JSONObject config;

    private Registry() {
    }

    static synchronized JSONObject config() {
        if (config == null) {
            try (InputStream in = Registry.class.getResourceAsStream("/plugins.json")) {
                config = in == null ? new JSONObject()
                        : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return config;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static List<Object> formPlugins(String formId) {
        return instances(section("forms").getJSONArray(formId));
    }

    /** The control class a form registers for a key ("controls": {"formId/key": "class"}), or null. */
    public static String controlType(String formId, String key) {
        return section("controls").getString(formId + "/" + key);
    }

    public static List<AbstractOperationServicePlugIn> operationPlugins(String entity, String operationKey) {
        List<AbstractOperationServicePlugIn> out = new ArrayList<>();
        for (Object o : instances(section("operations").getJSONArray(entity + "/" + operationKey))) {
            out.add((AbstractOperationServicePlugIn) o);
        }
        return out;
    }

    public static Object convertPlugin(String source, String target) {
        JSONObject rule = convertRule(source, target);
        String name = rule == null ? null : rule.getString("plugin");
        return name == null ? null : instance(name);
    }

    /**
     * The conversion "source->target": either the convert plug-in's class name, or
     * {"plugin": class, "fields": {targetField: sourcePath}, "entry": targetEntry,
     * "entryFields": {targetEntryField: sourcePath}}; null when not registered.
     */
    public static JSONObject convertRule(String source, String target) {
        Object rule = section("converts").get(source + "->" + target);
        if (rule instanceof JSONObject) {
            return (JSONObject) rule;
        }
        if (rule == null) {
            return null;
        }
        JSONObject out = new JSONObject();
        out.put("plugin", rule.toString());
        return out;
    }

    /** The class of a service of another app ("services": {"app/ServiceName": class}), or null. */
    public static String serviceClass(String appId, String serviceName) {
        return section("services").getString(appId + "/" + serviceName);
    }

    private static JSONObject section(String name) {
        JSONObject s = config().getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    private static List<Object> instances(JSONArray names) {
        List<Object> out = new ArrayList<>();
        if (names != null) {
            for (Object name : names) {
                out.add(instance(name.toString()));
            }
        }
        return out;
    }

    public static Object instance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
