/*
 * Connects callers to a local file repository and a remote server for recorded minutes files.
 * Nearly every method first asks createLocalFileRepository for a repository and, when it gets
 * null, does nothing, returns null, false or an empty list, or reports an error code. Cloud
 * requests take their fileId and account fields from the file's local entry, so a file must be
 * stored locally with a non-blank fileId before its cloud info, config or minutes can be queried.
 * Heavier queries and clip finalisation run on the shared executor, so their callbacks fire on
 * executor threads. The observer sets and the observer-to-identity map are shared with the owner
 * of this service.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.BoundDevice
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.CloudFileObserver
import com.obtaren.qwnote.quabezo.QuabezoClipResult
import com.obtaren.qwnote.quabezo.QuabezoClipSource
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFilePage
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileObserver
import com.obtaren.qwnote.quabezo.QuabezoFileSubmissionListener
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesConfig
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesConfigRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskStateListener
import com.obtaren.qwnote.quabezo.QuabezoKnowledgeSyncConfig
import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoMinutesAudioPath
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.FileUploadObserver
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService

/**
 * All collaborators are injected. The observer sets and identity map are concurrent collections,
 * so observers can be registered or removed on any thread while others iterate them to notify.
 */
internal class QuabezoFileServiceImpl(
    private val server: QuabezoServer,
    private val activeKeys: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val cloudFileObservers: CopyOnWriteArraySet<CloudFileObserver>,
    private val fileUploadState: FileUploadObservableState,
    private val fileObservers: CopyOnWriteArraySet<QuabezoFileObserver>,
    private val generateMinutesState: GenerateMinutesObservableState,
    private val observerIdentities: ConcurrentHashMap<QuabezoFileObserver, FileIdentityHolder>,
    private val executor: ExecutorService,
) : QuabezoFileService {
    private companion object {
        private const val TAG = "QuabezoFileService"
    }

    /**
     * Does nothing when no repository is available, so bound-device changes made at that moment
     * are not recorded.
     */
    override fun applyBoundDevices(devices: List<BoundDevice>) {
        createLocalFileRepository()?.markBluetoothSyncPending(devices)
    }

    /**
     * An unavailable repository yields false, so callers treat a missing store the same as a
     * refused task.
     */
    override fun canAddFileTask(fid: Long, deviceId: String, partition: QuabezoFilePartition): Boolean =
        createLocalFileRepository()?.canAddTask(fid, deviceId, partition) ?: false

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
        val repository = createLocalFileRepository() ?: return null
        QuabezoTraceUtils.i(
            tag = TAG,
            message = "[fileSync] saveSyncedFile fid=${record.fid} audioPath=${record.audioPath}",
        )
        // The record goes to the repository before the size check, so an empty file is still
        // saved. Only the notification and the return value are suppressed.
        val entry = repository.saveSyncedFile(deviceId, record, isRealtimeStream, hasSynced)
        // For example, an entry with fileSize 0 returns null here and no saved notification is
        // sent.
        if (entry.fileSize <= 0L) {
            QuabezoTraceUtils.i(
                tag = TAG,
                message = "[saveSyncedFile] skip empty file fid=${entry.fid} path=${entry.filePath}",
            )
            return null
        }
        val entryDeviceId = entry.deviceId
        // The notification uses the stored entry's deviceId and fileId rather than the method
        // arguments, so observers see what the repository actually kept.
        notifyFileSaved(entry.fid, entryDeviceId, entry.fileId)
        return entry
    }

    /**
     * The pending fids are the fids of the repository's active files for that device and
     * partition. When no repository exists the result is an empty list.
     */
    override fun getPendingSyncFids(deviceId: String, partition: QuabezoFilePartition): List<Long> =
        createLocalFileRepository()?.activeFiles(deviceId, partition)?.map { it.fid } ?: emptyList()

    fun getGenerateTaskList(
        cursor: Long?,
        size: Int,
        isIncognito: Boolean,
        callback: Callback<QuabezoGenerateTaskPage>,
    ) {
        // The paging parameters are packed into a query object, and withLocalFileAccount runs it
        // against the current local account and reports through the callback.
        withLocalFileAccount(
            apiName = "getGenerateTaskList",
            callback = callback,
            block = LocalGenerateTaskPageQuery(
                cursor = cursor,
                size = size,
                isIncognito = isIncognito,
            ),
        )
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
            callback.onException("quabezo_invalid_file_operation", "file does not exist")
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
            callback.onException("quabezo_invalid_file_operation", "file identity is invalid")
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
        val repository = createLocalFileRepository()
        if (repository == null) {
            callback.onException("quabezo_local_store_unavailable", "local file store is unavailable")
            return
        }
        val localEntry = repository.fileEntry(first.deviceId, first.fid)
        // An entry without a cloud fileId cannot be queried remotely, so this case counts as
        // success rather than an error.
        if (localEntry == null || localEntry.fileId.isBlank()) {
            QuabezoTraceUtils.i(
                tag = TAG,
                message = "[queryFileListRemote] no queryable file deviceId=${first.deviceId} fid=${first.fid}",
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
                        preferredIdentity = first,
                    )
                    QuabezoTraceUtils.i(
                        tag = TAG,
                        message = "[queryFileListRemote] deviceId=${first.deviceId} fid=${first.fid} " +
                            "minutesStatus=${result.minutes?.state}",
                    )
                    callback.onSuccess(Unit)
                }

                override fun onException(errcode: String, errmsg: String) {
                    QuabezoTraceUtils.e(
                        tag = TAG,
                        message = "[queryFileListRemote] failed deviceId=${first.deviceId} fid=${first.fid} " +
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
                "quabezo_invalid_file_operation",
                "generate minutes file identity is invalid",
            )
            return
        }
        val entry = createLocalFileRepository()?.fileEntry(deviceId, fid)
        if (entry == null || entry.fileId.isBlank()) {
            callback.onException("quabezo_invalid_file_operation", "generate minutes fileId is empty")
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
        executor.execute { queryFileEntry(this@QuabezoFileServiceImpl, callback, file) }
    }

    fun queryLocalFiles(
        deviceId: String?,
        callback: Callback<List<QuabezoLocalMinutesFile>>,
    ) {
        // A null deviceId is passed through to the query unchanged, while an empty or
        // whitespace-only string is rejected with code 1015.
        if (deviceId != null && deviceId.isBlank()) {
            callback.onException("1015", "deviceId must not be blank")
            return
        }
        withLocalFileAccount(
            apiName = "queryLocalFiles",
            callback = callback,
            block = SyncedLocalFilesQuery(
                deviceId = deviceId,
            ),
        )
    }

    override fun queryNotCreatedFileEntries(callback: Callback<List<QuabezoFileEntry>>) {
        // Runs on the executor, so the callback is not invoked on the caller's thread.
        executor.execute { queryNotCreatedFiles(this@QuabezoFileServiceImpl, callback) }
    }

    override fun queryNotGeneratedEntries(
        requestGenerated: Boolean,
        deviceId: String?,
        callback: Callback<List<QuabezoFileEntry>>,
    ) {
        executor.execute {
            queryNotGeneratedEntries2(this@QuabezoFileServiceImpl, callback, requestGenerated, deviceId)
        }
    }

    override fun queryNotUploadedEntries(
        cloudStorageRequired: Boolean,
        deviceId: String?,
        callback: Callback<List<QuabezoFileEntry>>,
    ) {
        executor.execute {
            queryNotUploadedEntries2(this@QuabezoFileServiceImpl, callback, cloudStorageRequired, deviceId)
        }
    }

    /**
     * Returns null when there is no repository, no entry for the minutes id, or the entry has a
     * blank file path. Both path fields carry the same filePath.
     */
    fun queryPathByMinutesId(minutesId: String): QuabezoMinutesAudioPath? {
        val entry = createLocalFileRepository()?.let { repository ->
            repository.fileEntryByMinutesId(minutesId)?.takeIf { it.filePath.isNotBlank() }
        } ?: return null
        return QuabezoMinutesAudioPath(
            minutesId = entry.minutesId,
            firstPath = entry.filePath,
            secondPath = entry.filePath,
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
        createLocalFileRepository()?.removePendingSyncFid(deviceId, fid, partition)
    }

    fun retryIncognitoCleanup(session: QuabezoSession) {
        // The cleanup is queued on the executor, so this returns before any incognito entries are
        // removed.
        executor.execute { cleanupPendingIncognitoEntries(this@QuabezoFileServiceImpl, session) }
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
        val repository = createLocalFileRepository()
        if (repository == null) {
            callback.onException("quabezo_local_store_unavailable", "clip source metadata is unavailable")
            return
        }
        val sourceEntry = repository.fileEntry(source.deviceId, source.fid)
        if (sourceEntry == null) {
            callback.onException("quabezo_invalid_file_operation", "clip source does not exist")
            return
        }
        val outputFile = File(result.outputPath)
        // Both a missing path and a zero-length file fail here. For example, an output file with
        // length 0 gives quabezo_file_clip_failed.
        if (!outputFile.isFile || outputFile.length() <= 0L) {
            callback.onException("quabezo_file_clip_failed", "clip result is empty")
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
            object : CloudFileHistoryCallback<FileHistoryDTO, MinutesFileCardList> {
                override suspend fun onSuccess(result: FileHistoryDTO?, minutesCardList: MinutesFileCardList) {
                    val files = result ?: return
                    // Only cards with a blank fid or a blank deviceId are kept, meaning cards not
                    // tied to a device file. A card with fid "12" and deviceId "d1" is filtered
                    // out.
                    val minutesFiles = minutesCardList.filesList
                        ?.filter { card -> card.fid.isNullOrBlank() || card.deviceId.isNullOrBlank() }
                        ?.map { card -> card.toCloudMinutesFile() }
                        ?: emptyList()
                    val summaryStatus = minutesCardList.minutesSummaryStatus()
                    val summaryStatuses = minutesCardList.summaryStatuses
                    // The page spans every bound device, so deviceId is null. An absent hasMore is
                    // treated as false, which ends paging.
                    callback.onSuccess(
                        QuabezoCloudMinutesFilePage(
                            files = minutesFiles,
                            deviceId = null,
                            nextCursor = files.cursor,
                            hasMore = files.hasMore ?: false,
                            minutesSummaryStatus = summaryStatus,
                            minutesSummaryStatus2 = summaryStatuses,
                        ),
                    )
                }

                override fun onException(errcode: String, errmsg: String) {
                    callback.onException(errcode, errmsg)
                }
            },
        )
    }

    /**
     * Returns null when no repository is available. Otherwise it returns whatever the repository
     * produces from the DTO.
     */
    override fun updateCloudFile(deviceId: String, fid: Long, fileDTO: FileDTO): QuabezoFileEntry? =
        createLocalFileRepository()?.updateCloudFile(deviceId, fid, fileDTO)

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
        createLocalFileRepository()?.updatePendingSyncFids(deviceId, fids, partition)
    }

    /**
     * Delegates entirely to submitUpload with the same request and callback.
     */
    override fun uploadFile(
        request: QuabezoUploadRequest,
        callback: Callback<QuabezoManagedMinutesFile>,
    ) {
        submitUpload(request, callback)
    }

    /**
     * Captures the paging arguments so that withLocalFileAccount can run the query once it has an
     * account. load reads only that account's repository.
     */
    private data class LocalGenerateTaskPageQuery(
        val cursor: Long?,
        val size: Int,
        val isIncognito: Boolean,
    ) : QuabezoAccountQuery<QuabezoLocalFileAccount, QuabezoGenerateTaskPage> {
        override fun load(account: QuabezoLocalFileAccount): QuabezoGenerateTaskPage =
            account.repository.queryLocalGenerateTaskPage(
                cursor = cursor,
                pageSize = size,
                isIncognito = isIncognito,
            )
    }

    /**
     * A null deviceId is forwarded to queryInitedLocalFiles as is.
     */
    private data class SyncedLocalFilesQuery(
        private val deviceId: String?,
    ) : QuabezoAccountQuery<QuabezoLocalFileAccount, List<QuabezoLocalMinutesFile>> {
        override fun load(account: QuabezoLocalFileAccount): List<QuabezoLocalMinutesFile> =
            account.repository.queryInitedLocalFiles(deviceId)
    }

    /**
     * deviceId and fid are read from identity on every access, so they can never disagree with the
     * identity they belong to.
     */
    private data class FileOperationTarget(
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

    private data class MergeInput(
        val identity: QuabezoFileIdentity,
        val filePath: String,
        val durationMs: Long,
        val encrypted: Boolean,
    )

    /**
     * Wraps the identity stored as a value in observerIdentities, keyed by the observer that
     * registered for it.
     */
    class FileIdentityHolder(
        val identity: QuabezoFileIdentity,
    )
}
