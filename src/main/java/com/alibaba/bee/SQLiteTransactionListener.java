/*
 * The platform SQLite transaction listener under this package's name, with no methods added.
 */
package com.alibaba.bee;

public interface SQLiteTransactionListener extends android.database.sqlite.SQLiteTransactionListener {
}
