/*
 * Reads the device's file list over the Quabezo session as a full list, a fid range, one cursor
 * page, or only the files pending sync. Every public entry goes through withPartition, which
 * checks the session and then gets the current partition from deviceFileService. Each query sends
 * GET_FILE_LIST, and readPageCallback turns the reply into a QuabezoDeviceFilePage. readAll calls
 * itself once per page and collects the files in one shared map. currentPartition holds the
 * partition that last served fetchFilePage, so a later cursor request can tell when the source has
 * changed.
 */
package com.obtaren.qwnote.quabezo.file

import android.database.sqlite.SQLiteException
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoDeviceFilePage
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.data.DtIotResponseCode
import org.json.JSONObject
import org.json.JSONArray

/**
 * The two lambdas are called once per query rather than held as values, so each query sees the
 * current local files and blacklist.
 */
internal class QuabezoDeviceFileListReader(
    private val session: QuabezoSession,
    private val deviceFileService: QuabezoDeviceFileService,
    private val autoSyncBlacklistFids: () -> Set<Long>,
    private val localFiles: () -> Map<Long, QuabezoLocalMinutesFile>,
) {
    /**
     * Set only by fetchFilePage and null until its first call; the other fetches neither read nor
     * change it.
     */
    private var currentPartition: QuabezoFilePartition? = null

    fun <T> withPartition(
        callback: Callback<T>,
        onReady: (QuabezoFilePartition) -> Unit,
    ) {
        // A lost connection is reported before OTA mode; onReady runs only when preparePartition
        // succeeds, and any failure goes to the caller's callback.
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "session not connected")
        } else if (session.otaActive) {
            callback.onException("1103", "OTA mode, don't execute ble")
        } else {
            deviceFileService.preparePartition(object : Callback<QuabezoFilePartition> {
                override fun onSuccess(t: QuabezoFilePartition) {
                    onReady(t)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            })
        }
    }

    fun fetchFileList(callback: Callback<List<QuabezoDeviceFile>>) {
        // A full read starts before the first fid with a page count of zero and an empty map, and
        // takes one snapshot of the local files.
        withPartition(callback) { readAll(it, 0L, 0, linkedMapOf(), localFiles(), callback) }
    }

    fun fetchFileList(range: LongRange, callback: Callback<List<QuabezoDeviceFile>>) {
        // A range must be non-empty and start above zero, so 0..5 and 3..2 are both rejected
        // before any command is sent.
        if (range.isEmpty() || range.first <= 0L) {
            callback.onException("quabezo_invalid_file_range", "file range is invalid")
            return
        }
        withPartition(callback) { partition ->
            readPage(
                partition,
                buildQuabezoDeviceFileRangeRequest(range),
                localFiles(),
                object : Callback<QuabezoDeviceFilePage> {
                    override fun onSuccess(t: QuabezoDeviceFilePage) = callback.onSuccess(t.files)
                    override fun onException(code: String, msg: String) = callback.onException(code, msg)
                },
            )
        }
    }

    fun fetchFilePage(
        cursor: Long,
        pageSize: Int,
        callback: Callback<QuabezoDeviceFilePage>,
    ) {
        withPartition(callback) { partition ->
            if (cursor > 0L && currentPartition != null && currentPartition != partition) {
                callback.onException("quabezo_file_source_changed", "file source changed; reload first page")
                return@withPartition
            }
            // Recorded only after the check passes, so a rejected request leaves the remembered
            // partition unchanged.
            currentPartition = partition
            readPage(
                partition,
                buildQuabezoDeviceFilePageRequest(
                    cursor,
                    pageSize,
                    System.currentTimeMillis() / 1000L,
                ),
                localFiles(),
                callback,
            )
        }
    }

    fun fetchPendingFiles(
        cutoffFid: Long,
        pendingFids: List<Long>,
        callback: Callback<List<QuabezoDeviceFile>>,
    ) {
        withPartition(callback) { partition ->
            val localFileMap = localFiles()
            // Local files not yet marked synced are added to the caller's pendingFids, and the
            // combined list may contain the same fid twice.
            val unsyncedFids = localFileMap.values.filterNot(QuabezoLocalMinutesFile::hasSynced)
                .map(QuabezoLocalMinutesFile::fid)
            readAll(partition, 0L, 0, linkedMapOf(), localFileMap, object : Callback<List<QuabezoDeviceFile>> {
                override fun onSuccess(t: List<QuabezoDeviceFile>) =
                    callback.onSuccess(
                        selectPendingSyncFiles(
                            t,
                            cutoffFid,
                            pendingFids + unsyncedFids,
                        ),
                    )

                override fun onException(code: String, msg: String) = callback.onException(code, msg)
            })
        }
    }

    fun resolveFiles(
        fids: List<Long>,
        callback: Callback<List<QuabezoDeviceFile>>,
    ) {
        // Duplicates are removed so that the size check can work: for [5, 5, 7], if the device has
        // only fid 5, one match against two requested fids gives FILE_NOT_EXIST instead of a
        // partial list.
        val requested = fids.distinct()
        fetchFileList(object : Callback<List<QuabezoDeviceFile>> {
            override fun onSuccess(t: List<QuabezoDeviceFile>) {
                val files = t.associateBy(QuabezoDeviceFile::fid)
                requested.mapNotNull(files::get).takeIf { it.size == requested.size }?.let(callback::onSuccess)
                    ?: callback.onException(DtIotResponseCode.FILE_NOT_EXIST.code.toString(), DtIotResponseCode.FILE_NOT_EXIST.description)
            }

            override fun onException(code: String, msg: String) = callback.onException(code, msg)
        })
    }

    // Pages through the device list from the cursor on; gives up when the cursor stops advancing or after 20 pages.
    private fun readAll(
        partition: QuabezoFilePartition,
        cursor: Long,
        pageCount: Int,
        files: LinkedHashMap<Long, QuabezoDeviceFile>,
        localFiles: Map<Long, QuabezoLocalMinutesFile>,
        callback: Callback<List<QuabezoDeviceFile>>,
    ) {
        // e_fid ends one below the cursor, so after a page whose smallest fid is 42 the next
        // request ends at 41.
        val payload = JSONObject()
            .put("s_fid", "1")
            .put("e_fid", if (cursor > 0L) (cursor - 1L).toString() else "0")
            .put("recently", QUABEZO_DEVICE_FILE_MAX_PAGE_SIZE)
        // Files are returned sorted by fid in ascending order, whatever the page order was; the
        // map keyed by fid keeps one entry per fid, and a later page overwrites an earlier one.
        fun complete() = callback.onSuccess(files.values.sortedBy(QuabezoDeviceFile::fid))
        fun failSafely() =
            callback.onException("quabezo_incomplete_file_list", "device file pagination did not complete")
        val readCallback = object : Callback<QuabezoDeviceFilePage> {
            override fun onSuccess(t: QuabezoDeviceFilePage) {
                t.files.forEach { file -> files[file.fid] = file }
                // The smallest fid in the page becomes the next cursor; an empty page leaves the
                // cursor where it was.
                val nextCursor = t.files.minOfOrNull(QuabezoDeviceFile::fid) ?: cursor
                when {
                    !t.hasMore -> complete()
                    // hasMore is checked first, so a last page completes even if it is empty;
                    // otherwise a cursor that has not moved, or a count that has reached 19 (the
                    // twentieth page, since counting starts at zero), fails.
                    nextCursor <= 0L || (cursor > 0L && nextCursor >= cursor) || pageCount >= 19 -> failSafely()
                    else -> readAll(partition, nextCursor, pageCount + 1, files, localFiles, callback)
                }
            }
            override fun onException(code: String, msg: String) = callback.onException(code, msg)
        }
        // The partition is checked before sending, so no command goes out for a partition that is
        // no longer current.
        if (!deviceFileService.isCurrent(partition)) {
            readCallback.onException("quabezo_file_source_changed", "file source changed before query")
            return
        }
        // 201 is added to the accepted response codes, and readPageCallback treats it as a valid
        // body even when there is no fileList.
        session.sendCommand(
            DtIotQuabezoCmd.GET_FILE_LIST.cmd,
            payload,
            readPageCallback(partition, readCallback, localFiles),
            QuabezoSession.DEFAULT_SUCCESS_CODES + 201,
        )
    }

    private fun readPage(
        partition: QuabezoFilePartition,
        payload: JSONObject,
        localFiles: Map<Long, QuabezoLocalMinutesFile>,
        callback: Callback<QuabezoDeviceFilePage>,
    ) {
        if (!deviceFileService.isCurrent(partition)) {
            callback.onException("quabezo_file_source_changed", "file source changed before query")
            return
        }
        session.sendCommand(
            DtIotQuabezoCmd.GET_FILE_LIST.cmd,
            payload,
            readPageCallback(partition, callback, localFiles),
            QuabezoSession.DEFAULT_SUCCESS_CODES + 201,
        )
    }

    private fun readPageCallback(
        partition: QuabezoFilePartition,
        callback: Callback<QuabezoDeviceFilePage>,
        localFiles: Map<Long, QuabezoLocalMinutesFile>,
    ): Callback<JSONObject> = object : Callback<JSONObject> {
        override fun onSuccess(t: JSONObject) {
            // The partition is checked again on reply because it may change while the command is
            // in progress.
            if (!deviceFileService.isCurrent(partition)) {
                callback.onException("quabezo_file_source_changed", "file source changed during query")
                return
            }
            val body = t.optJSONObject("body")
            // && binds tighter than ||, so the reply is rejected when there is no body, or when
            // its code is not 201 and it has no fileList.
            if (body == null || body.optInt("code") != 201 && !body.has("fileList")) {
                callback.onException("quabezo_invalid_file_list", "device file list is missing")
                return
            }
            // Only SQLiteException is turned into a query-failed code; any other exception from
            // the lambda reaches the caller of onSuccess.
            val blacklist = try {
                autoSyncBlacklistFids()
            } catch (e: SQLiteException) {
                callback.onException("quabezo_file_list_query_failed", "cannot query auto sync blacklist")
                return
            }
            callback.onSuccess(
                parseQuabezoDeviceFilePage(body, localFiles, blacklist),
            )
        }

        override fun onException(code: String, msg: String) = callback.onException(code, msg)
    }
}

/*
 * Builds the JSON request bodies for listing device files and turns the reply into a page of
 * files. Page requests walk downwards from a cursor, and a parsed page's nextCursor, its smallest
 * fid, feeds the next request. Local records override the device's sync flag, and
 * selectPendingSyncFiles picks which listed files still need syncing.
 */
const val QUABEZO_DEVICE_FILE_MIN_PAGE_SIZE = 1
const val QUABEZO_DEVICE_FILE_MAX_PAGE_SIZE = 300

fun buildQuabezoDeviceFilePageRequest(
    cursor: Long,
    pageSize: Int,
    currentTimeSeconds: Long,
): JSONObject {
    // A cursor of zero or less means the first page, so the range ends at the current time in
    // seconds instead.
    val endFileId = cursor.takeIf { it > 0L }?.minus(1L) ?: currentTimeSeconds
    return JSONObject()
        .put("s_fid", "1")
        .put("e_fid", endFileId.toString())
        .put(
            "recently",
            pageSize.coerceIn(
                QUABEZO_DEVICE_FILE_MIN_PAGE_SIZE,
                QUABEZO_DEVICE_FILE_MAX_PAGE_SIZE,
            ),
        )
}

fun buildQuabezoDeviceFileRangeRequest(range: LongRange): JSONObject =
    JSONObject()
        .put("s_fid", range.first.toString())
        .put("e_fid", range.last.toString())
        .put(
            "recently",
            (range.last - range.first + 1L)
                .coerceAtMost(QUABEZO_DEVICE_FILE_MAX_PAGE_SIZE.toLong())
                .toInt(),
        )

fun parseQuabezoDeviceFilePage(
    body: JSONObject?,
    localFiles: Map<Long, QuabezoLocalMinutesFile>,
    autoSyncBlacklistFids: Set<Long> = emptySet(),
): QuabezoDeviceFilePage {
    val files = LinkedHashMap<Long, QuabezoDeviceFile>()
    val fileList: JSONArray? = body?.optJSONArray("fileList")
    if (fileList != null) {
        for (index in 0 until fileList.length()) {
            val item = fileList.optJSONObject(index) ?: continue
            val fid = item.optLong("fid")
            val duration = item.optLong("duration")
            // Entries with a missing or non-positive fid or duration are dropped; a repeated fid
            // keeps its last entry.
            if (fid <= 0L || duration <= 0L) continue
            val local = localFiles[fid]
            // A local record's hasSynced wins over the device's flag.
            val hasSynced = local?.hasSynced ?: item.optBoolean("hasSynced")
            files[fid] =
                QuabezoDeviceFile(
                    fid = fid,
                    durationSec = duration,
                    hasSynced = hasSynced,
                    isIncognitoMode = local?.isIncognitoMode == true,
                    isEncrypt = local?.isEncrypted == true,
                    syncCancelled = !hasSynced && fid in autoSyncBlacklistFids,
                )
        }
    }
    // Descending by fid, so the last element holds the smallest fid, which becomes the cursor; an
    // empty page gives 0.
    val sorted = files.values.sortedByDescending { it.fid }
    return QuabezoDeviceFilePage(
        files = sorted,
        cursor = sorted.lastOrNull()?.fid ?: 0L,
        hasMore = body?.optBoolean("haveMore") == true,
    )
}

fun selectPendingSyncFiles(
    files: List<QuabezoDeviceFile>,
    cutoffFid: Long,
    persistedPendingFids: List<Long> = emptyList(),
): List<QuabezoDeviceFile> {
    val persistedPendingFidSet = persistedPendingFids.toSet()
    return files
        .asSequence()
        .filter { file ->
            file.fid in persistedPendingFidSet ||
                (!file.hasSynced && file.fid > cutoffFid)
        }
        .distinctBy(QuabezoDeviceFile::fid)
        .sortedBy(QuabezoDeviceFile::fid)
        .toList()
}
