/*
 * Turns loosely typed decoded values (maps keyed by integer field order, arrays, numbers and byte
 * arrays) into the Java types a target declares. convertGeneric handles a declared List or Map
 * type. convertValue handles a plain class and recurses into arrays and Decodable objects, and
 * convertList turns an array into an ArrayList element by element. Decodable targets are filled
 * from AnnotatedFieldCache's field list, with each converted value passed to decode under its
 * order number.
 */
package app.codec;

import annotations.AnnotatedField;
import annotations.AnnotatedFieldCache;

import com.selrovel.idl.msgpacklite.MessageException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ObjectConverter {
    /**
     * Type arguments must be plain classes: a parameterized argument such as List<List<X>> fails
     * its cast to Class, and raw types other than List or Map end in the nest-generic exception.
     */
    public static Object convertGeneric(Type type, Serializable serializable) throws Exception {
        if (type instanceof Class) {
            return convertValue((Class) type, serializable);
        }
        if (!(type instanceof ParameterizedType)) {
            throw new MessageException("type forbbinden :" + type);
        }
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type rawType = parameterizedType.getRawType();
        if (rawType instanceof Class) {
            if (((Class) rawType) == List.class) {
                return convertList((Class) parameterizedType.getActualTypeArguments()[0], serializable);
            }
            if (((Class) rawType) == Map.class) {
                // Entries are rebuilt into a new HashMap with keys and values converted
                // separately; the source must be a Map, or the cast fails.
                Class keyType = (Class) parameterizedType.getActualTypeArguments()[0];
                Class valueType = (Class) parameterizedType.getActualTypeArguments()[1];
                HashMap hashMap = new HashMap();
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) serializable).entrySet()) {
                    hashMap.put(convertValue(keyType, entry.getKey()), convertValue(valueType, entry.getValue()));
                }
                return hashMap;
            }
        }
        throw new MessageException("type can not be nest generic type");
    }

    public static Object convertValue(Class<?> cls, Object value) throws Exception {
        if (value == null) {
            return null;
        }
        int i = 0;
        if (cls.isArray()) {
            // primitive arrays are passed through unchanged
            if (!cls.getComponentType().isPrimitive() || !value.getClass().isArray() || !value.getClass().getComponentType().isPrimitive()) {
                Class<?> componentType = cls.getComponentType();
                if (value.getClass().isArray()) {
                    int length = Array.getLength(value);
                    // Builds a new array of the target component type; e.g. an Object[] holding
                    // Long 5 for an Integer[] target yields Integer[]{5}.
                    Object array = Array.newInstance(componentType, length);
                    while (i < length) {
                        Array.set(array, i, convertValue(componentType, Array.get(value, i)));
                        i++;
                    }
                    return array;
                }
                throw new MessageException("object not Array " + value.getClass() + ", need:" + componentType);
            }
        } else if (Decodable.class.isAssignableFrom(cls)) {
            if (value instanceof Map) {
                // Needs an accessible no-argument constructor; the map's keys are each field's
                // order number as an Integer.
                Decodable decodable = (Decodable) cls.newInstance();
                AnnotatedFieldCache.FieldList annotatedFields = AnnotatedFieldCache.getAnnotatedFields(cls);
                Map map = (Map) value;
                for (AnnotatedField annotatedField : annotatedFields.fields) {
                    // Missing or null entries are skipped, so decode is never called for them and
                    // those fields keep whatever the constructor set.
                    Object fieldValue = map.get(Integer.valueOf(annotatedField.order));
                    if (fieldValue != null) {
                        // A Map-typed field whose value is not a Map falls to the final else,
                        // where convertValue rejects it with the List/Map check.
                        if (annotatedField.type == Map.class && (fieldValue instanceof Map)) {
                            ParameterizedType parameterizedType = (ParameterizedType) annotatedField.genericType;
                            Class keyType = (Class) parameterizedType.getActualTypeArguments()[0];
                            Class valueType = (Class) parameterizedType.getActualTypeArguments()[1];
                            HashMap hashMap = new HashMap();
                            for (Map.Entry entry : (Set<Map.Entry>) ((Map) fieldValue).entrySet()) {
                                hashMap.put(convertValue(keyType, entry.getKey()), convertValue(valueType, entry.getValue()));
                            }
                            fieldValue = hashMap;
                        } else if (annotatedField.type == List.class) {
                            fieldValue = convertList((Class) ((ParameterizedType) annotatedField.genericType).getActualTypeArguments()[0], fieldValue);
                        } else {
                            fieldValue = convertValue(annotatedField.type, fieldValue);
                        }
                        // A failing decode is printed and skipped, so one bad field does not stop
                        // the others from being set.
                        try {
                            decodable.decode(annotatedField.order, fieldValue);
                        } catch (Exception e) {
                            System.out.println("set feild fail:" + e.getMessage());
                        }
                    }
                }
                return decodable;
            }
            throw new MessageException("object not Map " + value.getClass() + ", need:" + cls);
        } else if (cls == String.class) {
            // Byte arrays decode as UTF-8; any other value for a String target passes through
            // unchanged.
            if (value instanceof byte[]) {
                return new String((byte[]) value, "UTF-8");
            }
        } else if (cls == List.class || cls == Map.class) {
            // Bare List or Map targets carry no element types, so they are accepted only through
            // convertGeneric or a field's generic type.
            throw new MessageException("object can not be nest list & map:" + cls);
        }
        // Numbers are converted only when their class differs from the target; narrowing
        // truncates, e.g. Long 3000000000 to int gives -1294967296.
        if (value.getClass() != cls && (value instanceof Number)) {
            Number number = (Number) value;
            if (cls == Integer.class || cls == int.class) {
                return Integer.valueOf(number.intValue());
            }
            if (cls == Long.class || cls == long.class) {
                return Long.valueOf(number.longValue());
            }
            if (cls == Short.class || cls == short.class) {
                return Short.valueOf(number.shortValue());
            }
            if (cls == Float.class || cls == float.class) {
                return Float.valueOf(number.floatValue());
            }
            if (cls == Double.class || cls == double.class) {
                return Double.valueOf(number.doubleValue());
            }
            if (cls == Byte.class || cls == byte.class) {
                return Byte.valueOf(number.byteValue());
            }
            if (cls == Date.class) {
                // The number is read as milliseconds since the epoch.
                return new Date(number.longValue());
            }
            if (cls.isEnum()) {
                // The enum must declare a public static get(int); otherwise getMethod throws
                // NoSuchMethodException.
                return cls.getMethod("get", Integer.TYPE).invoke(null, Integer.valueOf(number.intValue()));
            }
        }
        // Combinations that match nothing above, such as a Boolean for an Integer target, are
        // returned unchanged with no type check.
        return value;
    }

    /**
     * Accepts only Java arrays, object or primitive; a null source gives null rather than an empty
     * list.
     */
    public static ArrayList convertList(Class cls, Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            ArrayList arrayList = new ArrayList();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                arrayList.add(convertValue(cls, Array.get(value, i)));
            }
            return arrayList;
        }
        throw new MessageException("object not Array " + value.getClass() + ", need:" + cls);
    }
}
