/*
 * Declares how callers query local file entries, create cloud files, generate minutes and upload
 * recordings. Every operation reports through a Callback except updateCloudFile, which returns the
 * updated entry directly. Callers reach the implementation through impl and never construct it.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.quabezo.CloudFileTranscriptionState
import com.obtaren.qwnote.quabezo.QuabezoFileUploadTaskState
import com.obtaren.qwnote.quabezo.FileUploadState
import java.io.File

interface QuabezoFileService {
    companion object {
        /**
         * The getter asks QNServiceRegistry on every access, so nothing is cached here.
         */
        @JvmStatic
        val impl: QuabezoFileService
            get() = QNServiceRegistry.get(QuabezoFileService::class.java)
    }

    fun queryNotCreatedFileEntries(callback: Callback<List<QuabezoFileEntry>>)

    fun queryNotGeneratedEntries(
        requestGenerated: Boolean,
        deviceId: String? = null,
        callback: Callback<List<QuabezoFileEntry>>
    )

    fun queryNotUploadedEntries(
        cloudStorageRequired: Boolean,
        deviceId: String? = null,
        callback: Callback<List<QuabezoFileEntry>>
    )

    fun queryLocalFileEntry(
        file: QuabezoFileIdentity,
        callback: Callback<QuabezoFileEntry?>
    )

    /**
     * The callback gets a nullable entry, so callers must handle a null result.
     */
    fun createCloudFile(
        entry: QuabezoFileEntry,
        cloudStorageEnabled: Boolean,
        callback: Callback<QuabezoFileEntry>
    )

    fun generateMinutes(
        request: QuabezoGenerateMinutesRequest,
        cloudStorageEnabled: Boolean,
        isAutoGenerate: Boolean,
        callback: Callback<QuabezoGenerateMinutesResult>
    )

    fun uploadFile(
        request: QuabezoUploadRequest,
        callback: Callback<QuabezoManagedMinutesFile>
    )

    /**
     * Runs synchronously and returns the updated entry instead of taking a callback.
     */
    fun updateCloudFile(
        deviceId: String,
        fid: Long,
        fileDTO: FileDTO
    ): QuabezoFileEntry?
}

/*
 * Stateless helpers for the file service. They classify cloud events, choose upload and
 * transcription states, correct clip ranges, and test QuabezoFileEntry records against sync,
 * upload, generation, export and cleanup conditions. Most entry predicates are built from
 * hasLocalAudio and hasCloudAudioForGeneration, so changing either one shifts every check that
 * combines them.
 */
internal fun isCloudFileCreatedEvent(
    subType: String?,
    files: List<FileDTO>,
): Boolean {
    return subType == "FILE_CREATED" && files.isNotEmpty()
}

internal fun resolveFileUploadState(
    cloudFileUploaded: Boolean,
    activeUploadState: FileUploadState?,
    locallyUploadFailed: Boolean,
): FileUploadState {
    // The order of the branches sets the priority. A cloud upload wins over an active state, and
    // an active state wins over a local failure. For example, (true, any state, true) gives
    // Uploaded and (false, null, false) gives NotUploaded.
    return when {
        cloudFileUploaded -> FileUploadState.Uploaded
        activeUploadState != null -> activeUploadState
        locallyUploadFailed -> FileUploadState.UploadFailed
        else -> FileUploadState.NotUploaded
    }
}

internal fun resolveCloudFileTranscriptionState(minutesStatus: Int?): CloudFileTranscriptionState {
    // Null, and any code other than 0, 2, 3, 4 and 5, maps to Unknown, so an unrecognised status
    // never throws.
    return when (minutesStatus) {
        QuabezoFileMinutesStatus.NONE, QuabezoFileMinutesStatus.FILE_UPLOADING -> CloudFileTranscriptionState.NotTranscribed
        QuabezoFileMinutesStatus.GENERATING -> CloudFileTranscriptionState.Transcribing
        QuabezoFileMinutesStatus.DONE -> CloudFileTranscriptionState.Transcribed
        QuabezoFileMinutesStatus.ERROR -> CloudFileTranscriptionState.TranscriptionFailed
        null -> CloudFileTranscriptionState.Unknown
        else -> CloudFileTranscriptionState.Unknown
    }
}

// Aligns the range to 100 ms steps and widens it to at least 3 s within [0, durationMs].
internal fun correctClipRange(durationMs: Long, startTimeMs: Long, endTimeMs: Long): Pair<Long, Long> {
    // When the clip ends at the media end, only the start moves. For example, start 8550, end
    // 10000 and duration 10000: the start floors to 8500, 1500 ms more are needed, and the result
    // is (7000, 10000).
    return if (endTimeMs == durationMs) {
        val minEnd = ((startTimeMs / 100L) * 100L)
        val required = QuabezoFileServiceImpl.MINIMUM_CLIP_DURATION_MS - (endTimeMs - minEnd)
        val correctedStart = if (required > 0L) minEnd - required else minEnd
        correctedStart.coerceAtLeast(0L) to endTimeMs
    } else {
        // Otherwise both ends move by half of the shortfall from 30 steps, rounded up. For
        // example, start 1234 and end 2000 give indices 12 and 20, an extension of 11, and the
        // result (100, 3100).
        var startIndex = startTimeMs / 100L
        var endIndex = endTimeMs / 100L
        val remaining = 30L - (endIndex - startIndex)
        if (remaining > 0L) {
            val extension = (remaining + 1L) / 2L
            startIndex -= extension
            endIndex += extension
            when {
                // A start pushed below zero is clamped to 0, and its extension is added to the end
                // a second time. For example, start 50, end 1000 and duration 10000 give (0,
                // 3000). An end past durationMs is clamped instead, and the start moves back.
                startIndex < 0L -> {
                    endIndex += extension
                    startIndex = 0L
                }
                endIndex * 100L > durationMs -> {
                    endIndex = durationMs / 100L
                    startIndex -= extension
                }
            }
        }
        (startIndex * 100L).coerceAtLeast(0L) to (endIndex * 100L).coerceAtMost(durationMs)
    }
}

internal fun QuabezoFileUploadTaskState.isTerminal(): Boolean {
    return this == QuabezoFileUploadTaskState.SUCCEEDED || this == QuabezoFileUploadTaskState.FAILED
}

internal fun QuabezoFileIdentity.mergeKey(): String {
    return "$deviceId:$fid"
}

internal fun FileDTO.toFileIdentity(): QuabezoFileIdentity? {
    // Returns null unless deviceId is positive and the fid attribute parses to a positive Long, so
    // a fid of "abc" or "0" gives no identity.
    val deviceId = deviceId?.takeIf { it > 0L }?.toString() ?: return null
    val fid = attributes?.get(ATTRIBUTE_FID)?.toLongOrNull()?.takeIf { it > 0L } ?: return null
    return QuabezoFileIdentity(deviceId, fid)
}

internal fun QuabezoFileEntry.hasCloudAudioForGeneration(): Boolean {
    // A non-blank fileId alone is not enough; the entry also needs a dentryUuid or an uploadStatus
    // of 2.
    return fileId.isNotBlank() && (dentryUuid.isNotBlank() || uploadStatus == QuabezoFileEntry.UPLOAD_STATUS_COMPLETED)
}

internal fun QuabezoFileEntry.hasLocalAudio(): Boolean {
    // Reads the file system on every call, and a path that names a directory counts as absent.
    return filePath.isNotBlank() && File(filePath).isFile
}

internal fun QuabezoFileEntry.requiresDeviceSyncForUpload(): Boolean {
    return !hasLocalAudio() && !hasCloudAudioForGeneration()
}

internal fun QuabezoFileEntry.requiresIncognitoCleanup(): Boolean {
    return minutesStatus == QuabezoFileMinutesStatus.DONE && this.isIncognito == QuabezoFileEntry.INCOGNITO_PENDING
}

internal fun QuabezoFileEntry.isExportableAudio(): Boolean {
    return dtoSource() == QuabezoFileEntry.DTO_SOURCE_CLOUD || hasLocalAudio()
}

internal fun QuabezoFileEntry.isLocalFileAndNotExist(): Boolean {
    return !hasLocalAudio() && fileDTO.isNotBlank() && dtoSource() == QuabezoFileEntry.DTO_SOURCE_LOCAL
}

internal fun QuabezoFileEntry.matchesNotUploadedQuery(cloudStorageRequired: Boolean): Boolean {
    return hasSynced &&
        fileId.isNotBlank() &&
        !hasCloudAudioForGeneration() &&
        this.cloudStorageRequired == cloudStorageRequired
}

internal fun QuabezoFileEntry.matchesNotGeneratedQuery(requestGenerated: Boolean): Boolean {
    // Excludes minutesStatus 2 and 4, which resolveCloudFileTranscriptionState maps to Transcribed
    // and Transcribing.
    return hasSynced &&
        fileId.isNotBlank() &&
        minutesStatus != QuabezoFileMinutesStatus.DONE &&
        minutesStatus != QuabezoFileMinutesStatus.GENERATING &&
        this.generateMinutesRequired == requestGenerated
}

internal fun groupFileIdentitiesByAccount(files: List<QuabezoFileServiceImpl.FileOperationTarget>): List<List<QuabezoFileServiceImpl.FileOperationTarget>> {
    // Groups on the pair of accountType and accountId, so the same id under two types forms two
    // groups. The groups keep the order in which each key first appears.
    return files.groupBy { it.accountType to it.accountId }.values.toList()
}
