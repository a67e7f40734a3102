// Stand-in for the alimei ORM's row base class: the @Column fields of a @Table class map to one row;
// save inserts it. Rows are read back into fresh instances (public no-argument constructor).
package com.alibaba.alimei.orm;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class TableEntry {

    /** Inserts this row; returns its row id, or -1 when its database is not open. */
    public long save() {
        Table table = getClass().getAnnotation(Table.class);
        android.database.sqlite.SQLiteDatabase db = AlimeiOrm.database(table.database());
        if (db == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getAnnotation(Column.class).value();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return db.insert(table.name(), null, values);
    }

    public static List<Field> columns(Class<?> entryClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entryClass.getFields()) {
            if (field.getAnnotation(Column.class) != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static <T> T read(Class<T> entryClass, Cursor cursor) throws ReflectiveOperationException {
        T entry = entryClass.getConstructor().newInstance();
        for (Field field : columns(entryClass)) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).value());
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == long.class || type == Long.class) {
                field.set(entry, cursor.getLong(index));
            } else if (type == int.class || type == Integer.class) {
                field.set(entry, cursor.getInt(index));
            } else {
                field.set(entry, cursor.getString(index));
            }
        }
        return entry;
    }
}
