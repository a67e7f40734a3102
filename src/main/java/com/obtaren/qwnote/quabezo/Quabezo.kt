/*
 * Declares the facade the app uses to work with devices: scanning and discovery, binding,
 * connecting and disconnecting sessions, OTA firmware upgrades, and the local and cloud minutes
 * files with their sync, upload, transcription, grouping, export, clipping and merging. Most
 * operations answer through a Callback or a listener. The Sync getters and lookups such as
 * localFiles, fileInfo and filePage return directly. Observers and listeners come in add/remove
 * pairs. Members with bodies are fallbacks that delegate, return a neutral value, do nothing, or
 * fail the callback with a not-supported code, so an implementation overrides only what it
 * supports.
 */
/*
 * Maps recorder task enums to server values, parses encryption flags, and picks a bound device by
 * serial and advertised device ID.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.file.QuabezoCloudMinutesFile
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaCallback
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaConfirmation
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaObserver
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaRequest
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaSnapshot
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaStateListener
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.paas.offline.OfflineMinutesService
import com.obtaren.qwnote.paas.upload.MinutesUploadService

interface Quabezo {
    fun addSessionListener(listener: QuabezoSessionListener)

    fun removeSessionListener(listener: QuabezoSessionListener)

    fun addStateListener(listener: QuabezoStateListener)

    fun removeStateListener(listener: QuabezoStateListener)

    /**
     * activeSession, connectedSession and sessionOf are nullable, so callers must handle the case
     * where no session matches.
     */
    fun activeSession(): QuabezoSession?

    fun connectedSession(): QuabezoSession?

    fun sessionOf(sn: String): QuabezoSession?

    fun configureOfflineMinutes(service: OfflineMinutesService?)

    fun configureMinutesUpload(service: MinutesUploadService?)

    /**
     * callback defaults to null, so a caller may start a scan without one and follow results
     * through addScanObserver.
     */
    fun startScan(request: ScanRequest, callback: Callback<List<QuabezoDevice>>? = null)

    fun stopScan()

    fun addScanObserver(observer: QuabezoScanObserver)

    fun removeScanObserver(observer: QuabezoScanObserver)

    fun startAutoDiscover(callback: DiscoverCallback)

    /**
     * Both startAutoDiscover overloads are abstract, so every implementation must supply both, one
     * with an explicit ignoreBoundDevices flag.
     */
    fun startAutoDiscover(callback: DiscoverCallback, ignoreBoundDevices: Boolean)

    fun stopAutoDiscover()

    /**
     * The fallback delegates straight to getBoundDevicesSync, so unless it is overridden both
     * calls return the same list, and changing getBoundDevicesSync changes this one too.
     */
    fun getAllBoundDevicesSync(): List<BoundDevice> = getBoundDevicesSync()

    fun queryBoundDeviceList(callback: Callback<List<BoundDevice>>)

    fun getBoundDevicesSync(): List<BoundDevice>

    fun getPreferredDevice(): BoundDevice?

    fun getLastSelectedDevice(): BoundDevice?

    fun startAutoConnecting()

    fun stopAutoConnecting()

    /**
     * Falls back to false for every deviceId, so an implementation without OTA reconnect tracking
     * reports nothing pending.
     */
    fun isOtaReconnectPending(deviceId: String): Boolean = false

    fun queryPathByMinutesId(minutesId: String): QuabezoMinutesAudioPath?

    fun addUnbindListener(listener: QuabezoUnbindListener)

    fun removeUnbindListener(listener: QuabezoUnbindListener)

    fun addDeviceConnectionListener(listener: QuabezoDeviceConnectionListener)

    fun removeDeviceConnectionListener(listener: QuabezoDeviceConnectionListener)

    fun addCloudFileObserver(observer: CloudFileObserver)

    fun removeCloudFileObserver(observer: CloudFileObserver)

    fun addSelectedDeviceObserver(observer: SelectedDeviceObserver)

    fun removeSelectedDeviceObserver(observer: SelectedDeviceObserver)

    fun addBoundDevicesListener(listener: BoundDevicesListener)

    fun removeBoundDevicesListener(listener: BoundDevicesListener)

    fun addOtaObserver(observer: QuabezoOtaObserver)

    fun removeOtaObserver(observer: QuabezoOtaObserver)

    fun bind(request: com.obtaren.qwnote.quabezo.BindRequest, callback: Callback<QuabezoSession>)

    fun unbind(deviceId: String, callback: Callback<Unit>)

    fun isFileExportable(deviceId: String, fid: Long): Boolean

    /**
     * partition defaults to QuabezoFilePartition.DEFAULT, and the fallback answers NOT_SYNCED for
     * any device, fid and partition, so an implementation that does not override it shows every
     * file as unsynced.
     */
    fun getFileSyncStatus(
        deviceId: String,
        fid: Long,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
    ): QuabezoDeviceFileSyncStatus = QuabezoDeviceFileSyncStatus.NOT_SYNCED

    fun getCloudFileTranscriptionState(file: QuabezoFileIdentity): CloudFileTranscriptionState

    fun getFileTranscriptionSubmitStatus(file: QuabezoFileIdentity): QuabezoFileTranscriptionSubmitStatus

    /**
     * Like isGenerationFailed, this falls back to false, so without an override a file counts as
     * neither generating nor failed.
     */
    fun isGenerating(file: QuabezoFileIdentity): Boolean = false

    fun isGenerationFailed(file: QuabezoFileIdentity): Boolean = false

    fun queryDeviceConnectionEnabled(deviceId: String, callback: Callback<Boolean>)

    fun setDeviceConnectionEnabled(
        deviceId: String,
        phoneDeviceId: String,
        enabled: Boolean,
        callback: Callback<Unit>,
    )

    fun queryFileListRemote(files: List<QuabezoFileIdentity>, callback: Callback<Unit>)

    /**
     * accountType and accountId have defaults but come before the required callback, so a caller
     * who omits them has to pass callback by name. An override cannot change these defaults,
     * because Kotlin takes them from the interface declaration.
     */
    fun resolveFileEncryptionSecret(
        deviceId: String,
        accountType: Int = ACCOUNT_TYPE_UNKNOWN,
        accountId: String = "",
        callback: Callback<Unit>,
    )

    fun observeFile(deviceId: String, fid: Long, observer: QuabezoFileObserver)

    fun observeFiles(observer: QuabezoFileObserver)

    fun removeFileObserver(observer: QuabezoFileObserver)

    fun addAutoConnectTimeoutListener(listener: QuabezoAutoConnectTimeoutListener)

    fun removeAutoConnectTimeoutListener(listener: QuabezoAutoConnectTimeoutListener)

    fun connect(deviceId: String, trigger: QuabezoConnectTrigger, callback: Callback<QuabezoSession>)

    fun stopConnecting(deviceId: String)

    fun addConnectionTakeoverPromptListener(listener: QuabezoConnectionTakeoverPromptListener)

    fun removeConnectionTakeoverPromptListener(listener: QuabezoConnectionTakeoverPromptListener)

    fun checkConnectionTakeover(deviceId: String, trigger: QuabezoConnectTrigger)

    fun ignoreConnectionTakeover(prompt: QuabezoConnectionTakeoverPrompt)

    fun requestConnectionTakeover(deviceId: String, callback: Callback<Unit>)

    /**
     * The default activeSession() is evaluated on every call that omits session. The call
     * therefore targets whichever session is active at that moment, and passes null when none is.
     */
    fun disconnect(session: QuabezoSession? = activeSession())

    fun activateAccount(accountId: String)

    /**
     * The fallback body is empty, so release has no effect on an implementation that does not
     * override it.
     */
    fun release() = Unit

    fun addRecordListener(listener: QuabezoRecordListener)

    fun removeRecordListener(listener: QuabezoRecordListener)

    fun startOta(request: QuabezoOtaRequest, callback: Callback<Unit>)

    fun startOta(
        request: QuabezoOtaRequest,
        confirmation: QuabezoOtaConfirmation,
        callback: Callback<Unit>,
    )

    fun startLatestOta(
        session: QuabezoSession,
        deviceId: String,
        forceUpgrade: Boolean,
        transferType: String,
        callback: QuabezoOtaCallback,
    )

    fun queryFirmwareUpgradeAvailable(session: QuabezoSession, callback: Callback<Boolean>)

    /**
     * This fallback never reports success. It calls onException with
     * quabezo_ota_query_not_supported at once, inside the call, so callers must treat that code as
     * no answer. The session overload above is abstract and always implemented.
     */
    fun queryFirmwareUpgradeAvailable(
        device: BoundDevice,
        currentVersion: String,
        callback: Callback<Boolean>,
    ) {
        callback.onException(
            "quabezo_ota_query_not_supported",
            "OTA version query is not supported",
        )
    }

    fun queryLatestFirmwareVersion(
        device: BoundDevice,
        currentVersion: String,
        callback: Callback<String?>,
    ) {
        callback.onException(
            "quabezo_ota_query_not_supported",
            "OTA version query is not supported",
        )
    }

    fun stopOta(callback: Callback<Unit>)

    fun otaSnapshot(): QuabezoOtaSnapshot?

    fun addOtaStateListener(listener: QuabezoOtaStateListener)

    fun removeOtaStateListener(listener: QuabezoOtaStateListener)

    fun addLocalFileListener(listener: QuabezoLocalFileListener)

    fun removeLocalFileListener(listener: QuabezoLocalFileListener)

    /**
     * queryLocalFiles answers through a callback, while localFiles returns the list directly for
     * the same deviceId.
     */
    fun queryLocalFiles(deviceId: String?, callback: Callback<List<QuabezoLocalMinutesFile>>)

    fun localFiles(deviceId: String): List<QuabezoLocalMinutesFile>

    /**
     * fileInfo, fileInfoByMinutesId and localFileByTaskUuid return directly and are nullable, so a
     * missing entry shows up as null rather than as an error.
     */
    fun fileInfo(deviceId: String, fid: Long): com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile?

    fun fileInfoByMinutesId(minutesId: String): com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile?

    fun localFileByTaskUuid(taskUuid: String): QuabezoLocalMinutesFile?

    fun queryFileInfo(
        deviceId: String,
        fid: Long,
        callback: Callback<QuabezoManagedMinutesFile>,
    )

    fun queryCloudFileInfo(
        deviceId: String,
        fid: Long,
        cloudFileId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<QuabezoManagedMinutesFile>,
    )

    fun queryFileInfoWithCloudFallback(
        deviceId: String,
        fid: Long,
        cloudFileId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<QuabezoManagedMinutesFile>,
    )

    fun filePage(query: QuabezoFileQuery): QuabezoFilePage

    fun uploadFile(
        request: QuabezoUploadRequest,
        callback: Callback<QuabezoManagedMinutesFile>,
    )

    /**
     * deviceId here is a nullable Long, unlike the String ids of most members. It defaults to
     * null, alongside parentGroupId 0L, empty keywords and no sync config. Because callback comes
     * last, callers relying on these defaults must name it.
     */
    fun createFileGroup(
        groupName: String,
        parentGroupId: Long = 0L,
        deviceId: Long? = null,
        keywords: List<String> = emptyList(),
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig? = null,
        callback: Callback<QuabezoCloudMinutesFileGroup>,
    )

    /**
     * Takes deviceId as a String but groupId as a Long. parentGroupId, keywords and
     * syncKnowledgeConfig default as in createFileGroup, so an update that omits them sends those
     * default values.
     */
    fun updateFileGroup(
        deviceId: String,
        groupId: Long,
        groupName: String,
        parentGroupId: Long = 0L,
        keywords: List<String> = emptyList(),
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig? = null,
        callback: Callback<Unit>,
    )

    fun deleteFileGroups(
        deviceId: String,
        groupIds: List<Long>,
        callback: Callback<List<QuabezoCloudMinutesFileGroup>>,
    )

    fun fileGroups(
        deviceId: Long? = null,
        callback: Callback<com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileGroupList>,
    )

    fun unboundCloudFiles(
        cursor: Long?,
        pageSize: Int,
        excludeMinutes: Boolean,
        accountType: Int?,
        accountId: String?,
        callback: Callback<com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFilePage>,
    )

    fun cloudFiles(
        deviceId: String,
        callback: Callback<List<QuabezoCloudMinutesFile>>,
    )

    fun operateCloudFiles(
        operation: QuabezoFileOperation,
        targets: List<com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileTarget>,
        groupId: Long = 0L,
        callback: Callback<List<QuabezoFileIdentity>>,
    )

    fun operateFiles(
        operation: QuabezoFileOperation,
        files: List<QuabezoFileIdentity>,
        groupId: Long = 0L,
        callback: Callback<List<QuabezoFileIdentity>>,
    )

    fun renameFile(
        deviceId: String,
        fid: Long,
        fileName: String,
        callback: Callback<QuabezoManagedMinutesFile>,
    )

    /**
     * Deletion comes in three shapes: deleteLocalFile returns a Boolean at once,
     * deleteLocalAudioFile reports through a callback, and deleteLocalAudioFiles returns a list of
     * identities directly.
     */
    fun deleteLocalFile(deviceId: String, fid: Long): Boolean

    fun deleteLocalAudioFile(file: QuabezoFileIdentity, callback: Callback<Unit>)

    fun deleteLocalAudioFiles(files: List<QuabezoFileIdentity>): List<QuabezoFileIdentity>

    /**
     * Falls back to an empty list, so without an override no upload task is ever listed.
     */
    fun fileUploadTasks(): List<QuabezoFileUploadTaskSnapshot> = emptyList()

    fun getFileUploadState(file: QuabezoFileIdentity): FileUploadState?

    fun addFileUploadObserver(observer: FileUploadObserver)

    fun removeFileUploadObserver(observer: FileUploadObserver)

    fun generateMinutes(
        request: QuabezoGenerateMinutesRequest,
        callback: Callback<QuabezoGenerateMinutesResult>,
    )

    /**
     * The fallback fails at once with quabezo_generate_minutes_config_not_supported and never
     * supplies a QuabezoGenerateMinutesConfig.
     */
    fun queryGenerateMinutesConfig(
        deviceId: String,
        fid: Long,
        callback: Callback<QuabezoGenerateMinutesConfig>,
    ) {
        callback.onException(
            "quabezo_generate_minutes_config_not_supported",
            "generate minutes config is not supported",
        )
    }

    /**
     * This and the add/remove pairs below fall back to empty results or no-ops, so these fallbacks
     * store no listener that is passed to them.
     */
    fun generateMinutesTasks(): List<QuabezoGenerateMinutesTaskSnapshot> = emptyList()

    fun addGenerateMinutesTaskStateListener(listener: QuabezoGenerateMinutesTaskStateListener) = Unit

    fun removeGenerateMinutesTaskStateListener(listener: QuabezoGenerateMinutesTaskStateListener) = Unit

    fun addFileSubmissionListener(listener: QuabezoFileSubmissionListener) = Unit

    fun removeFileSubmissionListener(listener: QuabezoFileSubmissionListener) = Unit

    fun addDeviceSettingListener(listener: QuabezoDeviceSettingListener) = Unit

    fun removeDeviceSettingListener(listener: QuabezoDeviceSettingListener) = Unit

    /**
     * The fallback reports quabezo_product_config_not_supported for any devServId and never
     * delivers a config.
     */
    fun getProductConfig(devServId: Int, callback: Callback<QuabezoProductConfig>) {
        callback.onException(
            "quabezo_product_config_not_supported",
            "product config is not supported",
        )
    }

    fun addBindObserver(observer: QuabezoBindObserver)

    fun removeBindObserver(observer: QuabezoBindObserver)

    fun exportLocalFile(file: QuabezoFileIdentity, callback: Callback<String>)

    /**
     * Local sizes are keyed by deviceId and fid, while cloudExportFileSizes works only from
     * fileSize and durationMs and takes no device or file key.
     */
    fun exportFileSizes(
        deviceId: String,
        fid: Long,
        includeMp3: Boolean,
        includeWav: Boolean,
    ): QuabezoFileExportSizes

    fun cloudExportFileSizes(
        fileSize: Long,
        durationMs: Long,
        includeMp3: Boolean,
        includeWav: Boolean,
    ): QuabezoFileExportSizes

    fun exportFile(deviceId: String, fid: Long, type: String, listener: QuabezoFileExportListener)

    fun exportCloudFile(
        request: QuabezoCloudExportRequest,
        type: String,
        listener: QuabezoFileExportListener,
    )

    fun queryCloudExportFileSizes(request: QuabezoCloudExportRequest, callback: Callback<QuabezoFileExportSizes>)

    fun exportFileFromDevice(deviceId: String, fid: Long, callback: Callback<String>)

    /**
     * accountType and accountId default to null and come before the required callback, so callers
     * who skip them must pass callback by name.
     */
    fun downloadCloudFile(fileId: String, format: String, accountType: Int? = null, accountId: String? = null, callback: Callback<String>)

    fun prepareClipSource(request: QuabezoClipRequest, callback: Callback<QuabezoClipSource>)

    fun extractClipWaveform(source: QuabezoClipSource, callback: Callback<QuabezoClipWaveform>)

    /**
     * startTimeMs and endTimeMs are in milliseconds, and results arrive through listener.
     */
    fun clipAudio(
        source: QuabezoClipSource,
        startTimeMs: Long,
        endTimeMs: Long,
        smart: Boolean,
        listener: QuabezoClipListener,
    )

    /**
     * cancelSmartClip, cancelMergeFiles and cancelExportFile take no argument and return a Boolean
     * at once instead of using a callback.
     */
    fun cancelSmartClip(): Boolean

    fun saveClippedFile(
        source: QuabezoClipSource,
        result: QuabezoClipResult,
        callback: Callback<QuabezoManagedMinutesFile>,
    )

    fun mergeFiles(files: List<QuabezoFileIdentity>, listener: QuabezoFileMergeListener)

    fun cancelMergeFiles(): Boolean

    /**
     * excludeFromAutoSync defaults to false and comes before the required callback, so callers who
     * keep the default must name callback.
     */
    fun cancelSync(file: QuabezoFileIdentity, excludeFromAutoSync: Boolean = false, callback: Callback<Unit>)

    fun cancelExportFile(): Boolean
}

const val ACCOUNT_TYPE_UNKNOWN: Int = -1

const val QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED: Int = 3

/**
 * 录音笔任务动作对应的服务端字符串。
 */
fun QuabezoDeviceTaskAction.toServerAction(): String {
    return when (this) {
        QuabezoDeviceTaskAction.START -> "start"

        QuabezoDeviceTaskAction.STOP -> "stop"

        QuabezoDeviceTaskAction.PAUSE -> "pause"

        QuabezoDeviceTaskAction.RESUME -> "resume"

        QuabezoDeviceTaskAction.HOLD -> "hold"

        QuabezoDeviceTaskAction.UNHOLD -> "unhold"
    }
}

/**
 * 录音笔任务类型对应的服务端数值。
 */
fun QuabezoDeviceTaskType.toServerInt(): Int {
    return when (this) {
        QuabezoDeviceTaskType.RECORD -> 0

        QuabezoDeviceTaskType.RTC_TRANSLATE -> 7
    }
}

/**
 * 解析加密标记：1 表示是，0 表示否，无法识别时返回 -1。
 */
fun parseQuabezoEncryptionFlag(value: Any?): Int {
    // Only 0, 1, their string forms and true or false in any case are recognized; 2, "yes" or null
    // give -1.
    return when (value) {
        is Boolean -> if (value) 1 else 0

        is Number -> when (value.toInt()) {
            0 -> 0
            1 -> 1
            else -> -1
        }

        is String -> when {
            value == "1" -> 1
            value.equals("true", ignoreCase = true) -> 1
            value == "0" -> 0
            value.equals("false", ignoreCase = true) -> 0
            else -> -1
        }

        else -> -1
    }
}

/**
 * 先按序列号筛选已绑定设备；若广播的设备 ID 为已绑定状态，再按设备 ID 匹配，否则取第一个。
 */
fun findMatchingBoundDevice(
    sn: String,
    advertisedDeviceId: String?,
    boundDevices: List<BoundDevice>,
): BoundDevice? {
    // Candidates keep list order, so the first serial match wins; none yields null.
    val namedCandidates = boundDevices.filter { QuabezoIds.matchesSn(sn, it.sn) }
    // An advertised ID that is not bound is ignored, so only the serial decides.
    if (!QuabezoIds.isBound(advertisedDeviceId)) {
        return namedCandidates.firstOrNull()
    }
    // Here the device ID must also match, otherwise null even when serial candidates exist.
    return namedCandidates.firstOrNull { QuabezoIds.matches(advertisedDeviceId ?: "", it.devId) }
}
