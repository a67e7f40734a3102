/*
 * Manages a device's recorded files. It uploads them to the cloud, reusing a copy already there,
 * and applies group, recycle, delete and recover operations. It also clips audio and exports it as
 * mp3 or wav from a local copy or a downloaded cloud copy, and reports sync progress to the
 * server. Local repository changes happen first and are each followed by notifyFileInfoChanged;
 * cloud targets then go through per-account batch chains. Two atomic flags, exportRunning and
 * clipRunning, allow one export and one clip at a time across all entry points.
 */
package com.obtaren.qwnote.quabezo.file

import com.android.dingersdk.nativeInterface.AudioClipParam
import com.android.dingersdk.nativeInterface.AudioFileParam
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.QuabezoClipListener
import com.obtaren.qwnote.quabezo.QuabezoClipSource
import com.obtaren.qwnote.quabezo.QuabezoCloudExportRequest
import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.quabezo.QuabezoFileExportSizes
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileOperation
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.melvador.QuabezoMelvaDorFileStore
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * sessionProvider is consulted at call time and may return null, in which case device-side
 * deletion during a permanent delete is skipped; executor runs the non-smart clip work off the
 * caller's thread.
 */
internal class QuabezoFileServiceImpl(
    val server: QuabezoServer,
    val sessionProvider: () -> QuabezoSessionImpl?,
    val executor: ExecutorService,
) : QuabezoFileService {
    /**
     * Volatile so a service assigned on one thread is seen by others; it stays null until
     * something assigns it.
     */
    @Volatile
    var minutesUploadService: MinutesUploadService? = null
    val activeFileIdentities: ConcurrentHashMap.KeySetView<QuabezoFileIdentity, Boolean> =
        ConcurrentHashMap.newKeySet()
    val generateMinutesState = GenerateMinutesObservableState()
    /**
     * Shared by exportFile, exportLocalFile and exportCloudFile, so a second export of any kind is
     * refused with quabezo_file_export_running while one is in progress.
     */
    val exportRunning = AtomicBoolean(false)
    /**
     * Taken by clipAudio only after every validation passes, so a rejected request never blocks a
     * later clip.
     */
    val clipRunning = AtomicBoolean(false)

    fun uploadFile(
        request: QuabezoUploadRequest,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        // A fid of 0 or a blank deviceId fails immediately; otherwise any existing cloud copy is
        // looked up first, so a file already uploaded is returned instead of being uploaded again.
        QuabezoTraceUtils.i("QuabezoFileService", "[uploadFile] start deviceId=${request.deviceId} fid=${request.fid} fileId=${request.fileId}")
        // Every outcome, including validation failures, goes through UploadResultCallback rather
        // than straight to the caller.
        val finalCallback = UploadResultCallback(request, callback)
        if (request.deviceId.isBlank() || request.fid <= 0L) {
            finalCallback.onException("quabezo_invalid_file_operation", "file identity is invalid")
            return
        }
        // The cloud-storage mark is written before the lookup, so it persists even if the lookup
        // or upload later fails; with no repository the mark is skipped.
        if (request.storage == QuabezoFileUploadStorage.CLOUD_STORAGE) {
            val localRepository = createLocalFileRepository()
            localRepository?.markCloudStorageRequired(request.deviceId, request.fid)
        }
        queryUploadedCloudFile(request, object : Callback<QuabezoManagedMinutesFile?> {
            override fun onSuccess(result: QuabezoManagedMinutesFile?) {
                // A non-null result means the file already exists in the cloud; only null triggers
                // submitUpload.
                if (result != null) {
                    finalCallback.onSuccess(result)
                } else {
                    submitUpload(request, finalCallback)
                }
            }
            override fun onException(errorCode: String, errorMsg: String) {
                finalCallback.onException(errorCode, errorMsg)
            }
        })
    }

    // Targets without a cloud file id are handled locally; the rest are batched per account.
    fun dispatchFileOperation(
        operation: QuabezoFileOperation,
        targets: ArrayList<FileOperationTarget>,
        localRepository: QuabezoLocalFileRepository,
        targetGroupId: Long,
        callback: Callback<Any?>,
    ) {
        val identities = targets.map { it.identity }

        val finalCallback = TargetCallback(callback)
        when (operation) {
            // Red dots are purely local, so every target is handled regardless of fileId, and the
            // original callback receives all identities directly.
            QuabezoFileOperation.CLEAN_RED_DOT -> {
                identities.forEach { localRepository.cleanRedDot(it.deviceId, it.fid) }
                identities.forEach { notifyFileInfoChanged(it.fid, it.deviceId, "") }
                callback.onSuccess(identities)
            }

            QuabezoFileOperation.UPDATE_GROUP -> {
                // Group changes for files without a cloud id are written and announced
                // immediately, before any cloud batch starts.
                val localTargets = targets.filter { it.fileId.isBlank() }
                localTargets.forEach {
                    localRepository.updateGroupId(it.deviceId, it.fid, targetGroupId)
                    notifyFileInfoChanged(it.fid, it.deviceId, "")
                }
                val cloudTargets = targets.filter { it.fileId.isNotBlank() }
                if (cloudTargets.isEmpty()) {
                    finalCallback.onSuccess(localTargets)
                } else {
                    // The batch chain starts at index 0, seeded with the local targets and an
                    // empty result list, so the final callback can report local and cloud results
                    // together.
                    executeGroupUpdateBatches(
                        localRepository,
                        groupFileIdentitiesByAccount(cloudTargets),
                        0,
                        targetGroupId,
                        localTargets,
                        mutableListOf(),
                        null,
                        finalCallback,
                    )
                }
            }

            QuabezoFileOperation.RECYCLE,
            QuabezoFileOperation.DELETE_PERMANENTLY,
            QuabezoFileOperation.RECOVER,
                -> {
                val localTargets = targets.filter { it.fileId.isBlank() }
                localTargets.forEach { applyFileOperation(localRepository, operation, it) }
                val cloudTargets = targets.filter { it.fileId.isNotBlank() }
                if (cloudTargets.isEmpty()) {
                    finalCallback.onSuccess(localTargets)
                } else {
                    // For a permanent delete, cloud targets that belong to the currently connected
                    // device are also removed from the device itself. Targets from other devices
                    // are left alone, and nothing on the device is touched when no session exists.
                    if (operation == QuabezoFileOperation.DELETE_PERMANENTLY) {
                        sessionProvider()?.let { session ->
                            cloudTargets.filter { it.deviceId == session.deviceId }.forEach { target ->
                                session.deleteFile(target.fid, DeleteCloudFilesCallback(target))
                            }
                        }
                    }
                    // The per-account cloud batches run whether or not the device-side deletes
                    // were issued, and they never wait for them.
                    executeOperationBatches(
                        localRepository,
                        operation,
                        groupFileIdentitiesByAccount(cloudTargets),
                        0,
                        localTargets,
                        mutableListOf(),
                        null,
                        finalCallback,
                    )
                }
            }

            else -> Unit
        }
    }

    fun clipAudio(
        source: QuabezoClipSource,
        startTimeMs: Long,
        endTimeMs: Long,
        smart: Boolean,
        listener: QuabezoClipListener,
    ) {
        // Checks run in a fixed order: source file and duration, then the device secret for
        // encrypted audio, range length, the smart-once rule, and finally the running flag.
        if (!File(source.localPath).isFile || source.durationMs <= 0L) {
            listener.onError("quabezo_invalid_file_operation", "clip source is invalid")
            return
        }
        if (source.isEncrypt && BoundDeviceStorage.deviceSecret(source.deviceId).isNullOrBlank()) {
            listener.onError(
                "quabezo_file_merge_secret_missing", "encrypted file device secret is missing"
            )
            return
        }
        // Bounds are clamped to the recording before the length check. With a duration of 10_000,
        // a request from -500 to 2_000 becomes 0..2_000, which is shorter than 3 s and is
        // rejected. A request from 12_000 to 15_000 clamps to 10_000..10_000 and fails the endMs
        // <= startMs test.
        val startMs = startTimeMs.coerceIn(0L, source.durationMs)
        val endMs = endTimeMs.coerceIn(0L, source.durationMs)
        if (endMs <= startMs || endMs - startMs < 3_000L) {
            listener.onError("quabezo_invalid_file_operation", "clip duration must be at least 3 seconds")
            return
        }
        if (smart && source.isSmartClipped) {
            listener.onError(
                "quabezo_invalid_file_operation", "smart clip can only be applied once"
            )
            return
        }
        if (!clipRunning.compareAndSet(false, true)) {
            listener.onError("quabezo_file_clip_running", "audio clip is already running")
            return
        }

        // The duration is capped at Int.MAX_VALUE before toInt, so a very long value cannot wrap
        // to a negative int. An unencrypted source with no stored secret gets an empty string.
        val audioFileParam = AudioFileParam(
            source.localPath,
            BoundDeviceStorage.deviceSecret(source.deviceId).orEmpty(),
            source.isEncrypt,
            source.durationMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        )
        // The final clip bounds come from correctClipRange, using the same int duration that is
        // passed to the native parameters.
        val (correctedStartMs, correctedEndMs) = correctClipRange(
            audioFileParam.duration, startMs, endMs
        )
        val clipParam = AudioClipParam(audioFileParam, correctedStartMs, correctedEndMs)
        // onStarted fires before the work is dispatched; smart clipping is called directly, while
        // a normal clip runs on the executor with progress.
        listener.onStarted()

        if (smart) {
            smartClipAudio(clipParam, listener)
        } else {
            executor.execute { clipAudioWithProgress(clipParam, listener) }
        }
    }

    override fun createCloudFile(
        entry: QuabezoFileEntry, cloudStorageEnabled: Boolean, callback: Callback<QuabezoFileEntry>,
    ) {
        val context = ConnectionEnv.context()
        // A file that is in the MelvaDor store is reported as successful unchanged, with no cloud
        // file created; when there is no context, the file is treated as an ordinary file.
        if (context == null || !QuabezoMelvaDorFileStore(context).contains(entry.deviceId, entry.fid, entry.filePath)) {
            ensureCloudFile(entry, cloudStorageEnabled, false, callback)
            return
        }
        QuabezoTraceUtils.i("QuabezoFileService", "[createFile] skip MelvaDor deviceId=${entry.deviceId} fid=${entry.fid}")
        callback.onSuccess(entry)
    }

    /**
     * Returns false when no repository is available; a change notification is sent only if a row
     * was actually removed.
     */
    fun deleteLocalFile(deviceId: String, fid: Long): Boolean {
        val localRepository = createLocalFileRepository() ?: return false
        val removed = localRepository.deleteLocalFile(deviceId, fid)
        if (removed) {
            notifyFileInfoChanged(fid, deviceId, "")
        }
        return removed
    }

    fun deleteLocalAudioFiles(
        files: List<QuabezoFileIdentity>,
    ): List<QuabezoFileIdentity> {
        val localRepository = createLocalFileRepository() ?: return emptyList()
        val existing = mutableSetOf<String>()
        // Invalid identities are dropped before the dedupe set sees them. Each deviceId:fid key is
        // then deleted at most once: for ("A",5),("A",5), the second is filtered out. Only
        // identities whose audio was really deleted are returned.
        return files
            .filter { it.deviceId.isNotBlank() && it.fid > 0L }
            .filter { existing.add("${it.deviceId}:${it.fid}") }
            .filter { target ->
                localRepository
                    .deleteAudioOnly(target.deviceId, target.fid)
                    .also { deleted ->
                        if (deleted) {
                            notifyFileInfoChanged(target.fid, target.deviceId, "")
                        }
                    }
            }
    }

    fun exportFile(
        deviceId: String,
        fid: Long,
        type: String,
        listener: QuabezoFileExportListener,
    ) {
        // Lowercasing makes "MP3" or "Wav" acceptable; the type is checked before the flag so a
        // bad type never takes the export slot.
        val exportType = type.lowercase(Locale.ROOT)
        val invalidExportType = exportType != "mp3" && exportType != "wav"
        if (invalidExportType) {
            listener.onError("quabezo_invalid_file_operation", "invalid export type")
            return
        }
        if (!exportRunning.compareAndSet(false, true)) {
            listener.onError("quabezo_file_export_running", "file export is already running")
            return
        }
        val localRepository = createLocalFileRepository()
        val entry = localRepository?.fileEntry(deviceId, fid)
        // A local copy is preferred; the cloud is used only when the entry has no usable local
        // audio.
        if (entry != null && hasLocalAudio(entry)) {
            exportAudioFile(entry.filePath, entry.deviceId, entry.durationMs, entry.isEncrypt == 1, exportType, listener)
        } else {
            // Chosen in order: missing entry, a local-only file whose audio is gone, a cloud
            // fileId (null reason, meaning download), otherwise unavailable everywhere.
            val reason = if (entry == null) "file does not exist"
            else if (isLocalFileAndNotExist(entry)) "local file does not exist"
            else if (entry.fileId.isNotBlank()) null
            else "file is not available locally or in cloud"
            if (reason != null) {
                exportFailed("quabezo_invalid_file_operation", reason, listener)
            } else {
                // The entry cannot be null here, because a null entry always produces a reason.
                // The cloud copy is fetched as ogg and converted once it has downloaded.
                downloadCloudFile(
                    entry!!.fileId,
                    "ogg",
                    entry.accountType,
                    entry.accountId,
                    PrepareExportFileCallback(deviceId, fid, exportType, listener),
                )
            }
        }
    }

    fun exportFileSizes(
        deviceId: String, fid: Long, includeMp3: Boolean, includeWav: Boolean,
    ): QuabezoFileExportSizes? {
        // Returns null when no size is requested or the entry cannot be found.
        if (!includeMp3 && !includeWav) return null
        val localRepository = createLocalFileRepository() ?: return null
        val entry = localRepository.fileEntry(deviceId, fid) ?: return null
        // The mp3 size is estimated from the duration alone. The wav size needs the header of the
        // local audio, so a file with no local audio, or one that throws IOException while being
        // read, yields 0 rather than null.
        return QuabezoFileExportSizes(
            mp3Bytes = if (includeMp3) QuabezoAudioExportSizeEstimator.mp3Bytes(entry.durationMs) else null,
            wavBytes = if (includeWav) {
                val wavAudioBytes = try {
                    if (hasLocalAudio(entry)) FileInputStream(File(entry.filePath)).use {
                        QuabezoAudioExportSizeEstimator.wavBytes(entry.durationMs, it.readAudioExportHeader())
                    } else 0L
                } catch (e: IOException) {
                    0L
                }
                wavAudioBytes
            } else null,
        )
    }

    fun exportLocalFile(
        deviceId: String, fid: Long, callback: Callback<String>,
    ): Boolean {
        // Returns true when the export was handled, including the busy case, where the error is
        // already delivered. It returns false, after releasing the flag, when there is no local
        // audio, so the caller can fall back.
        val listener = ExportLocalFileListener(callback)
        if (!exportRunning.compareAndSet(false, true)) {
            listener.onError("quabezo_file_export_running", "file export is already running")
            return true
        }
        val entry = createLocalFileRepository()?.fileEntry(deviceId, fid)
        if (entry == null || !hasLocalAudio(entry)) {
            exportRunning.set(false)
            return false
        }
        // Local exports through this path are always mp3.
        exportAudioFile(entry.filePath, entry.deviceId, entry.durationMs, entry.isEncrypt == 1, "mp3", listener)
        return true
    }


    fun exportCloudFile(
        request: QuabezoCloudExportRequest,
        type: String,
        listener: QuabezoFileExportListener,
    ) {
        val exportType = type.lowercase(Locale.ROOT)
        val invalidExportType = exportType != "mp3" && exportType != "wav"
        // The when branches run in order, so the export flag is taken only after the type and
        // identity have passed. A negative accountType is passed as null.
        when {
            invalidExportType -> listener.onError("quabezo_invalid_file_operation", "invalid export type")
            request.deviceId.isBlank() || request.fileId.isBlank() ->
                listener.onError(
                    "quabezo_invalid_file_operation",
                    "cloud export identity is invalid",
                )

            !exportRunning.compareAndSet(false, true) ->
                listener.onError("quabezo_file_export_running", "file export is already running")

            else -> downloadCloudFile(
                request.fileId,
                "ogg",
                request.accountType.takeIf { it >= 0 },
                request.accountId,
                object : Callback<String> {
                    // The downloaded path is exported using the duration and encryption flag
                    // carried by the request, not a local entry.
                    override fun onSuccess(result: String) =
                        exportAudioFile(
                            result,
                            request.deviceId,
                            request.durationMs,
                            request.encrypted,
                            exportType,
                            listener,
                        )

                    override fun onException(errorCode: String, errorMsg: String) =
                        exportFailed(errorCode, errorMsg, listener)
                },
            )
        }
    }


    /**
     * Runs after the cloud download in exportFile and looks up the entry again, because it may
     * have been removed while the download ran.
     */
    private inner class PrepareExportFileCallback(
        private val deviceId: String,
        private val fid: Long,
        private val type: String,
        private val listener: QuabezoFileExportListener,
    ) : Callback<String> {
        override fun onSuccess(result: String) {
            val entry = createLocalFileRepository()?.fileEntry(deviceId, fid)
            when {
                entry == null -> onException("quabezo_invalid_file_operation", "file does not exist")
                // A blank download path releases the export flag directly and reports the error to
                // the listener.
                result.isBlank() -> {
                    exportRunning.set(false)
                    listener.onError("quabezo_invalid_file_operation", "cloud export file is empty")
                }
                else -> exportAudioFile(
                    result,
                    entry.deviceId,
                    entry.durationMs,
                    entry.isEncrypt == 1,
                    type,
                    listener,
                )
            }
        }

        override fun onException(errorCode: String, errorMsg: String) =
            exportFailed(errorCode, errorMsg, listener)
    }

    /**
     * Swallows both outcomes, so the device-side delete is fire-and-forget and cannot affect the
     * cloud batch results.
     */
    private class DeleteCloudFilesCallback(
        private val target: FileOperationTarget,
    ) : Callback<Any?> {
        override fun onSuccess(result: Any?) = Unit

        override fun onException(errorCode: String, errorMsg: String) = Unit
    }

    fun completeSyncRecord(deviceId: String, fid: Long, partition: QuabezoFilePartition) {
        val localRepository = createLocalFileRepository() ?: return
        // The fid is recorded first, then the stored value is read back and reported. The server
        // therefore receives the repository's current last-synced fid, which may differ from the
        // one passed in, and only when it is positive.
        localRepository.updateLastSyncFid(deviceId, fid, partition)
        localRepository.lastSyncFid(deviceId, partition).takeIf { it > 0L }?.let { lastSyncFid ->
            val accountId = AccountService.getInstance().currentAccountId()
            server.updateLastSyncFid(
                deviceId,
                lastSyncFid,
                partition,
                ReportLastSyncFidCallback(accountId, deviceId, partition, lastSyncFid),
            )
        }
    }
}
