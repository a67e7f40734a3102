/*
 * Maps one row of the minutes list cache table, which holds a cache key, a string payload and an
 * update time; the table name and columns come from the annotations read by the BaseTableEntry
 * table layer.
 */
package com.obtaren.qwnote.paas.home.data;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

@DBTable(name = MinutesListCacheTableEntry.TABLE_NAME)
public final class MinutesListCacheTableEntry extends BaseTableEntry {

    static final String TABLE_NAME = "tb_minutes_list_cache";

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * The key is non-null and has a unique index, so each key has at most one payload row.
     */
    @DBColumn(name = ColumnName.CACHE_KEY, sort = 1, nullable = false,
            uniqueIndexName = "idx_minutes_list_cache_key:1")
    public String cacheKey;

    @DBColumn(name = ColumnName.PAYLOAD, sort = 2, nullable = false)
    public String payload;

    /**
     * This field is a primitive long, so it is 0 rather than null when never set.
     */
    @DBColumn(name = ColumnName.UPDATED_AT, sort = 3)
    public long updatedAt;

    /**
     * These constants repeat the column names given in the annotations, so queries can use them in
     * place of string literals.
     */
    public static final class ColumnName {
        public static final String CACHE_KEY = "cacheKey";
        public static final String PAYLOAD = "payload";
        public static final String UPDATED_AT = "updatedAt";
    }
}
