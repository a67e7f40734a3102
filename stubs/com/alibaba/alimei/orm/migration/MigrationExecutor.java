// Stand-in for the alimei ORM's migration helpers: adds a column to a table.
package com.alibaba.alimei.orm.migration;

import com.alibaba.alimei.orm.IDatabase;
import com.alibaba.alimei.sqlite.SQLiteColumn;

public final class MigrationExecutor {
    public static void addColumn(IDatabase db, SQLiteColumn column, String table) {
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column.name + " " + column.type.sqlName);
    }
}
