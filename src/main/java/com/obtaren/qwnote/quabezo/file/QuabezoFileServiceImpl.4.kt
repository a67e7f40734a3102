/*
 * Coordinates device audio files across a local repository, the cloud server and native audio
 * tools. Batch recover and delete requests go to the server one batch per call, and the per-batch
 * callback carries the accumulated results forward. Cloud file lists are written to the
 * repository, then mapped to generate-minutes task states, observer notifications and change
 * events. Uploads go through a queue keyed by device and fid. Clip and export runs are guarded by
 * atomic flags that the completion paths reset, and repository work catches SQLiteException and
 * reports it as error codes.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Handler
import com.android.dingersdk.nativeInterface.AudioClipParam
import com.android.dingersdk.nativeInterface.AudioFileParam
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.quabezo.CloudFileChangeEvent
import com.obtaren.qwnote.quabezo.CloudFileObserver
import com.obtaren.qwnote.quabezo.QuabezoClipListener
import com.obtaren.qwnote.quabezo.QuabezoClipResult
import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileObserver
import com.obtaren.qwnote.quabezo.QuabezoFileOperation
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskState
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.MinutesDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.home.sync.HardwareFileInfoDispatcher
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import app.trace2.TaskQueuedNotifier
import app.trace2.UploadAcceptedAction
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared state is held in concurrent sets, maps and copy-on-write observer sets, so it can be read
 * and changed from server callbacks, native tool callbacks and the main thread without outside
 * locking.
 */
class QuabezoFileServiceImpl(
    @JvmField val server: QuabezoServer,
    @JvmField val activeSessionProvider: () -> QuabezoSessionImpl? = { null },
    fileEventListenerRegistrar: ((FileEventDTO.() -> Unit) -> Unit) = {},
) : QuabezoFileService {

    @Volatile
    @JvmField
    var minutesUploadService: MinutesUploadService? = null

    @JvmField
    val trackedFileIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    @JvmField
    val trackedFileIdentities: ConcurrentHashMap.KeySetView<QuabezoFileIdentity, Boolean> =
        ConcurrentHashMap.newKeySet()

    @JvmField
    val cloudFileObservers = CopyOnWriteArraySet<CloudFileObserver>()

    @JvmField
    val fileUploadState = FileUploadObservableState()

    @JvmField
    val fileObservers = CopyOnWriteArraySet<QuabezoFileObserver>()

    @JvmField
    val generateMinutesState = GenerateMinutesObservableState(FileObserverNotifierRef(this))

    @JvmField
    val observerSubscriptions = ConcurrentHashMap<QuabezoFileObserver, FileIdentityHolder>()

    // Only the clip and export flags are touched in the code here. Each completion path of a clip
    // sets clipRunning back to false, and a successful export clears exportRunning.
    @JvmField
    val mergeRunning = AtomicBoolean(false)

    @JvmField
    val exportRunning = AtomicBoolean(false)

    @JvmField
    val clipRunning = AtomicBoolean(false)

    @JvmField
    val uploadQueue = QuabezoFileUploadQueue()

    // A single worker thread means submitted tasks run one at a time in submission order. Because
    // the thread is a daemon, it does not keep the process alive.
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable -> newRecoveryThread(runnable) }

    init {
        // The default registrar is a no-op, so cloud file events are wired up only when a caller
        // supplies one. The hardware file-info listener is added on every construction.
        fileEventListenerRegistrar(FileEventHandlerRef(this))
        HardwareFileInfoDispatcher.addListener(::handleHardwareFileInfo)
    }

    // This does not loop. Each call handles only batches[index] and gives everything needed to
    // continue to RecycleStateCloudCallback: the batch list, the index, the success lists so far
    // and the first failure.
    fun executeOperationBatches(
        repository: QuabezoLocalFileRepository,
        operation: QuabezoFileOperation,
        batches: List<List<FileOperationTarget>>,
        index: Int,
        localSuccessIds: List<FileOperationTarget>,
        cloudSuccessIds: List<FileOperationTarget>,
        firstFailure: Pair<String, String>?,
        callback: Callback<List<FileOperationTarget>>,
    ) {
        // This branch ends the run. If any target succeeded, onSuccess gets local successes
        // followed by cloud successes, even when some batches failed. Only when nothing succeeded
        // and a failure was recorded does onException report that first failure. With no successes
        // and no failure, onSuccess gets an empty list.
        if (index >= batches.size) {
            val successIds = localSuccessIds + cloudSuccessIds
            if (successIds.isEmpty() && firstFailure != null) {
                callback.onException(firstFailure.first, firstFailure.second)
            } else {
                callback.onSuccess(successIds)
            }
            return
        }
        val batch = batches[index]
        // Every batch must be non-empty, since first() throws on an empty list. The first target's
        // account type and id are used for the whole batch, and a negative account type is sent as
        // null.
        val first = batch.first()
        val recycleStateCallback = RecycleStateCloudCallback(
            batch, cloudSuccessIds, this,
            repository, operation, batches, index, localSuccessIds, firstFailure, callback,
        )
        if (operation == QuabezoFileOperation.RECOVER) {
            val cloudFileIds = batch.map(FileOperationTarget::fileId)
            server.recoverCloudFiles(
                cloudFileIds,
                first.accountType.takeIf { it >= 0 },
                first.accountId,
                recycleStateCallback,
            )
        } else {
            // DELETE_PERMANENTLY sends delete type 1. Every other non-recover operation sends 3.
            val deleteType = if (operation == QuabezoFileOperation.DELETE_PERMANENTLY) 1 else 3
            val cloudFileIds = batch.map(FileOperationTarget::fileId)
            server.deleteCloudFiles(
                cloudFileIds,
                deleteType,
                first.accountType.takeIf { it >= 0 },
                first.accountId,
                recycleStateCallback,
            )
        }
    }

    fun applyCloudFileUpdates(
        repository: QuabezoLocalFileRepository,
        files: List<FileDTO>,
        identity: QuabezoFileIdentity?,
    ): Int {
        // A lone file with a known identity is written through updateCloudFile. A null result
        // there means nothing counts as updated. Any other input goes through the repository's
        // bulk update, which returns the files it actually updated.
        val updated = if (identity != null && files.size == 1) {
            val file = files.first()
            if (updateCloudFile(identity.deviceId, identity.fid, file) == null) {
                emptyList()
            } else {
                listOf(file)
            }
        } else {
            repository.updateCloudFiles(files)
        }
        updated.forEach { file ->
            val fileIdentity = file.toFileIdentity() ?: identity ?: return@forEach
            val cloudFile = QuabezoCloudMinutesFile(file, fileIdentity.deviceId, fileIdentity.fid)
            // The checks run in order, so minutesStatus 4 becomes GENERATING even when state is 1.
            // Status 2 finishes as SUCCEEDED. Status 3, or any other status with state 1, finishes
            // as FAILED. Any remaining status leaves the task state untouched.
            when {
                cloudFile.minutesStatus == 4 -> {
                    generateMinutesState.restore(
                        fileIdentity,
                        QuabezoGenerateMinutesTaskState.GENERATING,
                    )
                }

                cloudFile.minutesStatus == 2 -> {
                    generateMinutesState.finish(
                        fileIdentity,
                        QuabezoGenerateMinutesTaskState.SUCCEEDED,
                    )
                }

                cloudFile.minutesStatus == 3 || cloudFile.state == 1 -> {
                    generateMinutesState.finish(
                        fileIdentity,
                        QuabezoGenerateMinutesTaskState.FAILED,
                    )
                }
            }
            val localFile = repository.fileEntry(cloudFile.deviceId, cloudFile.fid)
            // The local entry is looked up after the cloud update. Incognito cleanup runs only
            // when that entry exists and reports that it needs it.
            if (localFile?.requiresIncognitoCleanup() == true) {
                cleanupIncognitoFile(repository, localFile, null)
            }
            notifyFileInfoChanged(cloudFile.fid, cloudFile.deviceId, cloudFile.fileId)
            // Only statuses 4 and 2 produce a MinutesInfoChanged event for cloud observers. Every
            // updated file still triggers notifyFileInfoChanged.
            if (cloudFile.minutesStatus == 4 || cloudFile.minutesStatus == 2) {
                dispatchCloudFileChange(
                    CloudFileChangeEvent.MinutesInfoChanged(
                        QuabezoFileIdentity(cloudFile.deviceId, cloudFile.fid),
                        cloudFile.fileId,
                        cloudFile.minutesUrl,
                        resolveCloudFileTranscriptionState(cloudFile.minutesStatus),
                    )
                )
            }
        }
        // The count is of files actually updated, not files passed in. For example, a single file
        // rejected by updateCloudFile returns 0.
        return updated.size
    }

    companion object {

        @JvmStatic
        fun uploadLocalFile(
            service: QuabezoFileServiceImpl,
            request: QuabezoUploadRequest,
            callback: Callback<QuabezoManagedMinutesFile>,
        ) {
            val repository = createLocalFileRepository()
            // A missing app context gives a null repository, which is reported with the same 1204
            // "not synced" error as a missing local entry.
            val entry = if (repository != null) repository.localFileEntry(request.deviceId, request.fid) else null
            if (entry == null) {
                callback.onException("1204", "file is not synced")
            } else {
                val accessMode = request.storage
                val uploadCallback = UploadLocalFileCallback(service, request, callback)
                val fileIdentity = QuabezoFileIdentity(entry.deviceId, entry.fid)
                // The key is deviceId:fid, for example "D1:7", so a second upload of the same file
                // is refused while the first is still queued.
                val queuedTaskKey = "${entry.deviceId}:${entry.fid}"
                val accepted = service.uploadQueue.enqueue(
                    queuedTaskKey, TaskQueuedNotifier(service, fileIdentity),
                    UploadAcceptedAction(
                        service, entry, accessMode, fileIdentity, uploadCallback
                    )
                )
                // A refused enqueue is reported through uploadCallback rather than callback
                // directly, so it follows the same completion path as a real upload failure.
                if (accepted.not()) {
                    QuabezoTraceUtils.i("QuabezoFileService", "[enqueueUpload] already queued key=$queuedTaskKey")
                    uploadCallback.onException(
                        "quabezo_upload_already_running",
                        "A1 file upload is already running",
                    )
                }
            }
        }

        @JvmStatic
        fun QuabezoFileEntry.toCloudMinutesFile(): QuabezoCloudMinutesFile {
            return QuabezoCloudMinutesFile(
                FileDTO().apply {
                    fileId = this@toCloudMinutesFile.fileId
                    deviceId = this@toCloudMinutesFile.deviceId.toLongOrNull()
                    fileName = this@toCloudMinutesFile.fileName
                    groupId = this@toCloudMinutesFile.groupId.toLongOrNull()
                    dentryUuid = this@toCloudMinutesFile.dentryUuid
                    spaceId = this@toCloudMinutesFile.spaceId
                    updateTime = this@toCloudMinutesFile.cloudSyncFileVersion()
                    state = if (this@toCloudMinutesFile.inRecycleBin) 3 else 0
                    accountType = this@toCloudMinutesFile.accountType.takeIf { it >= 0 }
                    accountId = this@toCloudMinutesFile.accountId
                    source = this@toCloudMinutesFile.dtoSource().takeIf { it >= 0 }
                    createTime = this@toCloudMinutesFile.createTime.takeIf { it > 0L }?.times(1_000L)
                    duration = this@toCloudMinutesFile.durationMs.takeIf { it > 0L }
                    fileSize = this@toCloudMinutesFile.fileSize.takeIf { it > 0L }
                    md5 = this@toCloudMinutesFile.md5
                    attributes = buildMap {
                        put("fid", this@toCloudMinutesFile.fid.toString())
                        this@toCloudMinutesFile.isIncognito.takeIf { it >= 0 }
                            ?.let { put("incognitoStatus", it.toString()) }
                        this@toCloudMinutesFile.isEncrypt.takeIf { it >= 0 }
                            ?.let { put("isEncrypted", (it == 1).toString()) }
                    }
                    minutes = MinutesDTO().apply {
                        minutesId = this@toCloudMinutesFile.minutesId
                        mobileMinutesUrl = this@toCloudMinutesFile.mobileMinutesUrl
                        state = this@toCloudMinutesFile.minutesStatus.takeIf { it >= 0 }
                    }
                },
                this.deviceId,
                this.fid,
            )
        }

        @JvmStatic
        fun createLocalFileRepository(): QuabezoLocalFileRepository? {
            // This returns null when the connection environment has no context, so callers must
            // handle a missing repository.
            val appContext = ConnectionEnv.context() ?: return null
            return QuabezoLocalFileRepository(appContext)
        }

        @JvmStatic
        fun newRecoveryThread(runnable: Runnable): Thread {
            return Thread(runnable, "quabezo-file-recovery").apply { isDaemon = true }
        }

        @JvmStatic
        fun cancelPendingSync(
            context: Context,
            accountId: String,
            purgeLocal: Boolean,
            file: QuabezoFileIdentity,
            mainHandler: Handler,
            callback: Callback<Any>,
            service: QuabezoFileServiceImpl,
        ) {
            // The blacklist write, when purgeLocal is set, happens before the pending-fid removals
            // for every partition. A database failure partway through can therefore leave the
            // blacklist entry in place. Both outcomes are delivered on mainHandler.
            try {
                val repository = QuabezoLocalFileRepository(context, accountId)
                if (purgeLocal) {
                    repository.addToAutoSyncBlacklist(file.deviceId, file.fid)
                }
                QuabezoFilePartition.values().forEach { partition ->
                    repository.removePendingSyncFid(file.deviceId, file.fid, partition)
                }
            } catch (_: SQLiteException) {
                QuabezoTraceUtils.i(
                    "QuabezoFileService",
                    "[cancelSync] database failed deviceId=${file.deviceId} fid=${file.fid}"
                )
                // The early return keeps finishCancelSync from running after a failed database
                // step.
                mainHandler.post { rejectSyncCancelSave(callback) }
                return
            }
            mainHandler.post {
                finishCancelSync(service, file, accountId, mainHandler, callback)
            }
        }

        @JvmStatic
        fun smartClipWithProgress(
            clipParam: AudioClipParam,
            listener: QuabezoClipListener,
            service: QuabezoFileServiceImpl,
        ) {
            // One list is created per clip and shared by all progress callbacks of that run, so
            // boundaries accumulate across callbacks.
            val blankRanges = arrayListOf<Long>()
            QuabezoAudioTools.SmartClipWithProgress(clipParam) { type, code, progress, message, ranges, fileSize, durationMs, outputFile ->
                onSmartClipCallback(
                    listener, blankRanges, service, type, code, progress, message, ranges,
                    fileSize, durationMs, outputFile,
                )
            }
        }

        @JvmStatic
        fun clipAudioWithProgress(
            clipParam: AudioClipParam,
            service: QuabezoFileServiceImpl,
            listener: QuabezoClipListener,
        ) {
            QuabezoAudioTools.AudioClipWithProgress(clipParam) { code, outputFile, durationMs, fileSize ->
                service.clipRunning.set(false)
                // Success needs the SUCCESS code, a non-blank path and an existing regular file. A
                // SUCCESS code with no file on disk is still reported as an error carrying that
                // code's name.
                if (code == QuabezoAudioTools.AudioClipErrorCode.SUCCESS && outputFile.isNotBlank() && File(outputFile).isFile) {
                    listener.onSuccess(QuabezoClipResult(outputFile, durationMs, fileSize, emptyList(), false))
                } else {
                    listener.onError("quabezo_file_clip_failed", code.name)
                }
            }
        }

        @JvmStatic
        fun exportAudio(
            param: AudioFileParam,
            type: String,
            service: QuabezoFileServiceImpl,
            listener: QuabezoFileExportListener,
        ) {
            // The one-element array is an out parameter. Its path is read only after
            // ExportAudioWithProgress returns, and progress is forwarded while the call runs.
            val outputFile = arrayOfNulls<String>(1)
            val code = QuabezoAudioTools.ExportAudioWithProgress(param, type, outputFile) { progress, detail ->
                notifyExportProgress(listener, progress, detail)
            }
            val result = outputFile[0]
            // The native result is an integer, so it is compared against the SUCCESS enum's value.
            // Failure hands the numeric code as text to exportFailed.
            if (code == QuabezoAudioTools.ExportErrorCode.SUCCESS.value && !result.isNullOrBlank() && File(result).isFile) {
                service.exportRunning.set(false)
                listener.onSuccess(result)
            } else {
                service.exportFailed("quabezo_file_export_failed", code.toString(), listener)
            }
        }

        @JvmStatic
        fun runWithLocalFileAccount(
            account: AccountService,
            accountId: String,
            callback: WithLocalFileAccountResult,
            block: QuabezoLocalFileRepository.(WithLocalFileAccountResult) -> Unit,
            context: Context,
        ) {
            // Work runs only if the user is logged in and the current account is still accountId,
            // otherwise the result is 2002. SQLiteException becomes 1017, and any other exception
            // propagates to the caller.
            if (!account.isLogin() || account.currentAccountId() != accountId) {
                callback.onException("2002", "local file account has changed")
            } else {
                try {
                    // The block runs with a fresh repository for that account as its receiver and
                    // is given the same callback, so it reports its own result.
                    QuabezoLocalFileRepository(context, accountId).block(callback)
                } catch (_: SQLiteException) {
                    callback.onException("1017", "local file database operation failed")
                }
            }
        }

        @JvmStatic
        fun onSmartClipCallback(
            listener: QuabezoClipListener,
            blankRanges: ArrayList<Long>,
            service: QuabezoFileServiceImpl,
            type: QuabezoAudioTools.SmartClipCallbackType,
            code: QuabezoAudioTools.AudioClipErrorCode,
            progress: Int,
            message: String?,
            ranges: LongArray?,
            fileSize: Long,
            durationMs: Long,
            outputFile: String?,
        ) {
            // Equal consecutive boundaries cancel each other out.
            ranges?.forEach { value ->
                if (blankRanges.lastOrNull() == value) {
                    // Matching spans callbacks. For example, stored [10, 20] followed by incoming
                    // [20, 30] gives [10, 30], and incoming [10, 20, 20, 30] on an empty list
                    // gives [10, 30].
                    blankRanges.removeAt(blankRanges.lastIndex)
                } else {
                    blankRanges.add(value)
                }
            }
            if (type == QuabezoAudioTools.SmartClipCallbackType.PROCESS) {
                // Progress is clamped, so 130 is reported as 100 and -5 as 0. The listener
                // receives a copy of the ranges, which later callbacks cannot change.
                listener.onProgress(progress.coerceIn(0, 100), blankRanges.toList())
            } else {
                // Any type other than PROCESS is treated as the end of the run.
                service.clipRunning.set(false)
                if (code == QuabezoAudioTools.AudioClipErrorCode.SUCCESS && !outputFile.isNullOrBlank() && File(outputFile).isFile) {
                    // The result is marked true with the collected blank ranges, whereas a plain
                    // clip passes an empty list and false.
                    listener.onSuccess(QuabezoClipResult(outputFile, durationMs, fileSize, blankRanges.toList(), true))
                } else {
                    listener.onError("quabezo_file_clip_failed", code.name)
                }
            }
        }
    }
}
