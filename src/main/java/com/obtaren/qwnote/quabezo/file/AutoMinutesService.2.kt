/*
 * Drives automatic minutes handling for recordings synced from a device: each finished sync
 * creates a cloud file record, then generates minutes, uploads the audio or does nothing. A
 * separate three-stage recovery pass re-drives work left unfinished. It first creates cloud files
 * that were never created, then regenerates requested minutes, then uploads files still marked for
 * cloud storage. All work goes through asynchronous callbacks on the file and setting services.
 * The only shared state is one flag, which stops two recovery passes from overlapping.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileSyncCompletedEvent
import com.obtaren.qwnote.quabezo.QuabezoFileSyncEventListener
import com.obtaren.qwnote.quabezo.QuabezoFileSyncSource
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoSettingService
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registered as a sync listener, so every completed device sync can feed onLocalFileReady;
 * recovery is started separately by calling recoverPendingFiles.
 */
class AutoMinutesService(
    private val fileService: QuabezoFileService,
    private val settingService: QuabezoSettingService,
) : QuabezoFileSyncEventListener {

    /**
     * True from the moment a recovery pass starts until its last stage has dispatched its work or
     * any stage's query fails. Every exit path of the three stages clears it.
     */
    private val recoveryRunning = AtomicBoolean(false)

    // Recovery runs in stages: not-created files, then requested minutes, then cloud-storage uploads.
    fun recoverPendingFiles() {
        // compareAndSet makes the check and the claim one atomic step, so two concurrent callers
        // cannot both start a pass; the loser returns at once without queuing.
        if (!recoveryRunning.compareAndSet(false, true)) {
            QuabezoTraceUtils.i(TAG, "[recoverPendingFiles] skip reason=queryInProgress")
            return
        }
        QuabezoTraceUtils.i(TAG, "[recoverPendingFiles] start")
        fileService.queryNotCreatedFileEntries(object : Callback<List<QuabezoFileEntry>> {
            override fun onSuccess(t: List<QuabezoFileEntry>) {
                QuabezoTraceUtils.i(TAG, "[recoverPendingFiles] notCreatedFileCount=${t.size}")
                // An empty list must go straight to the next stage, because the countdown below
                // would never reach zero and recovery would stall.
                if (t.isEmpty()) {
                    recoverRequestedFiles()
                    return
                }
                // Counts outstanding create calls so the next stage starts exactly once, after all
                // of them. With three entries it goes 3, 2, 1, 0, and whichever callback reaches 0
                // starts it, in any completion order. Failures count too, because createCloudFile
                // still calls onComplete, with null.
                val remaining = AtomicInteger(t.size)
                t.forEach { entry ->
                    createCloudFile(entry, TRIGGER_RECOVERY_NOT_CREATED_FILE, entry.cloudStorageRequired) {
                        if (remaining.decrementAndGet() == 0) {
                            recoverRequestedFiles()
                        }
                    }
                }
            }

            override fun onException(code: String, msg: String) {
                recoveryRunning.set(false)
                QuabezoTraceUtils.i(
                    TAG,
                    "[queryNotCreatedFileEntries] failed trigger=$TRIGGER_RECOVERY_NOT_CREATED_FILE code=$code msg=$msg",
                )
            }
        })
    }

    override fun onFileSyncCompleted(event: QuabezoFileSyncCompletedEvent) {
        // Syncs started by minutes generation are not fed back into the pipeline, so generating
        // minutes does not trigger another automatic decision for the same file.
        if (event.source == QuabezoFileSyncSource.GENERATE_MINUTES) {
            QuabezoTraceUtils.i(
                TAG,
                "[onFileSyncCompleted] skip mode=${event.transferMode} source=${event.source} deviceId=${event.deviceId} fid=${event.fid}",
            )
            return
        }
        QuabezoTraceUtils.i(
            TAG,
            "[onFileSyncCompleted] mode=${event.transferMode} source=${event.source} deviceId=${event.deviceId} fid=${event.fid}",
        )
        onLocalFileReady(QuabezoFileIdentity(event.deviceId, event.fid))
    }

    /**
     * Second recovery stage. It runs whether or not the creates in stage one succeeded.
     */
    private fun recoverRequestedFiles() {
        fileService.queryNotGeneratedEntries(true, callback = object : Callback<List<QuabezoFileEntry>> {
            override fun onSuccess(t: List<QuabezoFileEntry>) {
                QuabezoTraceUtils.i(TAG, "[recoverPendingFiles] requestedGenerateCount=${t.size}")
                // Each generation is only dispatched and not awaited. The next stage starts as
                // soon as the calls are issued, not when they finish.
                t.forEach { entry ->
                    generateMinutes(entry, TRIGGER_RECOVERY_REQUESTED, entry.cloudStorageRequired)
                }
                recoverCloudStorageFiles()
            }

            override fun onException(code: String, msg: String) {
                recoveryRunning.set(false)
                QuabezoTraceUtils.i(
                    TAG,
                    "[recoverRequestedFiles] failed trigger=$TRIGGER_RECOVERY_REQUESTED code=$code msg=$msg",
                )
            }
        })
    }

    /**
     * Third and last recovery stage; it is the only successful path that ends the pass.
     */
    private fun recoverCloudStorageFiles() {
        fileService.queryNotUploadedEntries(true, callback = object : Callback<List<QuabezoFileEntry>> {
            override fun onSuccess(t: List<QuabezoFileEntry>) {
                // Drops entries that matchesNotGeneratedQuery flags with the same true argument
                // the requested-minutes stage queries with. An entry picked up for generation in
                // stage two is therefore not also uploaded here.
                val uploadableFiles = t.filter { entry ->
                    !matchesNotGeneratedQuery(entry, true)
                }
                QuabezoTraceUtils.i(TAG, "[recoverCloudStorageFiles] requestedUploadCount=${uploadableFiles.size}")
                // Recovery always uploads to cloud storage here, never to temporary minutes
                // storage.
                uploadableFiles.forEach { entry ->
                    uploadFile(entry, TRIGGER_RECOVERY_CLOUD_STORAGE, true)
                }
                // Cleared right after the uploads are dispatched, so a new pass may start while
                // those uploads are still running.
                recoveryRunning.set(false)
            }

            override fun onException(code: String, msg: String) {
                recoveryRunning.set(false)
                QuabezoTraceUtils.i(
                    TAG,
                    "[recoverCloudStorageFiles] failed code=$code msg=$msg",
                )
            }
        })
    }

    /**
     * Wraps the service's create call so callers always get exactly one onComplete. It carries the
     * entry returned by the service on success and null on failure, which the recovery countdown
     * depends on.
     */
    private fun createCloudFile(
        entry: QuabezoFileEntry,
        trigger: String,
        cloudStorageRequired: Boolean,
        onComplete: (QuabezoFileEntry?) -> Unit,
    ) {
        QuabezoTraceUtils.i(
            TAG,
            "[createCloudFile] start trigger=$trigger deviceId=${entry.deviceId} fid=${entry.fid}",
        )
        val callback = object : Callback<QuabezoFileEntry> {
            override fun onSuccess(t: QuabezoFileEntry) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[createCloudFile] success trigger=$trigger deviceId=${entry.deviceId} fid=${entry.fid} fileId=${t.fileId} minutesId=${t.minutesId} minutesStatus=${t.minutesStatus}",
                )
                // Passes on the entry returned by the service rather than the input, so later
                // decisions see the minutes status and ids the create produced.
                onComplete(t)
            }

            override fun onException(code: String, msg: String) {
                logActionFailure(
                    "createCloudFile",
                    trigger,
                    QuabezoFileIdentity(entry.deviceId, entry.fid),
                    code,
                    msg,
                )
                onComplete(null)
            }
        }
        fileService.createCloudFile(entry, cloudStorageRequired, callback)
    }

    /**
     * Fire-and-forget upload whose outcome is only logged; nothing retries here. A failed file is
     * left for a later recovery pass to find again.
     */
    private fun uploadFile(entry: QuabezoFileEntry, trigger: String, cloudStorageRequired: Boolean) {
        val identity = QuabezoFileIdentity(entry.deviceId, entry.fid)
        QuabezoTraceUtils.i(
            TAG,
            "[uploadFile] start trigger=$trigger deviceId=${identity.deviceId} fid=${identity.fid}",
        )
        // The flag picks the destination: cloud storage when the user enabled it, otherwise
        // temporary storage used only for minutes.
        val storage = if (cloudStorageRequired) {
            QuabezoFileUploadStorage.CLOUD_STORAGE
        } else {
            QuabezoFileUploadStorage.TEMPORARY_FOR_MINUTES
        }
        fileService.uploadFile(
            QuabezoUploadRequest(
                deviceId = identity.deviceId,
                fid = identity.fid,
                storage = storage,
            ),
            object : Callback<QuabezoManagedMinutesFile> {
                override fun onSuccess(t: QuabezoManagedMinutesFile) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[uploadFile] success trigger=$trigger deviceId=${identity.deviceId} fid=${identity.fid}",
                    )
                }

                override fun onException(code: String, msg: String) {
                    logActionFailure("uploadFile", trigger, identity, code, msg)
                }
            },
        )
    }

    /**
     * Asks the service to generate minutes and keep polling for the result (autoPoll). The wide
     * log line records the entry's full state at dispatch time, which is the main clue when
     * deciding why a file was processed.
     */
    private fun generateMinutes(entry: QuabezoFileEntry, trigger: String, cloudStorageRequired: Boolean) {
        val identity = QuabezoFileIdentity(entry.deviceId, entry.fid)
        QuabezoTraceUtils.i(
            TAG,
            "[generateMinutes] start trigger=$trigger deviceId=${identity.deviceId} fid=${identity.fid} " +
                    "fileStatus=${entry.fileStatus} minutesStatus=${entry.minutesStatus} uploadStatus=${entry.uploadStatus} " +
                    "generateMinutesRequired=${entry.generateMinutesRequired} isSyncRecord=${entry.isSyncRecord} " +
                    "inRecycleBin=${entry.inRecycleBin} hasLocalAudio=${entry.hasLocalAudio()} " +
                    "hasCloudAudio=${entry.hasCloudAudioForGeneration()} fileId=${entry.fileId} " +
                    "dentryUuid=${entry.dentryUuid} minutesId=${entry.minutesId} updateTime=${entry.updateTime}",
        )
        fileService.generateMinutes(
            request = QuabezoGenerateMinutesRequest(
                deviceId = identity.deviceId,
                fid = identity.fid,
            ),
            uploadToCloudStorage = cloudStorageRequired,
            autoPoll = true,
            callback = object : Callback<QuabezoGenerateMinutesResult> {
                override fun onSuccess(t: QuabezoGenerateMinutesResult) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[generateMinutes] callbackSuccess trigger=$trigger deviceId=${identity.deviceId} fid=${identity.fid} async=${t.async}",
                    )
                }

                override fun onException(code: String, msg: String) {
                    logActionFailure("generateMinutes", trigger, identity, code, msg)
                }
            },
        )
    }

    /**
     * Entry point for one ready local file, called for each non-generation sync and usable
     * directly. It loads the device's auto-minutes settings before deciding anything.
     */
    fun onLocalFileReady(file: QuabezoFileIdentity) {
        // Rejects identities that cannot name a stored file, for example a blank device id or fid
        // 0.
        if (file.deviceId.isBlank() || file.fid <= 0L) {
            QuabezoTraceUtils.i(
                TAG,
                "[onLocalFileReady] skip reason=invalidIdentity deviceId=${file.deviceId} fid=${file.fid}",
            )
            return
        }
        settingService.queryAutoMinutesSettings(file.deviceId, object : Callback<Map<String, String>> {
            override fun onSuccess(t: Map<String, String>) {
                processLocalFile(file, t, t.isCloudStorageEnabled(), TRIGGER_SYNC_COMPLETED)
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[querySettings] failed trigger=$TRIGGER_SYNC_COMPLETED deviceId=${file.deviceId} fid=${file.fid} code=$code msg=$msg",
                )
                // A settings failure does not stop processing. The file goes on with an empty
                // settings map and cloud storage off, so it is still created and the automatic
                // policy sees no settings.
                processLocalFile(file, emptyMap(), false, TRIGGER_SYNC_COMPLETED)
            }
        })
    }

    /**
     * Looks up the stored entry, creates its cloud file, and only when that succeeds lets
     * decideAutomaticAction choose what to do next.
     */
    private fun processLocalFile(
        identity: QuabezoFileIdentity,
        settings: Map<String, String>,
        cloudStorageRequired: Boolean,
        trigger: String,
    ) {
        QuabezoTraceUtils.i(
            TAG,
            "[onLocalFileReady] query deviceId=${identity.deviceId} fid=${identity.fid}",
        )
        fileService.queryLocalFileEntry(identity, object : Callback<QuabezoFileEntry?> {
            override fun onSuccess(t: QuabezoFileEntry?) {
                // No stored entry for this identity means there is nothing to create or process,
                // so the file is dropped and only logged.
                if (t == null) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[onLocalFileReady] skip reason=entryNotFound deviceId=${identity.deviceId} fid=${identity.fid}",
                    )
                    return
                }
                // A failed create gives null, and then no automatic action is taken; the entry
                // stays not-created and becomes a stage-one candidate for recovery.
                createCloudFile(t, trigger, cloudStorageRequired) { entry ->
                    if (entry != null) {
                        decideAutomaticAction(entry, settings, cloudStorageRequired, trigger)
                    }
                }
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[queryLocalFileEntry] failed trigger=$trigger deviceId=${identity.deviceId} fid=${identity.fid} code=$code msg=$msg",
                )
            }
        })
    }

    /**
     * Picks one action per file in priority order: an existing minutes state wins, then an
     * explicit generation request, then the settings-based policy.
     */
    private fun decideAutomaticAction(
        entry: QuabezoFileEntry,
        settings: Map<String, String>,
        cloudStorageRequired: Boolean,
        trigger: String,
    ) {
        // Minutes status 2 and 4: generation already in progress or done.
        if (entry.minutesStatus == 2 || entry.minutesStatus == 4) {
            logDecision(
                entry,
                AutoMinutesAction.NONE,
                trigger,
                "minutesInProgressOrDone",
            )
            return
        }
        // An explicit request overrides the automatic policy, so the file is generated even when
        // the settings would choose upload or nothing.
        if (entry.generateMinutesRequired) {
            logDecision(
                entry,
                AutoMinutesAction.GENERATE_MINUTES,
                trigger,
                "generateRequested",
            )
            generateMinutes(entry, trigger, cloudStorageRequired)
            return
        }

        // Only reached when the entry has no minutes state and no explicit request; the settings
        // map and recording duration decide the action.
        val action = resolveAutoMinutesAction(settings, entry.durationMs)
        logDecision(entry, action, trigger, "automaticPolicy")
        when (action) {
            AutoMinutesAction.GENERATE_MINUTES -> {
                generateMinutes(entry, trigger, cloudStorageRequired)
            }

            AutoMinutesAction.UPLOAD_FILE -> {
                uploadFile(entry, trigger, cloudStorageRequired)
            }

            AutoMinutesAction.NONE -> Unit
        }
    }

    /**
     * Shared failure log that gives every action the same field layout, so create, upload and
     * generate failures can be searched alike.
     */
    private fun logActionFailure(
        action: String,
        trigger: String,
        identity: QuabezoFileIdentity,
        code: String,
        msg: String,
    ) {
        QuabezoTraceUtils.i(
            TAG,
            "[$action] failed trigger=$trigger deviceId=${identity.deviceId} fid=${identity.fid} code=$code msg=$msg",
        )
    }

    companion object {
        private const val TAG = "AutoMinutesService"
        /**
         * Trigger names are only written into log lines to tell apart which path started an
         * action; they do not change behaviour.
         */
        private const val TRIGGER_SYNC_COMPLETED = "syncCompleted"
        private const val TRIGGER_RECOVERY_NOT_CREATED_FILE = "recoveryNotCreatedFile"
        private const val TRIGGER_RECOVERY_REQUESTED = "recoveryRequested"
        private const val TRIGGER_RECOVERY_CLOUD_STORAGE = "recoveryCloudStorage"

        /**
         * Records the chosen action and a short reason for each decision, including the no-op
         * case.
         */
        private fun logDecision(
            entry: QuabezoFileEntry,
            action: AutoMinutesAction,
            trigger: String,
            reason: String,
        ) {
            QuabezoTraceUtils.i(
                TAG,
                "[decideAutomaticAction] trigger=$trigger deviceId=${entry.deviceId} fid=${entry.fid} action=$action reason=$reason",
            )
        }
    }
}
