/*
 * Keeps audio memo upload tasks in a per-scope SQLite file named scope plus
 * "_audio_memo_upload.db", converting between MelvaDorCreateTask and its table entry on every
 * write and read. Public methods take one lock shared by every instance, then call private
 * companion helpers that assume the lock is held. putIfAbsent deduplicates by task id and then by
 * audio path before inserting. listIncomplete returns pending work for the current account in
 * creation order. SQLite failures are logged and turned into null, false or a partial list instead
 * of propagating.
 */
package com.obtaren.qwnote.quabezo.melvador

import android.database.Cursor
import android.database.sqlite.SQLiteException
import com.alibaba.bee.DBManager
import com.alibaba.bee.DatabaseUtils
import com.alibaba.bee.SQLiteStatement
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class DatabaseMelvaDorUploadTaskStore(private val accountIdProvider: () -> String) : MelvaDorUploadTaskStore {

    override fun currentScope(): String? {
        // The account id is trimmed, so a blank or whitespace-only id yields no scope, and
        // listIncomplete then returns an empty list.
        val accountId: String = accountIdProvider.invoke().trim()
        return if (accountId.isEmpty()) null else AccountStorageScope.key(accountId)
    }

    override fun find(scope: String, taskId: String): MelvaDorCreateTask? {
        synchronized(DATABASE_LOCK) {
            return findByTaskId(scope, taskId)
        }
    }

    override fun putIfAbsent(task: MelvaDorCreateTask): MelvaDorTaskPutResult? {
        synchronized(DATABASE_LOCK) {
            // Lookup and insert run under DATABASE_LOCK, so two calls through this store cannot
            // interleave between the duplicate check and the save.
            val existingByTaskId: MelvaDorCreateTask? = findByTaskId(task.scope, task.taskId)
            if (existingByTaskId != null) {
                return MelvaDorTaskPutResult(existingByTaskId, false)
            }
            // Because of this second lookup, a task with a new id but an already-recorded audio
            // path returns the existing task with false, so one recording is queued only once.
            val existingByAudioPath: MelvaDorCreateTask? =
                findByAudioPath(task.scope, task.audioPath)
            if (existingByAudioPath != null) {
                return MelvaDorTaskPutResult(existingByAudioPath, false)
            }
            // The row is read back after saving so the result reflects what the database holds; if
            // the save fails or the row cannot be read, null is returned.
            if (saveTask(task)) {
                val savedTask: MelvaDorCreateTask? = findByTaskId(task.scope, task.taskId)
                return if (savedTask != null) MelvaDorTaskPutResult(savedTask, true) else null
            }
            return null
        }
    }

    override fun save(task: MelvaDorCreateTask): Boolean {
        synchronized(DATABASE_LOCK) {
            return saveTask(task)
        }
    }

    override fun listIncomplete(): List<MelvaDorCreateTask> {
        synchronized(DATABASE_LOCK) {
            // Only the current account's scope is listed; tasks stored under other scopes are not
            // returned here.
            val scope: String? = currentScope()
            if (scope == null) {
                return emptyList()
            }
            val result: MutableList<MelvaDorCreateTask> = ArrayList()
            try {
                // Rows are ordered by createdAtMs ascending with no limit, so the oldest pending
                // task comes first.
                val cursor: Cursor? = DBManager.getInstance().query(
                    scope + DB_NAME_SUFFIX,
                    MelvaDorUploadTaskTableEntry::class.java,
                    MelvaDorUploadTaskTableEntry.getTableName(),
                    DatabaseUtils.getColumnNames(MelvaDorUploadTaskTableEntry::class.java),
                    WHERE_INCOMPLETE,
                    arrayOf(),
                    "createdAtMs ASC",
                    null
                )
                if (cursor == null) {
                    return result
                }
                cursor.use { cursor ->
                    while (cursor.moveToNext()) {
                        // Each task carries the scope used for the query, since toEntry stores no
                        // scope column.
                        result.add(readTask(cursor, scope))
                    }
                }
            } catch (e: SQLiteException) {
                // If iteration fails partway, the rows already read are still returned.
                logError("listIncomplete", e)
            }
            return result
        }
    }

    companion object {
        private const val LOG_TAG: String = "MelvaDorUploadTaskStore"

        /**
         * Lives in the companion object, so it serializes every instance of this store across all
         * scopes, not just one database file.
         */
        private val DATABASE_LOCK: Any = Any()

        private const val DB_NAME_SUFFIX: String = "_audio_memo_upload.db"

        private const val WHERE_TASK_ID: String = "taskId=?"

        private const val WHERE_AUDIO_PATH: String = "audioPath=?"

        /**
         * A NULL in either flag column counts as not set, so such rows still count as incomplete.
         */
        private const val WHERE_INCOMPLETE: String =
            "(completed IS NULL OR completed=0) AND (terminalFailure IS NULL OR terminalFailure=0)"

        private const val SINGLE_ROW_LIMIT: String = "1"

        /**
         * Callers must already hold DATABASE_LOCK; this helper does not take it itself.
         */
        private fun findByTaskId(scope: String, taskId: String): MelvaDorCreateTask? {
            try {
                val cursor: Cursor? = DBManager.getInstance().query(
                    scope + DB_NAME_SUFFIX,
                    MelvaDorUploadTaskTableEntry::class.java,
                    MelvaDorUploadTaskTableEntry.getTableName(),
                    DatabaseUtils.getColumnNames(MelvaDorUploadTaskTableEntry::class.java),
                    WHERE_TASK_ID,
                    arrayOf<String?>(taskId),
                    null,
                    SINGLE_ROW_LIMIT
                )
                if (cursor == null) {
                    return null
                }
                // Only the first row is read, and the limit of one already caps the query at that
                // row.
                cursor.use({ cursor ->
                    return if (cursor.moveToFirst()) readTask(cursor, scope) else null
                })
            } catch (e: SQLiteException) {
                logError("find", e)
                return null
            }
        }

        private fun findByAudioPath(scope: String, audioPath: String): MelvaDorCreateTask? {
            try {
                val cursor: Cursor? = DBManager.getInstance().query(
                    scope + DB_NAME_SUFFIX,
                    MelvaDorUploadTaskTableEntry::class.java,
                    MelvaDorUploadTaskTableEntry.getTableName(),
                    DatabaseUtils.getColumnNames(MelvaDorUploadTaskTableEntry::class.java),
                    WHERE_AUDIO_PATH,
                    arrayOf<String?>(audioPath),
                    null,
                    SINGLE_ROW_LIMIT
                )
                if (cursor == null) {
                    return null
                }
                cursor.use({ cursor ->
                    return if (cursor.moveToFirst()) readTask(cursor, scope) else null
                })
            } catch (e: SQLiteException) {
                logError("findByAudioPath", e)
                return null
            }
        }

        /**
         * Binds the entry to the table's replace statement, returns true once execute completes,
         * and returns false after logging a SQLiteException.
         */
        private fun saveTask(task: MelvaDorCreateTask): Boolean {
            var statement: SQLiteStatement? = null
            try {
                statement = DBManager.getInstance().compileStatement(
                    task.scope + DB_NAME_SUFFIX,
                    MelvaDorUploadTaskTableEntry::class.java,
                    DatabaseUtils.getReplaceStatement(
                        MelvaDorUploadTaskTableEntry::class.java,
                        MelvaDorUploadTaskTableEntry.getTableName()
                    )
                )
                toEntry(task).bindArgs(statement)
                statement.execute()
                return true
            } catch (e: SQLiteException) {
                logError("save", e)
                return false
            } finally {
                statement?.close()
            }
        }

        /**
         * The booleans become 1 or 0, and the task's legacyDeviceId is stored in the deviceId
         * column.
         */
        private fun toEntry(task: MelvaDorCreateTask): MelvaDorUploadTaskTableEntry {
            val entry: MelvaDorUploadTaskTableEntry = MelvaDorUploadTaskTableEntry()
            entry.taskId = task.taskId
            entry.deviceId = task.legacyDeviceId
            entry.requestType = task.requestType
            entry.content = task.content
            entry.contentType = task.contentType
            entry.audioPath = task.audioPath
            entry.durationMs = task.durationMs
            entry.createdAtMs = task.createdAtMs
            entry.mediaId = task.mediaId
            entry.melvaDorId = task.melvaDorId
            entry.attemptCount = task.attemptCount
            entry.nextAttemptAtMs = task.nextAttemptAtMs
            entry.lastErrorCode = task.lastErrorCode
            entry.lastErrorMessage = task.lastErrorMessage
            entry.completed = if (task.completed) COMPLETED_TRUE else COMPLETED_FALSE
            entry.terminalFailure = if (task.terminalFailure) COMPLETED_TRUE else COMPLETED_FALSE
            entry.updatedAtMs = task.updatedAtMs
            return entry
        }

        /**
         * Arguments are positional, so their order must follow the MelvaDorCreateTask
         * constructor; the deviceId column is read back in the slot after createdAtMs. A flag
         * counts as true only when its column equals 1.
         */
        private fun readTask(cursor: Cursor, scope: String): MelvaDorCreateTask {
            return MelvaDorCreateTask(
                scope,
                readString(cursor, "taskId"),
                readInt(cursor, "requestType"),
                readString(cursor, "content"),
                readString(cursor, "contentType"),
                readString(cursor, "audioPath"),
                readLong(cursor, "durationMs"),
                readLong(cursor, "createdAtMs"),
                readString(cursor, "deviceId"),
                readString(cursor, "mediaId"),
                readString(cursor, "melvaDorId"),
                readInt(cursor, "attemptCount"),
                readLong(cursor, "nextAttemptAtMs"),
                readString(cursor, "lastErrorCode"),
                readString(cursor, "lastErrorMessage"),
                readInt(cursor, "completed") == COMPLETED_TRUE,
                readInt(
                    cursor,
                    "terminalFailure"
                ) == COMPLETED_TRUE,
                readLong(cursor, "updatedAtMs")
            )
        }

        /**
         * A missing column and a SQL NULL both read as an empty string.
         */
        private fun readString(cursor: Cursor, column: String): String {
            val index: Int = cursor.getColumnIndex(column)
            return if (index < 0) "" else cursor.getString(index) ?: ""
        }

        /**
         * A missing column reads as 0, so missing flag columns make a task look neither completed
         * nor failed.
         */
        private fun readInt(cursor: Cursor, column: String): Int {
            val index: Int = cursor.getColumnIndex(column)
            return if (index < 0) 0 else cursor.getInt(index)
        }

        private fun readLong(cursor: Cursor, column: String): Long {
            val index: Int = cursor.getColumnIndex(column)
            return if (index < 0) 0L else cursor.getLong(index)
        }

        /**
         * A null exception message is logged as an empty string after the method tag.
         */
        private fun logError(method: String, e: SQLiteException) {
            QuabezoTraceUtils.i(LOG_TAG, "[" + method + "] " + (e.message ?: ""))
        }

        private const val COMPLETED_FALSE: Int = 0

        private const val COMPLETED_TRUE: Int = 1
    }
}
