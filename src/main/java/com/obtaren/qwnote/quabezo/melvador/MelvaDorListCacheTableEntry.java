/*
 * Declares the database table that keeps one text payload per cache key, together with an update
 * time, through the annotation-driven BaseTableEntry mapping.
 */
package com.obtaren.qwnote.quabezo.melvador;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

@DBTable(name = MelvaDorListCacheTableEntry.TABLE_NAME)
public final class MelvaDorListCacheTableEntry extends BaseTableEntry {

    public static final class ColumnName {
        public static final String CACHE_KEY = "cacheKey";
        public static final String PAYLOAD = "payload";
        public static final String UPDATED_AT = "updatedAt";
    }

    public static final String TABLE_NAME = "tb_audio_memo_list_cache";

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * The unique index on this column allows at most one row per cache key.
     */
    @DBColumn(
            name = ColumnName.CACHE_KEY,
            nullable = false,
            sort = 1,
            uniqueIndexName = "idx_audio_memo_list_cache_key:1"
    )
    public String cacheKey;

    @DBColumn(name = ColumnName.PAYLOAD, nullable = false, sort = 2)
    public String payload;

    /**
     * A primitive long, so a new entry holds 0 until it is set.
     */
    @DBColumn(name = ColumnName.UPDATED_AT, sort = 3)
    public long updatedAt;
}
