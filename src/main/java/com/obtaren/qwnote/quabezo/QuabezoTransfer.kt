/*
 * Extension checks on sync task states and on managed minutes files, the latter deciding cloud
 * export from path, file id and source.
 */
package com.obtaren.qwnote.quabezo

internal fun QuabezoFileSyncTaskState.isTerminal(): Boolean {
    return this == QuabezoFileSyncTaskState.SUCCEEDED ||
        this == QuabezoFileSyncTaskState.FAILED ||
        this == QuabezoFileSyncTaskState.CANCELLED
}

fun QuabezoManagedMinutesFile.isCloudExportable(): Boolean {
    return filePath.isBlank() && fileId.isNotBlank() && dtoSource == 1
}
