/*
 * Routes database work by name: each name gets one BaseDBHelper on first use, and each read or
 * write given an entry class first asks DBChecker to create or alter that table. Writes run
 * between onBeforeProcess and onAfterProcess, so data listeners registered under a table name hear
 * of inserts, updates, deletes and raw statements after they succeed. The listener lists are
 * static and shared by every adapter, while the helpers and the checker belong to one instance.
 * The encryption calls do nothing, and the handle, password and write-task calls return fixed
 * values.
 */
package com.alibaba.bee.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.bee.CipherGenerator;
import com.alibaba.bee.DBStatusListener;
import com.alibaba.bee.DBTableListener;
import com.alibaba.bee.DBTransactionListener;
import com.alibaba.bee.DataManipulationListener;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.bee.SQLiteTransactionListener;
import com.alibaba.bee.impl.table.TableEntry;
import com.alibaba.sqlcrypto.sqlite.DatabaseTask;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens each named database on first use (plain SQLite; the encrypted SQLite SDK is not in the
 * build) and makes sure a table described by an entry class exists with all its columns before
 * it is read or written. Listeners hear table, status and data changes.
 */
public class DBAdapter {
    /**
     * Static, so listeners added through any adapter hear events from every adapter; copy-on-write
     * lists let callbacks run while other threads add or remove, and they keep duplicates, so a
     * listener added twice is called twice.
     */
    private static final List<DBTableListener> sTableListeners = new CopyOnWriteArrayList<>();
    private static final List<DBStatusListener> sStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by table name, the tag given to addDataManipulationListener; onAfterProcess looks up
     * the table passed with or parsed from each write.
     */
    private static final Map<String, List<DataManipulationListener>> sDataListeners = new ConcurrentHashMap<>();

    private final Context mContext;
    /**
     * One helper per database name, created by db() and removed by close().
     */
    private final Map<String, BaseDBHelper> mHelpers = new ConcurrentHashMap<>();
    /**
     * Table checks and drop tracking for this adapter all go through this one checker.
     */
    private final DBChecker mChecker = new DBChecker(this);

    public DBAdapter(Context context) {
        // The application context is kept when there is one, so the adapter does not hold on to an
        // Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Status events are static, so callers without an adapter can announce them; each listener is
     * called in turn on the caller's thread.
     */
    public static void onOpen(String dbName) {
        for (DBStatusListener listener : sStatusListeners) {
            listener.onOpen(dbName);
        }
    }

    public static void onClose(String dbName) {
        for (DBStatusListener listener : sStatusListeners) {
            listener.onClose(dbName);
        }
    }

    public static void onCorruption(String dbName) {
        for (DBStatusListener listener : sStatusListeners) {
            listener.onCorruption(dbName);
        }
    }

    public static void onDelete(String dbName) {
        for (DBStatusListener listener : sStatusListeners) {
            listener.onDelete(dbName);
        }
    }

    /**
     * Hook run before each write; it does nothing, but every write path calls it first.
     */
    public static void onBeforeProcess(String dbName, String tableName, int statementType) {
    }

    /** Tells the data listeners registered under the table's name of a finished write. */
    public static void onAfterProcess(String dbName, String tableName, int statementType) {
        // Selects, and statements whose table could not be named, notify nobody. Example: an
        // insert into "msg" reaches every listener added under tag "msg" and none added under
        // other tags.
        if (tableName == null || statementType == DatabaseUtils.STATEMENT_SELECT) {
            return;
        }
        List<DataManipulationListener> listeners = sDataListeners.get(tableName);
        if (listeners != null) {
            for (DataManipulationListener listener : listeners) {
                listener.onDataChanged(dbName, tableName, statementType);
            }
        }
    }

    /**
     * Table events are instance methods but go to the static list, so listeners added through any
     * adapter hear them.
     */
    public void onCreate(String dbName, String tableName) {
        for (DBTableListener listener : sTableListeners) {
            listener.onCreate(dbName, tableName);
        }
    }

    public void onAlter(String dbName, String tableName) {
        for (DBTableListener listener : sTableListeners) {
            listener.onAlter(dbName, tableName);
        }
    }

    public void onDrop(String dbName, String tableName) {
        for (DBTableListener listener : sTableListeners) {
            listener.onDrop(dbName, tableName);
        }
    }

    private SQLiteDatabase db(String dbName) {
        // Double-checked creation: the lock-free get serves the common case, and the second get
        // under the lock stops two threads from each creating a helper for the same name. The
        // database itself comes from helper.getDatabase() on every call.
        BaseDBHelper helper = mHelpers.get(dbName);
        if (helper == null) {
            synchronized (mHelpers) {
                helper = mHelpers.get(dbName);
                if (helper == null) {
                    helper = new BaseDBHelper(mContext, dbName);
                    mHelpers.put(dbName, helper);
                }
            }
        }
        return helper.getDatabase();
    }

    private void check(String dbName, Class<? extends TableEntry> entityClass, String table) {
        // A null entry class skips the check, so SQL without a class touches no schema; an empty
        // table name falls back to the entry class's own table name.
        if (entityClass != null) {
            mChecker.checkAndAlterTable(dbName, entityClass,
                    TextUtils.isEmpty(table) ? DatabaseUtils.getTableInfo(entityClass).getTableName() : table);
        }
    }

    public void enableTrigger(String dbName, boolean enable) {
        // recursive_triggers lets a trigger fire other triggers, itself included; the setting
        // applies to this database's connection.
        db(dbName).execSQL("PRAGMA recursive_triggers = " + (enable ? "ON" : "OFF"));
    }

    /**
     * These transaction calls go straight to the platform database: begin and end must be paired
     * on one thread, and setTransactionSuccessful must come before end for the work to commit.
     */
    public void beginTransaction(String dbName) {
        db(dbName).beginTransaction();
    }

    public void beginTransaction(String dbName, DBTransactionListener listener) {
        // A null listener falls back to a plain transaction.
        if (listener == null) {
            db(dbName).beginTransaction();
        } else {
            db(dbName).beginTransactionWithListener(listener);
        }
    }

    public void setTransactionSuccessful(String dbName) {
        db(dbName).setTransactionSuccessful();
    }

    public void endTransaction(String dbName) {
        db(dbName).endTransaction();
    }

    /** Runs runnable in one transaction; false when it threw and the transaction rolled back. */
    public boolean execInTransaction(String dbName, Runnable runnable, SQLiteTransactionListener listener) {
        SQLiteDatabase db = db(dbName);
        if (listener == null) {
            db.beginTransaction();
        } else {
            db.beginTransactionWithListener(listener);
        }
        // Only a RuntimeException is caught: the transaction is then left unmarked, so
        // endTransaction in finally rolls it back. An Error still propagates, after the same
        // rollback.
        try {
            runnable.run();
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public void execRaw(String dbName, String rawSql) {
        // An empty array is passed because execSQL with arguments rejects a null array.
        execRaw(dbName, rawSql, new Object[0]);
    }

    public void execRaw(String dbName, String rawSql, boolean withoutLock) {
        execRaw(dbName, rawSql);
    }

    public void execRaw(String dbName, String rawSql, Object[] bindArgs) {
        // Table and statement type are parsed from the SQL, so raw writes notify data listeners
        // the same way insert and update do.
        String table = DatabaseUtils.getTableName(rawSql);
        int type = DatabaseUtils.getStatementType(rawSql);
        onBeforeProcess(dbName, table, type);
        db(dbName).execSQL(rawSql, bindArgs == null ? new Object[0] : bindArgs);
        onAfterProcess(dbName, table, type);
        // When execSQL throws, neither the data listeners nor the checker hear of the statement.
        mChecker.checkDropTable(dbName, rawSql);
    }

    public Cursor queryRaw(String dbName, Class<? extends TableEntry> entityClass, String sql, String[] selectionArgs) {
        check(dbName, entityClass, DatabaseUtils.getTableName(sql));
        return db(dbName).rawQuery(sql, selectionArgs);
    }

    public void setCryptEnabled(boolean enabled, CipherGenerator generator) {
    }

    public boolean isSafe() {
        return false;
    }

    public Cursor query(String dbName, Class<? extends TableEntry> entityClass, String table, String[] projection,
                        String selection, String[] selectionArgs, String orderBy, String limit) {
        // Shorthand for the full query with distinct false and no grouping or having.
        return query(dbName, entityClass, false, table, projection, selection, selectionArgs, null, null, orderBy, limit);
    }

    public Cursor query(String dbName, Class<? extends TableEntry> entityClass, boolean distinct, String table,
                        String[] projection, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        // The table is checked against the entry class before the query, so the query does not run
        // against a table the checker has not seen.
        check(dbName, entityClass, table);
        return db(dbName).query(distinct, table, projection, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long getSqliteHandler(String dbName) {
        return 0;
    }

    public String getPath(String dbName) {
        // getPath creates the helper and gets the database first if this name has none yet.
        return db(dbName).getPath();
    }

    public boolean deleteDatabase(File pathFile) {
        // Each helper whose database file is pathFile is closed first, so the file is not deleted
        // under an open connection; matching uses the path the context gives for each name.
        for (Map.Entry<String, BaseDBHelper> entry : mHelpers.entrySet()) {
            if (pathFile.equals(mContext.getDatabasePath(entry.getKey()))) {
                close(entry.getKey());
            }
        }
        // The platform delete also removes the journal and WAL side files; it gives false when
        // there was nothing to delete.
        boolean deleted = SQLiteDatabase.deleteDatabase(pathFile);
        if (deleted) {
            // Only a successful delete resets the checker's table status.
            mChecker.resetTableStatus();
        }
        return deleted;
    }

    public void close(String dbName) {
        // Removing before closing means the next db() call for this name builds a new helper; an
        // unknown name does nothing.
        BaseDBHelper helper = mHelpers.remove(dbName);
        if (helper != null) {
            helper.close();
        }
    }

    public void createTableIfNotExist(String dbName, Class<? extends TableEntry> entityClass, String subTag) {
        // subTag is used as the table name; an empty one falls back to the entry class's table
        // name.
        check(dbName, entityClass, subTag);
    }

    public void addTableListener(DBTableListener listener) {
        sTableListeners.add(listener);
    }

    public void removeTableListener(DBTableListener listener) {
        sTableListeners.remove(listener);
    }

    public void addStatusListener(DBStatusListener listener) {
        sStatusListeners.add(listener);
    }

    public void removeStatusListener(DBStatusListener listener) {
        sStatusListeners.remove(listener);
    }

    public void addDataManipulationListener(String tag, DataManipulationListener listener) {
        // get, then putIfAbsent, so two threads adding under a new tag share one list: the one
        // that loses takes the existing list instead of replacing it. The cast holds because the
        // map is created as a ConcurrentHashMap.
        List<DataManipulationListener> listeners = sDataListeners.get(tag);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            List<DataManipulationListener> existing = ((ConcurrentHashMap<String, List<DataManipulationListener>>) sDataListeners).putIfAbsent(tag, listeners);
            if (existing != null) {
                listeners = existing;
            }
        }
        listeners.add(listener);
    }

    public void removeDataManipulationListener(String tag, DataManipulationListener listener) {
        List<DataManipulationListener> listeners = sDataListeners.get(tag);
        if (listeners != null) {
            // remove drops one occurrence of the listener; the list stays in the map even when it
            // is empty.
            listeners.remove(listener);
        }
    }

    public boolean hasTable(String dbName, String tableName) {
        return mChecker.hasTable(dbName, tableName);
    }

    public void resetTableStatus() {
        mChecker.resetTableStatus();
    }

    public long replace(String dbName, Class<? extends TableEntry> entityClass, String table, ContentValues values) {
        // CONFLICT_REPLACE deletes the row that collides on a unique key and inserts the new one,
        // returning the new row id.
        return insertWithOnConflict(dbName, entityClass, table, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long insert(String dbName, Class<? extends TableEntry> entityClass, String table, ContentValues values) {
        // With CONFLICT_NONE, a constraint violation throws from insertWithOnConflict, unlike the
        // platform insert, which returns -1.
        return insertWithOnConflict(dbName, entityClass, table, values, SQLiteDatabase.CONFLICT_NONE);
    }

    public long insertWithOnConflict(String dbName, Class<? extends TableEntry> entityClass, String table,
                                     ContentValues values, int conflict) {
        // Order: check schema, before-hook, write, after-hook; delete and update use the same
        // order.
        check(dbName, entityClass, table);
        onBeforeProcess(dbName, table, DatabaseUtils.STATEMENT_INSERT);
        long rowId = db(dbName).insertWithOnConflict(table, null, values, conflict);
        // If the write throws, this call is skipped, so listeners hear only of writes that
        // returned; an insert ignored under CONFLICT_IGNORE returns -1 and still notifies.
        onAfterProcess(dbName, table, DatabaseUtils.STATEMENT_INSERT);
        return rowId;
    }

    public int delete(String dbName, Class<? extends TableEntry> entityClass, String table, String whereClause,
                      String[] whereArgs) {
        check(dbName, entityClass, table);
        onBeforeProcess(dbName, table, DatabaseUtils.STATEMENT_DELETE);
        // A null whereClause deletes every row; the count is the number of rows removed, and
        // listeners are told even when it is 0.
        int count = db(dbName).delete(table, whereClause, whereArgs);
        onAfterProcess(dbName, table, DatabaseUtils.STATEMENT_DELETE);
        return count;
    }

    public int update(String dbName, Class<? extends TableEntry> entityClass, String table, ContentValues values,
                      String whereClause, String[] whereArgs) {
        // With CONFLICT_NONE, a constraint violation aborts the update and throws.
        return updateWithOnConflict(dbName, entityClass, table, values, whereClause, whereArgs,
                SQLiteDatabase.CONFLICT_NONE);
    }

    public int updateWithOnConflict(String dbName, Class<? extends TableEntry> entityClass, String table,
                                    ContentValues values, String whereClause, String[] whereArgs, int conflict) {
        check(dbName, entityClass, table);
        onBeforeProcess(dbName, table, DatabaseUtils.STATEMENT_UPDATE);
        // Returns the number of rows changed; listeners are told even when it is 0.
        int count = db(dbName).updateWithOnConflict(table, values, whereClause, whereArgs, conflict);
        onAfterProcess(dbName, table, DatabaseUtils.STATEMENT_UPDATE);
        return count;
    }

    public com.alibaba.sqlcrypto.sqlite.SQLiteDatabase getSqliteDatabase(String dbName) {
        return null;
    }

    public String getPassword(String dbName) {
        return null;
    }

    public SQLiteStatement compileStatement(String dbName, Class<? extends TableEntry> entityClass, String sql) {
        String table = DatabaseUtils.getTableName(sql);
        check(dbName, entityClass, table);
        // The table parsed from the SQL is checked once, when the statement is compiled, not on
        // each execution.
        return new BaseSQLiteStatement(db(dbName).compileStatement(sql), dbName, table, sql);
    }

    /** Write tasks run only on the encrypted SQLite SDK, which is not in the build: returns -1. */
    public int executeWriteTask(String dbName, DatabaseTask databaseTask) {
        return -1;
    }
}
