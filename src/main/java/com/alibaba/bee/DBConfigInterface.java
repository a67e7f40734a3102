/*
 * Two yes-or-no database settings: table checking and table-status reset.
 */
package com.alibaba.bee;

public interface DBConfigInterface {
    boolean isCheckDbTable();

    boolean isResetTableStatus();
}
