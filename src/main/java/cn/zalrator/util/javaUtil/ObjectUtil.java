/*
 * Reads and writes object fields by reflection and lists a class's fields that carry a given
 * annotation. getAttributeValue and setAttribute share the private getField lookup, which searches
 * the class and then each superclass and makes the found field accessible. Any reflection failure,
 * including a missing field, is rethrown wrapped in a RuntimeException.
 */
package cn.zalrator.util.javaUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @ClassName: ObjectUtil
 * @Description: 反射读写对象属性
 */
public class ObjectUtil {

    /**
     * @Description: 读取对象(含父类)声明的属性值，不论可见性
     */
    @SuppressWarnings("unchecked")
    public static <T> T getAttributeValue(Object obj, String field) {
        try {
            // The cast is unchecked, so a wrong target type only fails with ClassCastException
            // where the caller uses the result.
            return (T) getField(obj.getClass(), field).get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @Description: 设置属性值，文本按属性类型转换(String、Integer、Long、Double、Boolean及其基本类型)，整数经BigDecimal转换，"34.0"得34
     */
    public static void setAttribute(Object obj, String field, Object value) {
        try {
            Field f = getField(obj.getClass(), field);
            Class<?> type = f.getType();
            // Only String values for non-String fields are converted; other values go straight to
            // Field.set, which throws for an incompatible type, and text for an unlisted type
            // falls through unconverted.
            if (value instanceof String && type != String.class) {
                String text = ((String) value).trim();
                if (type == Integer.class || type == int.class) {
                    // intValue drops the fraction, so "34.9" gives 34, and out-of-range numbers
                    // wrap to their low-order bits instead of failing.
                    value = new BigDecimal(text).intValue();
                } else if (type == Long.class || type == long.class) {
                    value = new BigDecimal(text).longValue();
                } else if (type == Double.class || type == double.class) {
                    value = Double.valueOf(text);
                } else if (type == Boolean.class || type == boolean.class) {
                    // Boolean.valueOf gives true only for "true" in any case; other text such as
                    // "1" gives false.
                    value = Boolean.valueOf(text);
                }
            }
            f.set(obj, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @Description: 带有该注解的属性名与注解，按声明顺序
     */
    public static <A extends Annotation> Map<String, A> getFieldAnnotation(Class<?> clazz, Class<A> annotation) {
        Map<String, A> result = new LinkedHashMap<>();
        // getDeclaredFields covers only this class, not its superclasses, unlike the lookup in
        // getField.
        for (Field f : clazz.getDeclaredFields()) {
            A a = f.getAnnotation(annotation);
            if (a != null) {
                result.put(f.getName(), a);
            }
        }
        return result;
    }

    private static Field getField(Class<?> clazz, String field) throws NoSuchFieldException {
        // Walks up to Object; the first class declaring the name wins, so a subclass field hides a
        // same-named superclass field.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        throw new NoSuchFieldException(field);
    }
}
