// Replacement for the base-data module's entity-row utilities: ids, field checks and bean <-> row mapping.
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.imc.bdm.common.dto.DynamicField;

/**
 * Bean fields map to entity fields by name: the value of the field's {@link DynamicField}, else the
 * bean field name in lower case. A List field of beans maps to the entry of that name. An Integer
 * bean value is written as text (the entity's code fields), a text into a date field as a date.
 */
public class DynamicObjectUtil {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    /** The id of a row (or of a number or numeric text); null or anything else gives 0. */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    /** Whether the row's entity has the field. */
    public static boolean checkDynamicObjectHasField(DynamicObject row, String field) {
        return row != null && row.containsProperty(field);
    }

    /** The row's values by field name; a referenced row gives its id, an entry a list of maps. */
    public static Map<String, Object> dynamicObject2Map(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            map.put(e.getKey(), plainValue(e.getValue()));
        }
        return map;
    }

    private static Object plainValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(dynamicObject2Map(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /** Sets every map entry on the row; a list of maps becomes the rows of the entry of that name. */
    @SuppressWarnings("unchecked")
    public static void map2DynamicObject(Map<String, Object> map, DynamicObject row) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List && isListOfMaps((List<?>) value)) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (Object item : (List<?>) value) {
                    map2DynamicObject((Map<String, Object>) item, rows.addNew());
                }
            } else {
                row.set(e.getKey(), value);
            }
        }
    }

    private static boolean isListOfMaps(List<?> list) {
        for (Object item : list) {
            if (!(item instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    /** A new bean of the class filled from the row; a null row gives null. */
    public static <T> T dynamicObject2Bean(Class<T> beanClass, DynamicObject row) {
        if (row == null) {
            return null;
        }
        T bean = newBean(beanClass);
        for (Field field : fields(beanClass)) {
            String name = entityField(field);
            Object value = row.containsProperty(name) ? row.get(name) : null;
            if (value == null) {
                // Unset decimal and integer fields read 0, as the platform's properties give.
                if (field.getType() == BigDecimal.class || field.getType() == Integer.class) {
                    setField(bean, field, field.getType() == BigDecimal.class ? BigDecimal.ZERO : (Object) 0);
                }
                continue;
            }
            Object converted;
            if (value instanceof DynamicObjectCollection) {
                Class<?> itemClass = listItemClass(field);
                if (itemClass == null) {
                    continue;
                }
                converted = dynamicObjectCollection2List(itemClass, (DynamicObjectCollection) value);
            } else {
                converted = toBeanValue(field, value);
            }
            if (converted != null) {
                setField(bean, field, converted);
            }
        }
        return bean;
    }

    /** The rows of an entry as beans of the class. */
    public static <T> List<T> dynamicObjectCollection2List(Class<T> beanClass, DynamicObjectCollection rows) {
        List<T> beans = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                beans.add(dynamicObject2Bean(beanClass, row));
            }
        }
        return beans;
    }

    /** Sets the bean's non-null values on the row (lists of beans become entry rows) and returns the row. */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject row) {
        if (bean == null) {
            return row;
        }
        for (Field field : fields(bean.getClass())) {
            Object value = getField(bean, field);
            if (value == null) {
                continue;
            }
            String name = entityField(field);
            if (value instanceof List) {
                Class<?> itemClass = listItemClass(field);
                if (itemClass == null) {
                    continue;
                }
                DynamicObjectCollection rows = row.getDynamicObjectCollection(name);
                rows.clear();
                for (Object item : (List<?>) value) {
                    bean2DynamicObject(item, rows.addNew());
                }
            } else if (isPlain(value)) {
                row.set(name, toRowValue(row, name, value));
            }
        }
        return row;
    }

    private static boolean isPlain(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof DynamicObject || value instanceof Character;
    }

    private static Object toRowValue(DynamicObject row, String name, Object value) {
        if (value instanceof String && row.getDataEntityType().getProperty(name) instanceof DateTimeProp) {
            Date date = parseDate((String) value);
            return date == null ? value : date;
        }
        if (value instanceof Integer) {
            // Whole-number bean fields hold the entity's code fields ("1"/"0" and the like).
            return value.toString();
        }
        return value;
    }

    private static Object toBeanValue(Field field, Object value) {
        Class<?> type = field.getType();
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if (type == String.class) {
                boolean isId = field.getName().endsWith("Id") || field.getName().endsWith("id");
                Object refValue = isId ? ref.getPkValue() : ref.get("number");
                return refValue == null ? null : refValue.toString();
            }
            value = ref.getPkValue();
            if (value == null) {
                return null;
            }
        }
        if (type == String.class) {
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            if (value instanceof Date) {
                return new SimpleDateFormat(DATE_TIME).format((Date) value);
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? "1" : "0";
            }
            return value.toString();
        }
        String text = value.toString().trim();
        if (type == Date.class) {
            return parseDate(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (text.isEmpty()) {
            return null;
        }
        try {
            if (type == BigDecimal.class) {
                return new BigDecimal(text);
            }
            if (type == Long.class || type == long.class) {
                return new BigDecimal(text).longValue();
            }
            if (type == Integer.class || type == int.class) {
                return new BigDecimal(text).intValue();
            }
            if (type == Double.class || type == double.class) {
                return new BigDecimal(text).doubleValue();
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static Date parseDate(String text) {
        String pattern = text.length() > DATE.length() ? DATE_TIME : DATE;
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String entityField(Field field) {
        DynamicField mapping = field.getAnnotation(DynamicField.class);
        return mapping != null ? mapping.value() : field.getName().toLowerCase();
    }

    private static Class<?> listItemClass(Field field) {
        if (!List.class.isAssignableFrom(field.getType())) {
            return null;
        }
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class && isBeanClass((Class<?>) arg)) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    /** Whether list items of the class are beans (not JDK, JSON or map types). */
    private static boolean isBeanClass(Class<?> c) {
        return !c.isPrimitive() && !c.getName().startsWith("java.") && !c.getName().startsWith("com.alibaba.")
                && !Map.class.isAssignableFrom(c) && !DynamicObject.class.isAssignableFrom(c);
    }

    private static List<Field> fields(Class<?> beanClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static <T> T newBean(Class<T> beanClass) {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + beanClass.getName(), e);
        }
    }

    private static Object getField(Object bean, Field field) {
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object bean, Field field, Object value) {
        try {
            field.set(bean, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalStateException("cannot set " + field.getName(), e);
        }
    }

    /**
     * Copies the values of the source row onto the target, a new row made from it: plain fields, references
     * and entries, without the ids (see the 5-argument form), so saving the target adds a row.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, false, true, false);
    }

    /** Copies the source row onto the target; the id (and the entry rows' ids) only when copyPk. */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyPk) {
        copyDynamicObject(source, target, copyPk, true, copyPk);
    }

    /**
     * Copies the source row onto the target: plain fields and references always, the id when copyPk,
     * the entries when copyEntry (their rows replace the target's, with their ids when copyEntryPk,
     * sub-entries included). An entry is copied when the target's entity has it, or when the target's
     * entity shows no entries yet (a new entity); an entry the target's entity does not have while
     * having others is left out.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyPk, boolean copyEntry,
            boolean copyEntryPk) {
        if (source == null || target == null) {
            return;
        }
        for (Map.Entry<String, Object> e : new ArrayList<>(source.values().entrySet())) {
            String name = e.getKey();
            Object value = e.getValue();
            if ("id".equals(name)) {
                if (copyPk) {
                    target.set("id", value);
                }
            } else if (value instanceof DynamicObjectCollection) {
                if (copyEntry && acceptsEntry(target.getDataEntityType(), name)) {
                    DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                    targetRows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copyDynamicObject(row, targetRows.addNew(), copyEntryPk, true, copyEntryPk);
                    }
                }
            } else {
                target.set(name, value);
            }
        }
    }

    /**
     * Copies the source row's plain fields and references onto the plug-in's form model: when entryRow,
     * onto row {@code row} of the entry the fields belong to (an entry row copied to another row),
     * otherwise onto the header. The id, the entry sequence ("seq") and entries are left out.
     */
    public static void copyDynamicObject2View(DynamicObject source, kd.bos.form.plugin.AbstractFormPlugin plugin,
            boolean entryRow, int row) {
        if (source == null || plugin == null) {
            return;
        }
        kd.bos.entity.datamodel.IDataModel model = plugin.getView().getModel();
        for (Map.Entry<String, Object> e : new ArrayList<>(source.values().entrySet())) {
            String name = e.getKey();
            Object value = e.getValue();
            if ("id".equals(name) || "seq".equals(name) || value instanceof DynamicObjectCollection) {
                continue;
            }
            if (entryRow) {
                model.setValue(name, value, row);
            } else {
                model.setValue(name, value);
            }
        }
    }

    /** Copies the source row's id, plain fields and references onto the target, leaving its entries out. */
    public static void copyDynamicObjectWithOutItems(DynamicObject source, DynamicObject target) {
        copyDynamicObject(source, target, true, false, false);
    }

    private static boolean acceptsEntry(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property != null) {
            return property instanceof EntryProp;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                return false;
            }
        }
        return true;
    }

    /**
     * The row's values by field name for the page: a referenced row gives its id, an entry (when
     * containEntry) a list of such maps and is otherwise left out.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject row, boolean containEntry) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (row == null) {
            return map;
        }
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                if (containEntry) {
                    map.put(e.getKey(), dynamicObjects2ListMap((DynamicObjectCollection) value, true));
                }
            } else if (value instanceof DynamicObject) {
                map.put(e.getKey(), ((DynamicObject) value).getPkValue());
            } else if ("id".equals(e.getKey()) && value instanceof Long) {
                // long ids go out as text, so that a page keeps all their digits
                map.put(e.getKey(), String.valueOf(value));
            } else {
                map.put(e.getKey(), value);
            }
        }
        return map;
    }

    /** The rows as maps (see dynamicObjectToMap). */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObjectCollection rows, boolean containEntry) {
        List<Map<String, Object>> list = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                list.add(dynamicObjectToMap(row, containEntry));
            }
        }
        return list;
    }

    /** The rows as maps with their entries (see dynamicObjectToMap). */
    public static List<Map<String, Object>> dynamicObjectslist2ListMap(List<DynamicObject> rows) {
        List<Map<String, Object>> list = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                list.add(dynamicObjectToMap(row, true));
            }
        }
        return list;
    }

    /** The rows as maps (see dynamicObjectToMap). */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] rows, boolean containEntry) {
        List<Map<String, Object>> list = new ArrayList<>(rows == null ? 0 : rows.length);
        if (rows != null) {
            for (DynamicObject row : rows) {
                list.add(dynamicObjectToMap(row, containEntry));
            }
        }
        return list;
    }

    /**
     * Sets the JSON object's values on the row: arrays of objects become the rows of the entry of that
     * name (replacing the row's), other values are set as they are; a date field takes a date text or
     * epoch millis as a date. The id (of the row and of entry rows) is taken only when setPk.
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject row, boolean setPk) {
        if (json == null || row == null) {
            return;
        }
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            if ("id".equals(name) && !setPk) {
                continue;
            }
            if (value instanceof JSONArray && isArrayOfObjects((JSONArray) value)) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(name);
                rows.clear();
                for (Object item : (JSONArray) value) {
                    json2DynamicObjectContainItems((JSONObject) item, rows.addNew(), setPk);
                }
            } else if (value instanceof JSONObject) {
                continue;
            } else {
                row.set(name, toDateIfDateField(row, name, value));
            }
        }
    }

    private static boolean isArrayOfObjects(JSONArray array) {
        for (Object item : array) {
            if (!(item instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }

    private static Object toDateIfDateField(DynamicObject row, String name, Object value) {
        if (!(row.getDataEntityType().getProperty(name) instanceof DateTimeProp)) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return null;
            }
            Date date = parseDate(text);
            return date == null ? value : date;
        }
        return value;
    }

}
