/*
 * Builds the JSON request bodies for listing device files and turns the reply into a page of
 * files. Page requests walk downwards from a cursor, and a parsed page's nextCursor, its smallest
 * fid, feeds the next request. Local records override the device's sync flag, and
 * selectPendingSyncFiles picks which listed files still need syncing.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoDeviceFilePage
import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile
import org.json.JSONArray
import org.json.JSONObject

const val QUABEZO_DEVICE_FILE_MIN_PAGE_SIZE = 1
const val QUABEZO_DEVICE_FILE_MAX_PAGE_SIZE = 300

fun buildQuabezoDeviceFilePageRequest(
    cursor: Long,
    pageSize: Int,
    currentTimeSeconds: Long,
): JSONObject {
    // A cursor of zero or less means the first page, so the range ends at the current time in
    // seconds instead.
    val endFileId = cursor.takeIf { it > 0L } ?: currentTimeSeconds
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
                    duration = duration,
                    hasSynced = hasSynced,
                    isIncognitoMode = local?.isIncognitoMode == true,
                    isEncrypted = local?.isEncrypted == true,
                    isAutoSyncBlacklisted = !hasSynced && fid in autoSyncBlacklistFids,
                )
        }
    }
    // Descending by fid, so the last element holds the smallest fid, which becomes the cursor; an
    // empty page gives 0.
    val sorted = files.values.sortedByDescending { it.fid }
    return QuabezoDeviceFilePage(
        files = sorted,
        nextCursor = sorted.lastOrNull()?.fid ?: 0L,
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
