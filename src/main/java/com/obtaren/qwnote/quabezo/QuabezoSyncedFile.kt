/*
 * Describes one recording synced from a device. isIncognito, sourceIndex and isEncrypt default to
 * -1, the named unknown constants, while the timestamp and size default to zero.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoSyncedFile(
    val fid: Long,
    val audioPath: String,
    val durationMs: Long,
    val isIncognito: Int = INCOGNITO_UNKNOWN,
    val type: QuabezoRecordType = QuabezoRecordType.MINUTES,
    val sourceIndex: Int = SOURCE_INDEX_UNKNOWN,
    val createdAtMs: Long = 0L,
    val sizeBytes: Long = 0L,
    val isEncrypt: Int = ENCRYPTION_UNKNOWN,
) {
    companion object {
        const val ENCRYPTION_UNKNOWN = -1

        const val SOURCE_INDEX_UNKNOWN = -1

        const val INCOGNITO_UNKNOWN = -1
    }
}
