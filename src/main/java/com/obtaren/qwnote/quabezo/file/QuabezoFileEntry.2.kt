/*
 * Turns a stored QuabezoFileEntry into the shapes other code uses. It parses the entry's fileDTO
 * JSON for source, keywords, location and attributes to build a QuabezoManagedMinutesFile. It also
 * checks whether the entry already holds a complete local copy of a device file. Blank or
 * malformed JSON falls back to defaults instead of throwing.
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
    val hasResolvedCurrentMinutes = uploadStatus == 2 ||
        (fileId.isNotBlank() && dentryUuid.isNotBlank())

    return QuabezoManagedMinutesFile(
        fid = fid,
        deviceId = deviceId,
        fileId = fileId,
        fileName = fileName,
        filePath = filePath,
        doaPath = doaPath,
        fileSize = fileSize,
        createTimeMs = createTime,
        durationMs = durationMs,
        groupId = groupId,
        minutesId = minutesId,
        minutesUrl = mobileMinutesUrl,
        minutesStatus = minutesStatus,
        needRedDot = needRedDot == 0,
        inRecycleBin = inRecycleBin,
        belongingDeviceUnbind = belongingDeviceUnbind == 1,
        isIncognito = isIncognito,
        accountType = accountType,
        accountId = accountId,
        tags = keywords,
        source = fileDto?.optInt("source", -1) ?: -1,
        isEncrypt = isEncrypt == 1,
        isMergedFile = isTruthyOption("isMergedFile", attributes),
        isClippedFile = isTruthyOption("isClippedFile", attributes),
        isSmartClipped = isTruthyOption("isSmartClipped", attributes),
        nameUpdated = attributes?.optString("nameUpdated").orEmpty(),
        location = location,
        minutesTemplateId = attributes?.optString("openapi.minutesTemplateId").orEmpty(),
        uploadStatus = when {
            // Order matters: a resolved entry is COMPLETED even when uploadStatus is 3 or
            // minutesStatus is FILE_UPLOADING.
            hasResolvedCurrentMinutes -> QuabezoManagedMinutesFileUploadStatus.COMPLETED
            uploadStatus == 3 -> QuabezoManagedMinutesFileUploadStatus.FAILED
            uploadStatus == 1 ||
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
    if (fid != deviceFile.fid || isSyncRecord != 1 || fileSize <= 0L || durationMs <= 0L ||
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
        filePath = filePath,
        durationMs = durationMs,
        isIncognito = isIncognito,
        fileSize = fileSize,
        isEncrypt = isEncrypt
    )
}
