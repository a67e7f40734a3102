/*
 * Holds one recording file's record as an immutable data class: its identity, path, size and
 * checksum, plus many Int status fields whose values come from the companion constants. Only
 * isCompletedDeviceSync derives a result from the fields; everything else is stored as given.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFileUploadStatus
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import kotlin.math.abs

/**
 * updateTime defaults to the clock reading when the entry is built, while copy() keeps the
 * existing value unless a new one is passed.
 */
data class QuabezoFileEntry(
    val fid: Long,
    val deviceId: String,
    val fileName: String,
    val filePath: String,
    val createTime: Long,
    val durationMs: Long,
    val fileStatus: Int = FILE_STATUS_UNKNOWN,
    val fileDTO: String = "",
    val fileSize: Long,
    val md5: String,
    val doaPath: String = "",
    val fileId: String = "",
    val groupId: String = "",
    val dentryUuid: String = "",
    val spaceId: String = "",
    val minutesId: String = "",
    val mobileMinutesUrl: String = "",
    val accountType: Int = FIELD_UNKNOWN,
    val accountId: String = "",
    val minutesStatus: Int = FIELD_UNKNOWN,
    val belongingDeviceUnbind: Int = STATUS_BIND,
    val needRedDot: Int = FIELD_UNKNOWN,
    val isEncrypt: Int = FIELD_UNKNOWN,
    val isIncognito: Int = FIELD_UNKNOWN,
    val sid: Int = FIELD_UNKNOWN,
    val isSyncRecord: Int = FIELD_UNKNOWN,
    val uploadStatus: Int = UPLOAD_STATUS_UNKNOWN,
    val generateMinutesRequired: Boolean = false,
    val cloudStorageRequired: Boolean = false,
    val inRecycleBin: Boolean = false,
    val updateTime: Long = System.currentTimeMillis(),
    val hasSynced: Boolean = true
) {
    /**
     * The default isSyncRecord of FIELD_UNKNOWN (-1) makes this false, even though hasSynced
     * defaults to true.
     */
    fun isCompletedDeviceSync(): Boolean =
        hasSynced && (isSyncRecord == SYNC_RECORD_NORMAL || isSyncRecord == SYNC_RECORD_REALTIME)

    /**
     * Groups reuse values: STATUS_BIND, FILE_STATUS_RECYCLE, SYNC_RECORD_NORMAL and
     * STATUS_NOT_READ are all 0, so a bare Int only has meaning next to its field.
     */
    companion object {
        const val DTO_SOURCE_LOCAL = 0
        const val DTO_SOURCE_CLOUD = 1
        const val INCOGNITO_NORMAL = 0
        const val INCOGNITO_PENDING = 1
        const val INCOGNITO_DELETED = 2
        // Every group that has an unknown or unset state uses -1 for it.
        const val FILE_STATUS_UNKNOWN = -1
        const val FILE_STATUS_RECYCLE = 0
        const val FILE_STATUS_NORMAL = 1
        const val STATUS_UNBIND = 1
        const val STATUS_BIND = 0
        const val FIELD_UNKNOWN = -1
        const val SYNC_RECORD_NORMAL = 0
        const val SYNC_RECORD_REALTIME = 1
        const val UPLOAD_STATUS_UNKNOWN = -1
        const val UPLOAD_STATUS_UPLOADING = 1
        const val UPLOAD_STATUS_COMPLETED = 2
        const val UPLOAD_STATUS_FAILED = 3
        const val STATUS_NOT_READ = 0
        const val STATUS_HAS_READ = 1
    }
}

/*
 * Turns a stored QuabezoFileEntry into the shapes other code uses. It parses the entry's fileDTO
 * JSON for source, keywords, location and attributes to build a QuabezoManagedMinutesFile. It also
 * checks whether the entry already holds a complete local copy of a device file. Blank or
 * malformed JSON falls back to defaults instead of throwing.
 */
/**
 * Returns the DTO's source, or -1 when fileDTO is blank, not valid JSON, or has no numeric source.
 */
fun QuabezoFileEntry.dtoSource(): Int {
    val fileDto = try {
        fileDTO.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
    } catch (e: JSONException) {
        null
    }
    return fileDto?.optInt("source", -1) ?: -1
}

fun QuabezoFileEntry.toManagedFile(): QuabezoManagedMinutesFile {
    val fileDto = try {
        fileDTO.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
    } catch (e: JSONException) {
        null
    }
    // Both lookups give null when the DTO or key is missing, so the attribute reads below fall
    // back to empty strings or false.
    val attributes = fileDto?.optJSONObject("attributes")
    val location = fileDto?.optJSONObject("location")?.let { locationObject ->
        QuabezoFileLocation(
            title = locationObject.optString("title"),
            desc = locationObject.optString("desc"),
            longitude = locationObject.optString("longitude"),
            latitude = locationObject.optString("latitude")
        )
    }
    // Blank keywords are dropped, and a missing array gives an empty tag list.
    val keywords = fileDto?.optJSONArray("keywords")?.let { array ->
        buildList {
            for (index in 0 until array.length()) {
                val keyword = array.optString(index)
                if (keyword.isNotBlank()) {
                    add(keyword)
                }
            }
        }
    } ?: emptyList()

    // Status 2, or having both fileId and dentryUuid, counts as finished whatever uploadStatus
    // otherwise says.
    val hasResolvedCurrentMinutes = uploadStatus == QuabezoFileEntry.UPLOAD_STATUS_COMPLETED ||
        (fileId.isNotBlank() && dentryUuid.isNotBlank())

    return QuabezoManagedMinutesFile(
        fid = fid,
        deviceId = deviceId,
        fileId = fileId,
        fileName = fileName,
        filePath = filePath,
        doaPath = doaPath,
        fileSize = fileSize,
        createTime = createTime,
        durationMs = durationMs,
        groupId = groupId,
        minutesId = minutesId,
        minutesUrl = mobileMinutesUrl,
        minutesStatus = minutesStatus,
        needRedDot = needRedDot == QuabezoFileEntry.STATUS_NOT_READ,
        inRecycleBin = inRecycleBin,
        belongingDeviceUnbound = belongingDeviceUnbind == QuabezoFileEntry.STATUS_UNBIND,
        isIncognito = isIncognito,
        accountType = accountType,
        accountId = accountId,
        fileTags = keywords,
        dtoSource = fileDto?.optInt("source", -1) ?: -1,
        isEncrypt = isEncrypt == 1,
        isMergedFile = isTruthyOption("isMergedFile", attributes),
        isClippedFile = isTruthyOption("isClippedFile", attributes),
        isSmartClipped = isTruthyOption("isSmartClipped", attributes),
        nameUpdated = attributes?.optString("nameUpdated").orEmpty(),
        location = location,
        templateId = attributes?.optString("openapi.minutesTemplateId").orEmpty(),
        uploadStatus = when {
            // Order matters: a resolved entry is COMPLETED even when uploadStatus is 3 or
            // minutesStatus is FILE_UPLOADING.
            hasResolvedCurrentMinutes -> QuabezoManagedMinutesFileUploadStatus.COMPLETED
            uploadStatus == QuabezoFileEntry.UPLOAD_STATUS_FAILED -> QuabezoManagedMinutesFileUploadStatus.FAILED
            uploadStatus == QuabezoFileEntry.UPLOAD_STATUS_UPLOADING ||
                minutesStatus == QuabezoFileMinutesStatus.FILE_UPLOADING -> QuabezoManagedMinutesFileUploadStatus.UPLOADING
            else -> QuabezoManagedMinutesFileUploadStatus.PENDING
        }
    )
}

/**
 * Accepts "true" in any case or "1"; a null map, a missing key or any other text gives false.
 */
fun isTruthyOption(key: String, attributes: JSONObject?): Boolean {
    val value = attributes?.optString(key).orEmpty()
    return value.equals("true", ignoreCase = true) || value == "1"
}

/**
 * Returns a QuabezoSyncedFile only when this entry is a sync record for the same fid and its file
 * still matches; any failed check gives null.
 */
fun QuabezoFileEntry.cachedRealtimeRecord(deviceFile: QuabezoDeviceFile): QuabezoSyncedFile? {
    // The upper bound on durationSec keeps the multiply by 1000 below from overflowing Long.
    if (fid != deviceFile.fid || isSyncRecord != QuabezoFileEntry.SYNC_RECORD_REALTIME || fileSize <= 0L || durationMs <= 0L ||
        deviceFile.durationSec <= 0L || deviceFile.durationSec > Long.MAX_VALUE / 1000L
    ) {
        return null
    }
    // Allows up to 2 s of drift: durationSec 60 gives 60000 ms, so a stored 61500 passes and 62500
    // fails.
    if (abs(durationMs - deviceFile.durationSec * 1000L) > 2_000L) {
        return null
    }
    val file = File(filePath)
    // The path must be a regular file with exactly the recorded byte count.
    if (!file.isFile || file.length() != fileSize) return null
    return QuabezoSyncedFile(
        fid = fid,
        audioPath = filePath,
        durationMs = durationMs,
        isIncognito = isIncognito,
        sizeBytes = fileSize,
        isEncrypt = isEncrypt
    )
}
