/*
 * Wraps Android's SQLiteOpenHelper as an unencrypted DBHelper whose schema callbacks do nothing,
 * so tables are created and altered elsewhere. Open, close and corruption events are forwarded to
 * DBAdapter under the database name. Connections ask for write-ahead logging before opening, and
 * getDatabase hands out the shared writable handle under the helper's lock. The nested error
 * handler reports corruption, lets the platform default handler act, then reports the deletion and
 * sends a statistics event.
 */
package com.alibaba.bee.impl;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.bee.DBManager;

import java.util.HashMap;

public class BaseDBHelper extends SQLiteOpenHelper implements DBHelper<SQLiteDatabase> {


    /**
     * The version is fixed at 1 and no cursor factory is passed; because onUpgrade is empty,
     * raising the version would change nothing in the schema.
     */
    public BaseDBHelper(Context context, String databaseName) {
            super(context, databaseName, null, 1, new BaseDatabaseErrorHandler(databaseName));
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Schema is not managed through SQLiteOpenHelper callbacks.
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        try {
            // Runs before onOpen, so WAL is requested before DBAdapter hears the database is open;
            // a failure is only printed, and the database opens in its default journal mode.
            db.enableWriteAheadLogging();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schema is not managed through SQLiteOpenHelper callbacks.
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        DBAdapter.onOpen(getDatabaseName());
    }

    @Override
    public final boolean isCrypto() {
        return false;
    }

    @Override
    public synchronized SQLiteDatabase getDatabase() {
        // Synchronized with close, so a caller cannot receive a handle while the helper is closing
        // it.
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        // Called after super.close(), so listeners are told only once the database is already
        // closed.
        DBAdapter.onClose(getDatabaseName());
    }

    public static class BaseDatabaseErrorHandler implements DatabaseErrorHandler {
        private DefaultDatabaseErrorHandler mErrorHandler;
        private String mDBName;

        public BaseDatabaseErrorHandler(String dbName) {
            mErrorHandler = new DefaultDatabaseErrorHandler();
            this.mDBName = dbName;
        }

        @Override
        public void onCorruption(SQLiteDatabase sqLiteDatabase) {
            // The order matters: listeners hear of corruption before the platform default handler,
            // which deletes the database files, acts, and onDelete follows only after it returns;
            // the statistics event then records the name with isSafe set to false.
            DBAdapter.onCorruption(mDBName);
            mErrorHandler.onCorruption(sqLiteDatabase);
            DBAdapter.onDelete(mDBName);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("dbName", mDBName);
            map.put("isSafe", String.valueOf(false));
            DBManager.getInstance().getDBStatisticInterface()
                     .customEvent("bee_db_corruption", map);
        }
    }
}
