/*
 * Reports database exceptions: exceptionMonitor collects whether the table exists according to the
 * adapter and according to sqlite_master, together with the message and stack trace, and sends
 * them to the statistics interface as a trace, a custom event and an alarm. Two static maps hold
 * when each database was last recreated and when each table's existence was last checked;
 * markDbRecreate and markTableExistCheck write them, and the report reads them back when
 * DBConfigUtils.isCheckDbTable() is on. All map access is synchronized on the class.
 */
package com.alibaba.bee;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.impl.DBAdapter;

import java.util.HashMap;

/**
 * 异常处理上报工具类
 */
public class ExceptionUtils {
    /**
     * 不存在表的异常的信息
     */
    private static final String EXCEPTION_NO_SUCH_TABLE = "no such table";
    /**
     * 表结构变化的异常信息
     */
    private static final String EXCEPTION_SCHEMA_CHANGE = "database schema has changed";
    /**
     * 查询表的根页数sql
     */
    private static final String MASTER_SQL = "SELECT rowid,rootpage FROM sqlite_master WHERE type='table' and name=?";

    /**
     * 记录数据库最近一次重新创建的时间
     */
    private static HashMap<String, Long> sDbRecreate = new HashMap<String, Long>();
    /**
     * 记录表最近一次存在性检查的时间
     */
    private static HashMap<String, Long> sTableExistCheckTime = new HashMap<String, Long>();

    /**
     * 异常收集，给出table不存在的异常补充信息
     */
    public static void exceptionMonitor(String dbName, String tableName, DBAdapter dbAdapter, Throwable e) {
        // A null throwable produces no report at all.
        if (e == null) {
            return;
        }
        boolean hasTable = false;
        if (dbAdapter != null) {
            hasTable = dbAdapter.hasTable(dbName, tableName);
        }
        boolean dbHasTable = false;
        // -1 stays in both values when the sqlite_master query is not run or finds no row.
        long rowid = -1, rootpage = -1;
        String msg = e.getMessage();
        String stacktrace = Log.getStackTraceString(e);

        if (dbAdapter != null && !TextUtils.isEmpty(msg)
                && !TextUtils.isEmpty(dbName) && !TextUtils.isEmpty(tableName)) {
            // sqlite_master is queried only for missing-table or schema-change messages; for any
            // other error dbHasTable is reported as false.
            if (msg.contains(EXCEPTION_NO_SUCH_TABLE) || msg.contains(EXCEPTION_SCHEMA_CHANGE)) {
                Cursor cursor = null;
                try {
                    cursor = dbAdapter.queryRaw(dbName, null, MASTER_SQL, new String[]{tableName});
                    if (cursor != null) {
                        // If several rows match, the values of the last one are kept.
                        while (cursor.moveToNext()) {
                            dbHasTable = true;
                            rowid = cursor.getLong(0);
                            rootpage = cursor.getLong(1);
                        }
                    }
                } catch (Exception ee) {
                    // A failing diagnostic query is only traced, so the report below is still
                    // sent.
                    ee.printStackTrace();
                    DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", "", "ExceptionUtils.exceptionMonitor fail:" + Log.getStackTraceString(ee));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (msg.contains(EXCEPTION_NO_SUCH_TABLE)) {
                    // The table status reset runs only for a missing table, and only when
                    // configuration enables it.
                    if (DBConfigUtils.isResetTableStatus()) {
                        DBManager.getInstance().resetTableStatus();
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder("exceptionMonitor:");
        sb.append("dbName=").append(dbName)
                .append(",tableName=").append(tableName)
                .append(",hasTable=").append(hasTable)
                .append(",dbHasTable=").append(dbHasTable)
                .append(",rowid=").append(rowid)
                .append(",rootpage=").append(rootpage)
                .append(",message=").append(msg)
                .append(",");
        // 添加创建database 和 table的信息
        if (DBConfigUtils.isCheckDbTable()) {
            // Gives 0 when the database name is empty or no recreation was ever marked.
            long databaseRecreateTime = getDbRecreateTime(dbName);
            sb.append("recreate=").append(databaseRecreateTime)
                    .append(",tableCheck=").append(getTableExistCheckTime(dbName, tableName)).append(",");
        }

        sb.append("stacktrace=").append(stacktrace);

        // 记录下异常日志
        DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", "", sb.toString());
        // 上报
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("dbName", dbName);
        values.put("tbName", tableName);
        values.put("hasTable", String.valueOf(hasTable));
        values.put("dbHasTable", String.valueOf(dbHasTable));
        values.put("rowId", String.valueOf(rowid));
        values.put("rootPage", String.valueOf(rootpage));
        values.put("msg", msg);
        if (DBConfigUtils.isCheckDbTable()) {
            values.put("recreate=", String.valueOf(getDbRecreateTime(dbName)));
            values.put("tableCheck=", String.valueOf(getTableExistCheckTime(dbName, tableName)));
        }
        values.put("localTime", String.valueOf(System.currentTimeMillis()));
        values.put("stacktrace", stacktrace);

        DBManager.getInstance().getDBStatisticInterface().customEvent("bee_db_exception", values);

        // 报警
        HashMap<String, Object> alarmMap = new HashMap<String, Object>(values);
        alarmMap.put("event", "bee_db_exception");
        DBManager.getInstance().getDBStatisticInterface().alarm(true, alarmMap);
    }

    /**
     * 获取database最近一次重建的时间
     */
    private static synchronized long getDbRecreateTime(String dbName) {
        try {
            if (TextUtils.isEmpty(dbName)) {
                return 0;
            }
            // An unrecorded database gives 0 here, whereas getTableExistCheckTime gives -1 for an
            // unrecorded table because toLong maps a missing entry to -1.
            if (sDbRecreate.containsKey(dbName)) {
                return toLong(sDbRecreate.get(dbName));
            }
        } catch (Exception e) {
            DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", "", "getDbRecreateTime error" + e.getMessage());
        }
        return 0;
    }

    private static long toLong(Long object) {
        if (object == null) {
            return -1;
        }
        return object.longValue();
    }

    /**
     * 获取table最近一次存在性检查的时间
     */
    public static synchronized long getTableExistCheckTime(String dbName, String tableName) {
        try {
            if (TextUtils.isEmpty(dbName) || TextUtils.isEmpty(tableName)) {
                return 0;
            }
            // The key joins the two names with "_", e.g. "main.db" and "user" give "main.db_user".
            dbName = dbName + "_" + tableName;
            return toLong(sTableExistCheckTime.get(dbName));
        } catch (Exception e) {
            DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", "", "getTableExistCheckTime error" + e.getMessage());
        }
        return 0;
    }

    /**
     * 标记table存在性检查的时间
     */
    public static synchronized void markTableExistCheck(String dbName, String tableName) {
        try {
            if (TextUtils.isEmpty(dbName) || TextUtils.isEmpty(tableName)) {
                return;
            }
            dbName = dbName + "_" + tableName;
            if (DBManager.isDebuggable()) {
                Log.i("BeeDb", "markTableExistCheck:" + dbName);
            }
            // Each mark overwrites the previous one, so only the latest check time is kept.
            sTableExistCheckTime.put(dbName, System.currentTimeMillis());
        } catch (Exception e) {
            DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", "", "markTableExistCheck error" + e.getMessage());
        }
    }

    /**
     * 标记database重建的时间
     */
    public static synchronized void markDbRecreate(String dbName) {
        try {
            if (TextUtils.isEmpty(dbName)) {
                return;
            }
            if (DBManager.isDebuggable()) {
                Log.i("BeeDb", "markDbRecreate:" + dbName);
            }
            sDbRecreate.put(dbName, System.currentTimeMillis());
        } catch (Throwable e) {
            DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", "", "markDbRecreate error" + e.getMessage());
        }
    }
}
