/*
 * Declares the contract for one connected recording device: connection facts, OTA upgrades,
 * recording and streaming, incognito settings, voiceprint capture, on-device file listing and
 * sync, Wi-Fi transfer, schedules and settings. Most operations are asynchronous and report
 * through a callback's onSuccess or onException. Several members have defaults built on other
 * members. Device type drives the audio sources, audio state and in-call flag. The Wi-Fi OTA
 * overload falls back to the plain one, and the result-returning record operation wraps
 * recordOperation. Listener methods come in add/remove pairs, and many default to doing nothing.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.quabezo.audio.QuabezoAudioState
import com.obtaren.qwnote.quabezo.audio.QuabezoAudioStateListener
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaWifiAccessPoint
import com.obtaren.qwnote.quabezo.ota.FirmwareInfo
import com.obtaren.qwnote.quabezo.ota.OtaListener
import com.obtaren.qwnote.quabezo.record.RecordStreamListener
import com.obtaren.qwnote.iot.ConnectionState
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.paas.voiceprint.VoicePrintRecordingResult
import org.json.JSONException
import org.json.JSONObject

interface QuabezoSession {
    val deviceId: String
    val sn: String
    val protocolState: ConnectionState
    val protocolConnected: Boolean
    val bleConnected: Boolean
    val otaActive: Boolean
    val disconnectReason: String?
    /**
     * Defaults to OTHER. supportedAudioSources and supportsAudioProfileEvents below derive from it
     * unless overridden.
     */
    val deviceType: QuabezoDeviceType
        get() = QuabezoDeviceType.OTHER
    val supportedAudioSources: Set<Int>
        get() = deviceType.supportedAudioSources
    val supportsAudioProfileEvents: Boolean
        get() = deviceType.supportsAudioProfileEvents
    val name: String
        get() = ""
    /**
     * The default state names an audio source only when exactly one is supported, with 0 as its
     * second field. With none or several, singleOrNull gives null.
     */
    val audioState: QuabezoAudioState
        get() = QuabezoAudioState(supportedAudioSources.singleOrNull()?.let { source -> AudioSourceInfo(source, 0) })
    /**
     * Reads the inCall flag of audioState, so it follows whatever that getter returns.
     */
    fun isInCall(): Boolean = audioState.inCall
    val hardwareEdition: String?
        get() = null
    /**
     * Defaults to the EMPTY state for implementations that do not track file sync.
     */
    fun fileSyncState(): QuabezoFileSyncState = QuabezoFileSyncState.EMPTY

    fun deviceStatus(): QuabezoDeviceStatus?

    /**
     * OTA升级（Wifi方式）
     */
    fun startOta(
        firmwarePath: String,
        newVersion: String,
        offset: Int,
        accessPoint: QuabezoOtaWifiAccessPoint?,
        listener: OtaListener,
    ) {
        // The default ignores the access point and delegates to the four-argument overload.
        startOta(firmwarePath, newVersion, offset, listener)
    }

    /**
     * OTA升级
     */
    fun startOta(firmwarePath: String, newVersion: String, offset: Int, listener: OtaListener)

    /**
     * 停止OTA升级
     */
    fun stopOta()

    fun addDeviceNoteListener(listener: QuabezoDeviceNoteListener)

    fun removeDeviceNoteListener(listener: QuabezoDeviceNoteListener)

    fun addMessageListener(listener: IotMessageListener)

    fun removeMessageListener(listener: IotMessageListener)

    fun addDeviceStatusListener(listener: QuabezoDeviceStatusListener)

    fun removeDeviceStatusListener(listener: QuabezoDeviceStatusListener)

    /**
     * Registering audio state and diagnostics listeners does nothing by default.
     */
    fun addAudioStateListener(listener: QuabezoAudioStateListener) = Unit
    fun removeAudioStateListener(listener: QuabezoAudioStateListener) = Unit

    fun addAudioDiagnosticsListener(listener: QuabezoAudioDiagnosticsListener) = Unit
    fun removeAudioDiagnosticsListener(listener: QuabezoAudioDiagnosticsListener) = Unit

    /**
     * Registering file sync listeners also does nothing by default, matching the EMPTY default of
     * fileSyncState.
     */
    fun addFileSyncStateListener(listener: QuabezoFileSyncStateListener) = Unit

    fun removeFileSyncStateListener(listener: QuabezoFileSyncStateListener) = Unit

    fun addFileSyncEventListener(listener: QuabezoFileSyncEventListener) = Unit

    fun removeFileSyncEventListener(listener: QuabezoFileSyncEventListener) = Unit

    fun disconnect()

    /**
     * okCodes defaults to DEFAULT_SUCCESS_CODES and ignoreCode to false. How each is applied is
     * left to the implementation.
     */
    fun sendCommand(
        cmd: Int,
        body: JSONObject,
        callback: Callback<JSONObject>,
        okCodes: List<Int> = DEFAULT_SUCCESS_CODES,
        ignoreCode: Boolean = false,
    )

    fun registerCommandHandler(cmd: Int, handler: (body: String) -> Boolean)

    fun unregisterCommandHandler(cmd: Int, handler: (body: String) -> Boolean)

    fun addRecordingStatusListener(listener: RecordingStatusListener)

    fun removeRecordingStatusListener(listener: RecordingStatusListener)

    fun queryDeviceStatus(callback: Callback<QuabezoDeviceStatus>?)

    /**
     * Defaults to a plain queryDeviceStatus call with the same callback.
     */
    fun refreshRecordingStatus(callback: Callback<QuabezoDeviceStatus>?) = queryDeviceStatus(callback)

    /**
     * By default timestampMs is ignored and the cached deviceStatus is read. For example, a
     * durationMs of -5 yields 0, and a missing status, recording status or duration also yields 0.
     */
    fun recordingDurationMs(timestampMs: Long = System.currentTimeMillis()): Long =
        deviceStatus()?.recordingStatus?.durationMs?.toLong()?.coerceAtLeast(0L) ?: 0L

    fun startRecording(callback: Callback<String>)

    /**
     * 开启音频流传输
     */
    fun startRecordStream(listener: RecordStreamListener)

    /**
     * 关闭音频流传输
     */
    fun stopRecordStream()

    /**
     * 开启实时ASR
     */
    fun startAsrStream(audioStreamWssUrl: String, listener: QuabezoAsrListener)

    fun stopAsrStream()

    fun stopRecording(callback: Callback<Unit>)

    fun queryAudioSource(callback: Callback<AudioSourceInfo>)

    fun setAudioSource(audioSource: Int, callback: Callback<Unit>)

    fun switchAudioSource(audioSource: Int, callback: Callback<Unit>)

    fun switchMasterEar(callback: Callback<Unit>)

    fun sendRemark(fid: Long, timestampMs: Long, type: Int, callback: Callback<Unit>)

    /**
     * The default adapts recordOperation. Success is reported as a result built from an empty
     * string, and errors pass through with their code and message unchanged.
     */
    fun recordOperationWithResult(
        action: String,
        callback: Callback<QuabezoRecordOperationResult>,
    ) {
        recordOperation(
            action,
            object : Callback<Unit> {
                override fun onSuccess(t: Unit) {
                    callback.onSuccess(QuabezoRecordOperationResult(""))
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    fun recordOperation(action: String, callback: Callback<Unit>)

    fun setIncognitoMode(enabled: Boolean, callback: Callback<Unit>)

    fun setOneShotIncognitoMode(enabled: Boolean, callback: Callback<Unit>)

    fun setDeviceIncognitoMode(enabled: Boolean, callback: Callback<Unit>)

    fun queryIncognitoMode(callback: Callback<Boolean>)

    /**
     * The voiceprint calls declare JSONException, so Java callers must handle it. The stop call
     * returns its result through QNCallback rather than Callback.
     */
    @Throws(JSONException::class)
    fun startVoicePrintRecording(callback: Callback<Unit>)

    @Throws(JSONException::class)
    fun cancelVoicePrintRecording(callback: Callback<Unit>)

    @Throws(JSONException::class)
    fun voicePrintOperation(action: String, callback: Callback<Unit>)

    @Throws(JSONException::class)
    fun stopVoicePrintRecording(callback: QNCallback<VoicePrintRecordingResult>)

    fun fetchFileList(callback: Callback<List<QuabezoDeviceFile>>)

    /**
     * The range overload accepts null. fetchFilePage pages by a cursor and a page size instead.
     */
    fun fetchFileList(range: LongRange, callback: Callback<List<QuabezoDeviceFile>>)

    fun fetchFilePage(
        cursor: Long,
        pageSize: Int,
        callback: Callback<QuabezoDeviceFilePage>,
    )

    fun startSync(listener: BatchSyncListener)

    fun syncFile(fid: Long, listener: BatchSyncListener)

    fun syncFiles(fids: List<Long>, listener: BatchSyncListener)

    /**
     * The default cancels synchronously, then reports success at once, whatever the cancel did.
     */
    fun cancelSync(callback: Callback<Unit>) {
        cancelSync()
        callback.onSuccess(Unit)
    }

    fun cancelSync()

    fun skipCurrentFile()

    fun deleteFile(fid: Long, callback: Callback<Unit>)

    fun startWifiTransfer(listener: WifiTransferListener? = null)

    fun stopWifiTransfer()

    fun openOtaWifiAccessPoint(callback: Callback<QuabezoOtaWifiAccessPoint>)

    fun closeOtaWifiAccessPoint()

    fun closeAp(callback: Callback<JSONObject>)

    fun openAp(type: Int, callback: Callback<JSONObject>)

    fun queryScheduleRecording(callback: Callback<ScheduleRecordingInfo>)

    fun setScheduleRecording(
        currentSeconds: Long,
        items: List<ScheduleRecordingItem>,
        callback: Callback<Unit>,
    )

    @Throws(JSONException::class)
    fun queryGraySwitch(callback: Callback<Map<String, String>>)

    fun setGraySwitch(params: Map<String, Int>, callback: Callback<Unit>)

    fun queryDeviceSettings(settingKeys: List<String>, callback: Callback<Map<String, String>>)

    fun updateDeviceSetting(
        settingKey: String,
        settingValue: String,
        callback: Callback<Unit>,
    )

    fun queryVoiceKeyCustomization(callback: Callback<Int>)

    fun setVoiceKeyCustomization(value: Int, callback: Callback<Unit>)

    fun setBleName(name: String, callback: Callback<Unit>)

    fun queryFirmware(targetVersion: String, callback: Callback<FirmwareInfo>)

    companion object {
        // The default okCodes list for sendCommand, used whenever a caller does not pass its own
        // list.
        val DEFAULT_SUCCESS_CODES: List<Int> = listOf(0, 200, 100, 202, 653, 654)
    }
}
