/*
 * Callers control and query a connected device through this interface. Almost every operation
 * reports its outcome asynchronously through QNCallback, except getRecordingStatus and
 * getDeviceFileSyncStatus, which return at once. syncFiles, startWifiFileSync and stopWifiFileSync
 * take no callback, so their progress and results arrive only through listeners registered with
 * addListener. OTA uses its own QNOtaCallback type.
 */
package com.obtaren.qwnote.sdk.openapi

/**
 * 已连接设备的能力集合，覆盖控制、查询、配置和 OTA。
 *
 * 文件同步进度通过 [QNDeviceSessionListener] 推送。
 */
interface QNDeviceSession {
    // === lifecycle ===
    fun disconnectDevice()

    // === control ===
    fun startRecording(callback: QNCallback<QNRecordingStatus>)

    /**
     * Pause, resume and stop report only Unit; the resulting status comes from getRecordingStatus
     * or onRecordingStatusChanged.
     */
    fun pauseRecording(callback: QNCallback<Unit>)

    fun resumeRecording(callback: QNCallback<Unit>)

    fun stopRecording(callback: QNCallback<Unit>)

    fun addListener(listener: QNDeviceSessionListener)

    fun removeListener(listener: QNDeviceSessionListener)

    // === query ===
    fun getRecordingStatus(): QNRecordingStatus?

    fun getDeviceInfo(): QNConnectedDeviceInfo

    // === file ===
    fun getDeviceFiles(callback: QNCallback<List<QNDeviceFile>>)

    /**
     * This synchronous lookup by fid needs no callback.
     */
    fun getDeviceFileSyncStatus(fid: String): QNDeviceFileSyncStatus

    /**
     * It has no callback, so its start, progress, per-file and final results reach callers only
     * through the onFileSync methods of registered listeners.
     */
    fun syncFiles(files: List<String>)

    /**
     * Unlike syncFiles, cancelling reports completion through a callback.
     */
    fun cancelSync(callback: QNCallback<Unit>)

    /**
     * The exported value may be null, unlike QNDeviceSDK.exportLocalFile.
     */
    fun exportFile(fid: String, callback: QNCallback<String>)

    fun deleteDeviceFile(fid: String, callback: QNCallback<Unit>)

    // === note ===
    fun sendRemark(
        fid: String,
        timestampMs: Long,
        type: Int,
        callback: QNCallback<Unit>,
    )

    // === capacity ===
    fun queryDeviceStatus(callback: QNCallback<QNDeviceStatus>)

    /**
     * The caller supplies targetVersion and receives currentVersion, upgradeAllowed and
     * offsetBytes in a QNFirmwareInfo.
     */
    fun queryFirmware(targetVersion: String, callback: QNCallback<QNFirmwareInfo>)

    fun queryFirmwareUpgradeAvailable(callback: QNCallback<Boolean>)

    // === config ===
    fun queryDefaultIncognitoMode(callback: QNCallback<Boolean>)

    /**
     * Default and one-shot setters form separate pairs, and the listener has a matching change
     * event for each.
     */
    fun setDefaultIncognitoMode(enabled: Boolean, callback: QNCallback<Unit>)

    fun setOneShotIncognitoMode(enabled: Boolean, callback: QNCallback<Unit>)

    fun queryAudioSource(callback: QNCallback<QNAudioSourceInfo>)

    /**
     * Audio sources are plain ints; QNDeviceStatus.supportedAudioSources holds a set of the same
     * int type.
     */
    fun setDefaultAudioSource(audioSource: Int, callback: QNCallback<Unit>)

    fun setOneShotAudioSource(audioSource: Int, callback: QNCallback<Unit>)

    fun queryVoiceKeyCustomization(callback: QNCallback<Int>)

    fun setVoiceKeyCustomization(value: Int, callback: QNCallback<Unit>)

    fun setBleName(name: String, callback: QNCallback<Unit>)

    fun queryAutoTranscription(callback: QNCallback<Boolean>)

    fun setAutoTranscription(enabled: Boolean, callback: QNCallback<Unit>)

    /**
     * currentSeconds is passed in alongside the schedule items rather than read by the session
     * itself.
     */
    fun setScheduleRecording(
        currentSeconds: Long,
        items: List<QNScheduleRecordingItem>,
        callback: QNCallback<Unit>,
    )

    fun queryScheduleRecording(callback: QNCallback<QNScheduleRecordingInfo>)

    // === wifi ===
    fun startWifiFileSync()

    /**
     * Neither Wi-Fi call has a callback, so listeners see onWifiConnected and the file sync events
     * instead.
     */
    fun stopWifiFileSync()

    // === ota ===
    fun startOta(request: QNOtaRequest, callback: QNOtaCallback)

    /**
     * Stopping OTA uses a plain QNCallback, while startOta uses QNOtaCallback.
     */
    fun stopOta(callback: QNCallback<Unit>)
}
