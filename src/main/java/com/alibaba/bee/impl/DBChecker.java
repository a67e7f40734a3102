/*
 * Caches how far each table in each database has been verified, and creates missing tables or
 * appends missing columns from a TableEntry class description before they are used. Status lives
 * in tableMap as an AtomicInteger keyed "table@db" with levels 0 (not found), 1 (listed in
 * sqlite_master) and 2 (structure checked). The first lookup for a database scans sqlite_master
 * once, records the scan in dbCheckMap, and seeds every table found at level 1. checkAndAlterTable
 * creates or alters, queryCheckTable only alters existing tables, and hasTable only reads.
 * checkDropTable and resetTableStatus discard cached state so later calls check again, and all SQL
 * goes through the shared DBAdapter, which is also told of create, alter and drop.
 */
package com.alibaba.bee.impl;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBConfigUtils;
import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.ExceptionUtils;
import com.alibaba.bee.impl.table.ColumnType;
import com.alibaba.bee.impl.table.TableEntry;
import com.alibaba.bee.impl.table.TableInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DBChecker {

    private DBAdapter mAdapter = null;

    private static final String TAG = "DBChecker";
    private static final int CHECKED_NOT_EXIST = 0;
    private static final int CHECKED_EXIST = 1;
    private static final int CHECKED_STRUCT = 2;

    private static final String MASTER_SQL = "SELECT name FROM sqlite_master WHERE type='table'";
    private static final String SQL_ONE_PREFIX = "SELECT * FROM ";
    private static final String SQL_ONE_SUFFIX = " LIMIT 0, 1";

    /**
     * Reads at most one row, because checkColumn needs only the cursor's column names; table user
     * gives "SELECT * FROM user LIMIT 0, 1".
     */
    private static String getFirstSql(String table) {
        return SQL_ONE_PREFIX + table + SQL_ONE_SUFFIX;
    }

    /**
     * Values are shared AtomicIntegers, so every caller checking the same table reads and updates
     * one counter.
     */
    private ConcurrentHashMap<String, AtomicInteger> tableMap = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Databases whose sqlite_master has already been scanned; only resetTableStatus clears it.
     */
    private ConcurrentHashMap<String, Boolean> dbCheckMap = new ConcurrentHashMap<String, Boolean>();

    public DBChecker(DBAdapter adapter) {
        mAdapter = adapter;
    }

    public boolean checkAndAlterTable(String db, Class<? extends TableEntry> entryClass, String tableName) {
        if (TextUtils.isEmpty(db) || TextUtils.isEmpty(tableName)) {
            Log.v(TAG, "check table failed, param is empty " + tableName);
            return false;
        }

        String key = getTableKey(tableName, db);
        AtomicInteger status = getTableStatus(db, key);

        if (status.get() == CHECKED_STRUCT) {
            return true;
        }

        // With a null entryClass nothing is created or altered and the status is left as it is,
        // yet the method still returns true.
        if (entryClass != null) {
            if (status.get() == CHECKED_EXIST) {
                int result = checkColumn(db, entryClass, tableName, status);
                // checkColumn returns 0 only when the probe query or the column additions failed;
                // results 1 (columns already cover the class) and 2 both go on to mark the table
                // checked.
                if (result == CHECKED_NOT_EXIST) {
                    return false;
                }
            } else if (status.get() == CHECKED_NOT_EXIST) {
                // If another caller already moved the status away from 0, createTable runs no SQL
                // but still commits and returns true.
                boolean result = createTable(db, entryClass, tableName, status);
                if (!result) {
                    return false;
                }
            }
            status.set(CHECKED_STRUCT);
        }
        return true;
    }

    public void checkDropTable(String db, String sql) {
        if (sql == null || sql.length() < 3) {
            return;
        }
        // Only the first three characters are compared after upper-casing, so "drop table t" and
        // "DROP TABLE t" both count as drops.
        String type = sql.substring(0, 3).toUpperCase();
        if (!"DRO".equals(type)) {
            return;
        }
        String table = DatabaseUtils.getTableName(sql);

        if (TextUtils.isEmpty(table)) {
            return;
        }
        String key = getTableKey(table, db);
        // dbCheckMap still marks the database as scanned, so the next lookup for this table does
        // not reread sqlite_master and starts at level 0.
        tableMap.remove(key);
        mAdapter.onDrop(db, table);
    }

    public boolean hasTable(String db, String tableName) {
        if (TextUtils.isEmpty(db) || TextUtils.isEmpty(tableName)) {
            Log.v(TAG, "check table failed, param is empty " + tableName);
            return false;
        }

        String key = getTableKey(tableName, db);
        AtomicInteger status = getTableStatus(db, key);

        // Levels 1 and 2 both mean present. Nothing is created here, but the first call for a
        // database still triggers the sqlite_master scan.
        if (CHECKED_STRUCT == status.get() || CHECKED_EXIST == status.get()) {
            return true;
        }
        return false;
    }

    public boolean queryCheckTable(String db, Class<? extends TableEntry> entryClass, String tableName) {
        if (TextUtils.isEmpty(db) || TextUtils.isEmpty(tableName)) {
            Log.v(TAG, "check table failed, param is empty " + tableName);
            return false;
        }

        String key = getTableKey(tableName, db);
        AtomicInteger status = getTableStatus(db, key);

        if (status.get() == CHECKED_STRUCT) {
            return true;
        }

        if (entryClass != null) {
            if (status.get() == CHECKED_EXIST) {
                int result = checkColumn(db, entryClass, tableName, status);
                // Unlike checkAndAlterTable, a table at level 0 is never created here and false is
                // returned; a column check giving 1 or 2 raises the table to level 2.
                if (result > CHECKED_NOT_EXIST) {
                    status.set(CHECKED_STRUCT);
                    return true;
                }
            }
        }
        return false;
    }

    private int checkColumn(String db, Class<? extends TableEntry> entryClass, String tableName, AtomicInteger status) {
        Log.v(TAG, "check table column " + tableName);
        TableInfo<?> table = DatabaseUtils.getTableInfo(entryClass);
        Cursor cursor = mAdapter.queryRaw(db, null, getFirstSql(tableName), null);
        int result = CHECKED_NOT_EXIST;
        try {
            String[] columnNames = cursor.getColumnNames();
            ColumnType[] columnTypes = table.getColumnTypes();

            // Columns are compared by count only. When the class describes more columns than the
            // table has, the trailing ones from index columnNames.length are added, so new fields
            // must come last in the class's column order. For example, a table with 4 columns and
            // a class with 6 gets columnTypes[4] and columnTypes[5] added.
            if (columnNames != null && columnTypes != null && columnTypes.length > columnNames.length) {
                Log.v(TAG, "exec add table column " + tableName);

                int alterResult = CHECKED_NOT_EXIST;
                mAdapter.beginTransaction(db);
                try {
                    // The status is read again inside the transaction; if another caller has
                    // already moved it past 1, no column is added but the result is still 2.
                    if (status.get() == CHECKED_EXIST) {
                        for (int i = columnNames.length; i < columnTypes.length; i++) {
                            String sql = DatabaseUtils.getAddColumnStatement(tableName, columnTypes[i]);
                            if (sql != null) {
                                mAdapter.execRaw(db, sql);
                            }
                        }
                        status.set(CHECKED_STRUCT);
                    }
                    alterResult = CHECKED_STRUCT;
                    mAdapter.setTransactionSuccessful(db);
                } catch (Exception e) {
                    alterResult = CHECKED_NOT_EXIST;
                    Log.w(TAG, "exec add table column failed", e);
                } finally {
                    mAdapter.endTransaction(db);
                }
                if (alterResult == CHECKED_STRUCT) {
                    // Notified only after endTransaction and only when the columns were added.
                    mAdapter.onAlter(db, tableName);
                }
                result = alterResult;
            } else {
                result = CHECKED_EXIST;
            }
        } catch (Exception e) {
            Log.w(TAG, "exec add table column, query table failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    private boolean createTable(String db, Class<? extends TableEntry> entryClass, String tableName, AtomicInteger status) {
        String tableSql = DatabaseUtils.getCreateTableStatement(entryClass, tableName);
        List<String> idxList = DatabaseUtils.getCreateIndexStatements(entryClass, tableName);

        boolean result = true;
        mAdapter.beginTransaction(db);
        try {
            // Level 2 is set only after the table and every index statement have run; any
            // exception leaves it at 0 and makes the method return false.
            if (status.get() == CHECKED_NOT_EXIST) {
                mAdapter.execRaw(db, tableSql);
                for (String sql : idxList) {
                    mAdapter.execRaw(db, sql);
                }
                DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", "", "create table success " + tableName);

                status.set(CHECKED_STRUCT);
                if (DBConfigUtils.isCheckDbTable()) {
                    ExceptionUtils.markTableExistCheck(db, tableName);
                }

            }
            mAdapter.setTransactionSuccessful(db);
        } catch (Exception e) {
            result = false;
            Log.w(TAG, "exec create table failed", e);
        } finally {
            mAdapter.endTransaction(db);
        }

        if (result) {
            // Listeners hear of the new table only after the transaction has ended successfully.
            mAdapter.onCreate(db, tableName);
        }

        return result;
    }

    public void resetTableStatus() {
        DBManager.getInstance().getDBStatisticInterface().trace("BeeDb", null, "DBChecker.resetTableStatus");
        // Clearing both maps makes the next lookup for each database rescan sqlite_master.
        dbCheckMap.clear();
        tableMap.clear();
    }

    private static String getTableKey(String tableName, String db) {
        return tableName.trim() + "@" + db;
    }

    private AtomicInteger getTableStatus(String db, String tableKey) {
        AtomicInteger status = tableMap.get(tableKey);
        // The shown code stores only 0, 1 or 2, so any existing entry is returned at once.
        if (status != null && status.get() >= 0) {
            return status;
        }
        if (dbCheckMap.get(db) == null) {
            // The database is marked scanned in finally, so a null cursor or a failure while
            // reading still prevents a second scan until resetTableStatus runs.
            Cursor cursor = mAdapter.queryRaw(db, null, DBChecker.MASTER_SQL, null);
            Log.v(TAG, "check sqlite master " + db);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(0);
                        String key = getTableKey(name, db);
                        // putIfAbsent keeps a status already recorded, so a level 2 set by a
                        // concurrent check is not lowered to 1.
                        tableMap.putIfAbsent(key, new AtomicInteger(CHECKED_EXIST));
                        if (DBConfigUtils.isCheckDbTable()) {
                            ExceptionUtils.markTableExistCheck(db, name);
                        }

                    }
                }
            } finally {
                dbCheckMap.put(db, true);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // A key still missing after the scan means the table was not found; putIfAbsent makes
        // racing callers share whichever counter was stored first.
        status = new AtomicInteger(CHECKED_NOT_EXIST);
        AtomicInteger result = tableMap.putIfAbsent(tableKey, status);
        if (result != null) {
            status = result;
        }
        return status;
    }

}
