// Stand-in for the alimei ORM's delete query: deletes the rows of one table that match a where
// clause with ? arguments; returns how many went (0 when the database is not open).
package com.alibaba.alimei.orm.query;

import android.database.sqlite.SQLiteDatabase;

import com.alibaba.alimei.orm.AlimeiOrm;
import com.alibaba.alimei.orm.TableEntry;

public final class Delete {
    public final String database;
    public final String table;
    private String where;
    private String[] args;

    public Delete(Class<? extends TableEntry> entryClass, String database, String table) {
        this.database = database;
        this.table = table;
    }

    public Delete where(String clause, Object[] values) {
        where = clause;
        args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return this;
    }

    public int execute() {
        SQLiteDatabase db = AlimeiOrm.database(database);
        return db == null ? 0 : db.delete(table, where, args);
    }
}
