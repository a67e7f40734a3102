/*
 * Marker type for classes that TableClassPool and TableInfo map to tables.
 */
package com.alibaba.bee.impl.table;

public interface TableEntry {
}
