/*
 * Implements the note app's file operations for bound recording devices: minutes generation, clip
 * preparation, renaming, cloud download, audio merging and change notification. Each operation
 * validates its identity, consults the local repository first and falls back to the cloud server,
 * then reports through a Callback or listener. Results always end in exactly one onSuccess or
 * onException per call path shown here. Local changes are broadcast via notifyFileInfoChanged or
 * notifyFileListChanged so observers re-read file info. The executor and server are lateinit, so
 * they must be assigned before merge, rename or sync calls run.
 */
package com.obtaren.qwnote.quabezo.file

import com.android.dingersdk.nativeInterface.AudioFileParam
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.quabezo.BoundDevice
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.CloudFileChangeEvent
import com.obtaren.qwnote.quabezo.CloudFileObserver
import com.obtaren.qwnote.quabezo.QuabezoClipRequest
import com.obtaren.qwnote.quabezo.QuabezoClipResult
import com.obtaren.qwnote.quabezo.QuabezoClipSource
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileDownloadInfo
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileMergeListener
import com.obtaren.qwnote.quabezo.QuabezoFileObserver
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoMergedFile
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.utils.QuabezoDigest
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class QuabezoFileServiceImpl : QuabezoFileService {

    /**
     * Wraps an identity so each subscription is a distinct object; notifyFileObserver compares
     * holders by reference, so a re-subscription with an equal identity still invalidates
     * deliveries for the old one.
     */
    private class FileIdentityHolder(val identity: QuabezoFileIdentity)

    /**
     * Runs the native merge in mergeFiles2 off the caller's thread; must be initialized before any
     * merge is started.
     */
    private lateinit var executor: ExecutorService
    private lateinit var server: QuabezoServer
    private val generateMinutesState = GenerateMinutesObservableState()
    private val activeKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps each observer to its current subscription holder; dispatchCloudFileChange removes
     * entries whose identity matches a changed file.
     */
    private val observerIdentities = ConcurrentHashMap<QuabezoFileObserver, FileIdentityHolder>()
    private val activeIdentities = ConcurrentHashMap.newKeySet<QuabezoFileIdentity>()
    /**
     * Copy-on-write so observers can be added or removed while dispatchCloudFileChange iterates
     * without locking.
     */
    private val cloudFileObservers = CopyOnWriteArraySet<CloudFileObserver>()
    private val mergeRunning = AtomicBoolean(false)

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
            callback.onException("quabezo_invalid_file_operation", "file identity is invalid")
            return
        }
        val identity = QuabezoFileIdentity(request.deviceId, request.fid)
        val repository = createLocalFileRepository()
        // The required mark is recorded before the running check, so a duplicate request that is
        // rejected below still leaves the file marked.
        repository?.markGenerateMinutesRequired(request.deviceId, request.fid)
        // start returns false when generation for this identity is already in progress, which
        // yields error code "1009" and no second upload query.
        if (!generateMinutesState.start(identity)) {
            callback.onException("1009", "generate minutes is already running")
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
        val repository = createLocalFileRepository() ?: run {
            callback.onException("quabezo_local_store_unavailable", "local file store is unavailable")
            return
        }
        val entry = repository.fileEntry(request.deviceId, request.fid) ?: run {
            callback.onException("quabezo_invalid_file_operation", "clip source does not exist")
            return
        }
        // A readable local file is preferred; the cloud is used only when the path is blank or no
        // longer points to a regular file.
        if (entry.filePath.isNotBlank() && File(entry.filePath).isFile) {
            resolveClipSource(callback, request, entry)
            return
        }
        if (entry.fileId.isBlank()) {
            callback.onException(
                "quabezo_invalid_file_operation",
                "clip source is unavailable locally and in cloud",
            )
            return
        }
        // Without a local file, the cloud copy is downloaded as ogg and the entry callback
        // continues clip preparation once the path is known.
        downloadCloudFile(
            entry.fileId,
            "ogg",
            entry.accountType,
            entry.accountId,
            PrepareClipSourceFromEntryCallback(repository, request, callback),
        )
    }

    fun reconcileLastSyncFids(devices: List<BoundDevice>) {
        val repository = createLocalFileRepository() ?: return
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
            callback.onException("quabezo_invalid_file_operation", "file name is empty")
            return
        }
        val repository = createLocalFileRepository()
        val entry = repository?.fileEntry(deviceId, fid)
        if (repository == null) {
            callback.onException("quabezo_local_store_unavailable", "local file store is unavailable")
            return
        }
        if (entry == null) {
            callback.onException("quabezo_invalid_file_operation", "file does not exist")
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
                            "quabezo_local_store_unavailable",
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

    private fun downloadCloudFileToLocal(
        fileId: String,
        downloadInfo: QuabezoCloudMinutesFileDownloadInfo,
        callback: Callback<String>,
    ) {
        val context = ConnectionEnv.context()
        val repository = if (context == null) {
            callback.onException("quabezo_local_store_unavailable", "local file store is unavailable")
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
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            downloadInfo.headers.forEach(connection::setRequestProperty)
            try {
                // Any status other than 200, including other 2xx codes, is treated as a failed
                // download.
                if (connection.responseCode != 200) {
                    throw IOException("http ${connection.responseCode}")
                }
                connection.inputStream.use { input ->
                    partial.outputStream().use { output -> input.copyTo(output, 4096) }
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
            callback.onException("quabezo_cloud_file_download_failed", throwable.message.orEmpty())
        }
    }

    private fun mergeFiles2(
        identities: List<QuabezoFileIdentity>,
        preparedFiles: Map<String, MergeInput>,
        repository: QuabezoLocalFileRepository,
        callback: QuabezoFileMergeListener,
    ) {
        // Inputs are looked up by merge key; any identity without a prepared entry is dropped, so
        // a size mismatch means preparation was incomplete.
        val inputs = identities.mapNotNull { preparedFiles[mergeKey(it)] }
        if (inputs.size != identities.size) {
            mergeFailed("quabezo_invalid_file_operation", "merge file preparation is incomplete", callback)
            return
        }
        if (inputs.any { !File(it.filePath).isFile }) {
            mergeFailed("quabezo_invalid_file_operation", "merge file preparation is incomplete", callback)
            return
        }
        // Encrypted inputs need their device's secret for decryption; the check runs before any
        // native parameters are built.
        val missingSecret = inputs.firstOrNull {
            it.encrypted && BoundDeviceStorage.deviceSecret(it.identity.deviceId).isNullOrBlank()
        }
        if (missingSecret != null) {
            mergeFailed(
                "quabezo_file_merge_secret_missing",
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
                duration = (inputs[index].durationMs / 1_000L)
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
                notifyMergeProgress(callback, progress, message)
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
                    mergeFailed("quabezo_file_merge_failed", "merged file is empty", callback)
                }
            } else {
                mergeFailed("quabezo_file_merge_failed", error.toString(), callback)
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
                unsubscribeObserver(observer, holder)
            }
        }
    }

    private fun notifyFileObserver(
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

    private fun finishClip(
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
            callback.onException("quabezo_file_clip_failed", throwable.message.orEmpty())
        }
    }

}
