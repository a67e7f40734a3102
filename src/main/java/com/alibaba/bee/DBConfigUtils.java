/*
 * Reads both settings from the DBManager singleton's config interface at each call, without
 * caching.
 */
package com.alibaba.bee;

public class DBConfigUtils {
    public static boolean isCheckDbTable() {
        return DBManager.getInstance().getConfigInterface().isCheckDbTable();
    }

    public static boolean isResetTableStatus() {
        return DBManager.getInstance().getConfigInterface().isResetTableStatus();
    }
}
