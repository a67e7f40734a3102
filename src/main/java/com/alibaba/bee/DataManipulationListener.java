/*
 * Callback after a write to a named table, with the statement type.
 */
package com.alibaba.bee;

public interface DataManipulationListener {
    void onDataChanged(String dbName, String tableName, int statementType);
}
