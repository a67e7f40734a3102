package com.alibaba.bee.impl.table;

import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

/** An entry with the auto-increment _id column, bound to insert and replace statements. */
public abstract class BaseTableEntry implements TableEntry {
    @DBColumn(name = "_id", id = true)
    public long _id;

    /** Binds every column but _id, in column order, as the insert and replace statements list them. */
    public void bindArgs(SQLiteStatement statement) {
        int index = 1;
        for (ColumnType column : DatabaseUtils.getTableInfo(getClass()).getColumnTypes()) {
            if (column.id) {
                continue;
            }
            try {
                column.fieldConverter.bind(this, statement, index++);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
