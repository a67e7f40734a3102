/*
 * Holds one reflected field with its FieldIndex order and its raw and generic types.
 */
package annotations;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

public final class AnnotatedField {
    public Field field;
    public int order;
    public Class<?> type;
    public Type genericType;
    public AnnotatedField() {
    }
}
