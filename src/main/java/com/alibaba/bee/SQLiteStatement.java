/*
 * A compiled SQL statement: bind arguments by index, then run it plainly, as an insert giving a
 * row id, as an update or delete giving a count, or as a one-value query.
 */
package com.alibaba.bee;

public interface SQLiteStatement {
    void bindAllArgsAsStrings(String... bindArgs);

    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);

    void clearBindings();

    void close();

    void execute();

    long executeInsert();

    long executeUpdateDelete();

    boolean isClosed();

    long simpleQueryForLong();

    String simpleQueryForString();
}
