/*
 * Caches, per class, the public instance fields marked with FieldIndex, together with each field's
 * order value and types. getAnnotatedFields returns the cached FieldList when present; otherwise
 * it scans the class's own declared fields, wraps the matches and stores them with putIfAbsent.
 */
package annotations;

import app.codec.FieldIndex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AnnotatedFieldCache {
    public static final ConcurrentHashMap<Class<?>, FieldList> CACHE;
    public static FieldList getAnnotatedFields(final Class<?> clazz) {
        FieldList list = AnnotatedFieldCache.CACHE.get(clazz);
        if (list != null) {
            return list;
        }
        // getDeclaredFields excludes inherited fields, so superclass fields never appear; matches
        // keep reflection order and are not sorted by order.
        final Field[] declaredFields = clazz.getDeclaredFields();
        final ArrayList matches = new ArrayList();
        for (final Field field : declaredFields) {
            if (field.isAnnotationPresent(FieldIndex.class)) {
                final int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
                    final AnnotatedField annotatedField = new AnnotatedField();
                    annotatedField.field = field;
                    annotatedField.order = field.getAnnotation(FieldIndex.class).value();
                    annotatedField.type = field.getType();
                    annotatedField.genericType = field.getGenericType();
                    matches.add(annotatedField);
                }
            }
        }
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int methodCount = declaredMethods.length, i = 0; i < methodCount; ++i) {
            if ("decode".equals(declaredMethods[i].getName())) {
                break;
            }
        }
        list = new FieldList(matches);
        // When two threads build at once, the first stored list stays cached, but each caller
        // returns the list it built itself.
        AnnotatedFieldCache.CACHE.putIfAbsent(clazz, list);
        return list;
    }
    static {
        CACHE = new ConcurrentHashMap<Class<?>, FieldList>();
    }
    public static final class FieldList
    {
        public final List<AnnotatedField> fields;
        /**
         * Stores the given list as is, without copying it.
         */
        public FieldList(final ArrayList fields) {
            super();
            this.fields = fields;
        }
    }
}
