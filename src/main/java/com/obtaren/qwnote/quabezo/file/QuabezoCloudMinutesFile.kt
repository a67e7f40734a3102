package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO

/**
 * Wraps a FileDTO from the cloud file service and exposes its nullable fields as non-null values.
 * Missing text becomes empty, missing sizes and times become 0, and missing codes become -1. Every
 * property is recomputed from fileDTO on each access, so nothing is cached. deviceId and fid fall
 * back to the constructor values when the DTO lacks a positive device id or a numeric fid
 * attribute.
 */
data class QuabezoCloudMinutesFile(
    val fileDTO: FileDTO,
    internal val fallbackDeviceId: String = "",
    internal val fallbackFid: Long = 0L,
    val generateRequestAsync: Boolean = false,
) {
    /**
     * A null, zero or negative DTO device id uses fallbackDeviceId.
     */
    val deviceId: String
        get() = fileDTO.deviceId?.takeIf { it > 0 }?.toString() ?: fallbackDeviceId

    val fileId: String
        get() = fileDTO.fileId.orEmpty()

    val fileName: String
        get() = fileDTO.fileName.orEmpty()

    val fileSize: Long
        get() = fileDTO.fileSize ?: 0L

    val durationMs: Long
        get() = fileDTO.duration ?: 0L

    /**
     * A missing state counts as STATE_NORMAL, so the file is not treated as recycled.
     */
    val state: Int
        get() = fileDTO.state ?: STATE_NORMAL

    /**
     * Integer division by 1,000 truncates, so 5,500 becomes 5. Null or non-positive values give 0.
     */
    val createTime: Long
        get() = fileDTO.createTime?.takeIf { it > 0L }?.div(1_000L) ?: 0L

    val groupId: String
        get() = fileDTO.groupId?.toString().orEmpty()

    val minutesId: String
        get() = fileDTO.minutes?.minutesId.orEmpty()

    val minutesUrl: String
        get() = fileDTO.minutes?.mobileMinutesUrl.orEmpty()

    val minutesStatus: Int
        get() = fileDTO.minutes?.state ?: -1

    val accountType: Int
        get() = fileDTO.accountType ?: -1

    val accountId: String
        get() = fileDTO.accountId.orEmpty()

    val keywords: List<String>
        get() = fileDTO.keywords.orEmpty()

    val source: Int
        get() = fileDTO.source ?: -1

    /**
     * The result is null only when the DTO has no location. Otherwise, each missing part becomes
     * an empty string.
     */
    val location: QuabezoFileLocation?
        get() = fileDTO.location?.let { location ->
            QuabezoFileLocation(
                title = location.title.orEmpty(),
                desc = location.desc.orEmpty(),
                longitude = location.longitude.orEmpty(),
                latitude = location.latitude.orEmpty(),
            )
        }

    /**
     * The fid attribute is stored as text. A missing or non-numeric value falls back to
     * fallbackFid.
     */
    val fid: Long
        get() = fileDTO.attributes?.get(ATTRIBUTE_FID)?.toLongOrNull() ?: fallbackFid

    val incognitoStatus: Int
        get() = fileDTO.attributes?.get(ATTRIBUTE_INCOGNITO_STATUS)?.toIntOrNull() ?: -1

    val attributes: Map<String, String>
        get() = fileDTO.attributes.orEmpty()

    val spaceId: String
        get() = fileDTO.spaceId.orEmpty()

    val dentryUuid: String
        get() = fileDTO.dentryUuid.orEmpty()

    val md5: String
        get() = fileDTO.md5.orEmpty()

    /**
     * This is the DTO's updateTime, the same key that cloudSyncFileVersion reads first from stored
     * JSON.
     */
    val syncFileVersion: Long
        get() = fileDTO.updateTime ?: 0L

    companion object {
        const val STATE_NORMAL = 0
        const val STATE_DELETED = 1
        /**
         * toManagedFile marks a file deleted only for this state.
         */
        const val STATE_RECYCLE = 3
    }
}
