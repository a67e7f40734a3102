/*
 * Gathers every DBColumn field of a class and its superclasses, orders them with id columns first
 * and then by ascending sort, and keeps a name array in the same order.
 */
package com.alibaba.bee.impl.table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The table name and the sorted columns that an entry class declares with its annotations. */
public class TableInfo<T extends TableEntry> {
    private final String mTableName;
    private final ColumnType[] mColumnTypes;
    private final String[] mColumnNames;

    public TableInfo(Class<T> clazz, String tableName) {
        mTableName = tableName;
        List<ColumnType> columns = new ArrayList<>();
        // Walking superclasses is what picks up inherited columns such as BaseTableEntry's _id.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                DBColumn column = field.getAnnotation(DBColumn.class);
                if (column != null) {
                    columns.add(new ColumnType(field, column));
                }
            }
        }
        // Collections.sort is stable, so columns with equal sort keep the order they were found
        // in: subclass fields before superclass fields. Example: a(sort 2), b(sort 1), _id(id)
        // sorts to _id, b, a.
        Collections.sort(columns, new Comparator<ColumnType>() {
            @Override
            public int compare(ColumnType lhs, ColumnType rhs) {
                if (lhs.id != rhs.id) {
                    return lhs.id ? -1 : 1;
                }
                return Integer.compare(lhs.sort, rhs.sort);
            }
        });
        mColumnTypes = columns.toArray(new ColumnType[0]);
        mColumnNames = new String[mColumnTypes.length];
        // Index i of the names matches index i of the column types.
        for (int i = 0; i < mColumnTypes.length; i++) {
            mColumnNames[i] = mColumnTypes[i].name;
        }
    }

    public String getTableName() {
        return mTableName;
    }

    public ColumnType[] getColumnTypes() {
        return mColumnTypes;
    }

    public String[] getColumnNames() {
        return mColumnNames;
    }
}
