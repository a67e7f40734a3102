/*
 * Picks a column type once from a field's Java type, then on each bind reads that field's current
 * value and writes it into one statement slot.
 */
package com.alibaba.bee.impl.table;

import com.alibaba.bee.SQLiteStatement;

import java.lang.reflect.Field;

/** Moves one field's value between an entry and a statement, by the field's Java type. */
public class FieldConverter {
    private final Field mField;
    private final DataType mDataType;

    public FieldConverter(Field field) {
        mField = field;
        // Any type not matched below becomes INTEGER, for example int, long, boolean or Long.
        Class<?> type = field.getType();
        if (type == String.class) {
            mDataType = DataType.TEXT;
        } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            mDataType = DataType.REAL;
        } else if (type == byte[].class) {
            mDataType = DataType.BLOB;
        } else {
            mDataType = DataType.INTEGER;
        }
    }

    public DataType getDataType() {
        return mDataType;
    }

    public void bind(Object entry, SQLiteStatement statement, int index) throws IllegalAccessException {
        Object value = mField.get(entry);
        // A null field binds SQL NULL whatever its column type.
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (mDataType == DataType.INTEGER) {
            // An int field holding 7 arrives boxed as Integer and binds as 7L.
            statement.bindLong(index, ((Number) value).longValue());
        } else if (mDataType == DataType.REAL) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (mDataType == DataType.BLOB) {
            statement.bindBlob(index, (byte[]) value);
        } else {
            // Reached only for TEXT columns, that is String fields, so toString returns the string
            // itself.
            statement.bindString(index, value.toString());
        }
    }
}
