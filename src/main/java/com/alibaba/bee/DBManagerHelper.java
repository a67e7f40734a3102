/*
 * Ties DBManager's shared instance to a single database. A subclass supplies getDatabaseName, and
 * most methods call it on every use and forward to DBManager.getInstance() with that name. The
 * three transaction methods instead take the database name as an argument. All calls depend on
 * DBManager.init having already run, and the debug checks and failure reporting come from
 * DBManager.
 */
package com.alibaba.bee;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.bee.impl.table.TableEntry;

/**
 * database helper class
 */
public abstract class DBManagerHelper {
    public abstract String getDatabaseName();

    /**
     * Uses the databaseName argument rather than getDatabaseName, so a transaction may target a
     * different database than the helper's other methods. It must be paired with endTransaction on
     * the same name.
     */
    public void beginTransaction(String databaseName) {
        DBManager.getInstance().beginTransaction(databaseName);
    }

    public void endTransaction(String databaseName) {
        DBManager.getInstance().endTransaction(databaseName);
    }

    public void setTransactionSuccessful(String databaseName) {
        DBManager.getInstance().setTransactionSuccessful(databaseName);
    }

    /**
     * getDatabaseName is called again each time, so a changed name applies from the next call on.
     */
    public long getSqliteHandler() {
        return DBManager.getInstance().getSqliteHandler(getDatabaseName());
    }

    public String getPath() {
        return DBManager.getInstance().getPath(getDatabaseName());
    }

    public SQLiteStatement compileStatement(Class<? extends TableEntry> entityClass, String sql) {
        return DBManager.getInstance().compileStatement(getDatabaseName(), entityClass, sql);
    }

    public long insert(Class<? extends TableEntry> entityClass, String table, ContentValues contentValues) {
        return DBManager.getInstance().insert(getDatabaseName(), entityClass, table, contentValues);
    }

    public int update(Class<? extends TableEntry> entityClass, String table, ContentValues values, String selection, String[] selArgs) {
        return DBManager.getInstance().update(getDatabaseName(), entityClass, table, values, selection, selArgs);
    }

    public int delete(Class<? extends TableEntry> entityClass, String table, String selection, String[] selectionArgs) {
        return DBManager.getInstance().delete(getDatabaseName(), entityClass, table, selection, selectionArgs);
    }

    public void execRaw(String execsql) {
        DBManager.getInstance().execRaw(getDatabaseName(), execsql);
    }

    public void execRaw(String sql, Object[] bindArgs) {
        DBManager.getInstance().execRaw(getDatabaseName(), sql, bindArgs);
    }

    /**
     * Calls the full query overload with distinct set to false and with null groupBy and having,
     * so results are neither deduplicated nor grouped.
     */
    public Cursor query(Class<? extends TableEntry> entityClass, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return DBManager.getInstance().query(getDatabaseName(), entityClass, false, table, projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    public Cursor query(Class<? extends TableEntry> entityClass, boolean distinct, String table, String[] projection, String selection, String[] selectionArgs,
                           String groupBy, String having, String sortOrder, String limit) {
        return DBManager.getInstance().query(getDatabaseName(), entityClass, distinct, table, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public Cursor queryRaw(Class<? extends TableEntry> entityClass, String sql, String[] selectionArgs) {
        return DBManager.getInstance().queryRaw(getDatabaseName(), entityClass, sql, selectionArgs);
    }

    /**
     * The runnable's work runs inside a transaction on this helper's database, and the boolean
     * result comes from the adapter.
     */
    public boolean execInTransaction(Runnable runnable, SQLiteTransactionListener listener) {
        return DBManager.getInstance().execInTransaction(getDatabaseName(), runnable, listener);
    }

    public long replace(Class<? extends TableEntry> entityClass, String table, ContentValues contentValues) {
        return DBManager.getInstance().replace(getDatabaseName(), entityClass, table, contentValues);
    }
}
