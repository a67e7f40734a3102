/*
 * Moves recorded files from the device to the cloud and on to minutes generation, and applies
 * server file events to local state. A generate-minutes request runs in this order:
 * syncForGenerateMinutes checks the session and fetches the one device file,
 * syncDeviceFileForGenerateMinutes syncs it, uploadForGenerateMinutes uploads it, and
 * submitGenerateMinutes creates the server task. Along the way the task moves through SYNCING,
 * UPLOADING and SUBMITTING, and every failure ends in finishGenerateMinutes. Uploads go through
 * startUpload, which creates the cloud file and then hands off to continueAfterFileCreated. Shared
 * state lives in concurrent sets and maps and in atomic flags.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import app.trace2.TaskQueuedNotifier
import app.trace2.UploadAcceptedAction
import com.alibaba.qwen.minicore.usertrack.QNUserTrack
import com.android.dingersdk.nativeInterface.AudioClipParam
import com.android.dingersdk.nativeInterface.AudioFileAttr
import com.android.dingersdk.nativeInterface.AudioFileParam
import com.android.dingersdk.nativeInterface.AudioFrameBuffer
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel
import com.obtaren.qwnote.paas.home.sync.HardwareFileInfoDispatcher
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import com.obtaren.qwnote.quabezo.BoundDevice
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.CloudFileChangeEvent
import com.obtaren.qwnote.quabezo.CloudFileObserver
import com.obtaren.qwnote.quabezo.CloudFileTranscriptionState
import com.obtaren.qwnote.quabezo.FileUploadObserver
import com.obtaren.qwnote.quabezo.FileUploadState
import com.obtaren.qwnote.quabezo.QuabezoClipListener
import com.obtaren.qwnote.quabezo.QuabezoClipRequest
import com.obtaren.qwnote.quabezo.QuabezoClipResult
import com.obtaren.qwnote.quabezo.QuabezoClipSource
import com.obtaren.qwnote.quabezo.QuabezoClipWaveform
import com.obtaren.qwnote.quabezo.QuabezoCloudExportRequest
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileDownloadInfo
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileGroup
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileGroupList
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFilePage
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileTarget
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.quabezo.QuabezoFileExportSizes
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileMergeListener
import com.obtaren.qwnote.quabezo.QuabezoFileObserver
import com.obtaren.qwnote.quabezo.QuabezoFileOperation
import com.obtaren.qwnote.quabezo.QuabezoFilePage
import com.obtaren.qwnote.quabezo.QuabezoFileQuery
import com.obtaren.qwnote.quabezo.QuabezoFileSubmissionListener
import com.obtaren.qwnote.quabezo.QuabezoFileSyncTaskState
import com.obtaren.qwnote.quabezo.QuabezoFileTranscriptionSubmitStatus
import com.obtaren.qwnote.quabezo.QuabezoFileUploadTaskSnapshot
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesConfig
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesConfigRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskSnapshot
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskState
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskStateListener
import com.obtaren.qwnote.quabezo.QuabezoKnowledgeSyncConfig
import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoMergedFile
import com.obtaren.qwnote.quabezo.QuabezoMinutesAudioPath
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.melvador.QuabezoMelvaDorFileStore
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.MinutesDTO
import com.obtaren.qwnote.quabezo.utils.QuabezoDigest
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.max
import quabezo.internal.QuabezoLogger

/**
 * Most steps report back through Callback objects instead of return values. A maintainer should
 * follow each onSuccess and onException branch to see which task state and local record are
 * written before the caller is told.
 */
internal class QuabezoFileServiceImpl(
    val server: QuabezoServer,
    /**
     * Called anew on each use and may return null, so every caller checks for a missing session
     * before it touches the device.
     */
    val sessionProvider: () -> QuabezoSessionImpl?,
    fileEventListenerRegistrar: ((FileEventDTO) -> Unit) -> Unit = FileListenerRegistrar,
) : QuabezoFileService {
    /**
     * Written by configureMinutesUpload from any thread. It is volatile so readers on the worker
     * threads see the latest service.
     */
    @Volatile
    var minutesUploadService: MinutesUploadService? = null

    /**
     * Holds "deviceId:fid" keys for incognito cleanups that are in flight, so the same file is
     * never cleaned up twice at the same time.
     */
    val activeKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    val activeIdentities: ConcurrentHashMap.KeySetView<QuabezoFileIdentity, Boolean> = ConcurrentHashMap.newKeySet()

    /** Callers that asked for a file's cloud creation while it was running; they get its result. */
    private val creationJoiners = HashMap<QuabezoFileIdentity, MutableList<Callback<QuabezoFileEntry>>>()

    private fun finishCreation(identity: QuabezoFileIdentity): List<Callback<QuabezoFileEntry>> = synchronized(creationJoiners) {
        activeIdentities.remove(identity)
        creationJoiners.remove(identity).orEmpty()
    }

    /**
     * A copy-on-write set, so observers can be added while another thread iterates it, and the
     * iteration sees a stable snapshot.
     */
    val cloudFileObservers = CopyOnWriteArraySet<CloudFileObserver>()

    /**
     * Gets uploadStarted for a file's identity only after the local entry is marked as started and
     * refreshed, just before the upload service runs.
     */
    val fileUploadState = FileUploadObservableState()

    val fileObservers = CopyOnWriteArraySet<QuabezoFileObserver>()

    /**
     * Holds the per-file generate-minutes task state. This class advances it with update, ends it
     * with finish, and also passes it hardware file info.
     */
    val generateMinutesState = GenerateMinutesObservableState(FileObserverNotifierRef(this))

    val observerIdentities = ConcurrentHashMap<QuabezoFileObserver, FileIdentityHolder>()

    /**
     * mergeDeviceFiles sets this with compareAndSet. It goes back to false only through
     * mergeFailed or a successful cancelMergeFiles.
     */
    val mergeRunning = AtomicBoolean(false)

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

    private val incognitoCleanupExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "QuabezoIncognitoCleanup").apply { isDaemon = true }
    }

    /**
     * A single daemon thread. Repository jobs, merge preparation and audio export run strictly one
     * after another, and this thread never keeps the process alive.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "QuabezoFileWorker").apply { isDaemon = true }
    }

    /**
     * Uploads get their own thread, so a long upload does not hold up file operations queued on
     * executor.
     */
    private val uploadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "QuabezoFileUploadWorker").apply { isDaemon = true }
    }

    val uploadQueue = QuabezoFileUploadQueue(uploadExecutor)

    init {
        // The default registrar adds the handler to the push dispatcher, so pushed cloud file
        // events reach handleFileEvent. The hardware file-info listener is added on every
        // construction.
        fileEventListenerRegistrar(FileEventHandlerRef(this))
        HardwareFileInfoDispatcher.addListener(::handleHardwareFileInfo)
    }

    fun localFileRepository(): QuabezoLocalFileRepository? {
        // This returns null when the connection environment has no context, so callers must
        // handle a missing repository.
        val appContext = ConnectionEnv.context() ?: return null
        return QuabezoLocalFileRepository(appContext)
    }

    class FileIdentityHolder(val identity: QuabezoFileIdentity)

    /**
     * Returns true only to the caller that flips exportRunning from false to true. Any other
     * caller has onError sent to its listener and gets false, so that caller must not go on to
     * export.
     */
    fun beginExport(listener: QuabezoFileExportListener): Boolean {
        if (exportRunning.compareAndSet(false, true)) {
            return true
        }
        listener.onError(ERROR_EXPORT_RUNNING, "file export is already running")
        return false
    }

    fun continueAfterFileCreated(
        entry: QuabezoFileEntry,
        storage: QuabezoFileUploadStorage,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        // A file that already has a cloud dentry needs no further upload.
        if (entry.dentryUuid.isNotBlank()) {
            callback.onSuccess(entry.toManagedFile())
            return
        }
        val identity = QuabezoFileIdentity(entry.deviceId, entry.fid)
        val uploadService = minutesUploadService
        // With no upload service, the entry is marked as a failed upload and refreshed before the
        // caller hears of the failure.
        if (uploadService == null) {
            localFileRepository()?.markUploadFailed(entry.deviceId, entry.fid)
            notifyFileInfoChanged(entry.fid, entry.deviceId, entry.fileId)
            callback.onException(ERROR_UPLOAD_SERVICE, "MinutesUploadService is not configured")
            return
        }
        // The local record is marked as started and refreshed, and the upload state is told,
        // before the upload begins. A failure reported later then overrides the started mark with
        // a failed one.
        localFileRepository()?.markUploadStarted(entry.deviceId, entry.fid)
        notifyFileInfoChanged(entry.fid, entry.deviceId, entry.fileId)
        fileUploadState.uploadStarted(identity)
        QuabezoFileUploadService(server, uploadService).upload(
            QuabezoFileUploadRequest(entry, storage),
            UploadA1FileCallback(this, identity, entry, object : Callback<QuabezoCloudMinutesFile> {
                override fun onSuccess(result: QuabezoCloudMinutesFile) {
                    callback.onSuccess(result.toManagedFile())
                }

                // UploadA1FileCallback marks the local entry as failed before this runs.
                override fun onException(code: String, message: String) {
                    callback.onException(code, message)
                }
            })
        )
    }

    /**
     * isEncrypt is compared with 1, so 0 or any other value exports unencrypted.
     */
    fun executeExport(entry: QuabezoFileEntry, exportType: String, listener: QuabezoFileExportListener) {
        startAudioExport(entry.filePath, entry.deviceId, entry.durationMs, entry.isEncrypt == 1, exportType, listener)
    }

    /**
     * The single failure exit for minutes generation. It records FAILED with the code and message
     * under the request's device id and fid, then passes the same code and message to the caller.
     */
    fun finishGenerateMinutes(
        request: QuabezoGenerateMinutesRequest,
        code: String,
        message: String,
        callback: Callback<QuabezoGenerateMinutesResult>
    ) {
        generateMinutesState.finish(
            QuabezoFileIdentity(request.deviceId, request.fid),
            QuabezoGenerateMinutesTaskState.FAILED,
            code,
            message
        )
        callback.onException(code, message)
    }

    /**
     * A null or empty file list ends here, with no sync and no notification. Otherwise each file
     * is logged, and the batch is synced into the local repository when one is available. For
     * created events, a Created change is then sent with the identities of the files. Files whose
     * toFileIdentity returns null are left out of that event, but they are still synced.
     */
    fun handleFileEvent(event: FileEventDTO) {
        val files = event.files ?: emptyList()
        if (files.isEmpty()) {
            return
        }
        for (file in files) {
            QuabezoTraceUtils.i(
                TAG,
                "[handleFileEvent] fileId=${file.fileId} deviceId=${file.deviceId} subType=${event.subType}" +
                    " state=${file.state} minutesStatus=${file.minutes?.state}"
            )
        }
        localFileRepository()?.let { applyCloudFileUpdates(it, files, null) }
        if (isCloudFileCreatedEvent(event.subType, files)) {
            val identities = ArrayList<QuabezoFileIdentity>()
            for (file in files) {
                val identity = file.toFileIdentity()
                if (identity != null) {
                    identities.add(identity)
                }
            }
            dispatchCloudFileChange(CloudFileChangeEvent.Created(identities))
        }
    }

    /**
     * Only the fileStatus values noCommerceAbility and noStorage pass on to the task state. Any
     * other status, including null, returns at once.
     */
    fun handleHardwareFileInfo(taskUuid: String, model: HardwareFileInfoModel) {
        if (model.fileStatus != "noCommerceAbility" && model.fileStatus != "noStorage") {
            return
        }
        // An id of zero or less counts as absent, and so does a fid that is not numeric. For
        // example, deviceId 0 gives null, fid "12" gives 12, and fid "abc" gives null.
        val deviceId = model.deviceId?.takeIf { it > 0L }?.toString()
        val fid = model.fid?.toLongOrNull()?.takeIf { it > 0L }
        // Without a usable device id and fid, fall back to the local entry of the task.
        val identity = if (deviceId != null && fid != null) {
            QuabezoFileIdentity(deviceId, fid)
        } else {
            // In the fallback, a blank task uuid, a missing repository or no entry for the uuid
            // drops the info without any report.
            if (taskUuid.isBlank()) {
                return
            }
            val repository = localFileRepository() ?: return
            val entry = repository.fileEntryByTaskUuid(taskUuid) ?: return
            QuabezoFileIdentity(entry.deviceId, entry.fid)
        }
        generateMinutesState.onHardwareFileInfoReceived(identity, model)
    }

    /**
     * Runs with the minutes id that the server returns. It refreshes the local entry first, then
     * tells cloud observers that the file is Transcribing under that id.
     */
    fun notifyMinutesGenerationAccepted(deviceId: String, fid: Long, fileId: String, minutesId: String) {
        notifyFileInfoChanged(fid, deviceId, fileId)
        dispatchCloudFileChange(
            CloudFileChangeEvent.MinutesInfoChanged(
                QuabezoFileIdentity(deviceId, fid),
                fileId,
                minutesId,
                CloudFileTranscriptionState.Transcribing
            )
        )
    }

    /**
     * Ends in one of three ways. Files held by the audio memo store are reported done at once.
     * Entries that already have cloud audio for generation succeed without an upload. All others
     * get a cloud file created and then continue in continueAfterFileCreated.
     */
    fun startUpload(
        entry: QuabezoFileEntry,
        storage: QuabezoFileUploadStorage,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        val context = ConnectionEnv.context()
        // A null context skips the audio memo check, so the file takes the normal upload path.
        if (context != null && QuabezoMelvaDorFileStore(context).contains(entry.deviceId, entry.fid, entry.filePath)) {
            QuabezoTraceUtils.i(
                TAG,
                "[startUpload] MelvaDor file is owned by MelvaDor upload flow deviceId=${entry.deviceId}" +
                    " fid=${entry.fid} path=${entry.filePath}"
            )
            callback.onSuccess(entry.toManagedFile())
            return
        }
        // A finished state with a numeric minutes id but no minutes url is a legacy placeholder; reset it.
        val uploadEntry = if (entry.minutesStatus == QuabezoFileMinutesStatus.DONE && entry.mobileMinutesUrl.isBlank() &&
            entry.minutesId.toLongOrNull() != null
        ) {
            // The stored minutes result is cleared first, and then a copy with the minutes fields
            // emptied goes on. For example, minutesStatus 2 with a blank url and minutesId "123"
            // becomes minutesId "" and status 0. A minutesId of "m-1" fails toLongOrNull, so that
            // entry is left as it is.
            localFileRepository()?.clearMinutesResult(entry.deviceId, entry.fid)
            QuabezoTraceUtils.i(TAG, "[restoreLegacyPlaceholder] deviceId=${entry.deviceId} fid=${entry.fid}")
            entry.copy(minutesId = "", mobileMinutesUrl = "", minutesStatus = QuabezoFileMinutesStatus.NONE)
        } else {
            entry
        }
        // This check reads the entry after any reset. A cleared placeholder is therefore judged
        // only on its other fields.
        if (uploadEntry.hasCloudAudioForGeneration()) {
            callback.onSuccess(uploadEntry.toManagedFile())
        } else {
            // The second argument is true only for CLOUD_STORAGE; TEMPORARY_FOR_MINUTES passes
            // false.
            ensureCloudFile(
                uploadEntry,
                storage == QuabezoFileUploadStorage.CLOUD_STORAGE,
                true,
                object : Callback<QuabezoFileEntry> {
                    override fun onSuccess(result: QuabezoFileEntry) {
                        continueAfterFileCreated(result, storage, callback)
                    }

                    override fun onException(code: String, message: String) {
                        callback.onException(code, message)
                    }
                }
            )
        }
    }

    /**
     * A blank fileId fails before any server call. The task is marked FAILED with
     * ERROR_INVALID_FILE_OPERATION, and the caller gets the same code.
     */
    fun submitGenerateMinutes(request: QuabezoGenerateMinutesRequest, callback: Callback<QuabezoGenerateMinutesResult>) {
        if (request.fileId.isBlank()) {
            generateMinutesState.finish(
                QuabezoFileIdentity(request.deviceId, request.fid),
                QuabezoGenerateMinutesTaskState.FAILED,
                ERROR_INVALID_FILE_OPERATION,
                "generate minutes fileId is empty"
            )
            callback.onException(ERROR_INVALID_FILE_OPERATION, "generate minutes fileId is empty")
            return
        }
        generateMinutesState.update(
            QuabezoFileIdentity(request.deviceId, request.fid),
            QuabezoGenerateMinutesTaskState.SUBMITTING
        )
        // On success the task is marked submitted (SubmitGenerateMinutesCallback), acceptance is
        // announced and the caller gets the minutes id. A failure goes through finishGenerateMinutes.
        val submitCallback = object : Callback<QuabezoGenerateMinutesResult> {
            override fun onSuccess(result: QuabezoGenerateMinutesResult) {
                notifyMinutesGenerationAccepted(request.deviceId, request.fid, request.fileId, result.minutesId)
                callback.onSuccess(result)
            }

            override fun onException(code: String, message: String) {
                finishGenerateMinutes(request, code, message, callback)
            }
        }
        server.createGenerateMinutesTask(request, SubmitGenerateMinutesCallback(this, request, submitCallback))
    }

    /**
     * Syncs one device file through the session and, on the first reported success, moves on to
     * the upload step. A first reported failure ends the task through finishGenerateMinutes.
     */
    fun syncDeviceFileForGenerateMinutes(
        session: QuabezoSessionImpl,
        file: QuabezoDeviceFile,
        request: QuabezoGenerateMinutesRequest,
        saveToCloud: Boolean,
        callback: Callback<QuabezoGenerateMinutesResult>
    ) {
        // Guards against the sync reporting its result more than once.
        val completed = AtomicBoolean(false)
        session.syncFileForGenerateMinutes(file, SyncDeviceFileListener(completed, this, request, saveToCloud, callback))
    }

    /**
     * The first step of generation. The range from fid to fid holds only the requested fid, and
     * the first file in the result is used. An empty list ends the task with
     * ERROR_INVALID_FILE_OPERATION and "device file not found".
     */
    fun syncForGenerateMinutes(
        request: QuabezoGenerateMinutesRequest,
        saveToCloud: Boolean,
        callback: Callback<QuabezoGenerateMinutesResult>
    ) {
        val identity = QuabezoFileIdentity(request.deviceId, request.fid)
        val session = sessionProvider()
        // All three conditions must hold. The failure reports the literal code "1101" to both the
        // task state and the callback.
        if (session == null || !session.protocolConnected || session.deviceId != request.deviceId) {
            generateMinutesState.finish(
                QuabezoFileIdentity(request.deviceId, request.fid),
                QuabezoGenerateMinutesTaskState.FAILED,
                "1101",
                "device not connected"
            )
            callback.onException("1101", "device not connected")
            return
        }
        // SYNCING is set only after the session checks pass. A rejected request therefore goes
        // straight to FAILED.
        generateMinutesState.update(identity, QuabezoGenerateMinutesTaskState.SYNCING)
        session.fetchFileList(LongRange(request.fid, request.fid), object : Callback<List<QuabezoDeviceFile>> {
            override fun onSuccess(result: List<QuabezoDeviceFile>) {
                val file = result.firstOrNull()
                if (file == null) {
                    finishGenerateMinutes(request, ERROR_INVALID_FILE_OPERATION, "device file not found", callback)
                } else {
                    syncDeviceFileForGenerateMinutes(session, file, request, saveToCloud, callback)
                }
            }

            override fun onException(code: String, message: String) {
                finishGenerateMinutes(request, code, message, callback)
            }
        })
    }

    /**
     * The key is removed from activeKeys on each shown path, cloud failure included. The local
     * entry is marked as having its incognito audio deleted only in two cases: the entry has no
     * fileId, or the cloud update to incognitoStatus 2 succeeds.
     */
    fun updateIncognitoCleanupStatus(
        repository: QuabezoLocalFileRepository,
        entry: QuabezoFileEntry,
        key: String
    ) {
        if (entry.fileId.isBlank()) {
            repository.markIncognitoAudioDeleted(entry.deviceId, entry.fid)
            activeKeys.remove(key)
            return
        }
        server.updateCloudFile(entry.copy(isIncognito = QuabezoFileEntry.INCOGNITO_DELETED), object : Callback<FileDTO> {
            override fun onSuccess(result: FileDTO) {
                repository.markIncognitoAudioDeleted(entry.deviceId, entry.fid)
                activeKeys.remove(key)
            }

            override fun onException(code: String, message: String) {
                activeKeys.remove(key)
            }
        })
    }

    /**
     * saveToCloud chooses CLOUD_STORAGE; otherwise the upload uses TEMPORARY_FOR_MINUTES. When
     * uploadFile succeeds, submitGenerateMinutes runs with the uploaded file's fileId.
     */
    fun uploadForGenerateMinutes(
        request: QuabezoGenerateMinutesRequest,
        saveToCloud: Boolean,
        callback: Callback<QuabezoGenerateMinutesResult>
    ) {
        generateMinutesState.update(
            QuabezoFileIdentity(request.deviceId, request.fid),
            QuabezoGenerateMinutesTaskState.UPLOADING
        )
        val uploadRequest = QuabezoUploadRequest(
            request.deviceId,
            request.fid,
            if (saveToCloud) QuabezoFileUploadStorage.CLOUD_STORAGE else QuabezoFileUploadStorage.TEMPORARY_FOR_MINUTES,
            request.fileId,
            request.accountType,
            request.accountId
        )
        uploadFile(uploadRequest, UploadForGenerateMinutesCallback(this, request, saveToCloud, callback))
    }

    override fun uploadFile(
        request: QuabezoUploadRequest,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        // A fid of 0 or a blank deviceId fails immediately; otherwise any existing cloud copy is
        // looked up first, so a file already uploaded is returned instead of being uploaded again.
        QuabezoTraceUtils.i("QuabezoFileService", "[uploadFile] start deviceId=${request.deviceId} fid=${request.fid} fileId=${request.fileId}")
        // Every outcome, including validation failures, goes through UploadResultCallback rather
        // than straight to the caller.
        val finalCallback = UploadResultCallback(this, request, callback)
        if (request.deviceId.isBlank() || request.fid <= 0L) {
            finalCallback.onException(ERROR_INVALID_FILE_OPERATION, "file identity is invalid")
            return
        }
        // The cloud-storage mark is written before the lookup, so it persists even if the lookup
        // or upload later fails; with no repository the mark is skipped.
        if (request.storage == QuabezoFileUploadStorage.CLOUD_STORAGE) {
            localFileRepository()?.markCloudStorageRequired(request.deviceId, request.fid)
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
        targets: List<FileOperationTarget>,
        localRepository: QuabezoLocalFileRepository,
        targetGroupId: Long,
        callback: Callback<List<QuabezoFileIdentity>>,
    ) {
        val identities = targets.map { it.identity }

        val finalCallback = FileOperationTargetCallback(callback)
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
                    updateCloudFileGroupsByAccount(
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
                localTargets.forEach { applyLocalFileOperation(localRepository, operation, it) }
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
            listener.onError(ERROR_INVALID_FILE_OPERATION, "clip source is invalid")
            return
        }
        if (source.isEncrypt && BoundDeviceStorage.deviceSecret(source.deviceId).isNullOrBlank()) {
            listener.onError(
                ERROR_MERGE_SECRET_MISSING, "encrypted file device secret is missing"
            )
            return
        }
        // Bounds are clamped to the recording before the length check. With a duration of 10_000,
        // a request from -500 to 2_000 becomes 0..2_000, which is shorter than 3 s and is
        // rejected. A request from 12_000 to 15_000 clamps to 10_000..10_000 and fails the endMs
        // <= startMs test.
        val startMs = startTimeMs.coerceIn(0L, source.durationMs)
        val endMs = endTimeMs.coerceIn(0L, source.durationMs)
        if (endMs <= startMs || endMs - startMs < MINIMUM_CLIP_DURATION_MS) {
            listener.onError(ERROR_INVALID_FILE_OPERATION, "clip duration must be at least 3 seconds")
            return
        }
        if (smart && source.isSmartClipped) {
            listener.onError(
                ERROR_INVALID_FILE_OPERATION, "smart clip can only be applied once"
            )
            return
        }
        if (!clipRunning.compareAndSet(false, true)) {
            listener.onError(ERROR_CLIP_RUNNING, "audio clip is already running")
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
            audioFileParam.duration.toLong(), startMs, endMs
        )
        val clipParam = AudioClipParam(audioFileParam, correctedStartMs, correctedEndMs)
        // onStarted fires before the work is dispatched; smart clipping is called directly, while
        // a normal clip runs on the executor with progress.
        listener.onStarted()

        if (smart) {
            smartClipWithProgress(clipParam, listener, this)
        } else {
            executor.execute { clipAudioWithProgress(clipParam, this, listener) }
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
        val localRepository = localFileRepository() ?: return false
        val removed = localRepository.deleteLocalFile(deviceId, fid)
        if (removed) {
            notifyFileInfoChanged(fid, deviceId, "")
        }
        return removed
    }

    fun deleteLocalAudioFiles(
        files: List<QuabezoFileIdentity>,
    ): List<QuabezoFileIdentity> {
        val localRepository = localFileRepository() ?: return emptyList()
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
        val invalidExportType = exportType != EXPORT_TYPE_MP3 && exportType != EXPORT_TYPE_WAV
        if (invalidExportType) {
            listener.onError(ERROR_INVALID_FILE_OPERATION, "invalid export type")
            return
        }
        if (!exportRunning.compareAndSet(false, true)) {
            listener.onError(ERROR_EXPORT_RUNNING, "file export is already running")
            return
        }
        val localRepository = localFileRepository()
        val entry = localRepository?.fileEntry(deviceId, fid)
        // A local copy is preferred; the cloud is used only when the entry has no usable local
        // audio.
        if (entry != null && entry.hasLocalAudio()) {
            startAudioExport(entry.filePath, entry.deviceId, entry.durationMs, entry.isEncrypt == 1, exportType, listener)
        } else {
            // Chosen in order: missing entry, a local-only file whose audio is gone, a cloud
            // fileId (null reason, meaning download), otherwise unavailable everywhere.
            val reason = if (entry == null) "file does not exist"
            else if (entry.isLocalFileAndNotExist()) "local file does not exist"
            else if (entry.fileId.isNotBlank()) null
            else "file is not available locally or in cloud"
            if (reason != null) {
                exportFailed(ERROR_INVALID_FILE_OPERATION, reason, listener)
            } else {
                // The entry cannot be null here, because a null entry always produces a reason.
                // The cloud copy is fetched as ogg and converted once it has downloaded.
                downloadCloudFile(
                    entry!!.fileId,
                    DEFAULT_CLOUD_DOWNLOAD_FORMAT,
                    entry.accountType,
                    entry.accountId,
                    PrepareExportFileCallback(deviceId, fid, exportType, listener),
                )
            }
        }
    }

    fun exportFileSizes(
        deviceId: String, fid: Long, includeMp3: Boolean, includeWav: Boolean,
    ): QuabezoFileExportSizes {
        // Returns no sizes when none is requested or the entry cannot be found.
        if (!includeMp3 && !includeWav) return QuabezoFileExportSizes()
        val localRepository = localFileRepository() ?: return QuabezoFileExportSizes()
        val entry = localRepository.fileEntry(deviceId, fid) ?: return QuabezoFileExportSizes()
        // The mp3 size is estimated from the duration alone. The wav size needs the header of the
        // local audio, so a file with no local audio, or one that throws IOException while being
        // read, yields 0 rather than null.
        return QuabezoFileExportSizes(
            mp3Bytes = if (includeMp3) QuabezoAudioExportSizeEstimator.mp3Bytes(entry.durationMs) else null,
            wavBytes = if (includeWav) {
                try {
                    if (entry.hasLocalAudio()) FileInputStream(File(entry.filePath)).use {
                        QuabezoAudioExportSizeEstimator.wavBytes(entry.durationMs, readAudioExportHeader(it))
                    } else 0L
                } catch (e: IOException) {
                    0L
                }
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
            listener.onError(ERROR_EXPORT_RUNNING, "file export is already running")
            return true
        }
        val entry = localFileRepository()?.fileEntry(deviceId, fid)
        if (entry == null || !entry.hasLocalAudio()) {
            exportRunning.set(false)
            return false
        }
        // Local exports through this path are always mp3.
        startAudioExport(entry.filePath, entry.deviceId, entry.durationMs, entry.isEncrypt == 1, EXPORT_TYPE_MP3, listener)
        return true
    }

    fun exportCloudFile(
        request: QuabezoCloudExportRequest,
        type: String,
        listener: QuabezoFileExportListener,
    ) {
        val exportType = type.lowercase(Locale.ROOT)
        val invalidExportType = exportType != EXPORT_TYPE_MP3 && exportType != EXPORT_TYPE_WAV
        // The when branches run in order, so the export flag is taken only after the type and
        // identity have passed. A negative accountType is passed as null.
        when {
            invalidExportType -> listener.onError(ERROR_INVALID_FILE_OPERATION, "invalid export type")
            request.deviceId.isBlank() || request.fileId.isBlank() ->
                listener.onError(
                    ERROR_INVALID_FILE_OPERATION,
                    "cloud export identity is invalid",
                )

            !exportRunning.compareAndSet(false, true) ->
                listener.onError(ERROR_EXPORT_RUNNING, "file export is already running")

            else -> downloadCloudFile(
                request.fileId,
                DEFAULT_CLOUD_DOWNLOAD_FORMAT,
                request.accountType.takeIf { it >= 0 },
                request.accountId,
                object : Callback<String> {
                    // The downloaded path is exported using the duration and encryption flag
                    // carried by the request, not a local entry.
                    override fun onSuccess(result: String) =
                        startAudioExport(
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
            val entry = localFileRepository()?.fileEntry(deviceId, fid)
            when {
                entry == null -> onException(ERROR_INVALID_FILE_OPERATION, "file does not exist")
                // A blank download path releases the export flag directly and reports the error to
                // the listener.
                result.isBlank() -> {
                    exportRunning.set(false)
                    listener.onError(ERROR_INVALID_FILE_OPERATION, "cloud export file is empty")
                }
                else -> startAudioExport(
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
    ) : Callback<Unit> {
        override fun onSuccess(result: Unit) = Unit

        override fun onException(errorCode: String, errorMsg: String) = Unit
    }

    fun completeSyncRecord(deviceId: String, fid: Long, partition: QuabezoFilePartition) {
        val localRepository = localFileRepository() ?: return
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

    override fun generateMinutes(
        request: QuabezoGenerateMinutesRequest,
        cloudStorageEnabled: Boolean,
        isAutoGenerate: Boolean,
        callback: Callback<QuabezoGenerateMinutesResult>,
    ) {
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[generateMinutes] start " +
                    "deviceId=${request.deviceId} fid=${request.fid} " +
                    "fileId=${request.fileId}",
        )
        // A blank device id or a non-positive fid can't identify a file, so the request fails
        // before any state is touched.
        if (request.deviceId.isBlank() || request.fid <= 0L) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file identity is invalid")
            return
        }
        val identity = QuabezoFileIdentity(request.deviceId, request.fid)
        val repository = localFileRepository()
        // The required mark is recorded before the running check, so a duplicate request that is
        // rejected below still leaves the file marked.
        repository?.markGenerateMinutesRequired(request.deviceId, request.fid)
        // start returns false when generation for this identity is already in progress, which
        // yields error code "1009" and no second upload query.
        if (!generateMinutesState.start(identity)) {
            callback.onException(QuabezoErrors.ERROR_MINUTES_GENERATION_IN_PROGRESS, "generate minutes is already running")
            return
        }

        val uploadRequest = QuabezoUploadRequest(
            request.deviceId,
            request.fid,
            QuabezoFileUploadStorage.TEMPORARY_FOR_MINUTES,
            request.fileId,
            request.accountType,
            request.accountId,
        )
        val generateCallback = GenerateMinutesResultCallback(request, callback, isAutoGenerate)
        // Generation continues asynchronously: the internal callback first looks for an already
        // uploaded cloud copy stored as temporary-for-minutes, then reports through the wrapping
        // result callback.
        queryUploadedCloudFile(
            uploadRequest,
            GenerateMinutesInternalCallback(this, request, cloudStorageEnabled, generateCallback),
        )
    }

    fun prepareClipSource(request: QuabezoClipRequest, callback: Callback<QuabezoClipSource>) {
        val repository = localFileRepository() ?: run {
            callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable")
            return
        }
        val entry = repository.fileEntry(request.deviceId, request.fid) ?: run {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "clip source does not exist")
            return
        }
        // A readable local file is preferred; the cloud is used only when the path is blank or no
        // longer points to a regular file.
        if (entry.filePath.isNotBlank() && File(entry.filePath).isFile) {
            deliverClipSource(callback, request, entry)
            return
        }
        if (entry.fileId.isBlank()) {
            callback.onException(
                ERROR_INVALID_FILE_OPERATION,
                "clip source is unavailable locally and in cloud",
            )
            return
        }
        // Without a local file, the cloud copy is downloaded as ogg and the entry callback
        // continues clip preparation once the path is known.
        downloadCloudFile(
            entry.fileId,
            DEFAULT_CLOUD_DOWNLOAD_FORMAT,
            entry.accountType,
            entry.accountId,
            PrepareClipSourceCallback(repository, request, callback),
        )
    }

    fun reconcileLastSyncFids(devices: List<BoundDevice>) {
        val repository = localFileRepository() ?: return
        // For every device partition the local last-sync fid is updated from the server value,
        // then read back and compared.
        devices.forEach { device ->
            device.type.filePartitions.forEach { partition ->
                val serverFid = partition.serverFid(device)
                repository.updateLastSyncFid(device.devId, serverFid, partition)
                val localFid = repository.lastSyncFid(device.devId, partition)
                // The server is told only when the local fid is ahead and positive; for example
                // server 10 and local 12 reports 12, while local 10 or 0 reports nothing.
                if (localFid > serverFid && localFid > 0L) {
                    val accountId = AccountService.getInstance().currentAccountId()
                    server.updateLastSyncFid(
                        device.devId,
                        localFid,
                        partition,
                        ReportLastSyncFidCallback(
                            accountId,
                            device.devId,
                            partition,
                            localFid,
                        ),
                    )
                }
            }
        }
    }

    fun renameFile(
        deviceId: String,
        fid: Long,
        fileName: String,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        val trimmedName = fileName.trim()
        // Names are trimmed first, so an input of only spaces is rejected as empty.
        if (trimmedName.isEmpty()) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file name is empty")
            return
        }
        val repository = localFileRepository()
        val entry = repository?.fileEntry(deviceId, fid)
        if (repository == null) {
            callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable")
            return
        }
        if (entry == null) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file does not exist")
            return
        }
        val renamedEntry = entry.copy(fileName = trimmedName)
        // A file with no cloud id exists only locally, so the rename is stored in the repository
        // and succeeds without a server call.
        if (renamedEntry.fileId.isBlank()) {
            repository.updateLocalFile(renamedEntry)
            notifyFileInfoChanged(fid, deviceId, "")
            callback.onSuccess(renamedEntry.toManagedFile())
            return
        }
        server.updateCloudFile(
            renamedEntry,
            object : Callback<FileDTO> {
                override fun onSuccess(fileDTO: FileDTO) {
                    // The server's returned DTO is written back locally; a null result means the
                    // local record couldn't be read after the update, which is reported as a store
                    // error even though the cloud rename succeeded.
                    val updated = updateCloudFile(deviceId, fid, fileDTO)
                    notifyFileListChanged(
                        deviceId,
                        fid,
                        fileDTO.fileId.orEmpty(),
                    )
                    if (updated == null) {
                        callback.onException(
                            ERROR_LOCAL_STORE_UNAVAILABLE,
                            "renamed file cannot be read",
                        )
                    } else {
                        callback.onSuccess(updated.toManagedFile())
                    }
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    fun downloadCloudFileToLocal(
        fileId: String,
        downloadInfo: QuabezoCloudMinutesFileDownloadInfo,
        callback: Callback<String>,
    ) {
        val context = ConnectionEnv.context()
        val repository = if (context == null) {
            callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable")
            return
        } else {
            QuabezoLocalFileRepository(context)
        }
        val entry = repository.fileEntry(fileId)
        // Known files are named by their fid; unknown ones get a name from the MD5 of the cloud
        // file id, so repeated downloads of the same id reuse one path.
        val fileName = entry?.let { "${it.fid}.ogg" } ?: "cloud_${QuabezoDigest.md5Utf8(fileId)}.ogg"
        val target = File(QuabezoLocalFileRepository.recordAudioDir(context), fileName)
        // The download goes to a ".part" file first and replaces the target only when complete.
        val partial = File(target.parentFile, "${target.name}.part")
        try {
            // Only HTTP(S) URLs produce an HttpURLConnection; any other scheme fails at once with
            // an IOException.
            val connection = URL(downloadInfo.resourceUrl).openConnection() as? HttpURLConnection
                ?: throw IOException("unsupported download protocol")
            connection.requestMethod = "GET"
            // Both connect and read are limited to 10 seconds; a timeout surfaces as an
            // IOException and goes to the failure path.
            connection.connectTimeout = CLOUD_DOWNLOAD_TIMEOUT_MS
            connection.readTimeout = CLOUD_DOWNLOAD_TIMEOUT_MS
            downloadInfo.headers.forEach(connection::setRequestProperty)
            try {
                // Any status other than 200, including other 2xx codes, is treated as a failed
                // download.
                if (connection.responseCode != 200) {
                    throw IOException("http ${connection.responseCode}")
                }
                connection.inputStream.use { input ->
                    partial.outputStream().use { output -> input.copyTo(output, CLOUD_DOWNLOAD_BUFFER_SIZE) }
                }
            } finally {
                connection.disconnect()
            }
            // An empty body counts as a failure so a zero-length file never replaces an existing
            // target.
            if (partial.length() <= 0L) throw IOException("downloaded file is empty")
            if (target.exists() && !target.delete()) throw IOException("cannot replace existing local file")
            if (!partial.renameTo(target)) throw IOException("cannot commit downloaded file")
            // The repository path is updated only after the rename commits, then the entry is
            // re-read to notify observers with its fid and device id.
            repository.updateFilePath(fileId, target)
            repository.fileEntry(fileId)?.let { updatedEntry ->
                notifyFileInfoChanged(updatedEntry.fid, updatedEntry.deviceId, fileId)
            }
            callback.onSuccess(target.absolutePath)
        } catch (throwable: IOException) {
            QuabezoTraceUtils.i(
                "QuabezoFileService",
                "[downloadCloudFileToLocal] failed fileId=$fileId: " +
                        "${throwable.javaClass.simpleName} ${throwable.message}",
            )
            // Removing the partial file on failure keeps a broken download from being mistaken for
            // a complete one later.
            partial.delete()
            callback.onException(ERROR_CLOUD_FILE_DOWNLOAD, throwable.message.orEmpty())
        }
    }

    fun mergePreparedFiles(
        identities: List<QuabezoFileIdentity>,
        preparedFiles: Map<String, MergeInput>,
        repository: QuabezoLocalFileRepository,
        callback: QuabezoFileMergeListener,
    ) {
        // Inputs are looked up by merge key; any identity without a prepared entry is dropped, so
        // a size mismatch means preparation was incomplete.
        val inputs = identities.mapNotNull { preparedFiles[it.mergeKey()] }
        if (inputs.size != identities.size) {
            mergeFailed(ERROR_INVALID_FILE_OPERATION, "merge file preparation is incomplete", callback)
            return
        }
        if (inputs.any { !File(it.filePath).isFile }) {
            mergeFailed(ERROR_INVALID_FILE_OPERATION, "merge file preparation is incomplete", callback)
            return
        }
        // Encrypted inputs need their device's secret for decryption; the check runs before any
        // native parameters are built.
        val missingSecret = inputs.firstOrNull {
            it.encrypted && BoundDeviceStorage.deviceSecret(it.identity.deviceId).isNullOrBlank()
        }
        if (missingSecret != null) {
            mergeFailed(
                ERROR_MERGE_SECRET_MISSING,
                "encrypted file device secret is missing",
                callback,
            )
            return
        }
        val params = Array(inputs.size) { index ->
            AudioFileParam().apply {
                audioFilePath = inputs[index].filePath
                secretMd5 = BoundDeviceStorage.deviceSecret(inputs[index].identity.deviceId).orEmpty()
                isEncrypted = inputs[index].encrypted
                // The native tool takes whole seconds: 90_500 ms becomes 90, and values beyond Int
                // range are clamped to Int.MAX_VALUE.
                duration = (inputs[index].durationMs / MILLISECONDS_PER_SECOND)
                    .coerceIn(0L, Int.MAX_VALUE.toLong())
                    .toInt()
            }
        }
        // The summed duration stays in milliseconds and is what the saved record and the result
        // report.
        val totalDuration = inputs.sumOf { it.durationMs }
        callback.onStarted()
        executor.execute {
            // The native merge writes its output path into this one-element array.
            val output = arrayOfNulls<String>(1)
            val error = QuabezoAudioTools.MergeFilesWithProgress(params, output) { progress, message ->
                reportMergeProgress(callback, progress, message)
            }
            val outputPath = output[0]
            // Success needs the SUCCESS code, a non-blank path and a non-empty file; otherwise the
            // listener gets a merge failure.
            if (error == QuabezoAudioTools.MergeErrorCode.SUCCESS.value && !outputPath.isNullOrBlank()) {
                val mergedFile = File(outputPath)
                if (mergedFile.isFile && mergedFile.length() > 0L) {
                    // The merged record is attributed to the first input's device.
                    val entry = repository.saveMergedRecord(
                        inputs.first().identity.deviceId,
                        mergedFile,
                        totalDuration,
                    )
                    mergeRunning.set(false)
                    notifyFileInfoChanged(entry.fid, entry.deviceId, "")
                    callback.onSuccess(
                        QuabezoMergedFile(
                            entry.fid,
                            entry.filePath,
                            totalDuration,
                        ),
                    )
                } else {
                    mergedFile.delete()
                    mergeFailed(ERROR_MERGE_FAILED, "merged file is empty", callback)
                }
            } else {
                mergeFailed(ERROR_MERGE_FAILED, error.toString(), callback)
            }
        }
    }

    internal fun dispatchCloudFileChange(event: CloudFileChangeEvent) {
        cloudFileObservers.forEach { it.onCloudFileChanged(event) }
        // Created events notify each new file and stop; info and minutes changes resolve to a
        // single identity that is dispatched and whose observers are then detached.
        val identity = when (event) {
            is CloudFileChangeEvent.Created -> {
                event.files.forEach(::dispatchFileChanged)
                null
            }
            is CloudFileChangeEvent.FileInfoChanged -> event.file
            is CloudFileChangeEvent.MinutesInfoChanged -> event.file
        } ?: return
        dispatchFileChanged(identity)
        // Iterating a snapshot keeps the loop over a fixed list while unsubscribeObserver removes
        // entries from the map.
        observerIdentities.entries.toList().forEach { (observer, holder) ->
            if (holder.identity == identity) {
                unsubscribeFileObserver(observer, holder)
            }
        }
    }

    fun notifyFileObserver(
        subscription: FileIdentityHolder,
        service: QuabezoFileServiceImpl,
        observer: QuabezoFileObserver,
    ) {
        // File info is read before the subscription check, so a stale observer is skipped after
        // the lookup has already happened.
        val file = service.fileInfo(subscription.identity.deviceId, subscription.identity.fid)
        // Deliver only while the observer still holds this subscription.
        if (service.observerIdentities[observer] === subscription) observer.onFileChanged(file)
    }

    fun finishClip(
        repository: QuabezoLocalFileRepository,
        entry: QuabezoFileEntry,
        file: File,
        result: QuabezoClipResult,
        impl: QuabezoFileServiceImpl,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        try {
            // The clipped record is saved with the clip's duration and smart flag; only an
            // IOException from saving becomes a clip failure.
            val updated = repository.saveClippedRecord(entry, file, result.durationMs, result.smart)
            impl.notifyFileInfoChanged(updated.fid, updated.deviceId, "")
            callback.onSuccess(updated.toManagedFile())
        } catch (throwable: IOException) {
            callback.onException(ERROR_CLIP_FAILED, throwable.message.orEmpty())
        }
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
            batch, cloudSuccessIds.toMutableList(), this,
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
                cloudFile.minutesStatus == QuabezoFileMinutesStatus.GENERATING -> {
                    generateMinutesState.restore(
                        fileIdentity,
                        QuabezoGenerateMinutesTaskState.GENERATING,
                    )
                }

                cloudFile.minutesStatus == QuabezoFileMinutesStatus.DONE -> {
                    generateMinutesState.finish(
                        fileIdentity,
                        QuabezoGenerateMinutesTaskState.SUCCEEDED,
                    )
                }

                cloudFile.minutesStatus == QuabezoFileMinutesStatus.ERROR || cloudFile.state == QuabezoCloudMinutesFile.STATE_DELETED -> {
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
            if (cloudFile.minutesStatus == QuabezoFileMinutesStatus.GENERATING || cloudFile.minutesStatus == QuabezoFileMinutesStatus.DONE) {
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

    /**
     * Each query here looks up the repository on the executor and reports a null repository as
     * quabezo_local_store_unavailable instead of an empty list.
     */
    override fun queryNotCreatedFileEntries(callback: Callback<List<QuabezoFileEntry>>) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException(
                    ERROR_LOCAL_STORE_UNAVAILABLE,
                    "local file store is unavailable",
                )
            } else {
                callback.onSuccess(repository.notCreatedFileEntries())
            }
        }
    }

    /**
     * cloudStorageRequired and deviceId go to the repository unchanged as its filter.
     */
    override fun queryNotUploadedEntries(
        cloudStorageRequired: Boolean,
        deviceId: String?,
        callback: Callback<List<QuabezoFileEntry>>,
    ) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException(
                    ERROR_LOCAL_STORE_UNAVAILABLE,
                    "local file store is unavailable",
                )
            } else {
                callback.onSuccess(repository.notUploadedEntries(cloudStorageRequired, deviceId))
            }
        }
    }

    override fun queryNotGeneratedEntries(
        requestGenerated: Boolean,
        deviceId: String?,
        callback: Callback<List<QuabezoFileEntry>>,
    ) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException(
                    ERROR_LOCAL_STORE_UNAVAILABLE,
                    "local file store is unavailable",
                )
            } else {
                callback.onSuccess(repository.notGeneratedEntries(requestGenerated, deviceId))
            }
        }
    }

    /**
     * A missing entry arrives as onSuccess(null), not as an exception.
     */
    fun queryFileEntry(file: QuabezoFileIdentity, callback: Callback<QuabezoFileEntry?>) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable")
            } else {
                callback.onSuccess(repository.fileEntry(file.deviceId, file.fid))
            }
        }
    }

    fun extractClipWaveform(source: QuabezoClipSource, callback: Callback<QuabezoClipWaveform>) {
        executor.execute {
            val attr = AudioFileAttr()
            val localPath = source.localPath
            // A device without a stored secret opens the file with an empty string as the key.
            val secret = BoundDeviceStorage.deviceSecret(source.deviceId)
            if (!QuabezoAudioTools.openAudioFile(localPath, secret ?: "", attr)) {
                // The native reader is closed even when opening fails.
                QuabezoAudioTools.AudioFileClose()
                callback.onException(ERROR_CLIP_FAILED, "clip source cannot be decoded")
                return@execute
            }
            // A depth under 8 bits would give 0 bytes per sample, so it is raised to 1 to keep the
            // read loop moving.
            val bytesPerSample = (attr.depthBit / 8).coerceAtLeast(1)
            // durationMs times sample rate times channels is the sample count multiplied by 1000;
            // with sampleBytes it gives the byte length. For 2000 ms, 16000 Hz, mono, 16-bit:
            // 2000*16000*1*2/1000 = 64000 bytes, /240 = 266 bytes, about 133 samples per bucket.
            val totalBytes = source.durationMs * attr.inputSampleRate.coerceAtLeast(1) *
                attr.channels.coerceAtLeast(1)
            val sampleBytes = bytesPerSample.toLong()
            // The audio is split into 240 buckets; each bucket keeps its peak amplitude.
            val bytesPerBucket = (totalBytes * sampleBytes / MILLISECONDS_PER_SECOND / CLIP_WAVEFORM_SAMPLE_COUNT).coerceAtLeast(sampleBytes)
            // A single 16 KiB buffer is reused for every read.
            val buffer = AudioFrameBuffer(ByteArray(CLIP_WAVEFORM_BUFFER_SIZE), CLIP_WAVEFORM_BUFFER_SIZE)
            val samples = ArrayList<Float>(CLIP_WAVEFORM_SAMPLE_COUNT)
            var peak = 0
            var bytesInBucket = 0L
            // Reading stops once 240 buckets are filled or the reader returns no more frames, so
            // the rest of a long file is never decoded.
            while (samples.size < CLIP_WAVEFORM_SAMPLE_COUNT && QuabezoAudioTools.readAudioFrames(buffer) > 0) {
                val dataLen = buffer.dataLen
                if (dataLen <= 0) {
                    break
                }
                // Caps the scan at the array length even if the reported data length is larger.
                val end = dataLen.coerceAtMost(buffer.buffer.size)
                var offset = 0
                while (true) {
                    val next = offset + bytesPerSample
                    // Leftover bytes that don't make a whole sample are dropped and not carried
                    // into the next read.
                    if (next > end) {
                        break
                    }
                    val sample: Int
                    if (bytesPerSample >= 2) {
                        // Little-endian 16-bit sample: low byte first, signed high byte second.
                        val bytes = buffer.buffer
                        val low = bytes[offset].toInt() and 0xff
                        offset++
                        sample = (bytes[offset].toInt() shl 8) or low
                    } else {
                        // An 8-bit sample is read as a signed byte, in the range -128..127, before
                        // scaling.
                        sample = buffer.buffer[offset].toInt()
                    }
                    peak = max(peak, abs(sample))
                    bytesInBucket += sampleBytes
                    if (bytesInBucket >= bytesPerBucket) {
                        // Peaks are scaled by 32767; abs(-32768) gives 32768, which is just over
                        // 1.0 and is clamped to 1.0.
                        samples.add((peak / 32767.0f).coerceIn(0.0f, 1.0f))
                        peak = 0
                        bytesInBucket = 0L
                    }
                    offset = next
                }
            }
            // A part-filled last bucket still gives one value, as long as the 240 limit has not
            // been reached.
            if (bytesInBucket > 0L && samples.size < CLIP_WAVEFORM_SAMPLE_COUNT) {
                samples.add((peak / 32767.0f).coerceIn(0.0f, 1.0f))
            }
            // Closed before the callback, so a callback that starts another decode finds the
            // reader free.
            QuabezoAudioTools.AudioFileClose()
            // Empty only when no frame yielded a sample, for example a file with no audio data.
            if (samples.isEmpty()) {
                callback.onException(ERROR_CLIP_FAILED, "clip waveform is empty")
            } else {
                callback.onSuccess(QuabezoClipWaveform(source.durationMs, samples))
            }
        }
    }

    /**
     * Runs on the caller's thread up to the server call. A local entry that already has cloud
     * audio wins; without the cloud identifiers the answer is null and no request is made.
     */
    fun queryUploadedCloudFile(request: QuabezoUploadRequest, callback: Callback<QuabezoManagedMinutesFile?>) {
        if (request.deviceId.isBlank() || request.fid <= 0L) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file identity is invalid")
            return
        }
        val store = localFileRepository()
        // A null repository simply leaves localFile null and the lookup moves on to the server.
        val localFile = store?.fileEntry(request.deviceId, request.fid)?.takeIf { it.hasCloudAudioForGeneration() }
        if (localFile != null) {
            callback.onSuccess(localFile.toManagedFile())
            return
        }
        if (request.fileId.isBlank() ||
            request.accountType < 0 ||
            request.accountId.isBlank()
        ) {
            callback.onSuccess(null)
            return
        }
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[queryUploadedCloudFile] query server deviceId=${request.deviceId} fid=${request.fid} fileId=${request.fileId}",
        )
        // The server is queried only when fileId, accountType and accountId are all usable.
        server.queryCloudFile(
            request.fileId,
            request.accountType,
            request.accountId,
            object : Callback<FileDTO> {
                override fun onSuccess(t: FileDTO) {
                    var result: QuabezoManagedMinutesFile? = null
                    // State 1 means the cloud file is gone; report no file.
                    if (t.state != QuabezoCloudMinutesFile.STATE_DELETED) {
                        // The local entry updated from the server record is preferred; if updating
                        // returns null, the entry stored in the repository is used.
                        val local = updateCloudFile(request.deviceId, request.fid, t)
                            ?: localFileRepository()?.fileEntry(request.deviceId, request.fid)
                        var cloudFile: QuabezoCloudMinutesFile? = QuabezoCloudMinutesFile(t, request.deviceId, request.fid)
                        val managedLocal = local?.takeIf { it.hasCloudAudioForGeneration() }?.toManagedFile()
                        if (managedLocal != null) {
                            callback.onSuccess(managedLocal)
                            return
                        }
                        // cloudFile is non-null here because it was just assigned. A record
                        // lacking fileId or dentryUuid is dropped, and the answer becomes null.
                        if (cloudFile!!.fileId.isBlank() || cloudFile.dentryUuid.isBlank()) {
                            cloudFile = null
                        }
                        if (cloudFile != null) {
                            result = cloudFile.toManagedFile()
                        }
                    }
                    callback.onSuccess(result)
                }

                override fun onException(code: String, msg: String) {
                    // Error code 1202 is reported as no file found, not as a failure; every other
                    // code is passed on.
                    if (code == "1202") {
                        callback.onSuccess(null)
                    } else {
                        callback.onException(code, msg)
                    }
                }
            },
        )
    }

    /**
     * The checks run in order: an entry that is not synced fails with 1204, and an entry that
     * already has a fileId returns at once with no server call. Only after that is the per-file
     * guard taken.
     */
    fun ensureCloudFile(
        entry: QuabezoFileEntry,
        forceCreate: Boolean,
        notifyChange: Boolean,
        callback: Callback<QuabezoFileEntry>,
    ) {
        if (!entry.hasSynced) {
            callback.onException("1204", "file is not synced")
            return
        }
        if (entry.fileId.isNotBlank()) {
            callback.onSuccess(entry)
            return
        }
        val identity = QuabezoFileIdentity(entry.deviceId, entry.fid)
        // A second request for the same file while one is in flight joins it and gets its result.
        synchronized(creationJoiners) {
            if (!activeIdentities.add(identity)) {
                creationJoiners.getOrPut(identity) { mutableListOf() }.add(callback)
                return
            }
        }
        server.createCloudFile(entry, forceCreate, object : Callback<FileDTO> {
            override fun onSuccess(t: FileDTO) {
                // The guard is removed before the callback in both branches, so a retry started
                // from inside the callback can take it again.
                val joined = finishCreation(identity)
                // If updating returns null, the caller gets back the entry it passed in, whose
                // fileId is still blank.
                val updated = updateCloudFile(entry.deviceId, entry.fid, t) ?: entry
                if (notifyChange) {
                    dispatchFileChanged(identity)
                }
                callback.onSuccess(updated)
                joined.forEach { it.onSuccess(updated) }
            }

            override fun onException(code: String, msg: String) {
                val joined = finishCreation(identity)
                callback.onException(code, msg)
                joined.forEach { it.onException(code, msg) }
            }
        })
    }

    fun clipAudio(param: AudioClipParam, listener: QuabezoClipListener) {
        // Only queued here; clipAudioWithProgress does the work on the executor thread.
        executor.execute { clipAudioWithProgress(param, this, listener) }
    }

    fun notifyFileInfoChanged(fid: Long, deviceId: String, fileId: String) {
        dispatchFileChanged(QuabezoFileIdentity(deviceId, fid))
    }

    fun dispatchFileChanged(identity: QuabezoFileIdentity) {
        executor.execute {
            // The file info is read once per dispatch, and every observer receives that same
            // value.
            val file = fileInfo(identity.deviceId, identity.fid)
            for (observer in fileObservers) {
                observer.onFileChanged(file)
            }
        }
    }

    fun unsubscribeFileObserver(observer: QuabezoFileObserver, subscription: FileIdentityHolder) {
        executor.execute {
            // A stale subscription removes nothing and sends nothing; a matching one is removed,
            // and its observer is then told with a null file.
            if (observerIdentities.remove(observer, subscription)) {
                observer.onFileChanged(null)
            }
        }
    }

    fun notifyFileListChanged(deviceId: String, fid: Long, reason: String) {
        // Wraps the identity and reason in a FileInfoChanged event before publishing it.
        dispatchCloudFileChange(CloudFileChangeEvent.FileInfoChanged(QuabezoFileIdentity(deviceId, fid), reason))
    }

    fun trackGenerateMinutes(
        request: QuabezoGenerateMinutesRequest,
        isSuccess: Boolean,
        errorCode: String,
        reason: String,
    ) {
        // Every value is sent as a string: fid is converted, and isSuccess becomes "1" or "0".
        QNUserTrack.customEvent(
            "QwenNote",
            "aihardware_a1_create_generate_minutes_task",
            mapOf(
                "deviceId" to request.deviceId,
                "fid" to request.fid.toString(),
                "fileId" to request.fileId,
                "isSuccess" to if (isSuccess) "1" else "0",
                "errorCode" to errorCode,
                "reason" to reason,
            ),
        )
    }


    fun onClipFinished(
        listener: QuabezoClipListener,
        code: QuabezoAudioTools.AudioClipErrorCode,
        outputFile: String,
        durationMs: Long,
        fileSize: Long,
    ) {
        // Reset before the listener is called, so the listener can start another clip right away.
        clipRunning.set(false)
        // Success needs the SUCCESS code, a non-blank path and an existing file. A SUCCESS code
        // whose output file is missing therefore reaches onError with the message "SUCCESS".
        if (code == QuabezoAudioTools.AudioClipErrorCode.SUCCESS && outputFile.isNotBlank() && File(outputFile).isFile) {
            listener.onSuccess(
                QuabezoClipResult(
                    outputFile,
                    durationMs,
                    fileSize,
                    emptyList(),
                    false,
                ),
            )
        } else {
            listener.onError(ERROR_CLIP_FAILED, code.name)
        }
    }

    fun reportExportProgress(listener: QuabezoFileExportListener, progress: Int, message: String?) {
        // Progress is clamped and a null message becomes empty: 150 is reported as 100 and -5 as
        // 0.
        listener.onProgress(progress.coerceIn(0, 100), message ?: "")
    }

    fun reportMergeProgress(listener: QuabezoFileMergeListener, progress: Int, message: String?) {
        listener.onProgress(progress.coerceIn(0, 100), message ?: "")
    }

    fun cleanupIncognitoEntries(session: QuabezoSession) {
        // With no repository, nothing is cleaned up and no error is raised.
        val repository = localFileRepository() ?: return
        for (entry in repository.pendingIncognitoCleanupEntries(session.deviceId)) {
            cleanupIncognitoFile(repository, entry, session)
        }
    }

    fun cancelSessionSync(
        file: QuabezoFileIdentity,
        accountId: String,
        handler: Handler,
        callback: Callback<Unit>,
    ) {
        // The session is used only when the given account is the current one and the session's
        // deviceId matches the file.
        var session = sessionProvider()
        // Only the connected session of the same account and device can cancel the sync.
        if (session == null ||
            accountId != AccountService.getInstance().currentAccountId() ||
            session.deviceId != file.deviceId
        ) {
            session = null
        }
        // Both outcomes are posted to the handler, so the caller's callback always runs on the
        // handler's thread.
        val result = object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                handler.post { callback.onSuccess(Unit) }
            }

            override fun onException(code: String, msg: String) {
                handler.post { callback.onException(code, msg) }
            }
        }
        if (session == null) {
            // With no matching session there is no sync to cancel, and success is reported at
            // once.
            result.onSuccess(Unit)
        } else {
            session.cancelFileSync(file.fid, result)
        }
    }

    /**
     * These helpers only send the fixed error code and message for their case; the caller still
     * has to return afterwards.
     */
    fun failInvalidFileIdentity(callback: Callback<*>) {
        callback.onException("quabezo_invalid_file_identity", "invalid deviceId or fid")
    }

    fun failNotInitialized(callback: Callback<*>) {
        callback.onException("quabezo_not_initialized", "Quabezo is not initialized")
    }

    fun failSyncCancellationSave(callback: Callback<*>) {
        callback.onException("quabezo_file_sync_save_failed", "cannot save sync cancellation")
    }

    /**
     * Maps an operation to one repository change. RECYCLE marks the entry with true and RECOVER
     * with false. Operations not listed change nothing locally, but observers are still notified.
     */
    fun applyLocalFileOperation(
        repository: QuabezoLocalFileRepository,
        operation: QuabezoFileOperation,
        target: FileOperationTarget
    ) {
        when (operation) {
            QuabezoFileOperation.CLEAN_RED_DOT -> repository.cleanRedDot(target.deviceId, target.fid)
            QuabezoFileOperation.RECYCLE -> repository.markRecycle(target.deviceId, target.fid, true)
            QuabezoFileOperation.DELETE_PERMANENTLY -> repository.deleteLocalFile(target.deviceId, target.fid)
            QuabezoFileOperation.RECOVER -> repository.markRecycle(target.deviceId, target.fid, false)
            else -> Unit
        }
        notifyFileInfoChanged(target.fid, target.deviceId, target.fileId)
    }

    /**
     * Deletes an incognito recording's local audio, then its copy on the device. This only happens
     * if the device's session is connected. Otherwise the file is left for a later attempt.
     */
    fun cleanupIncognitoFile(
        repository: QuabezoLocalFileRepository,
        entry: QuabezoFileEntry,
        session: QuabezoSession?
    ) {
        if (!entry.requiresIncognitoCleanup()) {
            return
        }
        // Guards against running the same cleanup twice at once
        val key = "${entry.deviceId}:${entry.fid}"
        // add returns false if the key is already present, so a second concurrent call for the
        // same file returns at once.
        if (!activeKeys.add(key)) {
            return
        }
        // The local audio is removed first. When the repository returns null, the device copy is
        // not touched and the key is released further down.
        val updated = repository.deleteIncognitoLocalAudio(entry.deviceId, entry.fid)
        // The session passed in wins. The provider's current session is only a fallback.
        val activeSession = session ?: sessionProvider()
        // The device delete goes ahead only if the session is connected and belongs to the entry's
        // device. In any other case the key is freed and a wait is logged, so a later call can try
        // again.
        if (updated != null && activeSession != null && activeSession.protocolConnected &&
            activeSession.deviceId == entry.deviceId
        ) {
            activeSession.deleteFile(entry.fid, object : Callback<Unit> {
                override fun onSuccess(t: Unit) {
                    // On success the key is handed to updateIncognitoCleanupStatus instead of
                    // being removed here.
                    updateIncognitoCleanupStatus(repository, updated, key)
                }

                override fun onException(code: String, msg: String) {
                    // Freeing the key on failure lets the next cleanup attempt run.
                    activeKeys.remove(key)
                    QuabezoLogger.error(
                        "[incognitoCleanup] delete device failed deviceId=${entry.deviceId} fid=${entry.fid} code=$code msg=$msg",
                        tag = "QuabezoFileService"
                    )
                }
            })
            return
        }
        activeKeys.remove(key)
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[incognitoCleanup] wait device deviceId=${entry.deviceId} fid=${entry.fid}"
        )
    }

    /**
     * Moves file targets into groupId one group at a time. Each group is one server call, and the
     * next call starts only when the previous callback returns. Groups that succeed are added to
     * cloudTargets, and a failure only records its error. For example, with two groups where the
     * first fails and the second succeeds, the callback gets localTargets plus the second group.
     * If every group fails, the last error is reported.
     */
    fun updateCloudFileGroupsByAccount(
        repository: QuabezoLocalFileRepository,
        groups: List<List<FileOperationTarget>>,
        index: Int,
        groupId: Long,
        localTargets: List<FileOperationTarget>,
        cloudTargets: List<FileOperationTarget>,
        lastError: Pair<String, String>?,
        callback: Callback<List<FileOperationTarget>>
    ) {
        if (index >= groups.size) {
            // An error is reported only if no group succeeded. With no groups at all and no error,
            // this succeeds with localTargets.
            if (cloudTargets.isEmpty() && lastError != null) {
                callback.onException(lastError.first, lastError.second)
            } else {
                callback.onSuccess(localTargets + cloudTargets)
            }
            return
        }
        val group = groups[index]
        // Every group must be non-empty, because first() throws on an empty list. The account for
        // the whole call is taken from its first target.
        val first = group.first()
        server.updateCloudFileGroup(
            group.map { it.fileId },
            groupId,
            first.accountType.takeIf { it >= 0 },
            first.accountId,
            UpdateCloudFileGroupsCallback(
                group, cloudTargets.toMutableList(), this, repository, groups, index, groupId, localTargets, lastError, callback
            )
        )
    }

    /**
     * Runs block on the executor with a repository for the logged-in account. Its outcome is
     * delivered back on the main looper.
     */
    fun <T> withLocalFileAccount(
        operation: String,
        callback: Callback<T>,
        block: (QuabezoLocalFileRepository, Callback<T>) -> Unit
    ) {
        val accountService = AccountService.getInstance()
        val accountId = accountService.currentAccountId()
        // A login with a blank account id counts as logged out and gets error 2002.
        if (accountService.isLogin() && accountId.isNotBlank()) {
            val context = ConnectionEnv.context()
            if (context == null) {
                callback.onException(QuabezoErrors.ERROR_LOCAL_FILE_IO, "local file store is unavailable")
                return
            }
            // Built once per call. Every outcome of block is posted through it to the main thread.
            val handler = Handler(Looper.getMainLooper())
            val result = object : Callback<T> {
                override fun onSuccess(t: T) {
                    // The account id is captured before block runs. If the user switches account
                    // while it works, a successful result is turned into a login error, so data
                    // from one account never reaches another.
                    if (accountService.currentAccountId() != accountId) {
                        handler.post { callback.onException(QuabezoErrors.ERROR_NOT_LOGGED_IN, "login before accessing local files") }
                        return
                    }
                    QuabezoTraceUtils.i("QuabezoFileService", "[$operation] success")
                    handler.post { callback.onSuccess(t) }
                }

                override fun onException(code: String, msg: String) {
                    QuabezoLogger.error("[$operation] failed code=$code msg=$msg", tag = "QuabezoFileService")
                    handler.post { callback.onException(code, msg) }
                }
            }
            QuabezoTraceUtils.i("QuabezoFileService", "[$operation] start")
            executor.execute {
                // Each call gets a fresh repository bound to the captured account id.
                block(QuabezoLocalFileRepository(context, accountId), result)
            }
            return
        }
        callback.onException(QuabezoErrors.ERROR_NOT_LOGGED_IN, "login before accessing local files")
    }

    /**
     * Checks the device secret, builds the native parameters, reports onStarted, then queues
     * runAudioExport on the executor.
     */
    fun startAudioExport(
        audioFilePath: String,
        deviceId: String,
        durationMs: Long,
        isEncrypted: Boolean,
        exportType: String,
        listener: QuabezoFileExportListener
    ) {
        // A missing secret becomes an empty string. That only matters for encrypted files, which
        // are rejected below.
        val deviceSecret = BoundDeviceStorage.deviceSecret(deviceId) ?: ""
        if (isEncrypted && deviceSecret.isBlank()) {
            exportFailed(ERROR_MERGE_SECRET_MISSING, "encrypted file device secret is missing", listener)
            return
        }
        val param = AudioFileParam()
        param.audioFilePath = audioFilePath
        // The native tools take the duration in whole seconds
        param.duration = (durationMs / MILLISECONDS_PER_SECOND).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        param.isEncrypted = isEncrypted
        param.secretMd5 = deviceSecret
        listener.onStarted()
        executor.execute { exportAudio(param, exportType, this, listener) }
    }

    /**
     * The flag is cleared before onError runs, so the listener can start a new export from inside
     * its callback.
     */
    fun exportFailed(code: String, msg: String, listener: QuabezoFileExportListener) {
        exportRunning.set(false)
        listener.onError(code, msg)
    }

    /**
     * The flag is cleared before onError for the same reason, so a retry from the callback is not
     * rejected as busy.
     */
    fun mergeFailed(code: String, msg: String, listener: QuabezoFileMergeListener) {
        mergeRunning.set(false)
        listener.onError(code, msg)
    }

    /**
     * Resolves files[index] to a readable path, stores it in prepared, then calls itself for the
     * next index. When index passes the end, it hands everything to mergePreparedFiles. The first
     * failure stops the chain through mergeFailed.
     */
    fun prepareMergeFiles(
        files: List<QuabezoFileIdentity>,
        index: Int,
        prepared: MutableMap<String, MergeInput>,
        listener: QuabezoFileMergeListener
    ) {
        val repository = localFileRepository()
        if (repository == null) {
            mergeFailed(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable", listener)
            return
        }
        // Reached only after every file has an entry in prepared.
        if (index >= files.size) {
            mergePreparedFiles(files, prepared, repository, listener)
            return
        }
        val identity = files[index]
        val entry = repository.fileEntry(identity.deviceId, identity.fid)
        if (entry == null) {
            mergeFailed(ERROR_INVALID_FILE_OPERATION, "merge file does not exist", listener)
            return
        }
        val filePath = entry.filePath
        val durationMs = entry.durationMs
        val encrypted = entry.isEncrypt == 1
        // The local path is used only if it names an existing regular file. A stale path falls
        // through to the cloud copy.
        if (filePath.isNotBlank() && File(filePath).isFile) {
            prepared[identity.mergeKey()] = MergeInput(identity, filePath, durationMs, encrypted)
            prepareMergeFiles(files, index + 1, prepared, listener)
            return
        }
        // Not available locally, fall back to the cloud copy
        val fileId = entry.fileId
        if (fileId.isBlank()) {
            mergeFailed(ERROR_INVALID_FILE_OPERATION, "merge file is not available locally or in cloud", listener)
            return
        }
        // The cloud copy is fetched as "ogg" with the entry's own account. The chain continues on
        // whatever thread calls onSuccess.
        downloadCloudFile(fileId, DEFAULT_CLOUD_DOWNLOAD_FORMAT, entry.accountType, entry.accountId, object : Callback<String> {
            override fun onSuccess(t: String) {
                prepared[identity.mergeKey()] = MergeInput(identity, t, durationMs, encrypted)
                prepareMergeFiles(files, index + 1, prepared, listener)
            }

            override fun onException(code: String, msg: String) {
                mergeFailed(code, msg, listener)
            }
        })
    }

    fun addCloudFileObserver(observer: CloudFileObserver) {
        cloudFileObservers.add(observer)
    }

    fun addFileSubmissionListener(listener: QuabezoFileSubmissionListener) {
        generateMinutesState.addSubmissionListener(listener)
    }

    fun addFileUploadObserver(observer: FileUploadObserver) {
        fileUploadState.addObserver(observer)
    }

    fun addGenerateMinutesTaskStateListener(listener: QuabezoGenerateMinutesTaskStateListener) {
        generateMinutesState.addListener(listener)
    }

    /**
     * Both a missing repository and a null result from it give an empty set.
     */
    fun autoSyncBlacklistFids(deviceId: String): Set<Long> {
        val repository = localFileRepository() ?: return emptySet()
        return repository.autoSyncBlacklistFids(deviceId) ?: emptySet()
    }

    fun cachedRealtimeRecord(
        deviceId: String,
        file: QuabezoDeviceFile
    ): QuabezoSyncedFile? {
        // Null when there is no repository or no entry for this fid.
        val entry = localFileRepository()?.fileEntry(deviceId, file.fid) ?: return null
        return entry.cachedRealtimeRecord(file)
    }

    fun createFileGroup(
        groupName: String,
        parentGroupId: Long,
        deviceId: Long?,
        keywords: List<String>,
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?,
        callback: Callback<QuabezoCloudMinutesFileGroup>
    ) {
        server.createCloudFileGroup(
            groupName,
            parentGroupId,
            deviceId,
            keywords,
            syncKnowledgeConfig,
            callback
        )
    }

    fun deleteFileGroups(
        deviceId: String,
        groupIds: List<Long>,
        callback: Callback<List<QuabezoCloudMinutesFileGroup>>
    ) {
        server.deleteCloudFileGroups(
            deviceId = deviceId,
            groupIds = groupIds,
            callback = callback
        )
    }

    /**
     * The identity is checked before the account: a blank deviceId or a fid of zero or less fails
     * with 1015 straight away.
     */
    fun deleteLocalAudioFile(file: QuabezoFileIdentity, callback: Callback<Unit>) {
        if (file.deviceId.isBlank() || file.fid <= 0L) {
            callback.onException(QuabezoErrors.ERROR_INVALID_ARGUMENT, "invalid local file identity")
            return
        }
        withLocalFileAccount("deleteLocalAudioFile", object : Callback<Unit> {
            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }

            override fun onSuccess(t: Unit) {
                // There is no cloud fileId at hand, so observers get an empty string for it.
                notifyFileInfoChanged(file.fid, file.deviceId, "")
                callback.onSuccess(t)
            }
        }) { repository, result ->
            // The audio must not be removed while the device is still syncing it
            val syncing = sessionProvider()
                ?.takeIf { it.deviceId == file.deviceId }
                ?.fileSyncState()
                ?.tasks
                ?.any {
                    it.fid == file.fid &&
                        (it.state == QuabezoFileSyncTaskState.PENDING || it.state == QuabezoFileSyncTaskState.SYNCING)
                } == true
            if (syncing) {
                result.onException(QuabezoErrors.ERROR_LOCAL_FILE_BUSY, "local audio is in use")
                return@withLocalFileAccount
            }
            // The audio is deleted only when there is no upload state for the file and no export,
            // merge or clip is running. Any one of these gives error 1016 instead.
            if (fileUploadState.activeState(file) == null && !exportRunning.get() &&
                !mergeRunning.get() && !clipRunning.get()
            ) {
                if (!repository.deleteLocalAudio(file.deviceId, file.fid)) {
                    result.onException(QuabezoErrors.ERROR_LOCAL_FILE_IO, "cannot delete local audio")
                } else {
                    result.onSuccess(Unit)
                }
            } else {
                result.onException(QuabezoErrors.ERROR_LOCAL_FILE_BUSY, "local audio is in use")
            }
        }
    }

    /**
     * Lists cloud files and keeps only those whose deviceId, as a string, equals the one
     * requested. Files with a null deviceId are dropped.
     */
    fun cloudFiles(
        deviceId: String,
        callback: Callback<List<QuabezoCloudMinutesFile>>
    ) {
        server.listCloudFiles(deviceId, object : Callback<List<FileDTO>> {
            override fun onSuccess(t: List<FileDTO>) {
                val files = t.filter { it.deviceId?.toString() == deviceId }
                // When a repository is available, the filtered list is written to local storage
                // before the callback runs.
                localFileRepository()?.let { applyCloudFileUpdates(it, files, null) }
                QuabezoTraceUtils.i("QuabezoFileService", "[cloudFiles] success deviceId=$deviceId count=${files.size}")
                callback.onSuccess(files.map { QuabezoCloudMinutesFile(it) })
            }

            override fun onException(code: String, msg: String) {
                QuabezoLogger.error("[cloudFiles] failed deviceId=$deviceId code=$code msg=$msg", tag = "QuabezoFileService")
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Starts a merge of two or three files from one device. The flag is claimed before validation,
     * so every later failure must go through mergeFailed to release it.
     */
    fun mergeDeviceFiles(
        files: List<QuabezoFileIdentity>,
        originalFileName: String?,
        callback: QuabezoFileMergeListener
    ) {
        if (!mergeRunning.compareAndSet(false, true)) {
            callback.onError("quabezo_file_merge_busy", "file merge is already running")
            return
        }
        val deviceId = files.firstOrNull()?.deviceId
        // True if any file's deviceId differs from the first file's.
        val duplicateDevice = files.any { it.deviceId != deviceId }
        // A list of 1 or 4 files fails here, and so does a blank or mixed device.
        if (files.size !in 2..3 || deviceId.isNullOrBlank() || duplicateDevice) {
            mergeFailed(ERROR_INVALID_FILE_OPERATION, "merge requires 2 or 3 files from the same device", callback)
            return
        }
        // Each identity sorts by the first position of its fid in the input. Since the sort is
        // stable, the input order is kept, including for repeated fids.
        val ordered = files.sortedBy { entry -> files.indexOfFirst { it.fid == entry.fid } }
        callback.onStarted()
        executor.execute {
            // A LinkedHashMap keeps the prepared sources in insertion order.
            prepareMergeFiles(ordered, 0, LinkedHashMap(), callback)
        }
    }

    /**
     * Runs the upload on executor. Requests sent through uploadQueue run on uploadExecutor
     * instead.
     */
    fun submitUpload(request: QuabezoUploadRequest, callback: Callback<QuabezoManagedMinutesFile>) {
        executor.execute { uploadLocalFile(this, request, callback) }
    }

    fun cancelExportFile(): Boolean {
        if (!exportRunning.get()) {
            return false
        }
        // The flag is cleared only if the native side confirms the cancel. Otherwise the export
        // still counts as running.
        val cancelled = QuabezoAudioTools.CancelExportAudio()
        if (cancelled) {
            exportRunning.set(false)
        }
        return cancelled
    }

    fun cancelMergeFiles(): Boolean {
        if (!mergeRunning.get()) {
            return false
        }
        // As with export, the merge stays marked as running unless the native cancel returns true.
        val cancelled = QuabezoAudioTools.CancelMergeFiles()
        if (cancelled) {
            mergeRunning.set(false)
        }
        return cancelled
    }

    /**
     * Returns true whenever a clip is marked as running, whatever the native call does, and leaves
     * clipRunning as it is.
     */
    fun cancelSmartClip(): Boolean {
        if (!clipRunning.get()) {
            return false
        }
        QuabezoAudioTools.CancelSmartClip()
        return true
    }

    /**
     * Cancels a file's pending transfer in the account that is logged in when the call is made.
     * Every outcome, including validation errors, is posted to the main thread.
     */
    fun cancelSync(
        file: QuabezoFileIdentity,
        excludeFromAutoSync: Boolean,
        callback: Callback<Unit>
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        if (file.deviceId.isBlank() || file.fid <= 0) {
            mainHandler.post {
                callback.onException(QuabezoErrors.ERROR_INVALID_ARGUMENT, "invalid local file identity")
            }
            return
        }
        val context = ConnectionEnv.context()
        if (context == null) {
            mainHandler.post { callback.onException(QuabezoErrors.ERROR_LOCAL_FILE_IO, "local file store is unavailable") }
            return
        }
        val accountId = AccountService.getInstance().currentAccountId()
        QuabezoTraceUtils.i("QuabezoFileService", "[cancelSync] start deviceId=${file.deviceId} fid=${file.fid} excludeFromAutoSync=$excludeFromAutoSync")
        executor.execute {
            val repository = QuabezoLocalFileRepository(context, accountId)
            // An entry that belongs to another account is treated as missing. That case, like a
            // missing entry, counts as already cancelled and succeeds.
            val entry = repository.fileEntry(file.deviceId, file.fid)?.takeIf { it.accountId == accountId }
            if (entry == null) {
                QuabezoTraceUtils.i("QuabezoFileService", "[cancelSync] local cancelled for missing entry deviceId=${file.deviceId} fid=${file.fid}")
                mainHandler.post { callback.onSuccess(Unit) }
                return@execute
            }
            cancelPendingSync(context, accountId, excludeFromAutoSync, file, mainHandler, callback, this@QuabezoFileServiceImpl)
        }
    }

    /**
     * Estimates export sizes from duration. Returns no sizes when no format is requested. A requested
     * WAV size is reported as 0.
     */
    fun cloudExportFileSizes(
        fileSize: Long,
        durationMs: Long,
        includeMp3: Boolean,
        includeWav: Boolean
    ): QuabezoFileExportSizes {
        if (!includeMp3 && !includeWav) {
            return QuabezoFileExportSizes()
        }
        return QuabezoFileExportSizes(
            mp3Bytes = if (includeMp3) QuabezoAudioExportSizeEstimator.mp3Bytes(durationMs) else null,
            wavBytes = if (includeWav) 0L else null
        )
    }

    /**
     * Replacing the service drops queued uploads and pending task state, so nothing queued earlier
     * runs against the new service.
     */
    fun configureMinutesUpload(service: MinutesUploadService?) {
        minutesUploadService = service
        uploadQueue.clearPending()
        fileUploadState.clearPendingTasks()
    }

    /**
     * Creates a subfolder under groupId with a trimmed name, no keywords and no knowledge-sync
     * config.
     */
    fun createFileGroupFolder(
        groupId: Long,
        folderName: String,
        deviceId: Long,
        callback: Callback<QuabezoCloudMinutesFileGroup>
    ) {
        createFileGroup(
            groupName = folderName.trim(),
            parentGroupId = groupId,
            deviceId = deviceId,
            keywords = emptyList(),
            syncKnowledgeConfig = null,
            callback = callback
        )
    }

    /**
     * Wraps the single id in a list and the Long deviceId in a string. The returned groups are
     * discarded and only success or failure is reported.
     */
    fun deleteFileGroup(
        groupId: Long,
        deviceId: Long,
        callback: Callback<Unit>
    ) {
        deleteFileGroups(
            deviceId = deviceId.toString(),
            groupIds = listOf(groupId),
            callback = object : Callback<List<QuabezoCloudMinutesFileGroup>> {
                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }

                override fun onSuccess(t: List<QuabezoCloudMinutesFileGroup>) {
                    callback.onSuccess(Unit)
                }
            }
        )
    }

    fun downloadCloudFile(
        fileId: String,
        format: String,
        accountType: Int?,
        accountId: String?,
        callback: Callback<String>,
    ) {
        /**
         * A blank fileId is rejected before any server round trip.
         */
        if (fileId.isBlank()) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "fileId is empty")
            return
        }
        server.queryCloudFileDownloadInfo(fileId, format, accountType, accountId, object : Callback<QuabezoCloudMinutesFileDownloadInfo> {
            override fun onSuccess(downloadInfo: QuabezoCloudMinutesFileDownloadInfo) {
                // state 2 means the cloud file is ready for download
                when {
                    downloadInfo.state != CLOUD_FILE_DOWNLOAD_READY -> callback.onException(ERROR_CLOUD_FILE_NOT_READY, "cloud file is not ready")
                    // A ready state with a blank URL is reported under the same not-ready code as
                    // an unfinished file, so callers can treat both the same way.
                    downloadInfo.resourceUrl.isBlank() -> {
                        QuabezoLogger.warn(StringBuilder("[downloadCloudFile] ready but no resource url, fileId="), fileId, TAG)
                        callback.onException(ERROR_CLOUD_FILE_NOT_READY, "cloud file has no download url")
                    }
                    else -> executor.execute {
                        downloadCloudFileToLocal(fileId, downloadInfo, callback)
                    }
                }
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    fun exportLocalFile(file: QuabezoFileIdentity, callback: Callback<String>) {
        // Uses numeric error codes, unlike the string codes elsewhere. A fid of 0 or below is
        // never a valid local file.
        if (file.deviceId.isBlank() || file.fid <= 0) {
            callback.onException(QuabezoErrors.ERROR_INVALID_ARGUMENT, "invalid local file identity")
            return
        }
        withLocalFileAccount("exportLocalFile", callback) { repository, callback ->
            val entry = repository.localFileEntry(file.deviceId, file.fid)
            // File.length() returns 0 for a path that does not exist, so a missing audio file
            // fails this check just like an empty one.
            if (entry == null || File(entry.filePath).length() <= 0L) {
                callback.onException(QuabezoErrors.ERROR_FILE_NOT_FOUND, "complete local audio does not exist")
                return@withLocalFileAccount
            }
            val exportCallback = ExportLocalFileNestedListener(callback)
            // Export work is scheduled only when beginExport returns true.
            if (beginExport(exportCallback)) {
                executeExport(entry, EXPORT_TYPE_MP3, exportCallback)
            }
        }
    }

    fun fileGroups(deviceId: Long?, callback: Callback<QuabezoCloudMinutesFileGroupList>) {
        server.listCloudFileGroups(deviceId, callback)
    }

    fun fileInfo(deviceId: String, fid: Long): QuabezoManagedMinutesFile? {
        // Null means either that the store is unavailable or that no entry matches.
        return localFileRepository()?.fileEntry(deviceId, fid)?.toManagedFile()
    }

    fun fileInfoByMinutesId(minutesId: String): QuabezoManagedMinutesFile? {
        return localFileRepository()?.fileEntryByMinutesId(minutesId)?.toManagedFile()
    }

    fun filePage(query: QuabezoFileQuery): QuabezoFilePage {
        // With no store, an empty page is returned instead of null.
        return localFileRepository()?.filePage(query) ?: QuabezoFilePage(emptyList(), -1, false)
    }

    fun fileUploadTasks(): List<QuabezoFileUploadTaskSnapshot> {
        return fileUploadState.tasks()
    }

    fun generateMinutesTasks(): List<QuabezoGenerateMinutesTaskSnapshot> {
        return generateMinutesState.tasks()
    }

    fun getCloudFileTranscriptionState(file: QuabezoFileIdentity): CloudFileTranscriptionState {
        return resolveCloudFileTranscriptionState(
            localFileRepository()?.fileEntry(file.deviceId, file.fid)?.minutesStatus,
        )
    }

    fun getFileTranscriptionSubmitStatus(file: QuabezoFileIdentity): QuabezoFileTranscriptionSubmitStatus {
        // A file with no submission record reports NONE.
        return generateMinutesState.submissionStatus(file) ?: QuabezoFileTranscriptionSubmitStatus.NONE
    }

    fun getFileUploadState(file: QuabezoFileIdentity): FileUploadState {
        // True only when an entry exists and its dentryUuid is non-blank. A missing entry yields
        // null, isNullOrBlank gives true, and the negation gives false.
        val hasCloudId = localFileRepository()
            ?.fileEntry(file.deviceId, file.fid)
            ?.dentryUuid
            .isNullOrBlank()
            .not()
        return resolveFileUploadState(
            cloudFileUploaded = hasCloudId,
            activeUploadState = fileUploadState.activeState(file),
            locallyUploadFailed = fileUploadState.isUploadFailed(file),
        )
    }

    fun isFileExportable(deviceId: String, fid: Long): Boolean {
        // Applies the same identity checks as exportLocalFile, so this answer matches whether an
        // export would get past its first guard.
        if (deviceId.isBlank() || fid <= 0L) {
            return false
        }
        return localFileRepository()
            ?.fileEntry(deviceId, fid)
            ?.isExportableAudio()
            ?: false
    }

    fun isGenerating(file: QuabezoFileIdentity): Boolean {
        return generateMinutesState.isGenerating(file)
    }

    fun isGenerationFailed(file: QuabezoFileIdentity): Boolean {
        return generateMinutesState.isGenerationFailed(file)
    }

    fun lastSyncFid(deviceId: String, partition: QuabezoFilePartition): Long {
        // With no store this returns 0.
        return localFileRepository()?.lastSyncFid(deviceId, partition) ?: 0L
    }

    fun localFids(deviceId: String): Set<Long> {
        return localFileRepository()?.localFids(deviceId) ?: emptySet()
    }

    fun localFileByTaskUuid(taskUuid: String): QuabezoLocalMinutesFile? {
        return localFileRepository()?.localFileByTaskUuid(taskUuid)
    }

    fun localFiles(deviceId: String): List<QuabezoLocalMinutesFile> {
        return localFileRepository()?.localFiles(deviceId) ?: emptyList()
    }

    fun markDeviceUnbound(deviceId: String) {
        localFileRepository()?.markDeviceUnbound(deviceId)
    }

    fun mergeFiles(files: List<QuabezoFileIdentity>, listener: QuabezoFileMergeListener) {
        // Drops invalid identities, removes duplicates by the "deviceId:fid" key and sorts by fid
        // ascending. For example, (A,5), (A,3), (A,5) becomes (A,3), (A,5).
        val orderedFiles = files
            .filter { it.deviceId.isNotBlank() && it.fid > 0 }
            .distinctBy { "${it.deviceId}:${it.fid}" }
            .sortedBy { it.fid }
        // The count is taken after duplicates are removed, so two copies of one file are rejected
        // here.
        if (orderedFiles.size < MINIMUM_MERGE_FILE_COUNT) {
            listener.onError(ERROR_INVALID_FILE_OPERATION, "at least two files are required")
            return
        }
        // compareAndSet lets only one caller take the flag, so a second request is rejected while
        // a merge is running.
        if (!mergeRunning.compareAndSet(false, true)) {
            listener.onError(ERROR_MERGE_RUNNING, "file merge is already running")
            return
        }
        // Preparation starts at index 0 with an empty insertion-ordered map, so entries follow the
        // fid order built above.
        prepareMergeFiles(orderedFiles, 0, linkedMapOf(), listener)
    }

    fun observeFile(deviceId: String, fid: Long, observer: QuabezoFileObserver) {
        val identity = QuabezoFileIdentity(deviceId, fid)
        val identityHolder = FileIdentityHolder(identity)
        // The holder is stored before validation, so even an invalid request replaces any earlier
        // identity for this observer.
        observerIdentities[observer] = identityHolder
        if (deviceId.isBlank() || fid <= 0L) {
            executor.execute {
                fileObservers.remove(observer)
                // Removes the entry only if it still maps to this call's holder. If a later
                // observeFile has replaced it, the newer mapping survives.
                observerIdentities.remove(observer, identityHolder)
                QuabezoTraceUtils.i(
                    TAG,
                    "[observeFile] clear invalid deviceId=$deviceId " +
                        "fid=$fid observers=${fileObservers.size} identities=${observerIdentities.size}",
                )
            }
            return
        }
        // For a valid identity, the observer is registered and sent the current file.
        fileObservers.add(observer)
        executor.execute { notifyFileObserver(identityHolder, this, observer) }
    }

    fun observeFiles(observer: QuabezoFileObserver) {
        fileObservers.add(observer)
    }

    fun operateCloudFiles(
        operation: QuabezoFileOperation,
        targets: List<QuabezoCloudMinutesFileTarget>,
        groupId: Long,
        callback: Callback<List<QuabezoFileIdentity>>,
    ) {
        // Targets must also carry a non-blank fileId. The duplicate key ignores fileId, so when
        // two targets share deviceId and fid, the first one in the list is kept.
        val uniqueTargets = targets.filter { it.deviceId.isNotBlank() && it.fid > 0 && it.fileId.isNotBlank() }
            .distinctBy { "${it.deviceId}:${it.fid}" }
        if (uniqueTargets.isEmpty()) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file list is empty")
            return
        }
        // The repository is required even though the cloud ids come from the caller, because
        // dispatchFileOperation takes it as an argument.
        val repository = localFileRepository()
        if (repository == null) {
            callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable")
            return
        }
        val mappedTargets = uniqueTargets.map { target ->
            FileOperationTarget(
                identity = QuabezoFileIdentity(target.deviceId, target.fid),
                fileId = target.fileId,
                accountType = target.accountType,
                accountId = target.accountId,
            )
        }
        dispatchFileOperation(operation, mappedTargets, repository, groupId, callback)
    }

    fun operateFiles(
        operation: QuabezoFileOperation,
        files: List<QuabezoFileIdentity>,
        groupId: Long,
        callback: Callback<List<QuabezoFileIdentity>>,
    ) {
        val identities = files.filter { it.deviceId.isNotBlank() && it.fid > 0 }.distinctBy { "${it.deviceId}:${it.fid}" }
        if (identities.isEmpty()) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file list is empty")
            return
        }
        val repository = localFileRepository()
        if (repository == null) {
            callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable")
            return
        }
        // Each identity is resolved to its stored entry to obtain the cloud fileId and account
        // fields. Identities with no entry are dropped here.
        val targets = identities.mapNotNull { identity ->
            repository.fileEntry(identity.deviceId, identity.fid)?.let { entry ->
                FileOperationTarget(identity, entry.fileId, entry.accountType, entry.accountId)
            }
        }
        // One missing entry rejects the whole batch. For example, three identities with only two
        // stored entries produce an error, and nothing is dispatched.
        if (targets.size != identities.size) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file does not exist")
            return
        }
        dispatchFileOperation(operation, targets, repository, groupId, callback)
    }

    fun pendingSyncFids(deviceId: String, partition: QuabezoFilePartition): List<Long> {
        // With no store this returns an empty list.
        return localFileRepository()?.pendingSyncFids(deviceId, partition) ?: emptyList()
    }

    fun queryCloudExportFileSizes(
        request: QuabezoCloudExportRequest,
        callback: Callback<QuabezoFileExportSizes>,
    ) {
        // The MP3 size is estimated locally from the duration alone, without calling the server.
        val mp3Size = QuabezoAudioExportSizeEstimator.mp3Bytes(request.durationMs)
        // When the duration is zero or negative, the server is skipped and the result holds the
        // MP3 estimate and 0 for the second size.
        if (request.durationMs <= 0L) {
            callback.onSuccess(QuabezoFileExportSizes(mp3Size, 0L))
            return
        }
        server.queryCloudFileDownloadInfo(
            fileId = request.fileId,
            format = DEFAULT_CLOUD_DOWNLOAD_FORMAT,
            accountType = request.accountType.takeIf { it >= 0 },
            accountId = request.accountId,
            callback = CloudExportSizesCallback(callback, this, mp3Size, request),
        )
    }

    fun queryCloudFileInfo(
        deviceId: String,
        fid: Long,
        cloudFileId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        // Unlike queryCloudExportFileSizes, a negative account type and a blank account id are
        // both rejected here.
        if (deviceId.isBlank() || fid <= 0 || cloudFileId.isBlank() || accountId.isBlank() || accountType < 0) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "cloud file identity is invalid")
            return
        }
        QuabezoTraceUtils.i("QuabezoFileService", "[queryCloudFileInfo] query server deviceId=$deviceId fid=$fid fileId=$cloudFileId")
        server.queryCloudFile(
            fileId = cloudFileId,
            accountType = accountType,
            accountId = accountId,
            callback = CloudFileInfoCallback(deviceId, fid, callback),
        )
    }

    /**
     * Stores the record and notifies observers, returning the stored entry. Returns null when
     * there is no repository or the stored file is empty.
     */
    fun saveSyncedFile(
        deviceId: String,
        record: QuabezoSyncedFile,
        isRealtimeStream: Boolean,
        hasSynced: Boolean,
    ): QuabezoFileEntry? {
        val repository = localFileRepository() ?: return null
        QuabezoTraceUtils.i(
            TAG,
            "[fileSync] saveSyncedFile fid=${record.fid} audioPath=${record.audioPath}",
        )
        // The record goes to the repository before the size check, so an empty file is still
        // saved. Only the notification and the return value are suppressed.
        val entry = repository.saveSyncedFile(deviceId, record, isRealtimeStream, hasSynced)
        // For example, an entry with fileSize 0 returns null here and no saved notification is
        // sent.
        if (entry.fileSize <= 0L) {
            QuabezoTraceUtils.i(
                TAG,
                "[saveSyncedFile] skip empty file fid=${entry.fid} path=${entry.filePath}",
            )
            return null
        }
        // The notification uses the stored entry's deviceId and fileId rather than the method
        // arguments, so observers see what the repository actually kept.
        notifyFileInfoChanged(entry.fid, entry.deviceId, entry.fileId)
        return entry
    }

    /**
     * Runs synchronously on the caller's thread, so the callback fires before this method returns.
     */
    fun queryFileInfo(
        deviceId: String,
        fid: Long,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        val file = fileInfo(deviceId, fid)
        if (file != null) {
            callback.onSuccess(file)
        } else {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file does not exist")
        }
    }

    fun queryFileInfoWithCloudFallback(
        deviceId: String,
        fid: Long,
        cloudFileId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        // Identities are checked before any lookup. A blank deviceId or a fid of 0 or less, for
        // example fid 0, is rejected with no local or cloud access.
        if (deviceId.isBlank() || fid <= 0L) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "file identity is invalid")
            return
        }
        val localFile = fileInfo(deviceId, fid)
        if (localFile != null) {
            callback.onSuccess(localFile)
            return
        }
        // The cloud is reached only after a local miss, using the caller-supplied cloudFileId and
        // account, because no local entry exists to supply them.
        queryCloudFileInfo(
            deviceId = deviceId,
            fid = fid,
            cloudFileId = cloudFileId,
            accountType = accountType,
            accountId = accountId,
            callback = callback,
        )
    }

    /**
     * Only the first identity with a non-blank deviceId and a positive fid is queried, and the
     * rest are ignored. For [("",5), ("d1",0), ("d1",7)] only d1/7 is looked up. An empty list or
     * a list with no valid identity succeeds at once.
     */
    fun queryFileListRemote(files: List<QuabezoFileIdentity>, callback: Callback<Unit>) {
        val first = files.firstOrNull { it.deviceId.isNotBlank() && it.fid > 0L }
        if (first == null) {
            callback.onSuccess(Unit)
            return
        }
        val repository = localFileRepository()
        if (repository == null) {
            callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "local file store is unavailable")
            return
        }
        val localEntry = repository.fileEntry(first.deviceId, first.fid)
        // An entry without a cloud fileId cannot be queried remotely, so this case counts as
        // success rather than an error.
        if (localEntry == null || localEntry.fileId.isBlank()) {
            QuabezoTraceUtils.i(
                TAG,
                "[queryFileListRemote] no queryable file deviceId=${first.deviceId} fid=${first.fid}",
            )
            callback.onSuccess(Unit)
            return
        }
        server.queryCloudFile(
            fileId = localEntry.fileId,
            accountType = localEntry.accountType,
            accountId = localEntry.accountId,
            callback = object : Callback<FileDTO> {
                override fun onSuccess(result: FileDTO) {
                    // The single fetched DTO is merged into the same repository instance obtained
                    // above, with the requested identity preferred when the update is matched.
                    applyCloudFileUpdates(
                        repository = repository,
                        files = listOf(result),
                        identity = first,
                    )
                    QuabezoTraceUtils.i(
                        TAG,
                        "[queryFileListRemote] deviceId=${first.deviceId} fid=${first.fid} " +
                            "minutesStatus=${result.minutes?.state}",
                    )
                    callback.onSuccess(Unit)
                }

                override fun onException(errcode: String, errmsg: String) {
                    QuabezoTraceUtils.e(
                        TAG,
                        "[queryFileListRemote] failed deviceId=${first.deviceId} fid=${first.fid} " +
                            "code=$errcode msg=$errmsg",
                    )
                    // The server's error code and message are forwarded unchanged after logging.
                    callback.onException(errcode, errmsg)
                }
            },
        )
    }

    /**
     * The server request needs the cloud fileId, so a missing repository, a missing entry and a
     * blank fileId all produce the same invalid-operation error.
     */
    fun queryGenerateMinutesConfig(
        deviceId: String,
        fid: Long,
        callback: Callback<QuabezoGenerateMinutesConfig>,
    ) {
        if (deviceId.isBlank() || fid <= 0L) {
            callback.onException(
                ERROR_INVALID_FILE_OPERATION,
                "generate minutes file identity is invalid",
            )
            return
        }
        val entry = localFileRepository()?.fileEntry(deviceId, fid)
        if (entry == null || entry.fileId.isBlank()) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "generate minutes fileId is empty")
            return
        }
        // The account type and id come from the stored entry, not from the caller.
        server.queryGenerateMinutesConfig(
            request = QuabezoGenerateMinutesConfigRequest(
                deviceId = deviceId,
                fid = fid,
                fileId = entry.fileId,
                accountType = entry.accountType,
                accountId = entry.accountId,
            ),
            callback = callback,
        )
    }

    override fun queryLocalFileEntry(
        file: QuabezoFileIdentity,
        callback: Callback<QuabezoFileEntry?>,
    ) {
        // Runs on the executor, so the callback is delivered on an executor thread. The service
        // itself is passed so the worker can reach its repository and state.
        queryFileEntry(file, callback)
    }

    fun queryLocalFiles(
        deviceId: String?,
        callback: Callback<List<QuabezoLocalMinutesFile>>,
    ) {
        // A null deviceId is passed through to the query unchanged, while an empty or
        // whitespace-only string is rejected with code 1015.
        if (deviceId != null && deviceId.isBlank()) {
            callback.onException(QuabezoErrors.ERROR_INVALID_ARGUMENT, "deviceId must not be blank")
            return
        }
        withLocalFileAccount(
            operation = "queryLocalFiles",
            callback = callback,
            block = SyncedLocalFilesQuery(
                deviceId = deviceId,
            ),
        )
    }


    /**
     * Returns null when there is no repository, no entry for the minutes id, or the entry has a
     * blank file path. Both path fields carry the same filePath.
     */
    fun queryPathByMinutesId(minutesId: String): QuabezoMinutesAudioPath? {
        val entry = localFileRepository()?.let { repository ->
            repository.fileEntryByMinutesId(minutesId)?.takeIf { it.filePath.isNotBlank() }
        } ?: return null
        return QuabezoMinutesAudioPath(
            minutesId = entry.minutesId,
            path = entry.filePath,
            audioPath = entry.filePath,
            doaPath = entry.doaPath,
        )
    }

    fun removeCloudFileObserver(observer: CloudFileObserver) {
        cloudFileObservers.remove(observer)
    }

    /**
     * Both structures are cleared together so that no identity stays keyed by an observer that
     * will never be notified again.
     */
    fun removeFileObserver(observer: QuabezoFileObserver) {
        fileObservers.remove(observer)
        observerIdentities.remove(observer)
    }

    fun removeFileSubmissionListener(listener: QuabezoFileSubmissionListener) {
        generateMinutesState.removeSubmissionListener(listener)
    }

    fun removeFileUploadObserver(observer: FileUploadObserver) {
        fileUploadState.removeObserver(observer)
    }

    fun removeGenerateMinutesTaskStateListener(listener: QuabezoGenerateMinutesTaskStateListener) {
        generateMinutesState.removeListener(listener)
    }

    /**
     * Like the other pending-fid helpers, this silently does nothing when the repository is
     * unavailable.
     */
    fun removePendingSyncFid(
        deviceId: String,
        fid: Long,
        partition: QuabezoFilePartition,
    ) {
        localFileRepository()?.removePendingSyncFid(deviceId, fid, partition)
    }

    fun retryIncognitoCleanup(session: QuabezoSession) {
        // The cleanup is queued on the executor, so this returns before any incognito entries are
        // removed.
        executor.execute { cleanupIncognitoEntries(session) }
    }

    /**
     * The repository, the source entry and the output file are checked on the caller's thread, in
     * that order. Only finishClip runs on the executor, so validation failures reach the callback
     * synchronously.
     */
    fun saveClippedFile(
        source: QuabezoClipSource,
        result: QuabezoClipResult,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        val repository = localFileRepository()
        if (repository == null) {
            callback.onException(ERROR_LOCAL_STORE_UNAVAILABLE, "clip source metadata is unavailable")
            return
        }
        val sourceEntry = repository.fileEntry(source.deviceId, source.fid)
        if (sourceEntry == null) {
            callback.onException(ERROR_INVALID_FILE_OPERATION, "clip source does not exist")
            return
        }
        val outputFile = File(result.outputPath)
        // Both a missing path and a zero-length file fail here. For example, an output file with
        // length 0 gives quabezo_file_clip_failed.
        if (!outputFile.isFile || outputFile.length() <= 0L) {
            callback.onException(ERROR_CLIP_FAILED, "clip result is empty")
            return
        }
        executor.execute { finishClip(repository, sourceEntry, outputFile, result, this@QuabezoFileServiceImpl, callback) }
    }

    fun unboundCloudFiles(
        cursor: Long?,
        pageSize: Int,
        excludeMinutes: Boolean,
        accountType: Int?,
        accountId: String?,
        callback: Callback<QuabezoCloudMinutesFilePage>,
    ) {
        // Device ids are parsed as Long, and non-numeric or non-positive ids are dropped. For
        // example, "123" becomes 123, while "abc" and "0" are skipped.
        val deviceIds = BoundDeviceStorage.devices()
            .mapNotNull { device -> device.devId.toLongOrNull()?.takeIf { it > 0L } }
        server.loadCloudFileHistory(
            null,
            cursor,
            deviceIds,
            excludeMinutes,
            accountType,
            accountId,
            pageSize,
            UnboundCloudFilesCallback(callback),
        )
    }

    /**
     * Returns null when no repository is available. Otherwise it returns whatever the repository
     * produces from the DTO.
     */
    override fun updateCloudFile(deviceId: String, fid: Long, fileDTO: FileDTO): QuabezoFileEntry? =
        localFileRepository()?.updateCloudFile(deviceId, fid, fileDTO)

    fun updateFileGroup(
        deviceId: String,
        groupId: Long,
        groupName: String,
        parentGroupId: Long,
        keywords: List<String>,
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?,
        callback: Callback<Unit>,
    ) {
        // Goes straight to the server with no local repository update.
        server.updateCloudFileGroup(deviceId, groupId, groupName, parentGroupId, keywords, syncKnowledgeConfig, callback)
    }

    fun updatePendingSyncFids(
        deviceId: String,
        fids: List<Long>,
        partition: QuabezoFilePartition,
    ) {
        localFileRepository()?.updatePendingSyncFids(deviceId, fids, partition)
    }




    /**
     * deviceId and fid are read from identity on every access, so they can never disagree with the
     * identity they belong to.
     */
    data class FileOperationTarget(
        val identity: QuabezoFileIdentity,
        val fileId: String,
        val accountType: Int,
        val accountId: String,
    ) {
        val deviceId: String
            get() = identity.deviceId

        val fid: Long
            get() = identity.fid
    }

    data class MergeInput(
        val identity: QuabezoFileIdentity,
        val filePath: String,
        val durationMs: Long,
        val encrypted: Boolean,
    )

    /**
     * The ERROR_ strings are the codes passed to callbacks and listeners, such as
     * ERROR_EXPORT_RUNNING from beginExport and ERROR_UPLOAD_SERVICE from
     * continueAfterFileCreated.
     */
    companion object {
        fun deliverClipSource(
            callback: Callback<QuabezoClipSource>,
            request: QuabezoClipRequest,
            entry: QuabezoFileEntry,
        ) {
            // The stored path must be non-blank and name an existing regular file. The request's
            // fileName is used unless it is blank, and isEncrypt counts as true only when it equals 1.
            if (entry.filePath.isNotBlank() && File(entry.filePath).isFile) {
                val fileName = request.fileName
                callback.onSuccess(
                    QuabezoClipSource(
                        request.deviceId,
                        request.fid,
                        if (fileName.isBlank()) entry.fileName else fileName,
                        entry.filePath,
                        entry.durationMs,
                        entry.isEncrypt == 1,
                        request.isSmartClipped,
                    ),
                )
                return
            }
            callback.onException(ERROR_INVALID_FILE_OPERATION, "clip source is unavailable")
        }

        const val TAG = "QuabezoFileService"

        const val ERROR_MINUTES_RESPONSE = "quabezo_minutes_invalid_response"
        const val ERROR_UPLOAD_SERVICE = "quabezo_upload_service_missing"
        const val ERROR_EMPTY_SERVER_RESULT = "quabezo_empty_server_result"
        const val ERROR_MERGE_FAILED = "quabezo_file_merge_failed"
        const val ERROR_MERGE_RUNNING = "quabezo_file_merge_running"
        const val ERROR_EXPORT_FAILED = "quabezo_file_export_failed"
        const val ERROR_EXPORT_RUNNING = "quabezo_file_export_running"
        const val ERROR_CLIP_FAILED = "quabezo_file_clip_failed"
        const val ERROR_CLIP_RUNNING = "quabezo_file_clip_running"
        const val ERROR_MERGE_SECRET_MISSING = "quabezo_file_merge_secret_missing"
        const val ERROR_LOCAL_STORE_UNAVAILABLE = "quabezo_local_store_unavailable"
        const val ERROR_CLOUD_FILE_NOT_READY = "quabezo_cloud_file_not_ready"
        const val ERROR_CLOUD_FILE_DOWNLOAD = "quabezo_cloud_file_download_failed"

        const val ATTRIBUTE_INCOGNITO_STATUS = "incognitoStatus"
        const val ATTRIBUTE_FID = "fid"

        const val DEFAULT_ACCOUNT_TYPE = 0
        const val DEFAULT_CLOUD_DOWNLOAD_FORMAT = "ogg"
        const val CLOUD_FILE_DOWNLOAD_READY = 2
        const val CLOUD_DOWNLOAD_TIMEOUT_MS = 10_000
        const val CLOUD_DOWNLOAD_BUFFER_SIZE = 4096
        const val CLIP_WAVEFORM_SAMPLE_COUNT = 240
        const val CLIP_WAVEFORM_BUFFER_SIZE = 16 * 1024
        const val MINIMUM_MERGE_FILE_COUNT = 2
        const val MINIMUM_CLIP_DURATION_MS = 3_000L
        const val MILLISECONDS_PER_SECOND = 1_000L
        const val ERROR_INVALID_FILE_OPERATION = "quabezo_invalid_file_operation"
        const val ERROR_CREATE_FILE_RUNNING = "quabezo_create_file_already_running"
        const val ERROR_UPLOAD_RUNNING = "quabezo_upload_already_running"
        const val EXPORT_TYPE_WAV = "wav"
        const val EXPORT_TYPE_MP3 = "mp3"

        @JvmStatic
        fun uploadLocalFile(
            service: QuabezoFileServiceImpl,
            request: QuabezoUploadRequest,
            callback: Callback<QuabezoManagedMinutesFile>,
        ) {
            val repository = service.localFileRepository()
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
                        ERROR_UPLOAD_RUNNING,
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
                    state = if (this@toCloudMinutesFile.inRecycleBin) QuabezoCloudMinutesFile.STATE_RECYCLE else QuabezoCloudMinutesFile.STATE_NORMAL
                    accountType = this@toCloudMinutesFile.accountType.takeIf { it >= 0 }
                    accountId = this@toCloudMinutesFile.accountId
                    source = this@toCloudMinutesFile.dtoSource().takeIf { it >= 0 }
                    createTime = this@toCloudMinutesFile.createTime.takeIf { it > 0L }?.times(MILLISECONDS_PER_SECOND)
                    duration = this@toCloudMinutesFile.durationMs.takeIf { it > 0L }
                    fileSize = this@toCloudMinutesFile.fileSize.takeIf { it > 0L }
                    md5 = this@toCloudMinutesFile.md5
                    attributes = buildMap {
                        put(ATTRIBUTE_FID, this@toCloudMinutesFile.fid.toString())
                        this@toCloudMinutesFile.isIncognito.takeIf { it >= 0 }
                            ?.let { put(ATTRIBUTE_INCOGNITO_STATUS, it.toString()) }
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
            callback: Callback<Unit>,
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
                mainHandler.post { service.failSyncCancellationSave(callback) }
                return
            }
            mainHandler.post {
                service.cancelSessionSync(file, accountId, mainHandler, callback)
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
                    listener.onError(ERROR_CLIP_FAILED, code.name)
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
                service.reportExportProgress(listener, progress, detail)
            }
            val result = outputFile[0]
            // The native result is an integer, so it is compared against the SUCCESS enum's value.
            // Failure hands the numeric code as text to exportFailed.
            if (code == QuabezoAudioTools.ExportErrorCode.SUCCESS.value && !result.isNullOrBlank() && File(result).isFile) {
                service.exportRunning.set(false)
                listener.onSuccess(result)
            } else {
                service.exportFailed(ERROR_EXPORT_FAILED, code.toString(), listener)
            }
        }

        @JvmStatic
        fun runWithLocalFileAccount(
            account: AccountService,
            accountId: String,
            callback: Callback<Any?>,
            block: QuabezoLocalFileRepository.(Callback<Any?>) -> Unit,
            context: Context,
        ) {
            // Work runs only if the user is logged in and the current account is still accountId,
            // otherwise the result is 2002. SQLiteException becomes 1017, and any other exception
            // propagates to the caller.
            if (!account.isLogin() || account.currentAccountId() != accountId) {
                callback.onException(QuabezoErrors.ERROR_NOT_LOGGED_IN, "local file account has changed")
            } else {
                try {
                    // The block runs with a fresh repository for that account as its receiver and
                    // is given the same callback, so it reports its own result.
                    QuabezoLocalFileRepository(context, accountId).block(callback)
                } catch (_: SQLiteException) {
                    callback.onException(QuabezoErrors.ERROR_LOCAL_FILE_IO, "local file database operation failed")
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
                    listener.onError(ERROR_CLIP_FAILED, code.name)
                }
            }
        }

        /**
         * Used as the log tag by the logging calls in this class.
         */
    }
}
