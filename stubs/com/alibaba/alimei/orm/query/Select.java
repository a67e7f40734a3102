// Stand-in for the alimei ORM's select query: the rows of one table whose columns equal the given
// values (columnAnd), read back as row objects; an empty list when the database is not open.
package com.alibaba.alimei.orm.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.alimei.orm.AlimeiOrm;
import com.alibaba.alimei.orm.TableEntry;

import java.util.ArrayList;
import java.util.List;

public final class Select {
    public final Class<? extends TableEntry> entryClass;
    public final String database;
    public final String table;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    public Select(Class<? extends TableEntry> entryClass, String database, String table) {
        this.entryClass = entryClass;
        this.database = database;
        this.table = table;
    }

    public Select columnAnd(String column, Object value) {
        where.append(where.length() == 0 ? "" : " AND ").append(column).append("=?");
        args.add(String.valueOf(value));
        return this;
    }

    public List execute() {
        List<TableEntry> rows = new ArrayList<>();
        SQLiteDatabase db = AlimeiOrm.database(database);
        if (db == null) {
            return rows;
        }
        try (Cursor cursor = db.query(table, null, where.length() == 0 ? null : where.toString(),
                args.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(TableEntry.read(entryClass, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
