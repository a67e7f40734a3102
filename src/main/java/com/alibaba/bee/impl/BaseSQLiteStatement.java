/*
 * Wraps a platform compiled statement so every execution is bracketed by DBAdapter.onBeforeProcess
 * and onAfterProcess calls tagged with database, table and a statement type. Bind calls pass
 * straight through with 1-based indexes. execute and executeUpdateDelete classify the stored SQL
 * text with DatabaseUtils.getStatementType, while the insert and simple-query methods use fixed
 * types. close records its own flag, so isClosed answers without touching the wrapped statement.
 */
package com.alibaba.bee.impl;

import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

public class BaseSQLiteStatement implements SQLiteStatement {
    private volatile boolean mClosed = false;
    private android.database.sqlite.SQLiteStatement mStatement;
    private String mTableName;
    private String mDatabaseName;
    private String mSql;

    public BaseSQLiteStatement(android.database.sqlite.SQLiteStatement statement, String dbName, String tableName, String sql) {
        mStatement = statement;
        mDatabaseName = dbName;
        mTableName = tableName;
        mSql = sql;
    }

    @Override
    public void bindAllArgsAsStrings(String... bindArgs) {
        if (bindArgs != null) {
            // Binds from the last argument down to the first, mapping array slot i-1 to
            // placeholder i; with three args, placeholders 3, 2 and 1 get args[2], args[1] and
            // args[0]. A null array binds nothing and leaves earlier bindings in place.
            for (int i = bindArgs.length; i != 0; i--) {
                bindString(i, bindArgs[i - 1]);
            }
        }
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        mStatement.bindBlob(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    @Override
    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    @Override
    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    @Override
    public void clearBindings() {
        mStatement.clearBindings();
    }

    @Override
    public void close() {
        try {
            // The flag is set before the wrapped close, so isClosed reports true even if that
            // close throws.
            mClosed = true;
            mStatement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        // The type is derived from the SQL text on every call rather than cached, because the same
        // wrapper serves any kind of statement.
        int sqlType = DatabaseUtils.getStatementType(mSql);
        DBAdapter.onBeforeProcess(mDatabaseName, mTableName, sqlType);

        mStatement.execute();

        // Reached only when the statement returns normally; an exception from it propagates
        // without this hook being called.
        DBAdapter.onAfterProcess(mDatabaseName, mTableName, sqlType);
    }

    @Override
    public long executeInsert() {
        // statement type 2: insert
        DBAdapter.onBeforeProcess(mDatabaseName, mTableName, DatabaseUtils.STATEMENT_INSERT);

        long result = mStatement.executeInsert();

        DBAdapter.onAfterProcess(mDatabaseName, mTableName, DatabaseUtils.STATEMENT_INSERT);
        return result;
    }

    @Override
    public long executeUpdateDelete() {
        // Classified from the SQL like execute, so an UPDATE and a DELETE are reported under their
        // own types even though both run through the same platform call.
        int sqlType = DatabaseUtils.getStatementType(mSql);
        DBAdapter.onBeforeProcess(mDatabaseName, mTableName, sqlType);

        long result = mStatement.executeUpdateDelete();

        DBAdapter.onAfterProcess(mDatabaseName, mTableName, sqlType);
        return result;
    }

    @Override
    public boolean isClosed() {
        return mClosed;
    }

    @Override
    public long simpleQueryForLong() {
        // statement type 1: select
        DBAdapter.onBeforeProcess(mDatabaseName, mTableName, DatabaseUtils.STATEMENT_SELECT);

        long result = mStatement.simpleQueryForLong();

        DBAdapter.onAfterProcess(mDatabaseName, mTableName, DatabaseUtils.STATEMENT_SELECT);
        return result;
    }

    @Override
    public String simpleQueryForString() {
        // Uses the same select type 1 as simpleQueryForLong.
        DBAdapter.onBeforeProcess(mDatabaseName, mTableName, DatabaseUtils.STATEMENT_SELECT);

        String result = mStatement.simpleQueryForString();

        DBAdapter.onAfterProcess(mDatabaseName, mTableName, DatabaseUtils.STATEMENT_SELECT);
        return result;
    }
}
