/*
 * Maps manual sync cancellations to their own table, keyed by identity through a unique non-null
 * index, with deviceId kept as a String and fid as a long.
 */
package com.obtaren.qwnote.quabezo.file;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

@DBTable(name = QuabezoManualSyncCancellationEntry.TABLE_NAME)
public class QuabezoManualSyncCancellationEntry extends BaseTableEntry {

    public static final String TABLE_NAME = "tb_quabezo_manual_sync_cancellation";

    /**
     * The unique index allows at most one row per identity value.
     */
    @DBColumn(name = "identity", sort = 1, uniqueIndexName = "idx_manual_sync_identity:1", nullable = false)
    public String identity;

    @DBColumn(name = "deviceId", sort = 2)
    public String deviceId;

    @DBColumn(name = "fid", sort = 3)
    public long fid;

}
