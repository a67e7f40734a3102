/*
 * Concatenates table, separator and name, e.g. "user", "_", "idx" give "user_idx".
 */
package com.alibaba.bee;

public final class StringJoinUtils {
    public  static String joinWithSeparator(String table, String connect ,String name){
        StringBuilder tb = new StringBuilder();
        tb.append(table).append(connect).append(name);
        return tb.toString();
    }
}
