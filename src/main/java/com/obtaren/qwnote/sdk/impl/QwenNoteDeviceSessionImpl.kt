/*
 * Adapts one connected device session to the public QNDeviceSession API. Private listeners for
 * batch file sync, Wi-Fi transfer, OTA, recording status and one-shot incognito changes translate
 * device-layer events into the shared DeviceSessionCallbacks, which forward them to registered
 * QNDeviceSessionListeners. Request methods wrap the caller's QNCallback with adapt, often add a
 * mapper, and hand it to the session, its file service or Quabezo. start must run before any event
 * is forwarded, and close removes the same listener objects and then sends onClosed. addListener,
 * removeListener, disconnectDevice and stopOta fail with an IllegalStateException off the main
 * thread.
 */
package com.obtaren.qwnote.sdk.impl

import android.os.Looper
import app.sdk.bridge.DeviceFileMapper
import com.obtaren.qwnote.quabezo.BatchSyncListener
import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.quabezo.QuabezoDeviceSetting
import com.obtaren.qwnote.quabezo.QuabezoFileTransferMode
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoSettingValueListener
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.RecordingStatusListener
import com.obtaren.qwnote.quabezo.ScheduleRecordingItem
import com.obtaren.qwnote.quabezo.WifiTransferListener
import com.obtaren.qwnote.quabezo.file.QuabezoDeviceFileService
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaCallback
import com.obtaren.qwnote.quabezo.ota.QuabezoOtaObserver
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.sdk.openapi.QNAudioSourceInfo
import com.obtaren.qwnote.sdk.openapi.QNCallback
import com.obtaren.qwnote.sdk.openapi.QNConnectedDeviceInfo
import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceFileSyncStatus
import com.obtaren.qwnote.sdk.openapi.QNDeviceSession
import com.obtaren.qwnote.sdk.openapi.QNDeviceSessionListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceStatus
import com.obtaren.qwnote.sdk.openapi.QNFirmwareInfo
import com.obtaren.qwnote.sdk.openapi.QNOtaCallback
import com.obtaren.qwnote.sdk.openapi.QNOtaRequest
import com.obtaren.qwnote.sdk.openapi.QNRecordingStatus
import com.obtaren.qwnote.sdk.openapi.QNScheduleRecordingInfo
import com.obtaren.qwnote.sdk.openapi.QNScheduleRecordingItem
import com.obtaren.qwnote.sdk.openapi.QNSdkResults
import com.obtaren.qwnote.sdk.openapi.QNTransferMode

/**
 * Firmware upgrade queries and start/stop are not handled here but by injected functions;
 * queryUpgrade and startUpgrade also receive this instance alongside the caller's arguments.
 */
internal class QwenNoteDeviceSessionImpl(
    val session: QuabezoSessionImpl,
    private val quabezo: Quabezo,
    private val queryUpgrade: (QwenNoteDeviceSessionImpl, QNCallback<Boolean>) -> Unit,
    private val startUpgrade: (QwenNoteDeviceSessionImpl, QNOtaRequest, QNOtaCallback) -> Unit,
    private val stopUpgrade: (QNCallback<Unit>) -> Unit,
) : QNDeviceSession {

    /**
     * Single fan-out point shared by every internal listener below; its add result decides whether
     * a setting listener is created for a new public listener.
     */
    private val callbacks = DeviceSessionCallbacks()
    /**
     * Read once at construction, so every add and remove of file-service observers targets the
     * same service instance.
     */
    internal val fileService: QuabezoDeviceFileService = session.deviceFileService
    /**
     * Translates batch sync events into public callbacks, turning each numeric fid into the public
     * string id through fileId, which depends on the session's current sync tasks.
     */
    private val syncListener = object : BatchSyncListener {
        override fun onFileProgress(
            fid: Long,
            index: Int,
            count: Int,
            percent: Int,
            speedBytesPerSec: Long,
            mode: QuabezoFileTransferMode,
        ) {
            callbacks.onFileSyncProgress(
                fid = fileId(fid),
                index = index,
                total = count,
                percent = percent,
                speedBytesPerSecond = speedBytesPerSec,
                transferMode = mode.toQNTransferMode(),
            )
        }

        override fun onFileComplete(
            index: Int,
            count: Int,
            record: QuabezoSyncedFile,
            mode: QuabezoFileTransferMode,
        ) {
            // The completed file's id is rebuilt from record.fid with the same partition lookup as
            // the progress events, so both refer to the same public id.
            callbacks.onFileSyncCompleted(
                index = index,
                total = count,
                file = QwenNoteDeviceMappings.local(fileId(record.fid), record),
                transferMode = mode.toQNTransferMode(),
            )
        }

        override fun onFileStarted(fid: Long, index: Int, count: Int, mode: QuabezoFileTransferMode) {
            callbacks.onFileSyncStarted(fileId(fid), index, count, mode.toQNTransferMode())
        }

        override fun onFileError(
            fid: Long,
            index: Int,
            count: Int,
            code: String,
            msg: String,
            mode: QuabezoFileTransferMode,
        ) {
            callbacks.onFileSyncFailed(fileId(fid), index, count, code, msg, mode.toQNTransferMode())
        }

        override fun onAllComplete(success: Int, total: Int) {
            callbacks.onFileSyncAllCompleted(success, total)
        }

        // A batch-level error has no file identity, so it goes through the two-argument failure
        // overload.
        override fun onError(code: String, msg: String) {
            callbacks.onFileSyncFailed(code, msg)
        }
    }
    /**
     * Keyed by the public listener so removeListener can find the exact QuabezoSettingValueListener
     * it registered; insertion order is kept, and close unregisters every value.
     */
    private val settingListeners = LinkedHashMap<QNDeviceSessionListener, QuabezoSettingValueListener>()
    /**
     * Held in one field so start and close pass the very same function object to add and remove.
     */
    private val oneShotIncognitoListener: (Boolean) -> Unit = callbacks::onOneShotIncognitoModeChanged
    /**
     * Raw recording values that the mapping turns into null are dropped without notifying anyone.
     */
    private val recordingStatusListener = RecordingStatusListener { value ->
        val status = QwenNoteDeviceMappings.recording(value)
        if (status != null) {
            callbacks.onRecordingStatusChanged(status)
        }
    }
    /**
     * Registered on Quabezo rather than on this session, so every event is checked against this
     * session's deviceId and events for other devices are ignored.
     */
    private val otaObserver = object : QuabezoOtaObserver() {
        override fun onStarted(deviceId: String) {
            if (deviceId == session.deviceId) {
                callbacks.onOtaStarted()
            }
        }

        override fun onFailed(deviceId: String, code: String, message: String) {
            if (deviceId == session.deviceId) {
                callbacks.onOtaFailed(code, message)
            }
        }

        override fun onCompleted(deviceId: String) {
            if (deviceId == session.deviceId) {
                callbacks.onOtaCompleted()
            }
        }
    }
    /**
     * Only connection, the manual-connection prompt and errors are forwarded; per-file progress,
     * completion and overall completion are ignored in this observer.
     */
    private val wifiObserver = object : WifiTransferListener {
        override fun onConnected() {
            callbacks.onWifiConnected()
        }

        // Whatever Boolean the public listeners produce is returned to the file service unchanged.
        override fun onManualConnectionRequired(ssid: String, password: String): Boolean {
            return callbacks.onWifiManualConnectionRequired(ssid, password)
        }

        override fun onFileProgress(fid: Long, percent: Int, speedBytesPerSec: Long) = Unit

        override fun onFileComplete(record: QuabezoSyncedFile) = Unit

        override fun onAllComplete() = Unit

        override fun onError(code: String, msg: String) {
            callbacks.onFileSyncFailed(code, msg)
        }
    }

    /**
     * Registers every internal listener; close removes the same objects, so these two calls are
     * meant to bracket the session's life.
     */
    fun start() {
        fileService.addWifiObserver(wifiObserver)
        quabezo.addOtaObserver(otaObserver)
        session.addOneShotIncognitoListener(oneShotIncognitoListener)
        session.addRecordingStatusListener(recordingStatusListener)
        fileService.addFileTransferListener(syncListener)
    }

    override fun addListener(listener: QNDeviceSessionListener) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "call device session on the main thread" }
        // Only a listener that callbacks reports as newly added gets a setting listener, so adding
        // the same listener twice does not register a second one.
        if (callbacks.add(listener)) {
            val settingListener = createSettingListener(listener)
            settingListeners[listener] = settingListener
            session.addSettingListener(settingListener)
        }
    }

    override fun removeListener(listener: QNDeviceSessionListener) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "call device session on the main thread" }
        callbacks.remove(listener)
        // Unknown listeners find no map entry and nothing is removed from the session.
        settingListeners.remove(listener)?.let(session::removeSettingListener)
    }

    override fun getDeviceInfo(): QNConnectedDeviceInfo = QwenNoteDeviceMappings.device(session)

    override fun queryDeviceStatus(callback: QNCallback<QNDeviceStatus>) {
        // Unlike the other mappers, DeviceStatusMapper is built per call with the session itself.
        runOnSession(callback) { s, c -> s.queryDeviceStatus(c.map(DeviceStatusMapper(s))) }
    }

    /**
     * Answered synchronously from the session's cached status: null when there is no status yet or
     * when the raw value has no public mapping.
     */
    override fun getRecordingStatus(): QNRecordingStatus? =
        session.deviceStatus()?.recordingStatus?.let { QwenNoteDeviceMappings.recording(it) }

    override fun queryAudioSource(callback: QNCallback<QNAudioSourceInfo>) {
        runOnSession(callback) { s, c -> s.queryAudioSource(c.map(AudioSourceInfoMapper)) }
    }

    override fun setOneShotAudioSource(audioSource: Int, callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.switchAudioSource(audioSource, c) }
    }

    override fun setDefaultAudioSource(audioSource: Int, callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.setAudioSource(audioSource, c) }
    }

    override fun syncFiles(files: List<String>) {
        // Each string is parsed into a pair; only its second element is sent to the file service.
        val fids = files.map(QwenNoteDeviceMappings::parseFileId)
        // A single unparsable id fails the whole batch.
        if (fids.any { it == null }) {
            // The failure goes to listeners, not thrown, and no file in the batch is synced.
            callbacks.onFileSyncFailed(QNSdkResults.ERROR_INVALID_ARGUMENT, "invalid file fid")
            return
        }
        // This path always uses BLE mode and passes null as the third argument.
        fileService.syncFilesByFids(
            fids.filterNotNull().map { it.second },
            QuabezoFileTransferMode.BLE,
            null,
        )
    }

    override fun cancelSync(callback: QNCallback<Unit>) {
        // Same wrapping as runOnSession, written out directly.
        session.cancelSync(callback.adapt())
    }

    override fun startRecording(callback: QNCallback<QNRecordingStatus>) {
        // The session's result is converted to QNRecordingStatus by RecordingFidMapper.
        runOnSession(callback) { s, c -> s.startRecording(c.map(RecordingFidMapper)) }
    }

    override fun pauseRecording(callback: QNCallback<Unit>) {
        // Pause and resume share one session call and differ only in the operation string.
        runOnSession(callback) { s, c -> s.recordOperation("pause", c) }
    }

    override fun resumeRecording(callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.recordOperation("resume", c) }
    }

    override fun stopRecording(callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.stopRecording(c) }
    }

    override fun sendRemark(fid: String, timestampMs: Long, type: Int, callback: QNCallback<Unit>) {
        // Parsing happens inside the action, so an invalid fid reaches the caller through the
        // adapted callback with code 1015 and nothing is sent to the device.
        runOnSession(callback) { s, c ->
            val parsed = QwenNoteDeviceMappings.parseFileId(fid)
            if (parsed == null) {
                c.onException(QNSdkResults.ERROR_INVALID_ARGUMENT, "invalid recording fid")
            } else {
                s.sendRemark(parsed.second, timestampMs, type, c)
            }
        }
    }

    override fun queryScheduleRecording(callback: QNCallback<QNScheduleRecordingInfo>) {
        runOnSession(callback) { s, c -> s.queryScheduleRecording(c.map(ScheduleRecordingMapper)) }
    }

    override fun setScheduleRecording(
        currentSeconds: Long,
        items: List<QNScheduleRecordingItem>,
        callback: QNCallback<Unit>,
    ) {
        // Public items are copied field by field into ScheduleRecordingItem; currentSeconds is
        // passed through unchanged.
        runOnSession(callback) { s, c ->
            s.setScheduleRecording(
                currentSeconds,
                items.map { item ->
                    ScheduleRecordingItem(item.sid, item.startSeconds, item.endSeconds)
                },
                c,
            )
        }
    }

    override fun queryDefaultIncognitoMode(callback: QNCallback<Boolean>) {
        runOnSession(callback) { s, c -> s.queryIncognitoMode(c) }
    }

    override fun setDefaultIncognitoMode(enabled: Boolean, callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.setIncognitoMode(enabled, c) }
    }

    override fun setOneShotIncognitoMode(enabled: Boolean, callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.setOneShotIncognitoMode(enabled, c) }
    }

    override fun queryAutoTranscription(callback: QNCallback<Boolean>) {
        // Only the single setting key is requested, and AutoGenerateMinutesFilter reduces the
        // reply to a Boolean.
        runOnSession(callback) { s, c ->
            s.queryDeviceSettings(
                settingKeys = listOf(QuabezoDeviceSetting.AUTO_GENERATE_MINUTES),
                callback = c.map(AutoGenerateMinutesFilter),
            )
        }
    }

    override fun setAutoTranscription(enabled: Boolean, callback: QNCallback<Unit>) {
        // The Boolean is encoded as "1" or "0", the same encoding the setting listener decodes for
        // this key.
        runOnSession(callback) { s, c ->
            s.updateDeviceSetting(
                settingKey = QuabezoDeviceSetting.AUTO_GENERATE_MINUTES,
                settingValue = if (enabled) "1" else "0",
                callback = c,
            )
        }
    }

    override fun queryFirmware(targetVersion: String, callback: QNCallback<QNFirmwareInfo>) {
        runOnSession(callback) { s, c ->
            s.queryFirmware(
                targetVersion = targetVersion,
                callback = c.map(FirmwareInfoMapper),
            )
        }
    }

    override fun setBleName(name: String, callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.setBleName(name, c) }
    }

    override fun setVoiceKeyCustomization(value: Int, callback: QNCallback<Unit>) {
        runOnSession(callback) { s, c -> s.setVoiceKeyCustomization(value, c) }
    }

    override fun queryVoiceKeyCustomization(callback: QNCallback<Int>) {
        runOnSession(callback) { s, c -> s.queryVoiceKeyCustomization(c) }
    }

    override fun queryFirmwareUpgradeAvailable(callback: QNCallback<Boolean>) {
        // Passed straight to the injected function with this instance, without the main-thread
        // check that stopOta performs.
        queryUpgrade(this, callback)
    }

    override fun disconnectDevice() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "call device session on the main thread" }
        quabezo.disconnect(session)
    }

    override fun startOta(request: QNOtaRequest, callback: QNOtaCallback) {
        startUpgrade(this, request, callback)
    }

    override fun stopOta(callback: QNCallback<Unit>) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "call device session on the main thread" }
        stopUpgrade(callback)
    }

    override fun getDeviceFiles(callback: QNCallback<List<QNDeviceFile>>) {
        // DeviceFileMapper is given this session to build each QNDeviceFile.
        session.fetchFileList(callback.adapt().map(DeviceFileMapper(this)))
    }

    override fun deleteDeviceFile(fid: String, callback: QNCallback<Unit>) {
        val parsed = QwenNoteDeviceMappings.parseFileId(fid)
        if (parsed == null) {
            // An invalid fid is reported through dispatchDeviceCallback with code 1015 and no
            // session call is made.
            dispatchDeviceCallback { callback.onException(QNSdkResults.ERROR_INVALID_ARGUMENT, "invalid file fid") }
        } else {
            session.deleteFile(parsed.second, callback.adapt())
        }
    }

    override fun getDeviceFileSyncStatus(fid: String): QNDeviceFileSyncStatus {
        // Unlike the callback-based methods, an unparsable fid throws IllegalArgumentException
        // here.
        val parsed = requireNotNull(QwenNoteDeviceMappings.parseFileId(fid)) { "invalid file fid" }
        // Conversion goes by constant name, so the device-layer status and QNDeviceFileSyncStatus
        // must share names or valueOf throws IllegalArgumentException.
        return QNDeviceFileSyncStatus.valueOf(
            quabezo.getFileSyncStatus(session.deviceId, parsed.second, parsed.first).name
        )
    }

    override fun startWifiFileSync() {
        session.startWifiTransfer()
    }

    override fun stopWifiFileSync() {
        session.stopWifiTransfer()
    }

    override fun exportFile(fid: String, callback: QNCallback<String>) {
        val parsed = QwenNoteDeviceMappings.parseFileId(fid)
        if (parsed == null) {
            dispatchDeviceCallback { callback.onException(QNSdkResults.ERROR_INVALID_ARGUMENT, "invalid file fid") }
        } else {
            // Export goes through Quabezo by deviceId rather than through the session object.
            quabezo.exportFileFromDevice(session.deviceId, parsed.second, callback.adapt())
        }
    }

    /**
     * Unregisters in roughly the order start registered, plus all setting listeners added by
     * addListener.
     */
    fun close() {
        fileService.removeWifiObserver(wifiObserver)
        quabezo.removeOtaObserver(otaObserver)
        session.removeOneShotIncognitoListener(oneShotIncognitoListener)
        settingListeners.values.forEach(session::removeSettingListener)
        settingListeners.clear()
        session.removeRecordingStatusListener(recordingStatusListener)
        fileService.removeFileTransferListener(syncListener)
        // onClosed is sent before clear so the registered listeners still receive it; afterwards
        // callbacks holds no listeners.
        callbacks.onClosed()
        callbacks.clear()
    }

    private fun fileId(fid: Long): String {
        // The partition comes from the first sync task with a matching fid; with no match it falls
        // back to DEFAULT, so fid 42 outside the task list becomes fileId(DEFAULT, 42).
        val partition = session.fileSyncState().tasks.firstOrNull { it.fid == fid }?.partition
            ?: QuabezoFilePartition.DEFAULT
        return QwenNoteDeviceMappings.fileId(partition, fid)
    }

    private fun createSettingListener(listener: QNDeviceSessionListener) = QuabezoSettingValueListener { deviceId, key, value ->
        if (deviceId != session.deviceId) return@QuabezoSettingValueListener
        val action: (() -> Unit)? = when (key) {
            QuabezoDeviceSetting.INCOGNITO_MODE -> {
                // "1" or "true" in any letter case means enabled; any other non-null value means
                // disabled.
                val enabled = value == "1" || value.equals("true", ignoreCase = true)
                // A null value produces no action, so listeners hear nothing rather than a false
                // value.
                value?.let { { listener.onDefaultIncognitoModeChanged(enabled) } }
            }
            QuabezoDeviceSetting.AUTO_GENERATE_MINUTES -> {
                { listener.onAutoTranscriptionChanged(value == "1") }
            }
            else -> null
        }
        // Matched changes are delivered through dispatchDeviceCallback; other keys are dropped.
        action?.let(::dispatchDeviceCallback)
    }

    /**
     * The when is exhaustive without an else, so adding a constant to QuabezoFileTransferMode
     * breaks compilation here until it is mapped.
     */
    private fun QuabezoFileTransferMode.toQNTransferMode(): QNTransferMode = when (this) {
        QuabezoFileTransferMode.BLE -> QNTransferMode.BLE
        QuabezoFileTransferMode.WIFI -> QNTransferMode.WIFI
    }

    /**
     * Only adapts the callback and passes the session; it performs no thread check and no error
     * handling of its own.
     */
    private fun <T> runOnSession(
        callback: QNCallback<T>,
        action: (QuabezoSession, Callback<T>) -> Unit,
    ) {
        action(session, callback.adapt())
    }

    /**
     * Every OTA event is delivered through dispatchDeviceCallback, the same route the setting
     * listener and the invalid-fid failures use.
     */
    fun otaCallbacks(callback: QNOtaCallback): QuabezoOtaCallback = object : QuabezoOtaCallback() {
        override fun onProgress(percent: Int) {
            dispatchDeviceCallback { callback.onProgress(percent) }
        }

        override fun onStart() {
            dispatchDeviceCallback { callback.onStarted() }
        }

        override fun onSuccess() {
            dispatchDeviceCallback { callback.onCompleted() }
        }

        override fun onFailed(code: String, message: String) {
            dispatchDeviceCallback { callback.onFailed(code, message) }
        }
    }
}
