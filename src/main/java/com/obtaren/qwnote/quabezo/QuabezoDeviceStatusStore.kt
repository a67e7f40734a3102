/*
 * Keeps the latest device status. Each partial JSON report is merged into the fields seen before,
 * parsed into a QuabezoDeviceStatus and pushed to listeners. applyDeviceStatus and
 * applyRecordingStatus both replace currentStatus under one lock, but only the JSON path updates
 * lastBody. A recording status set by applyRecordingStatus therefore survives the next report only
 * if that report skips audio_status. Listeners are called after the lock is released, and a newly
 * added listener gets the current status once.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.utils.QuabezoJson
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * 设备状态仓库。
 *
 * 合并设备上报的状态字段、缓存当前状态并通知监听器。
 */
internal class QuabezoDeviceStatusStore {
    /**
     * Guards lastBody and every update of currentStatus; currentStatus is volatile so
     * deviceStatus() can read it without the lock.
     */
    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<QuabezoDeviceStatusListener>()

    @Volatile
    private var currentStatus: QuabezoDeviceStatus? = null

    /**
     * Holds the accumulated fields of all reports, including a version copied from fw_version; it
     * is touched only under lock.
     */
    private var lastBody: JSONObject? = null

    /**
     * 应用设备状态。
     *
     * 上报的字段与上一次的状态合并后解析为新的设备状态，并通知所有监听器。
     */
    fun applyDeviceStatus(body: JSONObject): QuabezoDeviceStatus {
        val status = synchronized(lock) {
            // The copy goes through the string form, so new keys land in a fresh object. For
            // example, last {battery_percent:80, fid:"a"} plus body {battery_percent:75} gives
            // {battery_percent:75, fid:"a"}.
            val mergedBody = lastBody
                ?.let { JSONObject(it.toString()) }
                ?: JSONObject()
            body.keys().forEach { key ->
                mergedBody.put(key, body.get(key))
            }

            // 缺少或为空的 audio_status 沿用当前录音状态；录音进行中时上报的 idle 也不覆盖当前录音状态。
            val incomingAudioStatus = body.optString(KEY_AUDIO_STATUS)
            val currentRecordingStatus = currentStatus?.recordingStatus
            val isRecordingActive = isRecordingActive(currentRecordingStatus)
            // Example: if the current action is "hold", a report with audio_status "idle" or with
            // no audio_status keeps the previous recording status, while "recording" is parsed
            // from the merged body.
            val shouldSkipRecordingStatus = !body.has(KEY_AUDIO_STATUS) ||
                    incomingAudioStatus.isBlank() ||
                    (isRecordingActive && incomingAudioStatus == DEVICE_STATUS_IDLE)
            // Null makes parseDeviceStatus build the recording status from the merged body, which
            // also happens on a skip when no status exists yet.
            parseDeviceStatus(mergedBody, if (shouldSkipRecordingStatus) currentStatus?.recordingStatus else null)
        }

        // Notification runs outside the lock, so under concurrent updates listeners may see states
        // in a different order than they were stored.
        listeners.forEach { it.onDeviceStatusChanged(status) }
        return status
    }

    /**
     * 应用录音动作返回状态。
     *
     * 把录音动作返回的录音状态写入当前设备状态，并通知所有监听器。
     */
    fun applyRecordingStatus(recordingStatus: QuabezoRecordingStatus): QuabezoRecordingStatus {
        val updated = synchronized(lock) {
            // Used only before any report has arrived; its other fields take the
            // QuabezoDeviceStatus defaults.
            val fallbackStatus = QuabezoDeviceStatus(
                bleStatus = true
            )
            val baseStatus = currentStatus ?: fallbackStatus
            baseStatus.copy(recordingStatus = recordingStatus.copy())
                .also { currentStatus = it }
        }
        listeners.forEach { it.onDeviceStatusChanged(updated) }
        // The value is non-null because it was set just above; a copy is returned instead of the
        // stored instance.
        return updated.recordingStatus!!.copy()
    }

    /**
     * Called only under lock; it mutates body and stores it as lastBody, with the result as
     * currentStatus.
     */
    private fun parseDeviceStatus(body: JSONObject, lastRecordingStatus: QuabezoRecordingStatus?): QuabezoDeviceStatus {
        if (!body.has(KEY_VERSION) && body.has(KEY_FIRMWARE_VERSION)) {
            body.put(KEY_VERSION, body.optString(KEY_FIRMWARE_VERSION))
        }
        // A kept recording status overrides every recording field in body.
        val status = lastRecordingStatus?.copy() ?: QuabezoRecordingStatus(
            audioStatus = body.optString(KEY_AUDIO_STATUS),
            fid = body.optString(KEY_FID),
            durationMs = body.optInt(KEY_DURATION),
            incognitoMode = body.optBoolean(KEY_INCOGNITO_MODE),
            incognitoTranscriptRetained = body.optBoolean(KEY_INCOGNITO_TRANSCRIBE),
        )
        // Missing battery fields read as 0.
        val batteryPercent = body.optInt(KEY_BATTERY_PERCENT)
        val batteryPercentCase = body.optInt(KEY_BATTERY_PERCENT_CASE)
        val batteryPercentLeft = body.optInt(KEY_BATTERY_PERCENT_LEFT)
        val batteryPercentRight = body.optInt(KEY_BATTERY_PERCENT_RIGHT)
        // The first key present wins, in this order: charging, is_charging, charge_status,
        // battery_status.
        val chargingValue = when {
            body.has(KEY_CHARGING) -> body.opt(KEY_CHARGING)
            body.has(KEY_IS_CHARGING) -> body.opt(KEY_IS_CHARGING)
            body.has(KEY_CHARGE_STATUS) -> body.opt(KEY_CHARGE_STATUS)
            body.has(KEY_BATTERY_STATUS) -> body.opt(KEY_BATTERY_STATUS)
            else -> null
        }
        // Example: 1 or "1" gives true, "Charging" gives true because the match ignores case, and
        // 2, "0" or a missing key give false.
        val charging = when (chargingValue) {
            is Boolean -> chargingValue
            is Number -> chargingValue.toInt() == CHARGING_STATUS
            is String -> chargingValue == "1" || chargingValue.equals("true", true) || chargingValue.equals("charging", true)
            else -> false
        }
        // Falls back to -1 when device_role is absent.
        val deviceRole = body.optInt(KEY_DEVICE_ROLE, -1)
        val peerOnline = body.optBoolean(KEY_PEER_ONLINE)
        val firmwareVersion = body.optString(KEY_VERSION)
        val vendorFirmwareVersion = body.optString("vendor_version")
        val payload = QuabezoJson.toStringMap(body)
        val storageTotalMb = body.optInt("storage_total_size")
        val storageRemainMb = body.optInt("storage_remain")
        return QuabezoDeviceStatus(
            recordingStatus = status,
            batteryPercent = batteryPercent,
            batteryPercentCase = batteryPercentCase,
            batteryPercentLeft = batteryPercentLeft,
            batteryPercentRight = batteryPercentRight,
            charging = charging,
            deviceRole = deviceRole,
            peerOnline = peerOnline,
            firmwareVersion = firmwareVersion,
            bleStatus = true,
            raw = payload,
            vendorFirmwareVersion = vendorFirmwareVersion,
            storageTotalSize = storageTotalMb,
            storageRemain = storageRemainMb,
        ).also { parsedStatus ->
            lastBody = body
            currentStatus = parsedStatus
        }
    }

    /**
     * 注册设备状态监听器，首次注册时回放当前设备状态。
     */
    fun addDeviceStatusListener(listener: QuabezoDeviceStatusListener) {
        // addIfAbsent returns false for a listener that is already registered, so it is not
        // replayed again.
        if (listeners.addIfAbsent(listener)) {
            currentStatus?.let(listener::onDeviceStatusChanged)
        }
    }

    /**
     * 注销设备状态监听器。
     */
    fun removeDeviceStatusListener(listener: QuabezoDeviceStatusListener) {
        listeners.remove(listener)
    }

    fun deviceStatus(): QuabezoDeviceStatus? {
        return currentStatus
    }

    /**
     * Only drops listeners; currentStatus and lastBody keep their values.
     */
    fun clear() {
        listeners.clear()
    }

    private companion object {
        private const val DEVICE_STATUS_IDLE = "idle"
        private const val DEVICE_STATUS_RECORDING = "recording"
        private const val DEVICE_STATUS_REC_STREAMING = "rec_streaming"
        private const val DEVICE_STATUS_PAUSED = "paused"
        private const val DEVICE_STATUS_PAUSE = "pause"
        private const val ACTION_HOLD = "hold"
        private const val ACTION_STOP = "stop"

        /**
         * Example: action "hold" is active whatever audioStatus is, and "stop" with "pause" is
         * active; "stop" with "idle", or any other action, is not.
         */
        private fun isRecordingActive(status: QuabezoRecordingStatus?): Boolean {
            if (status == null) {
                return false
            }
            if (status.action == ACTION_HOLD) {
                return true
            }
            return status.action == ACTION_STOP &&
                    status.audioStatus in setOf(
                DEVICE_STATUS_RECORDING,
                DEVICE_STATUS_REC_STREAMING,
                DEVICE_STATUS_PAUSED,
                DEVICE_STATUS_PAUSE,
            )
        }

        private const val KEY_AUDIO_STATUS = "audio_status"
        private const val KEY_INCOGNITO_MODE = "enable_incognito_mode"
        private const val KEY_INCOGNITO_TRANSCRIBE = "enable_incognito_transcribe"
        private const val KEY_FID = "fid"
        private const val KEY_DURATION = "duration"
        private const val KEY_BATTERY_PERCENT = "battery_percent"
        private const val KEY_BATTERY_PERCENT_CASE = "battery_percent_case"
        private const val KEY_BATTERY_PERCENT_LEFT = "battery_percent_left"
        private const val KEY_BATTERY_PERCENT_RIGHT = "battery_percent_right"
        private const val KEY_CHARGING = "charging"
        private const val KEY_DEVICE_ROLE = "device_role"
        private const val KEY_PEER_ONLINE = "peer_online"
        private const val KEY_VERSION = "version"
        private const val KEY_FIRMWARE_VERSION = "fw_version"
        /**
         * The numeric charging value that counts as charging.
         */
        private const val CHARGING_STATUS = 1
        private const val KEY_CHARGE_STATUS = "charge_status"
        private const val KEY_BATTERY_STATUS = "battery_status"
        private const val KEY_IS_CHARGING = "is_charging"
    }
}
