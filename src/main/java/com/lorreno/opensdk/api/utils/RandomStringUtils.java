/*
 * Generates random alphanumeric strings and maps beans to and from JSON by reflection over their
 * public fields. toJson walks an object through toJsonValue, recursing into nested objects and
 * lists. fromJson creates an instance and sets each public, non-static, non-final field from the
 * key of the same name. convert coerces strings to numbers or booleans and arrays to typed lists,
 * and sends nested objects back through fromJson. A failure on one field is swallowed so the other
 * fields still map.
 */
package com.lorreno.opensdk.api.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Random strings, and the mapping between the public fields of the request and reply classes and
 * their JSON form.
 */
public class RandomStringUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomStringUtils() {
    }

    /**
     * Each character is drawn independently and uniformly from the 62 in CHARS using SecureRandom.
     * A length of 0 gives "", and a negative length throws from the StringBuilder constructor.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The public instance fields of obj as a JSON object; null fields are left out.
     */
    public static String toJson(Object obj) {
        // A null argument yields the text null.
        return String.valueOf(toJsonValue(obj));
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        // Strings, numbers and booleans pass through unchanged for JSONObject to quote or print.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        JSONObject jo = new JSONObject();
        // getFields includes public fields inherited from superclasses; static ones are skipped,
        // so class constants never appear.
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object fieldValue = field.get(value);
                if (fieldValue != null) {
                    jo.put(field.getName(), toJsonValue(fieldValue));
                }
            } catch (IllegalAccessException | JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    /**
     * A new instance of clazz whose public fields are taken by name from jo. A key that is absent,
     * null or of the wrong kind leaves the field's initial value. Null only when clazz cannot be
     * instantiated.
     */
    public static <T> T fromJson(JSONObject jo, Class<T> clazz) {
        T obj;
        try {
            // A no-argument constructor is required, and setAccessible lets a private one be used.
            // A non-static inner class has no such constructor, so the result is null.
            java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            obj = constructor.newInstance();
        } catch (Exception e) {
            return null;
        }
        // Null JSON gives a default instance rather than null.
        if (jo == null) {
            return obj;
        }
        for (Field field : clazz.getFields()) {
            // Final fields cannot be set, so they keep their initializer.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            Object raw = jo.opt(field.getName());
            if (raw == null || raw == JSONObject.NULL) {
                continue;
            }
            try {
                Object value = convert(raw, field.getType(), field.getGenericType());
                // A null from convert, such as "yes" for a boolean, leaves the field unchanged.
                if (value != null) {
                    field.set(obj, value);
                }
            } catch (Exception e) {
                // A value of the wrong kind keeps the initial value.
            }
        }
        return obj;
    }

    private static Object convert(Object raw, Class<?> type, Type genericType) {
        if (type == String.class) {
            // Any JSON value becomes text: 5 gives "5", and an object gives its JSON text.
            return raw.toString();
        }
        if (type == int.class || type == Integer.class) {
            // A JSON number is narrowed by intValue, so 3.9 becomes 3 and a value beyond int range
            // wraps. A string is trimmed and parsed, " 42 " giving 42, while a non-numeric or
            // out-of-range string throws and keeps the initial value.
            return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(raw.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString().trim());
        }
        if (type == double.class || type == Double.class) {
            return raw instanceof Number ? ((Number) raw).doubleValue() : Double.valueOf(raw.toString().trim());
        }
        if (type == float.class || type == Float.class) {
            return raw instanceof Number ? ((Number) raw).floatValue() : Float.valueOf(raw.toString().trim());
        }
        if (type == short.class || type == Short.class) {
            return raw instanceof Number ? ((Number) raw).shortValue() : Short.valueOf(raw.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            if (raw instanceof Boolean) {
                return raw;
            }
            String text = raw.toString().trim();
            // Case is ignored; any other text gives null, not false.
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE : ("false".equalsIgnoreCase(text) ? Boolean.FALSE : null);
        }
        if (List.class.isAssignableFrom(type)) {
            // A value that is not an array leaves the list field untouched.
            if (!(raw instanceof JSONArray)) {
                return null;
            }
            Class<?> itemType = Object.class;
            // Only a plain class argument sets the item type; List<List<X>> or a wildcard keeps
            // the raw JSON items.
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    itemType = (Class<?>) arg;
                }
            }
            JSONArray array = (JSONArray) raw;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item == null || item == JSONObject.NULL) {
                    list.add(null);
                } else if (itemType == Object.class) {
                    list.add(item);
                } else {
                    // One item that fails to convert throws out of the whole list, so the field
                    // keeps its initial list.
                    list.add(convert(item, itemType, itemType));
                }
            }
            return list;
        }
        // Any other field type needs a JSON object and maps through fromJson; char fields, array
        // fields and anything else give null.
        if (raw instanceof JSONObject) {
            return fromJson((JSONObject) raw, type);
        }
        return null;
    }
}
