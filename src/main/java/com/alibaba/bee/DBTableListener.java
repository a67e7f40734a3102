/*
 * Callbacks for a table being created, altered or dropped in a named database.
 */
package com.alibaba.bee;

public interface DBTableListener {
    void onCreate(String dbName, String tableName);

    void onAlter(String dbName, String tableName);

    void onDrop(String dbName, String tableName);
}
