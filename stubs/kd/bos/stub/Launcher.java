// Part of the platform host stand-in: the launcher. Runs one JSON script (data, context, steps) and prints what each step changed.
package kd.bos.stub;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class Launcher {
    private final PrintStream out;
    private FormView view;

    /** What the call steps returned, by step number. */
    private final Map<Integer, Object> results = new LinkedHashMap<>();
    private int stepNo;

    public Launcher(PrintStream out) {
        this.out = out;
    }

    /** The arguments with {"$result": n} (also inside an argument) replaced by what call step n returned ("path": a JSONPath into it). */
    private Object results(Object json) {
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("$result")) {
            JSONObject ref = (JSONObject) json;
            Object value = results.get(ref.getInteger("$result"));
            return ref.containsKey("path") ? JSONPath.eval(value, ref.getString("path")) : value;
        }
        if (json instanceof JSONObject) {
            JSONObject out = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                out.put(e.getKey(), results(e.getValue()));
            }
            return out;
        }
        if (json instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object o : (JSONArray) json) {
                out.add(results(o));
            }
            return out;
        }
        return json;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher script.json");
            System.exit(2);
        }
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        new Launcher(out).run(JSON.parseObject(script, Feature.OrderedField));
        System.exit(0);
    }

    private static final List<Runnable> RESETS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Registers state of another stand-in that each script run starts without (as a fresh process would). */
    public static void onRun(Runnable reset) {
        RESETS.add(reset);
    }

    /** Runs a whole script; returns the current form view (or null) for tests. */
    public FormView run(JSONObject script) {
        Store.clear();
        RESETS.forEach(Runnable::run);
        EntityMetadataCache.clear();
        JSONObject context = script.getJSONObject("context");
        RequestContext ctx = new RequestContext();
        if (context != null) {
            if (context.containsKey("userId")) {
                ctx.setUserId(context.getLongValue("userId"));
            }
            if (context.containsKey("orgId")) {
                ctx.setOrgId(context.getLongValue("orgId"));
            }
            if (context.containsKey("accountId")) {
                ctx.setAccountId(context.getString("accountId"));
            }
        }
        RequestContext.set(ctx);
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            loadData(data);
        }
        Store.drainWrites();
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.toJSONString());
            stepNo = i + 1;
            try {
                step(step);
            } catch (RuntimeException e) {
                out.println("exception: " + e);
            }
            report();
        }
        return view;
    }

    /** Puts each entity's rows into the store; an object field with "$entity" refers to that entity's row. */
    public static void loadData(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                Store.save(entity, toObject(entity, (JSONObject) row));
            }
        }
    }

    public static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String refEntity = ref.containsKey("$entity") ? ref.getString("$entity") : key;
                DynamicObject stored = ref.containsKey("id") ? Store.get(refEntity, ref.get("id")) : null;
                DynamicObject target = stored != null ? stored : new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
                JSONObject rest = new JSONObject(true);
                rest.putAll(ref);
                rest.remove("$entity");
                fill(target, rest);
                obj.set(key, target);
            } else {
                obj.set(key, value(key, v));
            }
        }
    }

    static Object value(String key, Object v) {
        if ("id".equals(key) && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}:\\d{2})?")) {
            return Query.date(((String) v).replace('T', ' '));
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private void step(JSONObject step) {
        if (step.containsKey("open")) {
            open(step);
        } else if (step.containsKey("setValue")) {
            JSONObject values = step.getJSONObject("setValue");
            for (String key : values.keySet()) {
                // {"$load": entity, "id": pk} sets a reference to a stored row
                Object v = values.get(key) instanceof JSONObject ? Events.value(values.get(key)) : value(key, values.get(key));
                if (step.containsKey("row")) {
                    view.getModel().setValue(key, v, step.getIntValue("row"));
                } else {
                    view.getModel().setValue(key, v);
                }
            }
        } else if (step.containsKey("click")) {
            Control control = view.getControl(step.getString("click"));
            for (Object listener : control.getListeners()) {
                FormView.invoke(listener, "click", new EventObject(control));
            }
        } else if (step.containsKey("select")) {
            Control control = view.getControl(step.getString("key"));
            if (control instanceof BillList) {
                ((BillList) control).setSelectedRows(Events.selected(step.getJSONArray("select")));
            } else {
                int[] rows = step.getJSONArray("select").toJavaObject(int[].class);
                ((EntryGrid) control).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
            }
        } else if (step.containsKey("event")) {
            Object arg = Events.create(step.getString("event"), view, step);
            view.fire(step.getString("event"), arg);
        } else if (step.containsKey("operation") && !step.containsKey("ids")) {
            out.println("result: " + view.invokeOperation(step.getString("operation")));
        } else if (step.containsKey("operation")) {
            Object[] ids = step.getJSONArray("ids").toArray();
            out.println("result: " + Operations.execute(step.getString("operation"), step.getString("entity"),
                    Operations.loadAll(step.getString("entity"), ids), null));
        } else if (step.containsKey("task")) {
            AbstractTask task = (AbstractTask) Registry.instance(step.getString("task"));
            JSONObject params = step.getJSONObject("params");
            task.execute(RequestContext.get(), params == null ? new LinkedHashMap<>() : params);
            out.println("result: " + print(task.getCustomData()));
        } else if (step.containsKey("push")) {
            String[] ends = step.getString("push").split("->");
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(ends[0]);
            args.setTargetEntityNumber(ends[1]);
            args.setRuleId(step.getString("rule"));
            for (Object id : step.getJSONArray("ids")) {
                args.getSelectedRows().add(new ListSelectedRow(value("id", id)));
            }
            ConvertOperationResult result = ConvertServiceHelper.push(args);
            out.println("result: " + result);
            out.println("targets: " + print(result.getTargets()));
        } else if (step.containsKey("call")) {
            List<Object> used = new ArrayList<>();
            Object result = call(step.getString("call"), (JSONArray) results(step.getJSONArray("args")), used);
            results.put(stepNo, result);
            out.println("result: " + print(result));
            for (Object arg : used) {
                if (arg instanceof Collection || arg instanceof Object[] || arg instanceof DynamicObject
                        || arg instanceof OperationResult) {
                    out.println("args: " + print(used));
                    break;
                }
            }
        } else if (step.containsKey("close")) {
            // Closes the current form as the user would; "returnData" (as in closedCallBack, with
            // "$params": true over the form's custom parameters) goes to the close callback.
            Object data = Events.value(step.get("returnData"));
            if (data instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) data).remove("$params"))) {
                Map<String, Object> all = new LinkedHashMap<>(view.getFormShowParameter().getCustomParams());
                all.putAll((Map<String, Object>) data);
                data = all;
            }
            if (data != null) {
                view.returnDataToParent(data);
            }
            view.close();
        } else if (step.containsKey("serve")) {
            String address = kd.imc.frontsys.FrontSystems.serve(step.getString("serve"));
            for (String entity : Store.entities()) {
                for (DynamicObject row : Store.rows(entity)) {
                    row.values().replaceAll((k, v) -> v instanceof String ? ((String) v).replace("${serve}", address) : v);
                }
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Opens a form; with "shown": true, the form of this id the current view showed last, with the
     * parameters and close callback it was shown with, as a child of the current view.
     */
    private void open(JSONObject step) {
        String formId = step.getString("open");
        String entity = step.containsKey("entity") ? step.getString("entity") : formId;
        FormView parent = step.getBooleanValue("shown") ? view : null;
        FormShowParameter parameter = parent != null ? parent.getShown(formId) : new FormShowParameter();
        if (parameter == null) {
            throw new IllegalArgumentException("form " + formId + " was not shown");
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        view = new FormView(formId, entity, parameter);
        view.setParentView(parent);
        if (step.containsKey("pk")) {
            view.getDataModel().setData(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(step.get("pk"), entity));
        }
        // The form's default values (its fields' defaults, as the form metadata gives them)
        if (step.containsKey("values")) {
            fill(view.getDataModel().getDataEntity(), step.getJSONObject("values"));
        }
        view.getDataModel().refreshSums();
        for (Object plugin : Registry.formPlugins(formId)) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).setView(view);
            }
            view.getPlugins().add(plugin);
        }
        EventObject e = new EventObject(view);
        view.fire("initialize", null);
        view.fire("registerListener", e);
        view.fire("preOpenForm", e);
        if (!step.containsKey("pk")) {
            view.getModel().beginInit();
            view.fire("afterCreateNewData", e);
            view.getModel().endInit();
        }
        view.fire("afterBindData", e);
    }

    /** Calls "pkg.Class.method" with JSON arguments converted to its parameter types. */
    public static Object call(String target, JSONArray args) {
        return call(target, args, new ArrayList<>());
    }

    /** As {@link #call(String, JSONArray)}; the converted arguments the method got are added to used. */
    public static Object call(String target, JSONArray args, List<Object> used) {
        int dot = target.lastIndexOf('.');
        String className = target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        int n = args == null ? 0 : args.size();
        try {
            Class<?> type = Class.forName(className);
            Exception last = null;
            for (Method m : type.getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != n) {
                    continue;
                }
                Object[] values = new Object[n];
                try {
                    Type[] types = m.getGenericParameterTypes();
                    for (int i = 0; i < n; i++) {
                        values[i] = convert(args.get(i), types[i], m.getParameterTypes()[i]);
                    }
                } catch (RuntimeException e) {
                    last = e;
                    continue;
                }
                Object owner = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                used.addAll(Arrays.asList(values));
                try {
                    return m.invoke(owner, values);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                }
            }
            throw new IllegalArgumentException("no method " + target + " for " + args, last);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object convert(Object arg, Type type, Class<?> raw) {
        if (raw == DynamicObject.class && arg instanceof JSONObject) {
            return dynamicObject((JSONObject) arg);
        }
        if (raw == ExtendedDataEntity.class && arg instanceof JSONObject) {
            return new ExtendedDataEntity(dynamicObject((JSONObject) arg), 0, 0);
        }
        if (raw == DynamicObject[].class && arg instanceof JSONArray) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object o : (JSONArray) arg) {
                rows.add(o instanceof DynamicObject ? (DynamicObject) o : dynamicObject((JSONObject) o));
            }
            return rows.toArray(new DynamicObject[0]);
        }
        if (Collection.class.isAssignableFrom(raw) && type.getTypeName().contains("DynamicObject") && arg instanceof JSONArray) {
            List<DynamicObject> rows = raw.isAssignableFrom(DynamicObjectCollection.class) ? new DynamicObjectCollection() : new ArrayList<>();
            for (Object o : (JSONArray) arg) {
                rows.add(o instanceof DynamicObject ? (DynamicObject) o : dynamicObject((JSONObject) o));
            }
            return rows;
        }
        if (Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType && arg instanceof JSONArray
                && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof ParameterizedType
                && ((ParameterizedType) ((ParameterizedType) type).getActualTypeArguments()[0]).getRawType() == Pair.class) {
            return pairs((JSONArray) arg, (ParameterizedType) ((ParameterizedType) type).getActualTypeArguments()[0]);
        }
        if (arg == null || raw.isInstance(arg) && !(arg instanceof JSONObject || arg instanceof JSONArray)) {
            return raw == Date.class ? Query.date(arg) : arg;
        }
        return JSON.parseObject(JSON.toJSONString(arg), type, ROWS);
    }

    /** Parses rows inside beans ({"$load": ...} or {"$entity": ...}) as DynamicObjects. */
    private static final ParserConfig ROWS = new ParserConfig();

    static {
        ROWS.putDeserializer(DynamicObject.class, new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                return (T) dynamicObject(parser.parseObject());
            }

            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        });
    }

    /** [[l, r], ...] as a mutable list of pairs, each side converted to the pair's type. */
    private static List<Pair<Object, Object>> pairs(JSONArray arg, ParameterizedType pairType) {
        Type[] sides = pairType.getActualTypeArguments();
        List<Pair<Object, Object>> out = new ArrayList<>();
        for (Object o : arg) {
            JSONArray pair = (JSONArray) o;
            out.add(Pair.of(convert(pair.get(0), sides[0], rawClass(sides[0])),
                    convert(pair.get(1), sides[1], rawClass(sides[1]))));
        }
        return out;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    /** {"$load": entity, "id": pk} loads a stored row; {"$entity": entity, ...} builds a new one. */
    static DynamicObject dynamicObject(JSONObject json) {
        if (json.containsKey("$load")) {
            return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(json.get("id"), json.getString("$load"));
        }
        JSONObject rest = new JSONObject(true);
        rest.putAll(json);
        rest.remove("$entity");
        return toObject(json.getString("$entity"), rest);
    }

    private void report() {
        if (view != null) {
            for (String action : view.getActions()) {
                out.println("view: " + action);
            }
            view.getActions().clear();
            // A child form that closed hands back to the view that showed it.
            if (view.isClosed() && view.getParentView() instanceof FormView) {
                view = (FormView) view.getParentView();
                for (String action : view.getActions()) {
                    out.println("view: " + action);
                }
                view.getActions().clear();
            }
        }
        for (String op : Operations.drainLog()) {
            out.println("operation: " + op);
        }
        for (String message : Mq.drain()) {
            out.println("mq: " + message);
        }
        for (String received : kd.imc.frontsys.FrontSystems.drain()) {
            out.println("received: " + received);
        }
        for (String request : kd.imc.device.DeviceServers.drain()) {
            out.println("device: " + request);
        }
        for (String write : Store.drainWrites()) {
            String[] parts = write.split(" ", 3);
            DynamicObject row = "save".equals(parts[0]) ? Store.get(parts[1], parts[2]) : null;
            out.println("store: " + write + (row == null ? "" : " " + print(row)));
        }
    }

    /** JSON text of a value, with DynamicObjects as their field maps. */
    public static String print(Object value) {
        return JSON.toJSONString(plain(value), PLAIN_VALUES, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Writes entity rows met inside other objects as their field maps too. */
    public static final ValueFilter PLAIN_VALUES = (owner, name, v) -> v instanceof DynamicObject || v instanceof Collection ? plain(v) : v;

    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).values().entrySet()) {
                Object v = e.getValue();
                map.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) value) {
                list.add(plain(o));
            }
            return list;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof ExtendedDataEntity) {
            return plain(((ExtendedDataEntity) value).getDataEntity());
        }
        return value;
    }
}
