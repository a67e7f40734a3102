/*
 * Holds one recording file's record as an immutable data class: its identity, path, size and
 * checksum, plus many Int status fields whose values come from the companion constants. Only
 * isCompletedDeviceSync derives a result from the fields; everything else is stored as given.
 */
package com.obtaren.qwnote.quabezo.file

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
