/*
 * Coordinates recorder files across three places: a per-account local repository, cloud files and
 * groups on the server, and native audio merge and export through QuabezoAudioTools. Repository
 * work and merge preparation run on the single-thread executor, so they run one at a time in
 * submission order. withLocalFileAccount and cancelSync post their results back to the main
 * looper. The flags mergeRunning, exportRunning and clipRunning each allow only one native job of
 * that kind at a time, and deleteLocalAudioFile checks them before removing audio. A merge goes
 * from mergeDeviceFiles through prepareMergeFiles, which calls itself once per file, to
 * mergePreparedFiles; every failure passes through mergeFailed, which clears the flag.
 */
package com.obtaren.qwnote.quabezo.file

import android.os.Handler
import android.os.Looper
import com.android.dingersdk.nativeInterface.AudioFileParam
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.CloudFileObserver
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileGroup
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.quabezo.QuabezoFileExportSizes
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileMergeListener
import com.obtaren.qwnote.quabezo.QuabezoFileOperation
import com.obtaren.qwnote.quabezo.QuabezoFileSubmissionListener
import com.obtaren.qwnote.quabezo.QuabezoFileSyncTaskState
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskStateListener
import com.obtaren.qwnote.quabezo.QuabezoKnowledgeSyncConfig
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.FileUploadObserver
import quabezo.internal.QuabezoLogger
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair

/**
 * sessionProvider is called again at each use and can return null, so every caller checks for a
 * missing session before it touches the device.
 */
internal class QuabezoFileServiceImpl(
    private val server: QuabezoServer,
    private val createLocalFileRepository: () -> QuabezoLocalFileRepository?,
    private val sessionProvider: () -> QuabezoSessionImpl?
) : QuabezoFileService {
    companion object {
        private val TAG = QuabezoFileServiceImpl::class.java.simpleName
    }

    /**
     * A copy-on-write set, so observers can be added while another thread iterates it, and the
     * iteration sees a stable snapshot.
     */
    private val cloudFileObservers = CopyOnWriteArraySet<CloudFileObserver>()
    private val fileUploadState = FileUploadObservableState(TAG)
    private val generateMinutesState = GenerateMinutesObservableState()
    /**
     * mergeDeviceFiles sets this with compareAndSet. It goes back to false only through
     * mergeFailed or a successful cancelMergeFiles.
     */
    private val mergeRunning = AtomicBoolean(false)
    /**
     * exportFailed and a successful cancelExportFile clear this flag.
     */
    private val exportRunning = AtomicBoolean(false)
    /**
     * Only read in the code here: by cancelSmartClip and by the in-use check in
     * deleteLocalAudioFile.
     */
    private val clipRunning = AtomicBoolean(false)
    /**
     * Holds "deviceId:fid" keys for incognito cleanups that are in flight, so the same file is
     * never cleaned up twice at the same time.
     */
    private val activeKeys = ConcurrentHashMap.newKeySet<String>()
    private val incognitoCleanupExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "QuabezoIncognitoCleanup").apply { isDaemon = true }
    }
    /**
     * A single daemon thread. Repository jobs, merge preparation and audio export run strictly one
     * after another, and this thread never keeps the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "QuabezoFileWorker").apply { isDaemon = true }
    }
    /**
     * Uploads get their own thread, so a long upload does not hold up file operations queued on
     * executor.
     */
    private val uploadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "QuabezoFileUploadWorker").apply { isDaemon = true }
    }
    /**
     * The queue hands each request, with its callback, to uploadLocalFile on uploadExecutor.
     */
    private val uploadQueue = QuabezoFileUploadQueue(uploadExecutor) { request, callback ->
        uploadLocalFile(request, callback)
    }
    /**
     * Written by configureMinutesUpload from any thread. It is volatile so readers on the worker
     * threads see the latest service.
     */
    @Volatile
    private var minutesUploadService: MinutesUploadService? = null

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
        if (!requiresIncognitoCleanup(entry)) {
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
            object : Callback<Unit> {
                override fun onSuccess(t: Unit) {
                    updateCloudFileGroupsByAccount(
                        repository, groups, index + 1, groupId, localTargets, cloudTargets + group, lastError, callback
                    )
                }

                override fun onException(code: String, msg: String) {
                    updateCloudFileGroupsByAccount(
                        repository, groups, index + 1, groupId, localTargets, cloudTargets, code to msg, callback
                    )
                }
            }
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
                callback.onException("1017", "local file store is unavailable")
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
                        handler.post { callback.onException("2002", "login before accessing local files") }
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
        callback.onException("2002", "login before accessing local files")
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
        outputPath: String,
        listener: QuabezoFileExportListener
    ) {
        // A missing secret becomes an empty string. That only matters for encrypted files, which
        // are rejected below.
        val deviceSecret = BoundDeviceStorage.deviceSecret(deviceId) ?: ""
        if (isEncrypted && deviceSecret.isBlank()) {
            exportFailed("quabezo_file_merge_secret_missing", "encrypted file device secret is missing", listener)
            return
        }
        val param = AudioFileParam()
        param.audioFilePath = audioFilePath
        // The native tools take the duration in whole seconds
        param.duration = (durationMs / 1000L).coerceIn(0L, 2147483647L).toInt()
        param.isEncrypted = isEncrypted
        param.secretMd5 = deviceSecret
        listener.onStarted()
        executor.execute { runAudioExport(param, outputPath, listener) }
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
        prepared: MutableMap<String, MergeSource>,
        listener: QuabezoFileMergeListener
    ) {
        val repository = localFileRepository()
        if (repository == null) {
            mergeFailed("quabezo_local_store_unavailable", "local file store is unavailable", listener)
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
            mergeFailed("quabezo_invalid_file_operation", "merge file does not exist", listener)
            return
        }
        val filePath = entry.filePath
        val durationMs = entry.durationMs
        val encrypted = entry.isEncrypt == 1
        // The local path is used only if it names an existing regular file. A stale path falls
        // through to the cloud copy.
        if (filePath.isNotBlank() && File(filePath).isFile) {
            prepared[mergeKey(identity)] = MergeSource(identity, filePath, durationMs, encrypted)
            prepareMergeFiles(files, index + 1, prepared, listener)
            return
        }
        // Not available locally, fall back to the cloud copy
        val fileId = entry.fileId
        if (fileId.isBlank()) {
            mergeFailed("quabezo_invalid_file_operation", "merge file is not available locally or in cloud", listener)
            return
        }
        // The cloud copy is fetched as "ogg" with the entry's own account. The chain continues on
        // whatever thread calls onSuccess.
        downloadCloudFile(fileId, "ogg", entry.accountType, entry.accountId, object : Callback<String> {
            override fun onSuccess(t: String) {
                prepared[mergeKey(identity)] = MergeSource(identity, t, durationMs, encrypted)
                prepareMergeFiles(files, index + 1, prepared, listener)
            }

            override fun onException(code: String, msg: String) {
                mergeFailed(code, msg, listener)
            }
        })
    }

    override fun addCloudFileObserver(observer: CloudFileObserver) {
        cloudFileObservers.add(observer)
    }

    override fun addFileSubmissionListener(listener: QuabezoFileSubmissionListener) {
        generateMinutesState.addSubmissionListener(listener)
    }

    override fun addFileUploadObserver(observer: FileUploadObserver) {
        fileUploadState.addObserver(observer)
    }

    override fun addGenerateMinutesTaskStateListener(listener: QuabezoGenerateMinutesTaskStateListener) {
        generateMinutesState.addListener(listener)
    }

    /**
     * Both a missing repository and a null result from it give an empty set.
     */
    override fun autoSyncBlacklistFids(deviceId: String): Set<Long> {
        val repository = localFileRepository() ?: return emptySet()
        return repository.autoSyncBlacklistFids(deviceId) ?: emptySet()
    }

    override fun cachedRealtimeRecord(
        deviceId: String,
        file: QuabezoDeviceFile
    ): QuabezoSyncedFile? {
        // Null when there is no repository or no entry for this fid.
        val entry = localFileRepository()?.fileEntry(deviceId, file.fid) ?: return null
        return entry.cachedRealtimeRecord(file)
    }

    override fun createFileGroup(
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

    override fun deleteFileGroups(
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
    override fun deleteLocalAudioFile(file: QuabezoFileIdentity, callback: Callback<Unit>) {
        if (file.deviceId.isBlank() || file.fid <= 0L) {
            callback.onException("1015", "invalid local file identity")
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
                result.onException("1016", "local audio is in use")
                return@withLocalFileAccount
            }
            // The audio is deleted only when there is no upload state for the file and no export,
            // merge or clip is running. Any one of these gives error 1016 instead.
            if (fileUploadState.activeState(file) == null && !exportRunning.get() &&
                !mergeRunning.get() && !clipRunning.get()
            ) {
                if (!repository.deleteLocalAudio(file.deviceId, file.fid)) {
                    result.onException("1017", "cannot delete local audio")
                } else {
                    result.onSuccess(Unit)
                }
            } else {
                result.onException("1016", "local audio is in use")
            }
        }
    }

    /**
     * Lists cloud files and keeps only those whose deviceId, as a string, equals the one
     * requested. Files with a null deviceId are dropped.
     */
    override fun cloudFiles(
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
    override fun mergeDeviceFiles(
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
            mergeFailed("quabezo_invalid_file_operation", "merge requires 2 or 3 files from the same device", callback)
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
        executor.execute { uploadLocalFile(request, callback) }
    }

    override fun cancelExportFile(): Boolean {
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

    override fun cancelMergeFiles(): Boolean {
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
    override fun cancelSmartClip(): Boolean {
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
    override fun cancelSync(
        file: QuabezoFileIdentity,
        excludeFromAutoSync: Boolean,
        callback: Callback<Unit>
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        if (file.deviceId.isBlank() || file.fid <= 0) {
            mainHandler.post {
                callback.onException("1015", "invalid local file identity")
            }
            return
        }
        val context = ConnectionEnv.context()
        if (context == null) {
            mainHandler.post { callback.onException("1017", "local file store is unavailable") }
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
            repository.cancelTransfer(
                entry,
                excludeFromAutoSync,
                object : Callback<Unit> {
                    override fun onSuccess(t: Unit) {
                        // An incognito entry that is already marked deleted goes on to cleanup
                        // instead of a plain change notice.
                        if (entry.isIncognito && entry.deletedAt > 0L) {
                            cleanupIncognitoFile(repository, entry, sessionProvider())
                        } else {
                            notifyFileInfoChanged(entry.fid, entry.deviceId, entry.fileId)
                        }
                        QuabezoTraceUtils.i("QuabezoFileService", "[cancelSync] local cancelled deviceId=${file.deviceId} fid=${file.fid}")
                        mainHandler.post { callback.onSuccess(t) }
                    }

                    override fun onException(code: String, msg: String) {
                        QuabezoLogger.error("[cancelSync] failed deviceId=${file.deviceId} fid=${file.fid} code=$code msg=$msg", tag = "QuabezoFileService")
                        mainHandler.post { callback.onException(code, msg) }
                    }
                }
            )
        }
    }

    /**
     * Estimates export sizes from duration. Returns null when no format is requested. A requested
     * WAV size is reported as 0.
     */
    override fun cloudExportFileSizes(
        fileSize: Long,
        durationMs: Long,
        includeMp3: Boolean,
        includeWav: Boolean
    ): QuabezoFileExportSizes? {
        if (!includeMp3 && !includeWav) {
            return null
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
    override fun configureMinutesUpload(service: MinutesUploadService?) {
        minutesUploadService = service
        uploadQueue.clearPending()
        fileUploadState.clearPendingTasks()
    }

    /**
     * Creates a subfolder under groupId with a trimmed name, no keywords and no knowledge-sync
     * config.
     */
    override fun createFileGroupFolder(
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
    override fun deleteFileGroup(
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

}
