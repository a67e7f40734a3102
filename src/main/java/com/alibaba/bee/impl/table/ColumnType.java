/*
 * Holds one annotated field's column settings, copied from its DBColumn, and the converter that
 * binds that field's value.
 */
package com.alibaba.bee.impl.table;

import java.lang.reflect.Field;

public class ColumnType {
    public final String name;
    public final int sort;
    public final boolean id;
    public final boolean nullable;
    public final String defaultValue;
    public final String[] indexName;
    public final String[] uniqueIndexName;
    public final FieldConverter fieldConverter;

    public ColumnType(Field field, DBColumn column) {
        // Lets the converter read private fields through Field.get without an
        // IllegalAccessException.
        field.setAccessible(true);
        name = column.name();
        sort = column.sort();
        id = column.id();
        nullable = column.nullable();
        defaultValue = null;
        indexName = column.indexName();
        uniqueIndexName = column.uniqueIndexName();
        fieldConverter = new FieldConverter(field);
    }
}
