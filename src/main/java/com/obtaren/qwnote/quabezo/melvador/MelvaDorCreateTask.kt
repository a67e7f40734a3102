/*
 * Records one audio memo creation job with its audio, retry bookkeeping and result, and turns a
 * finished job into an item.
 */
package com.obtaren.qwnote.quabezo.melvador

/**
 * updatedAtMs takes the clock time only at construction; copy() keeps the old value unless one is
 * passed.
 */
data class MelvaDorCreateTask(
    val scope: String,
    val taskId: String,
    val requestType: Int,
    val content: String,
    val contentType: String,
    val audioPath: String,
    val durationMs: Long,
    val createdAtMs: Long,
    val legacyDeviceId: String = "",
    val mediaId: String = "",
    val melvaDorId: String = "",
    val attemptCount: Int = 0,
    val nextAttemptAtMs: Long = 0L,
    val lastErrorCode: String = "",
    val lastErrorMessage: String = "",
    val completed: Boolean = false,
    val terminalFailure: Boolean = false,
    val updatedAtMs: Long = System.currentTimeMillis()
) {
    fun toCompletedItem(): MelvaDorItem? {
        // A blank melvaDorId means no memo exists yet, so the task yields null.
        val targetMelvaDorId = melvaDorId.takeIf { it.isNotBlank() } ?: return null
        return MelvaDorItem(
            melvaDorId = targetMelvaDorId,
            content = content,
            createdAtMs = createdAtMs,
            audioPath = audioPath,
            durationMs = durationMs
        )
    }

    /**
     * Codes stored in requestType.
     */
    companion object {
        const val REQUEST_TYPE_OFFLINE = 0
        const val REQUEST_TYPE_REALTIME = 1
    }
}
