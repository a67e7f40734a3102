/*
 * Exposes one shared DBManager that forwards every database operation, keyed by database name, to
 * a single DBAdapter. init must run before most methods, because they dereference mAdapter with no
 * null check; only close, hasTable and resetTableStatus tolerate a missing adapter. When debug
 * mode is on, an operation first builds a message from database, table and SQL and passes it to
 * DebugTools.throwMainThreadOperation. Cursors, statements and begun transactions are also handed
 * to DebugTools along with a fresh Throwable recording the caller's stack. Most data operations
 * report adapter failures through ExceptionUtils.exceptionMonitor and then rethrow the same
 * exception, so callers still see it.
 */
package com.alibaba.bee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alibaba.bee.impl.DBAdapter;
import com.alibaba.bee.impl.DebugTools;
import com.alibaba.bee.impl.table.TableEntry;
import com.alibaba.sqlcrypto.sqlite.DatabaseTask;
import com.alibaba.sqlcrypto.sqlite.SQLiteDatabase;

import java.io.File;

public class DBManager {

    /**
     * Static, so it applies to every operation; changed only through enableDebuggable and checked
     * at the start of each operation.
     */
    private static boolean mDebuggable;
    /**
     * Stays null until init, and init never replaces it once it is set.
     */
    private DBAdapter mAdapter = null;

    /**
     * Both proxies are created with the manager, so their getters never return null, even before
     * any interface is set.
     */
    private final DBStatisticInterfaceProxy mDBStatisticInterface = new DBStatisticInterfaceProxy();
    private final DBConfigInterfaceProxy mConfigInterfaceProxy = new DBConfigInterfaceProxy();

    private DBManager() {
    }

    /**
     * The instance is built by InstanceHolder's static initializer, which the JVM runs once, when
     * the holder class is first used.
     */
    public static DBManager getInstance() {
        return DBManager.InstanceHolder.sInstance;
    }

    public synchronized static void enableDebuggable(boolean debuggable) {
        mDebuggable = debuggable;
    }

    public synchronized static boolean isDebuggable() {
        return mDebuggable;
    }

    /**
     * Synchronized, so concurrent first calls create only one adapter; a later call with a
     * different context is ignored.
     */
    public synchronized void init(Context context) {
        if (mAdapter == null) {
            mAdapter = new DBAdapter(context);
        }
    }

    public void enableTrigger(String dbName, boolean enable) {
        mAdapter.enableTrigger(dbName, enable);
    }

    public void beginTransaction(String dbName) {
        this.beginTransaction(dbName, null);
    }

    /**
     * In debug mode the new Throwable records the stack at the point where the transaction began;
     * endTransaction later calls DebugTools.endTransaction with the same database name.
     */
    public void beginTransaction(String dbName, DBTransactionListener transactionListener) {
        if (mDebuggable) {
            String msg = DebugTools.appendMsg(dbName, null, null);
            DebugTools.throwMainThreadOperation(msg);
            DebugTools.throwDoNotEndTransaction(dbName, msg, new Throwable());
        }
        mAdapter.beginTransaction(dbName, transactionListener);
    }

    public void setTransactionSuccessful(String dbName) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, null, null));
        }
        mAdapter.setTransactionSuccessful(dbName);
    }

    public boolean execInTransaction(String dbName, Runnable runnable, SQLiteTransactionListener listener) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, null, null));
        }
        return mAdapter.execInTransaction(dbName, runnable, listener);
    }

    /**
     * DebugTools.endTransaction runs before the adapter ends the transaction, so debug tracking
     * for this name is updated first.
     */
    public void endTransaction(String dbName) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, null, null));
            DebugTools.endTransaction(dbName);
        }
        mAdapter.endTransaction(dbName);
    }

    /**
     * A failure is reported with a null table, because raw SQL has no single table name; the
     * rethrow keeps the original exception type.
     */
    public void execRaw(String dbName, String rawSql) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, null, rawSql));
        }
        try {
            mAdapter.execRaw(dbName, rawSql);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, null, mAdapter, e);
            throw e;
        }
    }

    /**
     * 跳过数据库锁，执行rawSql。
     *
     * @param dbName  数据库名称
     * @param rawSql  执行语句
     */
    public void execRawWithoutLock(String dbName, String rawSql) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, null, rawSql));
        }
        try {
            // The extra true argument is the only difference from execRaw(dbName, rawSql).
            mAdapter.execRaw(dbName, rawSql, true);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, null, mAdapter, e);
            throw e;
        }
    }

    public void execRaw(String dbName, String rawSql, Object[] bindArgs) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, null, rawSql));
        }
        try {
            mAdapter.execRaw(dbName, rawSql, bindArgs);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, null, mAdapter, e);
            throw e;
        }
    }

    /**
     * Unlike the write methods, the query runs before the debug checks, because
     * throwCursorNotClosed needs the cursor. A main-thread check therefore happens only after the
     * query has already executed.
     */
    public Cursor queryRaw(String dbName, Class<? extends TableEntry> entityClass, String sql, String[] selectionArgs) {
        Cursor cursor;
        try {
            cursor = mAdapter.queryRaw(dbName, entityClass, sql, selectionArgs);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, null, mAdapter, e);
            throw e;
        }
        if (mDebuggable) {
            String msg = DebugTools.appendMsg(dbName, null, sql);
            DebugTools.throwMainThreadOperation(msg);
            DebugTools.throwCursorNotClosed(cursor, msg, new Throwable());
        }
        return cursor;
    }

    public void setCryptEnabled(boolean enabled) {
        // Passes a null generator, so the choice of cipher is left to the adapter.
        this.setCryptEnabled(enabled, null);
    }

    @Deprecated
    public void setCryptEnabled(boolean enabled, CipherGenerator generator) {
        mAdapter.setCryptEnabled(enabled, generator);
    }

    /**
     * Reports the adapter's isSafe result.
     */
    public boolean isCryptEnabled() {
        return mAdapter.isSafe();
    }

    /**
     * The table name goes into both the debug message and the failure report, so problems can be
     * traced to that table.
     */
    public Cursor query(String dbName, Class<? extends TableEntry> entityClass,
                        String table, String[] projection, String selection, String[] selectionArgs,
                        String orderBy, String limit) {
        Cursor cursor;
        try {
            cursor = mAdapter.query(dbName, entityClass, table, projection, selection,
                    selectionArgs, orderBy, limit);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
        if (mDebuggable) {
            String msg = DebugTools.appendMsg(dbName, table, null);
            DebugTools.throwMainThreadOperation(msg);
            DebugTools.throwCursorNotClosed(cursor, msg, new Throwable());
        }
        return cursor;
    }

    /**
     * The debug and failure handling matches the shorter query overload; this overload adds the
     * distinct, groupBy and having clauses.
     */
    public Cursor query(String dbName, Class<? extends TableEntry> entityClass,
                        boolean distinct, String table, String[] projection, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor;
        try {
            cursor = mAdapter.query(dbName, entityClass, distinct, table, projection, selection,
                    selectionArgs, groupBy, having, orderBy, limit);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
        if (mDebuggable) {
            String msg = DebugTools.appendMsg(dbName, table, null);
            DebugTools.throwMainThreadOperation(msg);
            DebugTools.throwCursorNotClosed(cursor, msg, new Throwable());
        }
        return cursor;
    }

    public long getSqliteHandler(String dbName) {
        return mAdapter.getSqliteHandler(dbName);
    }

    public String getPath(String dbName) {
        return mAdapter.getPath(dbName);
    }

    /**
     * A null path returns false without calling the adapter; otherwise the result is the adapter's
     * answer.
     */
    public boolean deleteDatabase(File pathFile) {
        if (pathFile != null && mAdapter.deleteDatabase(pathFile)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing if init has not run, unlike most other methods.
     */
    public void close(String dbName) {
        if (null != mAdapter) {
            mAdapter.close(dbName);
        }
    }

    /**
     * In the debug message, subTag takes the table position.
     */
    public void createTable(String dbName, Class<? extends TableEntry> entityClass, String subTag) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, subTag, null));
        }
        mAdapter.createTableIfNotExist(dbName, entityClass, subTag);
    }

    public void registerTableListener(DBTableListener listener) {
        mAdapter.addTableListener(listener);
    }

    public void unregisterTableListener(DBTableListener listener) {
        mAdapter.removeTableListener(listener);
    }

    public void registerStatusListener(DBStatusListener listener) {
        mAdapter.addStatusListener(listener);
    }

    public void unregisterStatusListener(DBStatusListener listener) {
        mAdapter.removeStatusListener(listener);
    }

    public void registerDataManipulationListener(String tag, DataManipulationListener listener) {
        mAdapter.addDataManipulationListener(tag, listener);
    }

    public void unregisterDataManipulationListener(String tag, DataManipulationListener listener) {
        mAdapter.removeDataManipulationListener(tag, listener);
    }

    /**
     * Returns false before init instead of throwing.
     */
    public boolean hasTable(String dbName, String tableName) {
        if (mAdapter != null) {
            return mAdapter.hasTable(dbName, tableName);
        }
        return false;
    }

    public void resetTableStatus() {
        if (mAdapter != null) {
            mAdapter.resetTableStatus();
        }
    }

    /**
     * All write methods follow the same steps: an optional debug check, then the adapter call,
     * then on failure a report that includes the table, followed by a rethrow.
     */
    public long replace(String dbName, Class<? extends TableEntry> entityClass,
                        String table, ContentValues values) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, table, null));
        }
        try {
            return mAdapter.replace(dbName, entityClass, table, values);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
    }

    /**
     * The conflict code is passed to the adapter unchanged; this method does not check it.
     */
    public long insertWithOnConflict(String dbName, Class<? extends TableEntry> entityClass,
                                     String table, ContentValues values, int conflict) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, table, null));
        }
        try {
            return mAdapter.insertWithOnConflict(dbName, entityClass, table, values, conflict);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
    }

    public long insert(String dbName, Class<? extends TableEntry> entityClass,
                       String table, ContentValues values) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, table, null));
        }
        try {
            return mAdapter.insert(dbName, entityClass, table, values);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
    }

    public int delete(String dbName, Class<? extends TableEntry> entityClass,
                      String table, String whereClause, String[] whereArgs) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, table, null));
        }
        try {
            return mAdapter.delete(dbName, entityClass, table, whereClause, whereArgs);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
    }

    /**
     * The returned count comes directly from the adapter.
     */
    public int update(String dbName, Class<? extends TableEntry> entityClass,
                      String table, ContentValues values,
                      String whereClause, String[] whereArgs) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, table, null));
        }
        try {
            return mAdapter.update(dbName, entityClass, table, values, whereClause, whereArgs);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
    }

    public int updateWithOnConflict(String dbName, Class<? extends TableEntry> entityClass,
                                    String table, ContentValues values,
                                    String whereClause, String[] whereArgs, int conflict) {
        if (mDebuggable) {
            DebugTools.throwMainThreadOperation(DebugTools.appendMsg(dbName, table, null));
        }
        try {
            return mAdapter.updateWithOnConflict(dbName, entityClass, table,
                    values, whereClause, whereArgs, conflict);
        } catch (Throwable e) {
            ExceptionUtils.exceptionMonitor(dbName, table, mAdapter, e);
            throw e;
        }
    }

    public SQLiteDatabase getSqliteDatabase(String dbName) {
        return mAdapter.getSqliteDatabase(dbName);
    }

    public String getPassword(String dbName) {
        return mAdapter.getPassword(dbName);
    }

    /**
     * This call has no try/catch, so compile failures are not passed to exceptionMonitor. The
     * debug checks run afterwards so that the statement can be registered with
     * throwSQLiteStatementNotClosed.
     */
    public SQLiteStatement compileStatement(String dbName, Class<? extends TableEntry> entityClass,
                                            String sql) {
        SQLiteStatement statement = mAdapter.compileStatement(dbName, entityClass, sql);
        if (mDebuggable) {
            String message = DebugTools.appendMsg(dbName, null, sql);
            DebugTools.throwMainThreadOperation(message);
            DebugTools.throwSQLiteStatementNotClosed(statement, message, new Throwable());
        }
        return statement;
    }

    /**
     * Skips both the debug checks and the failure report and simply forwards to the adapter.
     */
    public int executeWriteTask(String dbName, DatabaseTask databaseTask) {
        return mAdapter.executeWriteTask(dbName, databaseTask);
    }

    /**
     * Changes what the proxy holds; getConfigInterface always returns that same proxy, never the
     * object passed in here.
     */
    public void setDBConfigInterface(DBConfigInterface configInterface) {
        mConfigInterfaceProxy.setDBConfigInterface(configInterface);
    }

    public DBConfigInterface getConfigInterface() {
        return mConfigInterfaceProxy;
    }

    public void setDBStatisticInterface(DBStatisticInterface statisticInterface) {
        this.mDBStatisticInterface.setDBStatisticInterface(statisticInterface);
    }

    /**
     * Like getConfigInterface, returns the proxy rather than the interface set through
     * setDBStatisticInterface.
     */
    public DBStatisticInterface getDBStatisticInterface() {
        return this.mDBStatisticInterface;
    }

    /**
     * Holder for the lazily created singleton; getInstance reads sInstance from here.
     */
    public static class InstanceHolder {
        public static DBManager sInstance = new DBManager();

        private InstanceHolder() {
        }
    }
}
