/*
 * The platform SQLite transaction listener under this package's name; it adds no methods.
 */
package com.alibaba.bee;

public interface DBTransactionListener extends android.database.sqlite.SQLiteTransactionListener {
}
