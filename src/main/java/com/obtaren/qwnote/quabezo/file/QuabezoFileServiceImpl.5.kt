/*
 * Runs the file operations for paired recording devices: it reads locally stored file entries,
 * derives a coarse waveform from decoded audio, matches local entries with their cloud file
 * records, creates cloud files and tells observers about changes. Most work is queued on the
 * shared executor, so the callbacks for those calls run on an executor thread, not the caller's.
 * The identities in activeIdentities keep any one file to a single cloud-creation request at a
 * time. The observer set and the subscription map are read and written from several threads, so
 * both use concurrent collections. A session is fetched again from sessionProvider on each use,
 * because it may be null or may belong to another device.
 */
package com.obtaren.qwnote.quabezo.file

import android.os.Handler
import com.alibaba.qwen.minicore.usertrack.QNUserTrack
import com.android.dingersdk.nativeInterface.AudioClipParam
import com.android.dingersdk.nativeInterface.AudioFileAttr
import com.android.dingersdk.nativeInterface.AudioFrameBuffer
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.CloudFileChangeEvent
import com.obtaren.qwnote.quabezo.QuabezoClipListener
import com.obtaren.qwnote.quabezo.QuabezoClipRequest
import com.obtaren.qwnote.quabezo.QuabezoClipResult
import com.obtaren.qwnote.quabezo.QuabezoClipSource
import com.obtaren.qwnote.quabezo.QuabezoClipWaveform
import com.obtaren.qwnote.quabezo.QuabezoFileExportListener
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileMergeListener
import com.obtaren.qwnote.quabezo.QuabezoFileObserver
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

/**
 * The executor runs all background work, and sessionProvider is called at each use, so a session
 * that has been dropped or replaced shows up as null or as a different device.
 */
internal class QuabezoFileServiceImpl(
    private val server: QuabezoServer,
    private val sessionProvider: () -> QuabezoSessionImpl?,
    private val executor: ExecutorService,
) : QuabezoFileService {

    /**
     * Cleared in onClipFinished on every outcome, before the listener hears the result.
     */
    private val clipRunning = AtomicBoolean(false)

    @Volatile
    private var minutesUploadService: MinutesUploadService? = null
    /**
     * A copy-on-write set, so dispatchFileChanged loops over a snapshot: an observer added or
     * removed during a dispatch causes no error, and adding the same observer twice keeps one
     * entry.
     */
    private val fileObservers = CopyOnWriteArraySet<QuabezoFileObserver>()
    /**
     * remove(observer, subscription) drops the entry only when the stored subscription is the one
     * given.
     */
    private val observerIdentities = ConcurrentHashMap<QuabezoFileObserver, FileObserverSubscription>()
    /**
     * Holds the identities whose cloud file creation is still in flight; add returns false for an
     * identity already present.
     */
    private val activeIdentities = ConcurrentHashMap.newKeySet<QuabezoFileIdentity>()
    private val generateMinutesState = GenerateMinutesObservableState()

    /**
     * Not a data class, so equality is by reference: unsubscribing with a subscription object
     * other than the stored one removes nothing.
     */
    class FileObserverSubscription(
        val file: QuabezoFileIdentity,
    )

    /**
     * Each query here looks up the repository on the executor and reports a null repository as
     * quabezo_local_store_unavailable instead of an empty list.
     */
    override fun queryNotCreatedFileEntries(callback: Callback<List<QuabezoFileEntry>>) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException(
                    "quabezo_local_store_unavailable",
                    "local file store is unavailable",
                )
            } else {
                callback.onSuccess(repository.notCreatedFileEntries())
            }
        }
    }

    /**
     * ensurePwid and pwid go to the repository unchanged as its filter.
     */
    override fun queryNotUploadedFileEntries(
        ensurePwid: Boolean,
        pwid: String?,
        callback: Callback<List<QuabezoFileEntry>>,
    ) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException(
                    "quabezo_local_store_unavailable",
                    "local file store is unavailable",
                )
            } else {
                callback.onSuccess(repository.notUploadedEntries(ensurePwid, pwid))
            }
        }
    }

    override fun queryNotGeneratedFileEntries(
        ensurePwid: Boolean,
        pwid: String?,
        callback: Callback<List<QuabezoFileEntry>>,
    ) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException(
                    "quabezo_local_store_unavailable",
                    "local file store is unavailable",
                )
            } else {
                callback.onSuccess(repository.notGeneratedEntries(ensurePwid, pwid))
            }
        }
    }

    /**
     * A missing entry arrives as onSuccess(null), not as an exception.
     */
    override fun queryFileEntry(file: QuabezoFileIdentity, callback: Callback<QuabezoFileEntry?>) {
        executor.execute {
            val repository = localFileRepository()
            if (repository == null) {
                callback.onException("quabezo_local_store_unavailable", "local file store is unavailable")
            } else {
                callback.onSuccess(repository.fileEntry(file.deviceId, file.fid))
            }
        }
    }

    override fun extractClipWaveform(source: QuabezoClipSource, callback: Callback<QuabezoClipWaveform>) {
        executor.execute {
            val attr = AudioFileAttr()
            val localPath = source.localPath
            // A device without a stored secret opens the file with an empty string as the key.
            val secret = BoundDeviceStorage.deviceSecret(source.deviceId)
            if (!QuabezoAudioTools.openAudioFile(localPath, secret ?: "", attr)) {
                // The native reader is closed even when opening fails.
                QuabezoAudioTools.AudioFileClose()
                callback.onException("quabezo_file_clip_failed", "clip source cannot be decoded")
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
            val bytesPerBucket = (totalBytes * sampleBytes / 1000L / 240).coerceAtLeast(sampleBytes)
            // A single 16 KiB buffer is reused for every read.
            val buffer = AudioFrameBuffer(ByteArray(16384), 16384)
            val samples = ArrayList<Float>(240)
            var peak = 0
            var bytesInBucket = 0L
            // Reading stops once 240 buckets are filled or the reader returns no more frames, so
            // the rest of a long file is never decoded.
            while (samples.size < 240 && QuabezoAudioTools.readAudioFrames(buffer) > 0) {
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
            if (bytesInBucket > 0L && samples.size < 240) {
                samples.add((peak / 32767.0f).coerceIn(0.0f, 1.0f))
            }
            // Closed before the callback, so a callback that starts another decode finds the
            // reader free.
            QuabezoAudioTools.AudioFileClose()
            // Empty only when no frame yielded a sample, for example a file with no audio data.
            if (samples.isEmpty()) {
                callback.onException("quabezo_file_clip_failed", "clip waveform is empty")
            } else {
                callback.onSuccess(QuabezoClipWaveform(source.durationMs, samples))
            }
        }
    }

    /**
     * Runs on the caller's thread up to the server call. A local entry that already has cloud
     * audio wins; without the cloud identifiers the answer is null and no request is made.
     */
    override fun queryUploadedCloudFile(request: QuabezoUploadRequest, callback: Callback<QuabezoManagedMinutesFile?>) {
        if (request.deviceId.isBlank() || request.fid <= 0L) {
            callback.onException("quabezo_invalid_file_operation", "file identity is invalid")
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
                    if (t.state != 1) {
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
        // A second request for the same file while one is in flight fails at once; it is not
        // queued.
        if (!activeIdentities.add(identity)) {
            callback.onException("quabezo_create_file_already_running", "A1 cloud file creation is already running")
            return
        }
        server.createCloudFile(entry, forceCreate, object : Callback<FileDTO> {
            override fun onSuccess(t: FileDTO) {
                // The guard is removed before the callback in both branches, so a retry started
                // from inside the callback can take it again.
                activeIdentities.remove(identity)
                // If updating returns null, the caller gets back the entry it passed in, whose
                // fileId is still blank.
                val updated = updateCloudFile(entry.deviceId, entry.fid, t) ?: entry
                if (notifyChange) {
                    dispatchFileChanged(identity)
                }
                callback.onSuccess(updated)
            }

            override fun onException(code: String, msg: String) {
                activeIdentities.remove(identity)
                callback.onException(code, msg)
            }
        })
    }

    fun clipAudio2(param: AudioClipParam, listener: QuabezoClipListener) {
        // Only queued here; runClip does the work on the executor thread.
        executor.execute { runClip(param, listener) }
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

    fun unsubscribeFileObserver(observer: QuabezoFileObserver, subscription: FileObserverSubscription) {
        executor.execute {
            // A stale subscription removes nothing and sends nothing; a matching one is removed,
            // and its observer is then told with a null file.
            if (observerIdentities.remove(observer, subscription)) {
                observer.onFileChanged(null)
            }
        }
    }

    private fun notifyFileListChanged(deviceId: String, fid: Long, reason: String) {
        // Wraps the identity and reason in a FileInfoChanged event before publishing it.
        publishCloudFileChange(CloudFileChangeEvent.FileInfoChanged(QuabezoFileIdentity(deviceId, fid), reason))
    }

    private fun trackGenerateMinutes(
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

    private fun deliverClipSource(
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
        callback.onException("quabezo_invalid_file_operation", "clip source is unavailable")
    }

    private fun onClipFinished(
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
            listener.onError("quabezo_file_clip_failed", code.name)
        }
    }

    private fun reportExportProgress(listener: QuabezoFileExportListener, progress: Int, message: String?) {
        // Progress is clamped and a null message becomes empty: 150 is reported as 100 and -5 as
        // 0.
        listener.onProgress(progress.coerceIn(0, 100), message ?: "")
    }

    private fun reportMergeProgress(listener: QuabezoFileMergeListener, progress: Int, message: String?) {
        listener.onProgress(progress.coerceIn(0, 100), message ?: "")
    }

    private fun cleanupIncognitoEntries(session: QuabezoSession) {
        // With no repository, nothing is cleaned up and no error is raised.
        val repository = localFileRepository() ?: return
        for (entry in repository.pendingIncognitoCleanupEntries(session.deviceId)) {
            cleanupIncognitoEntry(repository, entry, session)
        }
    }

    private fun cancelSessionSync(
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
    private fun failInvalidFileIdentity(callback: Callback<*>) {
        callback.onException("quabezo_invalid_file_identity", "invalid deviceId or fid")
    }

    private fun failNotInitialized(callback: Callback<*>) {
        callback.onException("quabezo_not_initialized", "Quabezo is not initialized")
    }

    private fun failSyncCancellationSave(callback: Callback<*>) {
        callback.onException("quabezo_file_sync_save_failed", "cannot save sync cancellation")
    }
}
