/*
 * Implements the file service by routing each call to one of three sources: the local file
 * repository, the cloud server, or the in-memory upload and minutes-generation state. Read methods
 * ask the repository returned by createLocalFileRepository and fall back to an empty or default
 * value when it returns null. Commands check file identities first, report any rejection through
 * the callback and return. They then call the server or move heavy work, such as cloud download
 * and waveform extraction, onto the executor. A shared flag lets only one merge run at a time, and
 * observers are kept in a shared set and identity map.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.CloudFileTranscriptionState
import com.obtaren.qwnote.quabezo.QuabezoClipSource
import com.obtaren.qwnote.quabezo.QuabezoClipWaveform
import com.obtaren.qwnote.quabezo.QuabezoCloudExportRequest
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileDownloadInfo
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileGroupList
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileTarget
import com.obtaren.qwnote.quabezo.QuabezoFileExportSizes
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileMergeListener
import com.obtaren.qwnote.quabezo.QuabezoFileObserver
import com.obtaren.qwnote.quabezo.QuabezoFileOperation
import com.obtaren.qwnote.quabezo.QuabezoFilePage
import com.obtaren.qwnote.quabezo.QuabezoFileQuery
import com.obtaren.qwnote.quabezo.QuabezoFileTranscriptionSubmitStatus
import com.obtaren.qwnote.quabezo.QuabezoFileUploadTaskSnapshot
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskSnapshot
import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.FileUploadState
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import quabezo.internal.QuabezoLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The observer set, the observer-to-identity map and the merge flag are passed in rather than
 * created here. Any other holder of the same instances sees and changes the same state.
 */
class QuabezoFileServiceImpl(
    private val server: QuabezoServer,
    private val fileUploadState: FileUploadObservableState,
    private val fileObservers: CopyOnWriteArraySet<QuabezoFileObserver>,
    private val generateMinutesState: GenerateMinutesObservableState,
    private val observerIdentities: ConcurrentHashMap<QuabezoFileObserver, FileIdentityHolder>,
    private val mergeRunning: AtomicBoolean,
    private val executor: ExecutorService,
) : QuabezoFileService {
    /**
     * Not a data class, so two holders for the same identity are never equal. Conditional removal
     * from observerIdentities therefore only drops the exact holder registered by a given
     * observeFile call.
     */
    class FileIdentityHolder(val identity: QuabezoFileIdentity)

    override fun downloadCloudFile(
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
            callback.onException("quabezo_invalid_file_operation", "fileId is empty")
            return
        }
        server.queryCloudFileDownloadInfo(fileId, format, accountType, accountId, object : Callback<QuabezoCloudMinutesFileDownloadInfo> {
            override fun onSuccess(downloadInfo: QuabezoCloudMinutesFileDownloadInfo) {
                // state 2 means the cloud file is ready for download
                when {
                    downloadInfo.state != 2 -> callback.onException("quabezo_cloud_file_not_ready", "cloud file is not ready")
                    // A ready state with a blank URL is reported under the same not-ready code as
                    // an unfinished file, so callers can treat both the same way.
                    downloadInfo.resourceUrl.isBlank() -> {
                        QuabezoLogger.warn(StringBuilder("[downloadCloudFile] ready but no resource url, fileId="), fileId, TAG)
                        callback.onException("quabezo_cloud_file_not_ready", "cloud file has no download url")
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

    override fun exportLocalFile(file: QuabezoFileIdentity, callback: Callback<String>) {
        // Uses numeric error codes, unlike the string codes elsewhere. A fid of 0 or below is
        // never a valid local file.
        if (file.deviceId.isBlank() || file.fid <= 0) {
            callback.onException("1015", "invalid local file identity")
            return
        }
        withLocalFileAccount("exportLocalFile", callback) { repository, callback ->
            val entry = repository.localFileEntry(file.deviceId, file.fid)
            // File.length() returns 0 for a path that does not exist, so a missing audio file
            // fails this check just like an empty one.
            if (entry == null || File(entry.filePath).length() <= 0L) {
                callback.onException("1014", "complete local audio does not exist")
                return@withLocalFileAccount
            }
            val exportCallback = ExportListener(callback)
            // Export work is scheduled only when beginExport returns true.
            if (beginExport(exportCallback)) {
                executeExport(entry, "mp3", exportCallback)
            }
        }
    }

    override fun extractClipWaveform(
        source: QuabezoClipSource,
        callback: Callback<QuabezoClipWaveform>,
    ) {
        executor.execute { extractWaveform(source, callback) }
    }

    override fun fileGroups(deviceId: Long?, callback: Callback<QuabezoCloudMinutesFileGroupList>) {
        server.listCloudFileGroups(deviceId, callback)
    }

    override fun fileInfo(deviceId: String, fid: Long): QuabezoManagedMinutesFile? {
        // Null means either that the store is unavailable or that no entry matches.
        return createLocalFileRepository()?.fileEntry(deviceId, fid)?.toManagedFile()
    }

    override fun fileInfoByMinutesId(minutesId: String): QuabezoManagedMinutesFile? {
        return createLocalFileRepository()?.fileEntryByMinutesId(minutesId)?.toManagedFile()
    }

    override fun filePage(query: QuabezoFileQuery): QuabezoFilePage {
        // With no store, an empty page is returned instead of null.
        return createLocalFileRepository()?.filePage(query) ?: QuabezoFilePage(emptyList(), -1, false)
    }

    override fun fileUploadTasks(): List<QuabezoFileUploadTaskSnapshot> {
        return fileUploadState.tasks()
    }

    override fun generateMinutesTasks(): List<QuabezoGenerateMinutesTaskSnapshot> {
        return generateMinutesState.tasks()
    }

    override fun getCloudFileTranscriptionState(file: QuabezoFileIdentity): CloudFileTranscriptionState {
        return resolveCloudFileTranscriptionState(
            createLocalFileRepository()?.fileEntry(file.deviceId, file.fid)?.minutesStatus,
        )
    }

    override fun getFileTranscriptionSubmitStatus(file: QuabezoFileIdentity): QuabezoFileTranscriptionSubmitStatus {
        // A file with no submission record reports NONE.
        return generateMinutesState.submissionStatus(file) ?: QuabezoFileTranscriptionSubmitStatus.NONE
    }

    override fun getFileUploadState(file: QuabezoFileIdentity): FileUploadState {
        // True only when an entry exists and its dentryUuid is non-blank. A missing entry yields
        // null, isNullOrBlank gives true, and the negation gives false.
        val hasCloudId = createLocalFileRepository()
            ?.fileEntry(file.deviceId, file.fid)
            ?.dentryUuid
            .isNullOrBlank()
            .not()
        return resolveFileUploadState(
            hasCloudId = hasCloudId,
            activeState = fileUploadState.activeState(file),
            isFailed = fileUploadState.isUploadFailed(file),
        )
    }

    override fun isFileExportable(deviceId: String, fid: Long): Boolean {
        // Applies the same identity checks as exportLocalFile, so this answer matches whether an
        // export would get past its first guard.
        if (deviceId.isBlank() || fid <= 0L) {
            return false
        }
        return createLocalFileRepository()
            ?.fileEntry(deviceId, fid)
            ?.let(::isExportableAudio)
            ?: false
    }

    override fun isGenerating(file: QuabezoFileIdentity): Boolean {
        return generateMinutesState.isGenerating(file)
    }

    override fun isGenerationFailed(file: QuabezoFileIdentity): Boolean {
        return generateMinutesState.isGenerationFailed(file)
    }

    override fun lastSyncFid(deviceId: String, partition: QuabezoFilePartition): Long {
        // With no store this returns 0.
        return createLocalFileRepository()?.lastSyncFid(deviceId, partition) ?: 0L
    }

    override fun localFids(deviceId: String): Set<Long> {
        return createLocalFileRepository()?.localFids(deviceId) ?: emptySet()
    }

    override fun localFileByTaskUuid(taskUuid: String): QuabezoLocalMinutesFile? {
        return createLocalFileRepository()?.localFileByTaskUuid(taskUuid)
    }

    override fun localFiles(deviceId: String): List<QuabezoLocalMinutesFile> {
        return createLocalFileRepository()?.localFiles(deviceId) ?: emptyList()
    }

    override fun markDeviceUnbound(deviceId: String) {
        createLocalFileRepository()?.markDeviceUnbound(deviceId)
    }

    override fun mergeFiles(files: List<QuabezoFileIdentity>, listener: QuabezoFileMergeListener) {
        // Drops invalid identities, removes duplicates by the "deviceId:fid" key and sorts by fid
        // ascending. For example, (A,5), (A,3), (A,5) becomes (A,3), (A,5).
        val orderedFiles = files
            .filter { it.deviceId.isNotBlank() && it.fid > 0 }
            .distinctBy { "${it.deviceId}:${it.fid}" }
            .sortedBy { it.fid }
        // The count is taken after duplicates are removed, so two copies of one file are rejected
        // here.
        if (orderedFiles.size < 2) {
            listener.onError("quabezo_invalid_file_operation", "at least two files are required")
            return
        }
        // compareAndSet lets only one caller take the flag, so a second request is rejected while
        // a merge is running.
        if (!mergeRunning.compareAndSet(false, true)) {
            listener.onError("quabezo_file_merge_running", "file merge is already running")
            return
        }
        // Preparation starts at index 0 with an empty insertion-ordered map, so entries follow the
        // fid order built above.
        prepareMergeFiles(orderedFiles, 0, linkedMapOf(), listener)
    }

    override fun observeFile(deviceId: String, fid: Long, observer: QuabezoFileObserver) {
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
        // For a valid identity, the observer and its holder are passed to unsubscribeObserver.
        unsubscribeObserver(observer, identityHolder)
    }

    override fun observeFiles(observer: QuabezoFileObserver) {
        fileObservers.add(observer)
    }

    override fun operateCloudFiles(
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
            callback.onException("quabezo_invalid_file_operation", "file list is empty")
            return
        }
        // The repository is required even though the cloud ids come from the caller, because
        // dispatchFileOperation takes it as an argument.
        val repository = createLocalFileRepository()
        if (repository == null) {
            callback.onException("quabezo_local_store_unavailable", "local file store is unavailable")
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

    override fun operateFiles(
        operation: QuabezoFileOperation,
        files: List<QuabezoFileIdentity>,
        groupId: Long,
        callback: Callback<List<QuabezoFileIdentity>>,
    ) {
        val identities = files.filter { it.deviceId.isNotBlank() && it.fid > 0 }.distinctBy { "${it.deviceId}:${it.fid}" }
        if (identities.isEmpty()) {
            callback.onException("quabezo_invalid_file_operation", "file list is empty")
            return
        }
        val repository = createLocalFileRepository()
        if (repository == null) {
            callback.onException("quabezo_local_store_unavailable", "local file store is unavailable")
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
            callback.onException("quabezo_invalid_file_operation", "file does not exist")
            return
        }
        dispatchFileOperation(operation, targets, repository, groupId, callback)
    }

    override fun pendingSyncFids(deviceId: String, partition: QuabezoFilePartition): List<Long> {
        // With no store this returns an empty list.
        return createLocalFileRepository()?.pendingSyncFids(deviceId, partition) ?: emptyList()
    }

    override fun queryCloudExportFileSizes(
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
            format = "ogg",
            accountType = request.accountType.takeIf { it >= 0 },
            accountId = request.accountId,
            callback = ExportSizesCallback(callback, mp3Size, request),
        )
    }

    override fun queryCloudFileInfo(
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
            callback.onException("quabezo_invalid_file_operation", "cloud file identity is invalid")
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

    companion object {
        /**
         * Used as the log tag by the logging calls in this class.
         */
        private const val TAG = "QuabezoFileService"
    }

}
