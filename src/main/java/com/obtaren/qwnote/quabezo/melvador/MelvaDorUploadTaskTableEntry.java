/*
 * Declares the database row for an audio memo upload task: the device and local audio path,
 * attempt and error bookkeeping, status values and request content. Each public field maps through
 * its DBColumn annotation to the column named by the matching ColumnName constant, so every column
 * name is written only once.
 */
package com.obtaren.qwnote.quabezo.melvador;

import com.alibaba.bee.impl.table.BaseTableEntry;
import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;

@DBTable(name = MelvaDorUploadTaskTableEntry.TABLE_NAME)
public final class MelvaDorUploadTaskTableEntry extends BaseTableEntry {

    public static final class ColumnName {
        public static final String TASK_ID = "taskId";
        public static final String DEVICE_ID = "deviceId";
        public static final String AUDIO_PATH = "audioPath";
        public static final String DURATION_MS = "durationMs";
        public static final String CREATED_AT_MS = "createdAtMs";
        public static final String MEDIA_ID = "mediaId";
        public static final String AUDIO_MEMO_ID = "melvaDorId";
        public static final String ATTEMPT_COUNT = "attemptCount";
        public static final String NEXT_ATTEMPT_AT_MS = "nextAttemptAtMs";
        public static final String LAST_ERROR_CODE = "lastErrorCode";
        public static final String LAST_ERROR_MESSAGE = "lastErrorMessage";
        public static final String COMPLETED = "completed";
        public static final String UPDATED_AT_MS = "updatedAtMs";
        public static final String REQUEST_TYPE = "requestType";
        public static final String CONTENT = "content";
        public static final String CONTENT_TYPE = "contentType";
        public static final String TERMINAL_FAILURE = "terminalFailure";
    }

    /**
     * The table name is shared by the DBTable annotation and getTableName.
     */
    public static final String TABLE_NAME = "tb_audio_memo_upload_task";

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * taskId, deviceId and audioPath are the only columns declared non-nullable, and only taskId
     * has a unique index, so each task id appears in at most one row.
     */
    @DBColumn(name = ColumnName.TASK_ID, nullable = false, sort = 1, uniqueIndexName = "idx_audio_memo_upload_task_id:1")
    public String taskId;

    @DBColumn(name = ColumnName.DEVICE_ID, nullable = false, sort = 2)
    public String deviceId;

    @DBColumn(name = ColumnName.AUDIO_PATH, nullable = false, sort = 3)
    public String audioPath;

    @DBColumn(name = ColumnName.DURATION_MS, sort = 4)
    public long durationMs;

    @DBColumn(name = ColumnName.CREATED_AT_MS, sort = 5)
    public long createdAtMs;

    /**
     * Nullable strings with no initializer, so a new entry holds null here until they are set.
     */
    @DBColumn(name = ColumnName.MEDIA_ID, sort = 6)
    public String mediaId;

    @DBColumn(name = ColumnName.AUDIO_MEMO_ID, sort = 7)
    public String melvaDorId;

    /**
     * Primitive numeric columns such as this one start at 0 on a new entry rather than null.
     */
    @DBColumn(name = ColumnName.ATTEMPT_COUNT, sort = 8)
    public int attemptCount;

    @DBColumn(name = ColumnName.NEXT_ATTEMPT_AT_MS, sort = 9)
    public long nextAttemptAtMs;

    @DBColumn(name = ColumnName.LAST_ERROR_CODE, sort = 10)
    public String lastErrorCode;

    @DBColumn(name = ColumnName.LAST_ERROR_MESSAGE, sort = 11)
    public String lastErrorMessage;

    /**
     * Stored as an int column, like terminalFailure, so the table does not limit the value to two
     * states.
     */
    @DBColumn(name = ColumnName.COMPLETED, sort = 12)
    public int completed;

    @DBColumn(name = ColumnName.UPDATED_AT_MS, sort = 13)
    public long updatedAtMs;

    @DBColumn(name = ColumnName.REQUEST_TYPE, sort = 14)
    public int requestType;

    @DBColumn(name = ColumnName.CONTENT, sort = 15)
    public String content;

    @DBColumn(name = ColumnName.CONTENT_TYPE, sort = 16)
    public String contentType;

    /**
     * The sort values run from 1 to 17 in field order, with no gaps.
     */
    @DBColumn(name = ColumnName.TERMINAL_FAILURE, sort = 17)
    public int terminalFailure;
}
