/*
 * Posts debug checks to a main-thread Handler that fail loudly when database work misbehaves. They
 * catch a transaction, cursor or statement still open 30 seconds after it was registered, database
 * work on the main thread, and any condition a caller reports while the app is debuggable. Pending
 * transaction checks are queued per database name in sTransactions, and each endTransaction call
 * cancels the oldest pending check for that name. Failure messages include the stack of a
 * Throwable the caller captured, so they point at where the resource was opened rather than at the
 * main loop.
 */
package com.alibaba.bee.impl;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.SQLiteStatement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DebugTools {

    private final static String TAG = "Beedb_DebugTools";

    /**
     * Milliseconds, so every check fires 30 seconds after it is posted.
     */
    private static final long DELAY_TIME = 30000;
    private static Handler mMainHandler;
    private static final ConcurrentHashMap<String, DBDebugInfo> sTransactions
            = new ConcurrentHashMap<String, DBDebugInfo>();

    public static class DBDebugInfo {
        /**
         * FIFO of pending timeout checks, one for each registered transaction not yet ended on
         * this database.
         */
        BlockingQueue<Runnable> runnables = new LinkedBlockingQueue<Runnable>();

        private DBDebugInfo() {

        }
    }

    static {
        // Bound to the main looper, so the class can be loaded from any thread while every check
        // still runs on the main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static void endTransaction(final String dbName) {
        if (TextUtils.isEmpty(dbName)) {
            return;
        }
        // Uses the same lock as registration and the timeout runnables, so polling and removing a
        // check cannot interleave with either of them.
        synchronized (sTransactions) {
            DBDebugInfo dbInfo = sTransactions.get(dbName);
            if(dbInfo==null) {
                return;
            }
            // Cancels the oldest pending check: with transactions A then B registered, the first
            // endTransaction cancels A's check. The DBDebugInfo entry stays in the map.
            Runnable poll = dbInfo.runnables.poll();
            if(poll!=null) {
                mMainHandler.removeCallbacks(poll);
            }
        }
    }



    public static void throwDoNotEndTransaction(final String dbName, final String msg, final Throwable e) {
        if (TextUtils.isEmpty(dbName)) {
            return;
        }
        Runnable checkRunnable = null;
        DBDebugInfo dbInfo;
        synchronized (sTransactions) {
            dbInfo = sTransactions.get(dbName);
            if(dbInfo==null) {
                dbInfo = new DBDebugInfo();
                sTransactions.put(dbName,dbInfo);
            }
            checkRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (sTransactions) {
                        // endTransaction never removes the entry, so any check that was not
                        // cancelled finds it and throws. The entry is removed first, so other
                        // checks still queued for that name find nothing until a new registration
                        // recreates it.
                        if(sTransactions.get(dbName)!=null) {
                            sTransactions.remove(dbName);
                            throw new RuntimeException(WarningMsg.DO_NOT_END_TRANSACTION + msg + getStackTrace(e));
                        }
                    }
                }
            };
            dbInfo.runnables.offer(checkRunnable);
        }
        // The runnable was queued while holding the lock, so endTransaction can already find and
        // cancel it even though it is posted after the lock is released.
        mMainHandler.postDelayed(checkRunnable,DELAY_TIME);
    }

    public static void throwMainThreadOperation(String msg) {
        Log.i(TAG, msg);
        // msg is always logged; the exception is thrown only on the main thread.
        if (isMainThread()) {
            throw new RuntimeException(WarningMsg.DATABASE_OPERATION_ON_MAIN_THREAD + msg);
        }
    }

    public static void throwExceptionWhenInDebug(final String... msg) {
        if (!DBManager.isDebuggable()) { //release环境该异常不抛出
            return;
        }
        // The caller's stack is captured now, because the exception is raised later from the main
        // loop, where the caller's frames are gone.
        final Throwable e = new Throwable();
        // Thrown from a posted runnable, so it crashes the main thread instead of unwinding the
        // caller.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                if (msg != null) {
                    for (String m : msg) {
                        sb.append(m);
                    }
                }
                sb.append("\n");
                throw new RuntimeException(sb.toString() + getStackTrace(e));
            }
        });
    }

    public static void throwCursorNotClosed(final Cursor cursor, final String msg, final Throwable e) {

        mMainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // A cursor closed within the 30 seconds produces nothing; otherwise it is closed
                // before the exception is thrown.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    throw new RuntimeException(WarningMsg.CURSOR_NOT_CLOSE_ERROR + msg + getStackTrace(e));
                }
            }
        }, DELAY_TIME);
    }

    public static void throwSQLiteStatementNotClosed(final SQLiteStatement sqLiteStatement, final String msg, final Throwable e) {
        mMainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Relies on the wrapper's isClosed, so a statement closed in time is skipped, and
                // a statement still open is closed before the exception is thrown.
                if (sqLiteStatement != null && !sqLiteStatement.isClosed()) {
                    sqLiteStatement.close();
                    throw new RuntimeException(WarningMsg.STATEMENT_NOT_CLOSE_ERROR + msg + getStackTrace(e));
                }
            }
        }, DELAY_TIME);
    }

    /**
     * Puts each frame on its own line, each preceded by a newline; a null frame array gives an
     * empty string.
     */
    private static String getStackTrace(Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < stackTrace.length; i++) {
                StackTraceElement stackTraceElement = stackTrace[i];
                stringBuilder.append("\n");
                stringBuilder.append(stackTraceElement.toString());
            }
            return stringBuilder.toString();
        }
        return "";
    }


    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * ("a.db", "user", null) gives "Database: a.db table: user"; empty table or SQL parts are left
     * out.
     */
    public static String appendMsg(String dbName, String tableName, String sql) {
        StringBuilder msg = new StringBuilder();
        msg.append("Database: ").append(dbName);
        if (!TextUtils.isEmpty(tableName)) {
            msg.append(" table: ").append(tableName);
        }
        if (!TextUtils.isEmpty(sql)) {
            msg.append(" sql: ").append(sql);
        }

        return msg.toString();
    }

    public static class WarningMsg {
        static final String DATABASE_OPERATION_ON_MAIN_THREAD = "Database operation can not be on the main thread. ";
        static final String CURSOR_NOT_CLOSE_ERROR = "Database cursor is not closed or statement execution is too slow. ";
        static final String DO_NOT_END_TRANSACTION = "Database may not end transaction or execution is too slow. ";
        static final String STATEMENT_NOT_CLOSE_ERROR = "SQLiteStatement is not closed or statement execution is too slow. ";

        private WarningMsg() {

        }
    }

}
