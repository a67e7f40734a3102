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

import com.obtaren.qwnote.quabezo.CloudFileChangeEvent
import com.obtaren.qwnote.quabezo.CloudFileObserver
import com.obtaren.qwnote.quabezo.CloudFileTranscriptionState
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileObserver
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskState
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.melvador.QuabezoMelvaDorFileStore
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Most steps report back through Callback objects instead of return values. A maintainer should
 * follow each onSuccess and onException branch to see which task state and local record are
 * written before the caller is told.
 */
internal class QuabezoFileServiceImpl : QuabezoFileService {
    @Volatile
    private var minutesUploadService: MinutesUploadService? = null

    private lateinit var server: QuabezoServer

    /**
     * Called anew on each generate-minutes sync. A null session, a session whose protocol is not
     * connected, or a session bound to a different device fails the request before any device
     * call.
     */
    private lateinit var sessionProvider: () -> QuabezoSessionImpl?

    private lateinit var activeKeys: ConcurrentHashMap.KeySetView<String, Boolean>

    private lateinit var activeIdentities: ConcurrentHashMap.KeySetView<QuabezoFileIdentity, Boolean>

    private lateinit var cloudFileObservers: CopyOnWriteArraySet<CloudFileObserver>

    /**
     * Gets uploadStarted for a file's identity only after the local entry is marked as started and
     * refreshed, just before the upload service runs.
     */
    private lateinit var fileUploadState: FileUploadObservableState

    private lateinit var fileObservers: CopyOnWriteArraySet<QuabezoFileObserver>

    /**
     * Holds the per-file generate-minutes task state. This class advances it with update, ends it
     * with finish, and also passes it hardware file info.
     */
    private lateinit var generateMinutesState: GenerateMinutesObservableState

    private lateinit var observerIdentities: ConcurrentHashMap<QuabezoFileObserver, FileIdentityHolder>

    private lateinit var mergeRunning: AtomicBoolean

    /**
     * Claimed with compareAndSet in beginExport, so only one export can hold it at a time.
     */
    private lateinit var exportRunning: AtomicBoolean

    private lateinit var clipRunning: AtomicBoolean

    private lateinit var uploadQueue: QuabezoFileUploadQueue

    private lateinit var executor: ExecutorService

    private class FileIdentityHolder(val identity: QuabezoFileIdentity)

    /**
     * Returns true only to the caller that flips exportRunning from false to true. Any other
     * caller has onError sent to its listener and gets false, so that caller must not go on to
     * export.
     */
    private fun beginExport(listener: QuabezoFileExportListener): Boolean {
        if (exportRunning.compareAndSet(false, true)) {
            return true
        }
        listener.onError(ERROR_EXPORT_RUNNING, "file export is already running")
        return false
    }

    private fun continueAfterFileCreated(
        entry: QuabezoFileEntry,
        storage: QuabezoFileUploadStorage,
        callback: Callback<QuabezoManagedMinutesFile>
    ) {
        // A file that already has a cloud dentry needs no further upload.
        if (entry.dentryUuid.isNotBlank()) {
            callback.onSuccess(toManagedMinutesFile(entry))
            return
        }
        val identity = QuabezoFileIdentity(entry.deviceId, entry.fid)
        val uploadService = minutesUploadService
        // With no upload service, the entry is marked as a failed upload and refreshed before the
        // caller hears of the failure.
        if (uploadService == null) {
            localFileRepository()?.markUploadFailed(entry.deviceId, entry.fid)
            refreshFileEntry(entry.fid, entry.deviceId, entry.fileId)
            callback.onException(ERROR_UPLOAD_SERVICE, "MinutesUploadService is not configured")
            return
        }
        // The local record is marked as started and refreshed, and the upload state is told,
        // before the upload begins. A failure reported later then overrides the started mark with
        // a failed one.
        localFileRepository()?.markUploadStarted(entry.deviceId, entry.fid)
        refreshFileEntry(entry.fid, entry.deviceId, entry.fileId)
        fileUploadState.uploadStarted(identity)
        QuabezoFileUploadService(server, uploadService).upload(
            QuabezoFileUploadRequest(entry, storage),
            object : Callback<QuabezoFileEntry> {
                override fun onSuccess(result: QuabezoFileEntry) {
                    callback.onSuccess(toManagedMinutesFile(result))
                }

                // Only the failure branch writes to the local repository. On success, the entry
                // that the upload returns is converted as it stands.
                override fun onException(code: String, message: String) {
                    localFileRepository()?.markUploadFailed(entry.deviceId, entry.fid)
                    callback.onException(code, message)
                }
            }
        )
    }

    /**
     * isEncrypt is compared with 1, so 0 or any other value exports unencrypted.
     */
    private fun executeExport(entry: QuabezoFileEntry, exportType: String, listener: QuabezoFileExportListener) {
        exportFile(entry.filePath, entry.deviceId, entry.durationMs, entry.isEncrypt == 1, exportType, listener)
    }

    /**
     * The single failure exit for minutes generation. It records FAILED with the code and message
     * under the request's device id and fid, then passes the same code and message to the caller.
     */
    private fun finishGenerateMinutes(
        request: QuabezoGenerateMinutesRequest,
        code: String,
        message: String,
        callback: Callback<String>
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
    private fun handleFileEvent(event: FileEventDTO) {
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
        localFileRepository()?.let { syncCloudFiles(it, files, null) }
        if (isCloudFileCreatedEvent(event.subType, files)) {
            val identities = ArrayList<QuabezoFileIdentity>()
            for (file in files) {
                val identity = file.toFileIdentity()
                if (identity != null) {
                    identities.add(identity)
                }
            }
            notifyCloudFileChanged(CloudFileChangeEvent.Created(identities))
        }
    }

    /**
     * Only the fileStatus values noCommerceAbility and noStorage pass on to the task state. Any
     * other status, including null, returns at once.
     */
    private fun handleHardwareFileInfo(taskUuid: String, model: HardwareFileInfoModel) {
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
    private fun notifyMinutesGenerationAccepted(deviceId: String, fid: Long, fileId: String, minutesId: String) {
        refreshFileEntry(fid, deviceId, fileId)
        notifyCloudFileChanged(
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
    private fun startUpload(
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
            callback.onSuccess(toManagedMinutesFile(entry))
            return
        }
        // A finished state with a numeric minutes id but no minutes url is a legacy placeholder; reset it.
        val uploadEntry = if (entry.minutesStatus == 2 && entry.mobileMinutesUrl.isBlank() &&
            entry.minutesId.toLongOrNull() != null
        ) {
            // The stored minutes result is cleared first, and then a copy with the minutes fields
            // emptied goes on. For example, minutesStatus 2 with a blank url and minutesId "123"
            // becomes minutesId "" and status 0. A minutesId of "m-1" fails toLongOrNull, so that
            // entry is left as it is.
            localFileRepository()?.clearMinutesResult(entry.deviceId, entry.fid)
            QuabezoTraceUtils.i(TAG, "[restoreLegacyPlaceholder] deviceId=${entry.deviceId} fid=${entry.fid}")
            entry.copy(minutesId = "", mobileMinutesUrl = "", minutesStatus = 0)
        } else {
            entry
        }
        // This check reads the entry after any reset. A cleared placeholder is therefore judged
        // only on its other fields.
        if (hasCloudAudioForGeneration(uploadEntry)) {
            callback.onSuccess(toManagedMinutesFile(uploadEntry))
        } else {
            // The second argument is true only for CLOUD_STORAGE; TEMPORARY_FOR_MINUTES passes
            // false.
            createFile(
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
    private fun submitGenerateMinutes(request: QuabezoGenerateMinutesRequest, callback: Callback<String>) {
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
        // On success, the server's result serves as the minutes id: acceptance is announced and
        // the caller gets that id. A failure goes through finishGenerateMinutes.
        val submitCallback = object : Callback<String> {
            override fun onSuccess(result: String) {
                notifyMinutesGenerationAccepted(request.deviceId, request.fid, request.fileId, result)
                callback.onSuccess(result)
            }

            override fun onException(code: String, message: String) {
                finishGenerateMinutes(request, code, message, callback)
            }
        }
        server.createGenerateMinutesTask(request, object : Callback<String> {
            override fun onSuccess(result: String) {
                submitCallback.onSuccess(result)
            }

            override fun onException(code: String, message: String) {
                submitCallback.onException(code, message)
            }
        })
    }

    /**
     * Syncs one device file through the session and, on the first reported success, moves on to
     * the upload step. A first reported failure ends the task through finishGenerateMinutes.
     */
    private fun syncDeviceFileForGenerateMinutes(
        session: QuabezoSessionImpl,
        file: QuabezoDeviceFile,
        request: QuabezoGenerateMinutesRequest,
        saveToCloud: Boolean,
        callback: Callback<String>
    ) {
        // Guards against the sync reporting its result more than once.
        val completed = AtomicBoolean(false)
        session.syncFileForGenerateMinutes(file, object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                if (completed.compareAndSet(false, true)) {
                    uploadForGenerateMinutes(request, saveToCloud, callback)
                }
            }

            override fun onException(code: String, message: String) {
                if (completed.compareAndSet(false, true)) {
                    finishGenerateMinutes(request, code, message, callback)
                }
            }
        })
    }

    /**
     * The first step of generation. The range from fid to fid holds only the requested fid, and
     * the first file in the result is used. An empty list ends the task with
     * ERROR_INVALID_FILE_OPERATION and "device file not found".
     */
    private fun syncForGenerateMinutes(
        request: QuabezoGenerateMinutesRequest,
        saveToCloud: Boolean,
        callback: Callback<String>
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
    private fun updateIncognitoCleanupStatus(
        repository: QuabezoLocalFileRepository,
        entry: QuabezoFileEntry,
        key: String
    ) {
        if (entry.fileId.isBlank()) {
            repository.markIncognitoAudioDeleted(entry.deviceId, entry.fid)
            activeKeys.remove(key)
            return
        }
        server.updateCloudFile(entry.copy(incognitoStatus = 2), object : Callback<FileDTO> {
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
     * uploadFile succeeds, its managed-file result is ignored and submitGenerateMinutes runs with
     * the original request. That is why the request's fileId must already be set.
     */
    private fun uploadForGenerateMinutes(
        request: QuabezoGenerateMinutesRequest,
        saveToCloud: Boolean,
        callback: Callback<String>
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
        uploadFile(uploadRequest, object : Callback<QuabezoManagedMinutesFile> {
            override fun onSuccess(result: QuabezoManagedMinutesFile) {
                submitGenerateMinutes(request, callback)
            }

            override fun onException(code: String, message: String) {
                finishGenerateMinutes(request, code, message, callback)
            }
        })
    }

    /**
     * The ERROR_ strings are the codes passed to callbacks and listeners, such as
     * ERROR_EXPORT_RUNNING from beginExport and ERROR_UPLOAD_SERVICE from
     * continueAfterFileCreated.
     */
    private companion object {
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
    }
}
