/*
 * Keeps one account's recorder file list in its own SQLite database, reached through DBManager,
 * and keeps a few one-time cleanup flags in a SharedPreferences file. Construction first copies
 * entries from a JSON array in preferences into the table, then deletes rows that have neither a
 * local audio path nor a sync-record marker, then drops realtime task keys. Reads turn cursor rows
 * into QuabezoFileEntry through readEntry, and whole-row writes go back through toTableEntry.
 * Narrow ContentValues updates are keyed by the combined fid and device key. Every database access
 * holds the single lock object, and sync cursors and pending fid lists go to the separate sync
 * store.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.alibaba.bee.DBManager
import com.alibaba.bee.DatabaseUtils
import com.alibaba.bee.SQLiteStatement
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.quabezo.QuabezoFilePage
import com.obtaren.qwnote.quabezo.QuabezoFileQuery
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The account id sets the database file name, the preference key prefix and the sync store, so two
 * instances for the same account share all three while different accounts stay apart.
 */
internal class QuabezoFileStore(context: Context, accountId: String) {

    /**
     * Pending fid lists and last-synced fids live here, outside the file table; the delegating
     * methods further down only forward to it.
     */
    private val syncStore = QuabezoFileSyncStore.create(context, accountId)
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE
    )
    /**
     * Prefixes only the cloud-only cleanup flag. The migration flag, the entries key and the
     * realtime keys are not prefixed, so they are shared by every account in the same preference
     * file.
     */
    private val keyPrefix: String = "${AccountStorageScope.key(accountId)}:"
    /**
     * Turns '/' and '+' into '_' and falls back to "0" for an empty id, so "a/b+c" gives
     * "a_b_c_quabezo.db" and "" gives "0_quabezo.db".
     */
    private val dbName: String = "${accountId.replace('/', '_').replace('+', '_').ifEmpty { DEFAULT_DB_PREFIX }}$DB_NAME_SUFFIX"
    /**
     * One monitor guards every query and write. JVM monitors are reentrant, which lets
     * updateCloudFile call findByDeviceFid and upsert while it already holds the lock.
     */
    private val lock = Any()

    /**
     * The order matters: the cloud-only cleanup runs after migration, so it also sees the rows the
     * migration has just inserted.
     */
    init {
        migrateLegacyPrefsIfNeeded()
        removeLegacyCloudOnlyEntries()
        removeRealtimeTaskPrefs()
    }

    /**
     * Returns the files that are not in the recycle bin, newest fid first, for one device or for
     * all devices when deviceId is null. Unlike the finder methods, it throws when DBManager gives
     * back no cursor instead of returning an empty list.
     */
    fun list(deviceId: String?): List<QuabezoFileEntry> {
        val entries = ArrayList<QuabezoFileEntry>()
        // The deviceId column holds a number (toTableEntry stores it as a Long), so numeric ids
        // are canonicalised to match it: "0042" becomes "42", while a non-numeric id is passed
        // through unchanged.
        val normalizedDeviceId = deviceId?.let { it.toLongOrNull()?.toString() ?: it }
        val where = if (normalizedDeviceId == null) {
            WHERE_VISIBLE_FILE
        } else {
            WHERE_DEVICE_VISIBLE
        }
        val args: Array<String> = if (normalizedDeviceId == null) {
            emptyArray<String>()
        } else {
            arrayOf(normalizedDeviceId)
        }
        // The selection, arguments and result list are built outside the lock; only the cursor
        // walk needs to be serialised with writers.
        synchronized(lock) {
            DBManager.getInstance().query(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                DatabaseUtils.getColumnNames(QuabezoFileTableEntry::class.java),
                where,
                args,
                "fid DESC",
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    entries.add(readEntry(cursor))
                }
            } ?: throw SQLiteException("local file query returned no cursor")
        }
        return entries
    }

    /**
     * Writes a whole row for the entry, but an entry that has not synced never replaces a stored
     * row that has synced, so a partial local record cannot overwrite a completed one.
     */
    fun upsert(entry: QuabezoFileEntry) {
        synchronized(lock) {
            val existingEntry = findByDeviceFid(entry.deviceId, entry.fid)
            if (!entry.hasSynced && existingEntry?.hasSynced == true) {
                return
            }
            // The existing row, or null, is handed to the entry so that it can keep file
            // requirement flags already stored for the same fid and device before the row is
            // rewritten.
            val effectiveEntry = entry.withPreservedFileRequirements(existingEntry)
            var statement: SQLiteStatement? = null
            try {
                // A REPLACE statement generated from the table class writes every mapped column,
                // so any field left at its default in effectiveEntry overwrites the stored value.
                statement = DBManager.getInstance().compileStatement(
                    dbName,
                    QuabezoFileTableEntry::class.java,
                    DatabaseUtils.getReplaceStatement(QuabezoFileTableEntry::class.java, QuabezoFileTableEntry.getTableName())
                )
                val record = effectiveEntry.toTableEntry()
                record.bindArgs(statement)
                statement.execute()
            } finally {
                statement?.close()
            }
        }
    }

    /**
     * Returns the first row whose server fileId matches, with no ordering and whether or not the
     * file is in the recycle bin; it gives null when nothing matches or no cursor comes back.
     */
    fun findByFileId(fileId: String): QuabezoFileEntry? {
        synchronized(lock) {
            DBManager.getInstance().query(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                DatabaseUtils.getColumnNames(QuabezoFileTableEntry::class.java),
                WHERE_FILE_ID,
                arrayOf(fileId),
                null,
                "1"
            )?.use { cursor ->
                return if (cursor.moveToFirst()) readEntry(cursor) else null
            }
        }
        return null
    }

    /**
     * 按 minutesId 字段匹配 taskUuid，取最近更新的一条可见记录
     */
    fun findByTaskUuid(taskUuid: String): QuabezoFileEntry? {
        synchronized(lock) {
            DBManager.getInstance().query(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                DatabaseUtils.getColumnNames(QuabezoFileTableEntry::class.java),
                WHERE_MINUTES_ID_VISIBLE,
                arrayOf(taskUuid),
                "updateStatusTime DESC",
                "1"
            )?.use { cursor ->
                return if (cursor.moveToNext()) readEntry(cursor) else null
            }
        }
        return null
    }

    /**
     * Unlike findByTaskUuid, this matches minutesId with no visibility filter and no ordering, so
     * a row in the recycle bin can be returned.
     */
    fun findByMinutesId(minutesId: String): QuabezoFileEntry? {
        synchronized(lock) {
            DBManager.getInstance().query(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                DatabaseUtils.getColumnNames(QuabezoFileTableEntry::class.java),
                "minutesId=?",
                arrayOf(minutesId),
                null,
                "1"
            )?.use { cursor ->
                return if (cursor.moveToFirst()) readEntry(cursor) else null
            }
        }
        return null
    }

    /**
     * The lookup uses the combined "fid_deviceId" column built from the deviceId string exactly as
     * given, with no numeric canonicalisation. Callers must therefore pass the same spelling that
     * was used when the row was written.
     */
    fun findByDeviceFid(deviceId: String, fid: Long): QuabezoFileEntry? {
        synchronized(lock) {
            DBManager.getInstance().query(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                DatabaseUtils.getColumnNames(QuabezoFileTableEntry::class.java),
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                null,
                "1"
            )?.use { cursor ->
                return if (cursor.moveToNext()) readEntry(cursor) else null
            }
        }
        return null
    }

    /**
     * Returns the number of rows deleted through the combined key, which is 0 when nothing
     * matched.
     */
    fun remove(deviceId: String, fid: Long): Int {
        synchronized(lock) {
            return DBManager.getInstance().delete(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId))
            )
        }
    }

    /**
     * Builds one page of managed files, newest fid first, from optional filters, and uses the last
     * fid on the page as the cursor for the next call. The filters are ANDed in the order they are
     * added, so the args list must stay aligned with the placeholders.
     */
    fun listPage(query: QuabezoFileQuery): QuabezoFilePage {
        synchronized(lock) {
            val whereClauses = mutableListOf<String>()
            val args = mutableListOf<String>()
            // A blank device id means all devices; a numeric id is canonicalised the same way as
            // in list.
            query.deviceId.takeIf { it.isNotBlank() }?.let {
                whereClauses.add(WHERE_DEVICE)
                args.add(it.toLongOrNull()?.toString() ?: it)
            }
            whereClauses.add("isInRecycleBin=?")
            // The column is inverted, with 1 meaning not in the bin, so asking for bin contents
            // binds "0".
            args.add(if (query.inRecycleBin) "0" else "1")
            // A negative groupId turns the group filter off, while 0 and above filter by that
            // group.
            if (query.groupId >= 0L) {
                whereClauses.add("groupId=?")
                args.add(query.groupId.toString())
            }
            // Unless every ownership state is requested, the page holds either only files of
            // unbound devices (1) or only files of bound devices (0).
            if (!query.includeAllDeviceOwnership) {
                whereClauses.add("belongingDeviceUnbind=?")
                args.add(if (query.unboundDeviceFiles) "1" else "0")
            }
            if (query.requireLocalAudio) {
                whereClauses.add("filePath IS NOT NULL")
                whereClauses.add("filePath!=''")
            }
            if (query.excludeMinutes) {
                whereClauses.add("(mobileMinutesUrl IS NULL OR mobileMinutesUrl='')")
            }
            if (query.onlyNotCreatedOnServer) {
                whereClauses.add("(fileId IS NULL OR fileId='')")
            }
            // Keyset paging: a positive cursor keeps only fids below the last fid of the previous
            // page, and 0 or less starts from the newest.
            if (query.cursor > 0L) {
                whereClauses.add("fid<?")
                args.add(query.cursor.toString())
            }

            // The page size is clamped to 1..500, so a request for 0 gets 1 row and a request for
            // 1000 gets 500.
            val pageSize = query.pageSize.coerceIn(1, MAX_PAGE_SIZE)
            val entries = ArrayList<QuabezoFileEntry>()
            // The query asks for one row more than the page size so that it can tell whether
            // another page exists without a count query.
            DBManager.getInstance().query(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                DatabaseUtils.getColumnNames(QuabezoFileTableEntry::class.java),
                whereClauses.joinToString(" AND "),
                args.toTypedArray(),
                "fid DESC",
                (pageSize + 1).toString()
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    entries.add(readEntry(cursor))
                }
            }
            // With pageSize 20 and 21 rows returned, hasMore is true, the first 20 are kept and
            // the next cursor is the fid of the 20th; an empty page reports -1 as the cursor.
            val hasMore = entries.size > pageSize
            val pageEntries = if (hasMore) entries.take(pageSize) else entries
            return QuabezoFilePage(
                pageEntries.map { it.toManagedFile() },
                pageEntries.lastOrNull()?.fid ?: -1L,
                hasMore
            )
        }
    }

    /**
     * Moves one file to a group and stamps the change time in epoch seconds. It returns the number
     * of rows updated, which is 0 if the fid and device pair is unknown.
     */
    fun updateGroupId(deviceId: String, fid: Long, groupId: Long): Int {
        return synchronized(lock) {
            val recordValues = ContentValues()
            recordValues.put("groupId", groupId)
            recordValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                recordValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    fun updateMinutesStatus(deviceId: String, fid: Long, status: Int): Int {
        return synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("minutesStatus", status)
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    /**
     * Flags every file of the device as belonging to an unbound device. It matches the numeric
     * deviceId column, so the id is canonicalised like the list queries, and it returns how many
     * rows changed.
     */
    fun markDeviceUnbound(deviceId: String): Int {
        return synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("belongingDeviceUnbind", QuabezoFileEntry.STATUS_UNBIND)
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_DEVICE,
                arrayOf(deviceId.toLongOrNull()?.toString() ?: deviceId),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    /**
     * Runs once per account: the flag is stored only after the delete succeeds, so a failed delete
     * is logged and tried again by the next instance.
     */
    private fun removeLegacyCloudOnlyEntries() {
        synchronized(lock) {
            val cleanedKey = keyPrefix + KEY_CLOUD_ONLY_CLEANED
            if (prefs.getBoolean(cleanedKey, false)) {
                return
            }
            try {
                // Deletes rows that have no local file path and an isSyncRecord that is null or
                // outside 0 and 1.
                DBManager.getInstance().delete(dbName, QuabezoFileTableEntry::class.java, QuabezoFileTableEntry.getTableName(), WHERE_LEGACY_CLOUD_ONLY, emptyArray())
                prefs.edit().putBoolean(cleanedKey, true).apply()
            } catch (e: SQLiteException) {
                QuabezoTraceUtils.i(TAG, "[removeLegacyCloudOnlyEntries] failed " + "message=" + e.message)
            }
        }
    }

    /**
     * Upload states written by these three helpers: 1 started, 2 completed, 3 failed.
     * WHERE_NOT_UPLOADED treats 2 as finished once a fileId exists.
     */
    fun markUploadStarted(deviceId: String, fid: Long) {
        updateUploadStatus(QuabezoFileEntry.UPLOAD_STATUS_UPLOADING, deviceId, fid)
    }

    fun markUploadCompleted(deviceId: String, fid: Long) {
        updateUploadStatus(QuabezoFileEntry.UPLOAD_STATUS_COMPLETED, deviceId, fid)
    }

    fun markUploadFailed(deviceId: String, fid: Long) {
        updateUploadStatus(QuabezoFileEntry.UPLOAD_STATUS_FAILED, deviceId, fid)
    }

    fun markCloudStorageRequired(deviceId: String, fid: Long): Int = synchronized(lock) {
        val contentValues = ContentValues()
        contentValues.put("cloudStorageRequired", 1)
        contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000L)
        DBManager.getInstance().updateWithOnConflict(dbName, QuabezoFileTableEntry::class.java, QuabezoFileTableEntry.getTableName(), contentValues, WHERE_FID_DEVICE_ID, arrayOf(buildFidDeviceKey(fid, deviceId)), SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun markGenerateMinutesRequired(deviceId: String, fid: Long): Int = synchronized(lock) {
        val contentValues = ContentValues()
        contentValues.put("generateMinutesRequired", 1)
        contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000L)
        DBManager.getInstance().updateWithOnConflict(dbName, QuabezoFileTableEntry::class.java, QuabezoFileTableEntry.getTableName(), contentValues, WHERE_FID_DEVICE_ID, arrayOf(buildFidDeviceKey(fid, deviceId)), SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * The value is inverted to match the column: moving a file into the bin writes 0 and restoring
     * it writes 1.
     */
    fun markRecycle(deviceId: String, fid: Long, inRecycleBin: Boolean): Int = synchronized(lock) {
        val contentValues = ContentValues()
        contentValues.put("isInRecycleBin", if (inRecycleBin) 0 else 1)
        contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000L)
        DBManager.getInstance().updateWithOnConflict(dbName, QuabezoFileTableEntry::class.java, QuabezoFileTableEntry.getTableName(), contentValues, WHERE_FID_DEVICE_ID, arrayOf(buildFidDeviceKey(fid, deviceId)), SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun updateIncognitoStatus(deviceId: String, fid: Long, status: Int): Int {
        return synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("isIncognito", status)
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    /**
     * Finds the row by server fileId rather than by fid and device, so it can update a file known
     * only by its cloud identity; it returns the count of rows changed.
     */
    fun updateFilePath(fileId: String, filePath: String, fileSize: Long): Int = synchronized(lock) {
        val contentValues = ContentValues()
        contentValues.put("filePath", filePath)
        contentValues.put("fileSize", fileSize)
        contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000L)
        DBManager.getInstance().updateWithOnConflict(dbName, QuabezoFileTableEntry::class.java, QuabezoFileTableEntry.getTableName(), contentValues, WHERE_FILE_ID, arrayOf(fileId), SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Besides the new path and size, this clears doaPath.
     */
    fun updateFilePathByIdentity(deviceId: String, fid: Long, filePath: String, fileSize: Long): Int {
        return synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("filePath", filePath)
            contentValues.put("fileSize", fileSize)
            contentValues.put("doaPath", "")
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    /**
     * Records a generated minutes result and sets both minutesStatus and uploadStatus to 2. The
     * minutesStatus value of 2 keeps the row out of WHERE_NOT_GENERATED, and together with a
     * fileId the uploadStatus of 2 keeps it out of WHERE_NOT_UPLOADED.
     */
    fun updateMinutesResult(deviceId: String, fid: Long, minutesId: String, minutesUrl: String): Int {
        return synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("minutesId", minutesId)
            contentValues.put("mobileMinutesUrl", minutesUrl)
            contentValues.put("minutesStatus", QuabezoFileMinutesStatus.DONE)
            contentValues.put("uploadStatus", QuabezoFileEntry.UPLOAD_STATUS_COMPLETED)
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    /**
     * Empties minutesId and the URL and resets minutesStatus to 0, so the row matches
     * WHERE_NOT_GENERATED again when it is visible and synced.
     */
    fun clearMinutesResult(deviceId: String, fid: Long): Int {
        return synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("minutesId", "")
            contentValues.put("mobileMinutesUrl", "")
            contentValues.put("minutesStatus", QuabezoFileMinutesStatus.NONE)
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    fun cleanRedDot(deviceId: String, fid: Long): Int {
        return synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("needRedDot", QuabezoFileEntry.STATUS_HAS_READ)
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    /**
     * Records a fid and device pair in the manual-sync cancellation table. Because the statement
     * is a REPLACE on an identity built like buildFidDeviceKey, adding the same pair twice leaves
     * a single row.
     */
    fun addToAutoSyncBlacklist(deviceId: String, fid: Long) {
        synchronized(lock) {
            val statement = DBManager.getInstance().compileStatement(
                dbName,
                QuabezoManualSyncCancellationEntry::class.java,
                DatabaseUtils.getReplaceStatement(
                    QuabezoManualSyncCancellationEntry::class.java,
                    QuabezoManualSyncCancellationEntry.TABLE_NAME
                )
            )
            try {
                val entry = QuabezoManualSyncCancellationEntry()
                entry.identity = "${fid}_$deviceId"
                entry.deviceId = deviceId
                entry.fid = fid
                entry.bindArgs(statement)
                statement.execute()
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Reads only the fid column for the device, so the cursor value is at index 0. The deviceId is
     * matched as given, and the LinkedHashSet drops duplicates while keeping the query's order.
     */
    fun autoSyncBlacklistFids(deviceId: String): Set<Long> {
        val result = LinkedHashSet<Long>()
        synchronized(lock) {
            DBManager.getInstance().query(
                dbName,
                QuabezoManualSyncCancellationEntry::class.java,
                QuabezoManualSyncCancellationEntry.TABLE_NAME,
                arrayOf("fid"),
                "deviceId=?",
                arrayOf(deviceId),
                null,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(0))
                }
            }
        }
        return result
    }

    fun pendingSyncFids(deviceId: String, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT): List<Long> {
        return syncStore.pendingSyncFids(deviceId, partition)
    }

    fun updatePendingSyncFids(deviceId: String, fids: List<Long>, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT) {
        syncStore.updatePendingSyncFids(deviceId, fids, partition)
    }

    fun removePendingSyncFid(deviceId: String, fid: Long, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT) {
        syncStore.removePendingSyncFid(deviceId, fid, partition)
    }

    fun lastSyncFid(deviceId: String, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT): Long {
        return syncStore.lastSyncFid(deviceId, partition)
    }

    fun updateLastSyncFid(deviceId: String, fid: Long, partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT) {
        syncStore.updateLastSyncFid(deviceId, fid, partition)
    }

    /**
     * Applies a server FileDTO to an existing local row. It returns null when no row exists for
     * the fid and device, when the entry rejects the DTO, or when the merge yields nothing.
     * Otherwise it writes the merged entry through upsert and returns it.
     */
    fun updateCloudFile(deviceId: String, fid: Long, fileDTO: FileDTO): QuabezoFileEntry? {
        synchronized(lock) {
            val existingEntry = findByDeviceFid(deviceId, fid) ?: return null
            if (!shouldApplyCloudFile(existingEntry, fileDTO)) {
                return null
            }
            val mergedEntry = mergeCloudFile(existingEntry, fileDTO) ?: return null
            upsert(mergedEntry)
            return mergedEntry
        }
    }

    /**
     * Runs without the lock because it touches only preferences. It matches the bare prefix, so it
     * removes realtime task keys for every account stored in the file.
     */
    private fun removeRealtimeTaskPrefs() {
        val allKeys = prefs.all.keys
        val realtimeKeys = allKeys.filter { it.startsWith(KEY_REALTIME_TASK_PREFIX) }
        if (realtimeKeys.isEmpty()) {
            return
        }
        val editor = prefs.edit()
        realtimeKeys.forEach { editor.remove(it) }
        editor.apply()
    }

    private fun updateUploadStatus(status: Int, deviceId: String, fid: Long) {
        synchronized(lock) {
            val contentValues = ContentValues()
            contentValues.put("uploadStatus", status)
            contentValues.put("updateStatusTime", System.currentTimeMillis() / 1000)
            DBManager.getInstance().updateWithOnConflict(
                dbName,
                QuabezoFileTableEntry::class.java,
                QuabezoFileTableEntry.getTableName(),
                contentValues,
                WHERE_FID_DEVICE_ID,
                arrayOf(buildFidDeviceKey(fid, deviceId)),
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
    }

    /**
     * Selects files whose minutes are still missing. requestGenerated true keeps only rows
     * explicitly flagged 1, while false keeps rows whose flag is null or any other value, so
     * together the two calls cover every candidate once.
     */
    fun listNotGeneratedEntries(requestGenerated: Boolean, deviceId: String? = null): List<QuabezoFileEntry> {
        val condition = if (requestGenerated) {
            "generateMinutesRequired=1"
        } else {
            "(generateMinutesRequired IS NULL OR generateMinutesRequired!=1)"
        }
        return queryEntries("$WHERE_NOT_GENERATED AND $condition", deviceId, "listNotGeneratedEntries")
    }

    /**
     * Returns visible, synced files that have a non-empty local file but no server fileId yet,
     * oldest fid first.
     */
    fun listNotCreatedFileEntries(): List<QuabezoFileEntry> {
        return queryEntries(WHERE_NOT_CREATED_FILE, null, "listNotCreatedFileEntries")
    }

    /**
     * Splits not-yet-uploaded files the same way by the cloudStorageRequired flag: 1 on one side,
     * null or any other value on the other.
     */
    fun listNotUploadedEntries(cloudStorageRequired: Boolean, deviceId: String? = null): List<QuabezoFileEntry> {
        val condition = if (cloudStorageRequired) {
            "cloudStorageRequired=1"
        } else {
            "(cloudStorageRequired IS NULL OR cloudStorageRequired!=1)"
        }
        return queryEntries("$WHERE_NOT_UPLOADED AND $condition", deviceId, "listNotUploadedEntries")
    }

    // 按条件查询并按 fid 升序返回，查询失败时只记录日志并返回已读到的结果
    private fun queryEntries(where: String, deviceId: String?, tag: String): List<QuabezoFileEntry> {
        val entries = ArrayList<QuabezoFileEntry>()
        synchronized(lock) {
            // A blank device id is treated like null and disables the device filter instead of
            // matching an empty id.
            val normalizedDeviceId = deviceId?.takeIf { it.isNotBlank() }?.let { it.toLongOrNull()?.toString() ?: it }
            val selection = if (normalizedDeviceId != null) "$where AND deviceId=?" else where
            val args: Array<String> = if (normalizedDeviceId != null) arrayOf(normalizedDeviceId) else emptyArray()
            try {
                DBManager.getInstance().query(
                    dbName,
                    QuabezoFileTableEntry::class.java,
                    QuabezoFileTableEntry.getTableName(),
                    DatabaseUtils.getColumnNames(QuabezoFileTableEntry::class.java),
                    selection,
                    args,
                    "fid ASC",
                    null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        entries.add(readEntry(cursor))
                    }
                }
            } catch (e: SQLiteException) {
                QuabezoTraceUtils.i(TAG, "[$tag] failed: " + (e.message ?: ""))
            }
        }
        return entries
    }

    /**
     * Moves entries once from the JSON string in preferences into the table inside one
     * transaction. The migrated flag is written only after setTransactionSuccessful, so a
     * SQLiteException leaves it unset and the next construction retries. Any other exception type
     * propagates to the constructor.
     */
    private fun migrateLegacyPrefsIfNeeded() {
        synchronized(lock) {
            if (prefs.getBoolean(KEY_DB_MIGRATED, false)) {
                return
            }
            val legacyEntries = loadLegacyPrefsEntries()
            // When there is nothing to copy, including when the JSON failed to parse, the flag is
            // set at once and the preference string is never read again.
            if (legacyEntries.isEmpty()) {
                prefs.edit().putBoolean(KEY_DB_MIGRATED, true).apply()
                return
            }
            var statement: SQLiteStatement? = null
            try {
                DBManager.getInstance().beginTransaction(dbName)
                statement = DBManager.getInstance().compileStatement(
                    dbName,
                    QuabezoFileTableEntry::class.java,
                    DatabaseUtils.getReplaceStatement(
                        QuabezoFileTableEntry::class.java,
                        QuabezoFileTableEntry.getTableName()
                    )
                )
                for (entry in legacyEntries) {
                    val record = entry.toTableEntry()
                    record.bindArgs(statement)
                    statement.execute()
                    // Clears the bindings so that a column the next record leaves unbound does not
                    // carry over the previous row's value.
                    statement.clearBindings()
                }
                DBManager.getInstance().setTransactionSuccessful(dbName)
                prefs.edit().putBoolean(KEY_DB_MIGRATED, true).apply()
            } catch (e: SQLiteException) {
                QuabezoTraceUtils.i(TAG, "[migrateLegacyPrefsIfNeeded] failed: " + e.message)
            } finally {
                statement?.close()
                // endTransaction runs on every path; without the success mark, the inserts made
                // before a failure are not kept.
                DBManager.getInstance().endTransaction(dbName)
            }
        }
    }

    /**
     * Parses the stored JSON array. Malformed JSON yields an empty list, and array items that are
     * not objects, or that fromJson rejects, are skipped one by one.
     */
    private fun loadLegacyPrefsEntries(): List<QuabezoFileEntry> {
        val raw = prefs.getString(KEY_ENTRIES, "[]").orEmpty()
        return try {
            val array = JSONArray(raw)
            val result = ArrayList<QuabezoFileEntry>(array.length())
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val entry = fromJson(item) ?: continue
                result.add(entry)
            }
            result
        } catch (e: JSONException) {
            emptyList()
        }
    }

    /**
     * Maps the current cursor row to an entry and looks up every column by name, so a missing
     * column gives a default instead of an error. Strings default to "", counters and flags to -1,
     * and ids and sizes to 0.
     */
    private fun readEntry(cursor: Cursor): QuabezoFileEntry {
        val fid: Long = cursor.getColumnIndex("fid").takeIf { it >= 0 }?.let { cursor.getLong(it) } ?: 0
        val deviceId: String = cursor.getColumnIndex("deviceId").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val fileName: String = cursor.getColumnIndex("fileName").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val filePath: String = cursor.getColumnIndex("filePath").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val createTime: Long = cursor.getColumnIndex("createTime").takeIf { it >= 0 }?.let { cursor.getLong(it) } ?: 0
        // The table stores duration in whole seconds, and this converts it to milliseconds: 75
        // becomes 75000.
        val duration: Long = cursor.getColumnIndex("duration").takeIf { it >= 0 }?.let { cursor.getLong(it) }?.times(1000) ?: 0
        val fileStatus: Int = cursor.getColumnIndex("fileStatus").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val fileDto: String = cursor.getColumnIndex("fileDTO").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val fileSize: Long = cursor.getColumnIndex("fileSize").takeIf { it >= 0 }?.let { cursor.getLong(it) } ?: 0
        val md5: String = cursor.getColumnIndex("md5").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val doaPath: String = cursor.getColumnIndex("doaPath").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val fileId: String = cursor.getColumnIndex("fileId").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val groupId: String = cursor.getColumnIndex("groupId").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val dentryUuid: String = cursor.getColumnIndex("dentryUuid").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val spaceId: String = cursor.getColumnIndex("spaceId").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val minutesId: String = cursor.getColumnIndex("minutesId").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val mobileMinutesUrl: String = cursor.getColumnIndex("mobileMinutesUrl").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val accountType: Int = cursor.getColumnIndex("accountType").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val accountId: String = cursor.getColumnIndex("accountId").takeIf { it >= 0 }?.let { cursor.getString(it) } ?: ""
        val minutesStatus: Int = cursor.getColumnIndex("minutesStatus").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val belongingDeviceUnbind: Int = cursor.getColumnIndex("belongingDeviceUnbind").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val needRedDot: Int = cursor.getColumnIndex("needRedDot").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val isEncrypt: Int = cursor.getColumnIndex("isEncrypt").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val isIncognito: Int = cursor.getColumnIndex("isIncognito").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val sid: Int = cursor.getColumnIndex("sid").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val isSyncRecord: Int = cursor.getColumnIndex("isSyncRecord").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val uploadStatus: Int = cursor.getColumnIndex("uploadStatus").takeIf { it >= 0 }?.let { cursor.getInt(it) } ?: -1
        val generateMinutesRequired: Boolean = cursor.getColumnIndex("generateMinutesRequired").let { it >= 0 && cursor.getInt(it) == 1 }
        val cloudStorageRequired: Boolean = cursor.getColumnIndex("cloudStorageRequired").let { it >= 0 && cursor.getInt(it) == 1 }
        // Reverses the inverted column: a stored 0 means the file is in the bin. A missing column
        // is also read as in the bin.
        val isInRecycleBin: Boolean = cursor.getColumnIndex("isInRecycleBin").let { it < 0 || cursor.getInt(it) == 0 }
        // The stored epoch seconds become milliseconds, matching what toTableEntry divides by 1000
        // on the way in.
        val updateTime: Long = cursor.getColumnIndex("updateStatusTime").takeIf { it >= 0 }?.let { cursor.getLong(it) }?.times(1000) ?: 0
        val syncColumnIndex = cursor.getColumnIndex("hasSynced")
        // A missing column or a NULL counts as synced, the same rule the SQL filters express with
        // "hasSynced IS NULL OR hasSynced=1".
        val hasSynced = syncColumnIndex < 0 || cursor.isNull(syncColumnIndex) || cursor.getInt(syncColumnIndex) != 0
        return QuabezoFileEntry(
            fid,
            deviceId,
            fileName,
            filePath,
            createTime,
            duration,
            fileStatus,
            fileDto,
            fileSize,
            md5,
            doaPath,
            fileId,
            groupId,
            dentryUuid,
            spaceId,
            minutesId,
            mobileMinutesUrl,
            accountType,
            accountId,
            minutesStatus,
            belongingDeviceUnbind,
            needRedDot,
            isEncrypt,
            isIncognito,
            sid,
            isSyncRecord,
            uploadStatus,
            generateMinutesRequired,
            cloudStorageRequired,
            isInRecycleBin,
            updateTime,
            hasSynced
        )
    }

    private companion object {
        const val TAG = "QuabezoFileStore"
        const val PREF_NAME = "dingminutes_quabezo_file_store"
        const val DEFAULT_DB_PREFIX = "0"
        const val DB_NAME_SUFFIX = "_quabezo.db"
        const val KEY_ENTRIES = "entries"
        const val KEY_DB_MIGRATED = "db_migrated"
        const val KEY_CLOUD_ONLY_CLEANED = "cloud_only_cleaned_v1"
        const val MAX_PAGE_SIZE = 500
        /**
         * Matches rows with no local file whose isSyncRecord is null or outside 0 and 1;
         * removeLegacyCloudOnlyEntries deletes them once per account.
         */
        const val WHERE_LEGACY_CLOUD_ONLY = "(filePath IS NULL OR filePath='') AND (isSyncRecord IS NULL OR isSyncRecord NOT IN (0,1))"
        const val WHERE_DEVICE = "deviceId=?"
        /**
         * In every selection, isInRecycleBin=1 means the file is visible, that is, not in the bin.
         */
        const val WHERE_DEVICE_VISIBLE = "deviceId=? AND isInRecycleBin=1"
        const val WHERE_FID_DEVICE_ID = "fid_deviceId=?"
        const val WHERE_FILE_ID = "fileId=?"
        const val WHERE_MINUTES_ID_VISIBLE = "minutesId=? AND isInRecycleBin=1"
        const val WHERE_VISIBLE_FILE = "isInRecycleBin=1"
        const val WHERE_SYNCED_FILE = "(hasSynced IS NULL OR hasSynced=1)"
        const val WHERE_COMPLETED_LOCAL_FILE = "filePath IS NOT NULL AND filePath!='' AND fileSize>0 AND (hasSynced IS NULL OR hasSynced=1) AND isInRecycleBin=1"
        const val WHERE_NOT_CREATED_FILE = "filePath IS NOT NULL AND filePath!='' AND fileSize>0 AND (hasSynced IS NULL OR hasSynced=1) AND isInRecycleBin=1 AND (fileId IS NULL OR fileId='')"
        const val WHERE_NOT_GENERATED = "isInRecycleBin=1 AND (hasSynced IS NULL OR hasSynced=1) AND (minutesStatus IS NULL OR minutesStatus NOT IN (2,4))"
        /**
         * Files that are present locally, synced and visible, and that still need server work:
         * either no fileId at all, or a fileId but no dentryUuid with an upload that has not
         * reached status 2.
         */
        const val WHERE_NOT_UPLOADED = "filePath IS NOT NULL AND filePath!='' AND fileSize>0 AND (hasSynced IS NULL OR hasSynced=1) AND isInRecycleBin=1 AND ((fileId IS NULL OR fileId='') OR ((dentryUuid IS NULL OR dentryUuid='') AND (uploadStatus IS NULL OR uploadStatus!=2)))"
        const val KEY_REALTIME_TASK_PREFIX = "realtime_task_"
        const val KEY_SERVER_SYNC_CURSOR_PREFIX = "server_file_sync_cursor_"
        const val KEY_SERVER_SYNC_VERSION_PREFIX = "server_file_sync_version_"

        /**
         * The composite identity shared by the file table and the cancellation table, for example
         * fid 42 on device "123" gives "42_123".
         */
        fun buildFidDeviceKey(fid: Long, deviceId: String): String = "${fid}_$deviceId"

        /**
         * Rebuilds an entry from the older JSON form. It rejects objects without a positive fid or
         * a device id, uses the fid as the createTime fallback, and stamps the current time when
         * updateTime is absent.
         */
        fun fromJson(json: JSONObject): QuabezoFileEntry? {
            val fid = json.optLong("fid", -1L)
            val deviceId = json.optString("deviceId")
            if (fid <= 0L || deviceId.isEmpty()) {
                return null
            }
            return QuabezoFileEntry(
                fid = fid,
                deviceId = deviceId,
                fileName = json.optString("fileName"),
                filePath = json.optString("filePath"),
                createTime = json.optLong("createTime", fid),
                durationMs = json.optLong("durationMs", 0L),
                fileSize = json.optLong("fileSize", 0L),
                md5 = json.optString("md5"),
                doaPath = json.optString("doaPath"),
                fileId = json.optString("fileId"),
                groupId = json.optString("groupId"),
                dentryUuid = json.optString("dentryUuid"),
                spaceId = json.optString("spaceId"),
                inRecycleBin = json.optBoolean("inRecycleBin", false),
                updateTime = json.optLong("updateTime", System.currentTimeMillis())
            )
        }

        /**
         * Converts an entry into a table record, with units and types changed on the way. A device
         * id or group id that is not numeric is stored as 0, and booleans become 0 or 1.
         */
        fun QuabezoFileEntry.toTableEntry(): QuabezoFileTableEntry {
            val record = QuabezoFileTableEntry()
            record.fidDeviceId = buildFidDeviceKey(fid, deviceId)
            record.fid = fid
            record.fileId = fileId
            record.deviceId = deviceId.toLongOrNull() ?: 0L
            record.fileName = fileName
            record.filePath = filePath
            record.createTime = createTime
            // Integer division drops partial seconds, so 1999 ms is stored as 1 and comes back
            // from readEntry as 1000.
            record.duration = (durationMs / 1000).toInt()
            record.fileStatus = fileStatus
            record.fileDTO = fileDTO
            record.md5 = md5
            record.minutesId = minutesId
            record.mobileMinutesUrl = mobileMinutesUrl
            // 表中 isInRecycleBin=1 表示不在回收站
            record.isInRecycleBin = if (inRecycleBin) 0 else 1
            // Milliseconds become epoch seconds, the same unit the narrow update methods write
            // with currentTimeMillis / 1000.
            record.updateStatusTime = updateTime / 1000
            record.groupId = groupId.toLongOrNull() ?: 0L
            record.spaceId = spaceId
            record.accountType = accountType
            record.accountId = accountId
            record.minutesStatus = minutesStatus
            record.belongingDeviceUnbind = belongingDeviceUnbind
            record.needRedDot = needRedDot
            record.doaPath = doaPath
            record.fileSize = fileSize
            record.dentryUuid = dentryUuid
            record.isEncrypt = isEncrypt
            record.isIncognito = isIncognito
            record.sid = sid
            record.isSyncRecord = isSyncRecord
            record.uploadStatus = uploadStatus
            record.generateMinutesRequired = if (generateMinutesRequired) 1 else 0
            record.cloudStorageRequired = if (cloudStorageRequired) 1 else 0
            record.hasSynced = if (hasSynced) 1 else 0
            return record
        }
    }
}

/*
 * Merges a cloud FileDTO into an existing local QuabezoFileEntry. Null, empty, blank or
 * non-positive cloud fields fall back to the local values, the whole DTO is stored as the payload,
 * and the time of the merge is recorded. shouldApplyCloudFile decides by update version whether a
 * merge should happen at all, and withPreservedFileRequirements keeps requirement flags set once
 * either entry has them.
 */
fun resolveMergedCloudMinutesStatus(currentStatus: Int, incomingStatus: Int): Int {
    // A negative incoming status keeps the current one, including the -1 passed in when the DTO
    // has no minutes; 0 and above replace it, so 0 over 5 gives 0.
    return incomingStatus.takeIf { it >= 0 } ?: currentStatus
}

fun mergeCloudFile(current: QuabezoFileEntry?, fileDTO: FileDTO): QuabezoFileEntry? {
    // With no local entry there is nothing to merge into, so callers get null rather than an entry
    // built from the DTO alone.
    if (current == null) return null
    // Merged before copy because uploadStatus below also depends on it; a blank cloud value keeps
    // the local dentry.
    val mergedDentryUuid = fileDTO.dentryUuid.orEmpty().ifBlank { current.dentryUuid }
    val mergedSpaceId = fileDTO.spaceId.orEmpty().ifBlank { current.spaceId }
    val attributes = fileDTO.attributes.orEmpty()
    // Text fields fall back when empty, and numbers fall back when null or not positive, so a
    // cloud fileSize of 0 keeps the local size. createTime is divided by 1000, so 5000 becomes 5,
    // and groupId is taken whenever it is present.
    return current.copy(
        fileName = fileDTO.fileName.orEmpty().ifEmpty { current.fileName },
        createTime = fileDTO.createTime?.takeIf { it > 0L }?.div(1000L) ?: current.createTime,
        durationMs = fileDTO.duration?.takeIf { it > 0L } ?: current.durationMs,
        fileSize = fileDTO.fileSize?.takeIf { it > 0L } ?: current.fileSize,
        md5 = fileDTO.md5.orEmpty().ifEmpty { current.md5 },
        fileId = fileDTO.fileId.orEmpty().ifEmpty { current.fileId },
        groupId = fileDTO.groupId?.toString() ?: current.groupId,
        dentryUuid = mergedDentryUuid,
        spaceId = mergedSpaceId,
        minutesId = fileDTO.minutes?.minutesId.orEmpty().ifEmpty { current.minutesId },
        mobileMinutesUrl = fileDTO.minutes?.mobileMinutesUrl.orEmpty().ifEmpty { current.mobileMinutesUrl },
        accountType = fileDTO.accountType?.takeIf { it >= 0 } ?: current.accountType,
        accountId = fileDTO.accountId.orEmpty().ifEmpty { current.accountId },
        minutesStatus = resolveMergedCloudMinutesStatus(current.minutesStatus, fileDTO.minutes?.state ?: -1),
        // The cloud encryption flag only fills in a still unknown local value.
        isEncrypt = attributes["isEncrypted"]?.toBooleanStrictOrNull()?.let { if (it) 1 else 0 }?.takeIf { current.isEncrypt < 0 } ?: current.isEncrypt,
        isIncognito = attributes[ATTRIBUTE_INCOGNITO_STATUS]?.toIntOrNull()?.takeIf { it >= 0 } ?: current.isIncognito,
        // A known cloud dentry means the file is already uploaded.
        uploadStatus = if (mergedDentryUuid.isNotBlank()) QuabezoFileEntry.UPLOAD_STATUS_COMPLETED else current.uploadStatus,
        fileDTO = fileDTO.toFileDtoJson(),
        inRecycleBin = when (fileDTO.state) {
            // Only states 3 and 0 change the recycle-bin flag; any other state, including null,
            // keeps the local flag.
            QuabezoCloudMinutesFile.STATE_RECYCLE -> true
            QuabezoCloudMinutesFile.STATE_NORMAL -> false
            else -> current.inRecycleBin
        },
        updateTime = System.currentTimeMillis()
    )
}

fun shouldApplyCloudFile(current: QuabezoFileEntry, incoming: FileDTO): Boolean {
    val currentVersion = current.cloudSyncFileVersion()
    val incomingVersion = incoming.updateTime ?: 0L
    // Applies when either version is unknown (zero or below) or the incoming one is not older.
    // With current 100, incoming 90 is rejected, while incoming 100 or a null updateTime is
    // applied.
    return currentVersion <= 0L || incomingVersion <= 0L || incomingVersion >= currentVersion
}

/**
 * Flags are OR-ed, so a flag set on either the receiver or current stays set; with current null
 * the receiver's flags are kept.
 */
fun QuabezoFileEntry.withPreservedFileRequirements(current: QuabezoFileEntry?): QuabezoFileEntry {
    return copy(
        generateMinutesRequired = generateMinutesRequired || current?.generateMinutesRequired == true,
        cloudStorageRequired = cloudStorageRequired || current?.cloudStorageRequired == true,
        hasSynced = hasSynced || current?.hasSynced == true
    )
}
