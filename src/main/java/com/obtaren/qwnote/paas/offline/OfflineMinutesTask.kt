/*
 * Holds one offline minutes task as an immutable snapshot: its request, state, stage, progress and
 * the identifiers it gathers, with updatedAt defaulting to createdAt.
 */
package com.obtaren.qwnote.paas.offline

data class OfflineMinutesTask(
    val taskId: String,
    val request: OfflineMinutesRequest,
    val state: OfflineMinutesState,
    val stage: OfflineMinutesStage = OfflineMinutesStage.NONE,
    val progress: Int = 0,
    val checksum: String = "",
    val actualSizeBytes: Long = 0L,
    val fileId: String = "",
    val serverTaskId: String = "",
    val minutesId: String = "",
    val resultUrl: String = "",
    val retryCount: Int = 0,
    val errorCode: String = "",
    val errorMessage: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt
) {
    /**
     * True only for COMPLETED, FAILED or CANCELED; every other state counts as still active.
     */
    val terminal: Boolean
        get() = state == OfflineMinutesState.COMPLETED ||
            state == OfflineMinutesState.FAILED ||
            state == OfflineMinutesState.CANCELED

    /**
     * Gives a result only when the task is COMPLETED with a non-empty minutesId; resultUrl may
     * still be empty.
     */
    fun resultOrNull(): OfflineMinutesResult? =
        if (state == OfflineMinutesState.COMPLETED && minutesId.isNotEmpty()) {
            OfflineMinutesResult(minutesId, resultUrl)
        } else {
            null
        }
}
