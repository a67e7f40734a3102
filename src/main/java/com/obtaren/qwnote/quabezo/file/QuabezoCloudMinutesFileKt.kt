/*
 * Moves cloud file data between forms. It serialises a FileDTO with fastjson, reads a sync version
 * back from a stored JSON string with org.json, and maps a QuabezoCloudMinutesFile to a
 * QuabezoManagedMinutesFile.
 */
package com.obtaren.qwnote.quabezo.file

import com.alibaba.fastjson.JSON
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFileUploadStatus
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import org.json.JSONException
import org.json.JSONObject

/**
 * These are keys into FileDTO.attributes, whose values are all strings.
 */
const val ATTRIBUTE_FID = "fid"

const val ATTRIBUTE_INCOGNITO_STATUS = "incognitoStatus"

const val ATTRIBUTE_ENCRYPTED = "isEncrypted"

internal fun FileDTO.toFileDtoJson(): String = JSON.toJSONString(this)

/**
 * The stored fileDTO string is parsed, and updateTime is preferred over cloudSyncFileVersion. A
 * blank string, missing keys or malformed JSON all give 0.
 */
internal fun QuabezoFileEntry.cloudSyncFileVersion(): Long {
    if (fileDTO.isBlank()) {
        return 0L
    }
    return try {
        val json = JSONObject(fileDTO)
        json.optLong("updateTime", json.optLong("cloudSyncFileVersion", 0L))
    } catch (_: JSONException) {
        0L
    }
}

/**
 * Local-only fields are reset: filePath and doaPath are empty, and needRedDot is false.
 * isEncrypt is true only for an attribute that is exactly "true"; any other value
 * counts as false.
 */
internal fun QuabezoCloudMinutesFile.toManagedFile(): QuabezoManagedMinutesFile {
    return QuabezoManagedMinutesFile(
        fid = fid,
        deviceId = deviceId,
        fileId = fileId,
        fileName = fileName,
        filePath = "",
        doaPath = "",
        fileSize = fileSize,
        createTime = createTime,
        durationMs = durationMs,
        groupId = groupId,
        minutesId = minutesId,
        minutesUrl = minutesUrl,
        minutesStatus = minutesStatus,
        needRedDot = false,
        inRecycleBin = state == QuabezoCloudMinutesFile.STATE_RECYCLE,
        belongingDeviceUnbound = false,
        isIncognito = incognitoStatus,
        accountType = accountType,
        accountId = accountId,
        fileTags = keywords,
        dtoSource = source,
        isEncrypt = attributes[ATTRIBUTE_ENCRYPTED]?.toBooleanStrictOrNull() ?: false,
        location = location,
        uploadStatus = if (dentryUuid.isBlank()) {
            // A blank dentryUuid means the cloud copy is still pending upload.
            QuabezoManagedMinutesFileUploadStatus.PENDING
        } else {
            QuabezoManagedMinutesFileUploadStatus.COMPLETED
        },
    )
}
