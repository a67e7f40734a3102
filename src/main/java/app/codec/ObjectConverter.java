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
                return convertList((Class) parameterizedType.getActualTypeArguments()[0], (Object) serializable);
            }
            if (((Class) rawType) == Map.class) {
                // Entries are rebuilt into a new HashMap with keys and values converted
                // separately; the source must be a Map, or the cast fails.
                Class cls = (Class) parameterizedType.getActualTypeArguments()[0];
                Class cls2 = (Class) parameterizedType.getActualTypeArguments()[1];
                HashMap hashMap = new HashMap();
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) serializable).entrySet()) {
                    hashMap.put(convertValue(cls, entry.getKey()), convertValue(cls2, entry.getValue()));
                }
                return hashMap;
            }
        }
        throw new MessageException("type can not be nest generic type");
    }

    public static Object convertValue(Class<?> cls, Object obj) throws Exception {
        if (obj == null) {
            return null;
        }
        int i = 0;
        if (cls.isArray()) {
            // primitive arrays are passed through unchanged
            if (!cls.getComponentType().isPrimitive() || !obj.getClass().isArray() || !obj.getClass().getComponentType().isPrimitive()) {
                Class<?> componentType = cls.getComponentType();
                if (obj.getClass().isArray()) {
                    int length = Array.getLength(obj);
                    // Builds a new array of the target component type; e.g. an Object[] holding
                    // Long 5 for an Integer[] target yields Integer[]{5}.
                    Object newInstance = Array.newInstance(componentType, length);
                    while (i < length) {
                        Array.set(newInstance, i, convertValue(componentType, Array.get(obj, i)));
                        i++;
                    }
                    return newInstance;
                }
                throw new MessageException("object not Array " + obj.getClass() + ", need:" + componentType);
            }
        } else if (Decodable.class.isAssignableFrom(cls)) {
            if (obj instanceof Map) {
                // Needs an accessible no-argument constructor; the map's keys are each field's
                // order number as an Integer.
                Decodable decodable = (Decodable) cls.newInstance();
                AnnotatedFieldCache.FieldList annotatedFields = AnnotatedFieldCache.getAnnotatedFields(cls);
                Map map = (Map) obj;
                for (AnnotatedField annotatedField : annotatedFields.fields) {
                    // Missing or null entries are skipped, so decode is never called for them and
                    // those fields keep whatever the constructor set.
                    Object obj2 = map.get(Integer.valueOf(annotatedField.order));
                    if (obj2 != null) {
                        // A Map-typed field whose value is not a Map falls to the final else,
                        // where convertValue rejects it with the List/Map check.
                        if (annotatedField.type == Map.class && (obj2 instanceof Map)) {
                            ParameterizedType parameterizedType = (ParameterizedType) annotatedField.genericType;
                            Class cls2 = (Class) parameterizedType.getActualTypeArguments()[0];
                            Class cls3 = (Class) parameterizedType.getActualTypeArguments()[1];
                            HashMap hashMap = new HashMap();
                            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj2).entrySet()) {
                                hashMap.put(convertValue(cls2, entry.getKey()), convertValue(cls3, entry.getValue()));
                            }
                            obj2 = hashMap;
                        } else if (annotatedField.type == List.class) {
                            obj2 = convertList((Class) ((ParameterizedType) annotatedField.genericType).getActualTypeArguments()[0], obj2);
                        } else {
                            obj2 = convertValue(annotatedField.type, obj2);
                        }
                        // A failing decode is printed and skipped, so one bad field does not stop
                        // the others from being set.
                        try {
                            decodable.decode(annotatedField.order, obj2);
                        } catch (Exception e) {
                            System.out.println("set feild fail:" + e.getMessage());
                        }
                    }
                }
                return decodable;
            }
            throw new MessageException("object not Map " + obj.getClass() + ", need:" + cls);
        } else if (cls == String.class) {
            // Byte arrays decode as UTF-8; any other value for a String target passes through
            // unchanged.
            if (obj instanceof byte[]) {
                return new String((byte[]) obj, "UTF-8");
            }
        } else if (cls == List.class || cls == Map.class) {
            // Bare List or Map targets carry no element types, so they are accepted only through
            // convertGeneric or a field's generic type.
            throw new MessageException("object can not be nest list & map:" + cls);
        }
        // Numbers are converted only when their class differs from the target; narrowing
        // truncates, e.g. Long 3000000000 to int gives -1294967296.
        if (obj.getClass() != cls && (obj instanceof Number)) {
            Number number = (Number) obj;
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
        return obj;
    }

    /**
     * Accepts only Java arrays, object or primitive; a null source gives null rather than an empty
     * list.
     */
    public static ArrayList convertList(Class cls, Object obj) throws Exception {
        if (obj == null) {
            return null;
        }
        if (obj.getClass().isArray()) {
            ArrayList arrayList = new ArrayList();
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                arrayList.add(convertValue(cls, Array.get(obj, i)));
            }
            return arrayList;
        }
        throw new MessageException("object not Array " + obj.getClass() + ", need:" + cls);
    }
}
