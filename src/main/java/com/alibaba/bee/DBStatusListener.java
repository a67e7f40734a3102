/*
 * Callbacks for a named database being opened, closed, found corrupt, or deleted.
 */
package com.alibaba.bee;

public interface DBStatusListener {
    void onOpen(String dbName);

    void onClose(String dbName);

    void onCorruption(String dbName);

    void onDelete(String dbName);
}
