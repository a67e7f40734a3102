// Stand-in for the alimei ORM's database handle handed to migrations: runs SQL on one SQLite file.
package com.alibaba.alimei.orm;

import android.database.sqlite.SQLiteDatabase;

public final class IDatabase {
    public final SQLiteDatabase db;

    public IDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }
}
