// Replacement for the base-data module's bean utility: a row's plain values into a bean.
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.dto.DynamicField;

public class BeanUtil {
    /**
     * A new bean of the class with the row's plain values: each non-static bean field takes the row
     * field of its {@link DynamicField} name, else of its lower-cased name; entries and nested beans are
     * left out. Values are converted to the field's type (text, decimal, whole numbers, boolean, date;
     * a referenced row gives its id). A null row gives null.
     */
    public static <T> T dynamicObject2SimpleBean(DynamicObject row, Class<T> beanClass) {
        if (row == null) {
            return null;
        }
        T bean;
        try {
            bean = beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + beanClass.getName(), e);
        }
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                DynamicField mapping = field.getAnnotation(DynamicField.class);
                String name = mapping != null ? mapping.value() : field.getName().toLowerCase();
                if (!row.containsProperty(name)) {
                    continue;
                }
                Object value = convert(row.get(name), field.getType());
                if (value != null) {
                    field.setAccessible(true);
                    try {
                        field.set(bean, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return bean;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
            if (value == null) {
                return null;
            }
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            return value.toString();
        }
        String text = value.toString().trim();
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
}
