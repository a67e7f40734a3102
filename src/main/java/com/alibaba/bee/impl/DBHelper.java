/*
 * Abstracts one database handle of type T: its name, crypto flag, closing.
 */
package com.alibaba.bee.impl;

public interface DBHelper<T> {
    boolean isCrypto();

    T getDatabase();

    String getDatabaseName();

    void close();
}
