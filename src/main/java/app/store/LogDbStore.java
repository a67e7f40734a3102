/*
 * Works on the utdid record table through the shared DatabaseProvider held by AnalyticsContext:
 * batch inserts and deletes, a row count, and trimming of the rows with the lowest _id. count,
 * delete and deleteOldest lock the provider and open and close the table's database around their
 * query. insert only locks this store and hands the list to the provider.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import app.util2.LogUtils;

import app.analytics.AnalyticsContext;

import app.file.FileUtils2;
import app.db.DatabaseProvider;

public final class LogDbStore {
    public static LogDbStore instance;

    /**
     * Creates the single shared store on first use; the lock makes concurrent first calls get the
     * same instance.
     */
    public static synchronized LogDbStore getInstance() {
        if (instance == null) {
            instance = new LogDbStore();
        }
        return instance;
    }

    /**
     * All stored records, oldest first, for the uploader to send.
     */
    public final List getLogs() {
        return AnalyticsContext.instance.dbMgr.find(UtdidRecord.class, null, "_id ASC", 0);
    }

    public final synchronized void insert(List list) {
        DatabaseProvider dbMgr = AnalyticsContext.instance.dbMgr;
        dbMgr.insert(list);
    }

    /**
     * Deletes the rows of the given records, by their _id.
     */
    public final synchronized void delete(List list) {
        DatabaseProvider dbMgr = AnalyticsContext.instance.dbMgr;
        synchronized (dbMgr) {
            String tableName = dbMgr.getTableName(UtdidRecord.class);
            SQLiteDatabase database = dbMgr.getDatabase(UtdidRecord.class, tableName);
            if (database != null) {
                try {
                    for (Object item : list) {
                        database.delete(tableName, "_id = ?", new String[] {String.valueOf(((UtdidRecord) item)._id)});
                    }
                } finally {
                    dbMgr.helper.closeDatabase(database);
                }
            }
        }
    }

    /**
     * Returns 0 when the database can't be opened, when the cursor is null or when the query
     * throws. The cursor and database are closed after both success and a swallowed failure.
     */
    public static int count() {
        DatabaseProvider dbMgr = AnalyticsContext.instance.dbMgr;
        int count;
        synchronized (dbMgr) {
            Class cls = UtdidRecord.class;
            String tableName = dbMgr.getTableName(UtdidRecord.class);
            SQLiteDatabase database = dbMgr.getDatabase(cls, tableName);
            count = 0;
            if (database != null) {
                Cursor cursor = null;
                try {
                    cursor = database.rawQuery("SELECT count(*) FROM " + tableName, null);
                    if (cursor != null) {
                        // count(*) always yields exactly one row, so the first column of the first
                        // row holds the total.
                        cursor.moveToFirst();
                        count = cursor.getInt(0);
                    }
                } catch (Throwable unused) {
                }
                FileUtils2.closeQuietly(cursor);
                dbMgr.helper.closeDatabase(database);
            } else {
                LogUtils.logDebug("DBMgr", "db is null");
            }
        }
        return count;
    }

    // Deletes the two oldest rows.
    public static void deleteOldest() {
        AnalyticsContext analyticsContext = AnalyticsContext.instance;
        String tableName = analyticsContext.dbMgr.getTableName(UtdidRecord.class);
        DatabaseProvider dbMgr = analyticsContext.dbMgr;
        // The subquery picks the two smallest _id values, so "oldest" means lowest _id; a table
        // with fewer than two rows just loses what it has.
        String where = " _id in ( select _id from " + tableName + " ORDER BY _id ASC LIMIT 2 )";
        synchronized (dbMgr) {
            LogUtils.logDebug(null, "whereArgs", null, "", "whereArgs", null);
            SQLiteDatabase database = dbMgr.getDatabase(UtdidRecord.class, dbMgr.getTableName(UtdidRecord.class));
            if (database != null) {
                try {
                    database.delete(dbMgr.getTableName(UtdidRecord.class), where, null);
                } catch (Throwable e) {
                    if (LogUtils.debugEnabled) {
                        Log.w(LogUtils.buildCallerTag(), LogUtils.formatMessage("DBMgr", new Object[0]), e);
                    }
                } finally {
                    // Closing in finally releases the database even when the delete throws.
                    dbMgr.helper.closeDatabase(database);
                }
            }
        }
    }
}
