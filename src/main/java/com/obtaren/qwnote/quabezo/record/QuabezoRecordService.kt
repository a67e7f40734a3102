/*
 * Controls recording on a Quabezo device through its session. Recording actions, audio parameters,
 * schedules and the live stream are sent as JSON commands through session.sendCommand, and each
 * result comes back through a Callback. Reports for AUDIO_RECORD_OPT reach onMessage through a
 * listener registered at construction. Each recording action is applied to the session's cached
 * recording status, passed to the duration tracker and sent to listeners by
 * publishRecordingStatus, which drops repeats by checking lastPublishedStatus under lock. Live
 * audio chunks enter through onStreamData, and record-file reports through handleRecordFile; close
 * detaches the session listener and drops every registered listener.
 */
package com.obtaren.qwnote.quabezo.record

import com.obtaren.qwnote.quabezo.AudioSourceInfo
import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoRecordOperationResult
import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.quabezo.IotMessage
import com.obtaren.qwnote.quabezo.IotMessageListener
import com.obtaren.qwnote.quabezo.RecordingStatusListener
import com.obtaren.qwnote.quabezo.ScheduleRecordingInfo
import com.obtaren.qwnote.quabezo.ScheduleRecordingItem
import com.obtaren.qwnote.quabezo.file.QuabezoDeviceFileService
import com.obtaren.qwnote.quabezo.parseQuabezoEncryptionFlag
import com.obtaren.qwnote.quabezo.utils.QuabezoCallbacks
import com.obtaren.qwnote.quabezo.utils.QuabezoJson
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The function parameters are read each time they are used, not once at construction. So
 * recordCallback, the feature flags and the action gating can change while the service is alive.
 * applyRecordingStatusToDeviceStatus returns the status that this service then tracks and
 * publishes.
 */
internal class QuabezoRecordService(
    internal val session: QuabezoSession,
    internal val deviceFileService: QuabezoDeviceFileService,
    private val recordCallback: () -> ((QuabezoSyncedFile) -> Unit)?,
    private val scheduleRecordingEnabled: () -> Boolean,
    private val projectRecordingActions: (String) -> Boolean,
    private val queryStatusAfterOperation: (String) -> Boolean = { true },
    preferLocalDurationOnPause: () -> Boolean = { false },
    private val applyRecordingStatusToDeviceStatus: (QuabezoRecordingStatus) -> QuabezoRecordingStatus,
) {
    // Guards only lastPublishedStatus, so the compare-and-store in publishRecordingStatus is
    // atomic.
    private val lock = Any()
    // Copy-on-write lists let callbacks on any thread add or remove listeners while a notification
    // loop is running. addIfAbsent keeps each listener registered at most once.
    private val recordingStatusListeners = CopyOnWriteArrayList<RecordingStatusListener>()
    // Called with the requested value only after the device accepts setOneShotIncognitoMode.
    private val oneShotIncognitoListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    // Fed by locally applied actions and by applied device statuses; recordingDurationMs reads its
    // result from here.
    private val durationTracker = QuabezoRecordingDurationTracker(
        preferLocalDurationOnPause = preferLocalDurationOnPause,
    )
    // One instance is kept so that close can remove the same object that init registered.
    private val messageListener = OnMessageListener()

    // stream
    @Volatile
    private var recordStreamListener: RecordStreamListener? = null
    // Observers get the same chunks as recordStreamListener without replacing it.
    private val streamObservers = CopyOnWriteArrayList<RecordStreamListener>()
    // Holds the last status sent to listeners, compared with == to drop a repeat.
    private var lastPublishedStatus: QuabezoRecordingStatus? = null

    init {
        // Registered during construction so reports that arrive right away reach onMessage; it
        // stays registered until close.
        session.addMessageListener(messageListener)
    }

    // Wraps the private onMessage so the service itself does not have to expose the listener
    // interface.
    private inner class OnMessageListener : IotMessageListener {
        override fun onMessage(message: IotMessage) {
            this@QuabezoRecordService.onMessage(message)
        }
    }

    // A message is ignored when its cmd is not AUDIO_RECORD_OPT or it has no body. Otherwise it
    // counts as a recording event only if it has one of the six known actions, an audio_status key
    // or a duration key. For example, {"action":"get"} alone is dropped. {"duration":12} with no
    // action skips local projection but still triggers a status query.
    private fun onMessage(message: IotMessage) {
        // 仅处理录音操作命令（AUDIO_RECORD_OPT）的上报
        if (message.cmd == DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd) {
            val body = message.body ?: return
            // 录音动作、audio_status 或 duration 任一存在即视为录音状态事件
            val action = body.optString(KEY_ACTION)
            val hasRecordingEvent = action == ACTION_START ||
                action == ACTION_STOP ||
                action == ACTION_PAUSE ||
                action == ACTION_RESUME ||
                action == ACTION_HOLD ||
                action == ACTION_UNHOLD
            val hasAudioStatus = body.has(KEY_AUDIO_STATUS)
            val hasDuration = body.has(KEY_DURATION)
            if (hasRecordingEvent || hasAudioStatus || hasDuration) {
                // Unhold is not applied locally. The device is asked for fresh status, and a
                // status tagged with the unhold action is published only if the device is still
                // recording or paused. A failed query is ignored.
                if (action == ACTION_UNHOLD) {
                    session.queryDeviceStatus(object : Callback<QuabezoDeviceStatus> {
                        override fun onSuccess(value: QuabezoDeviceStatus) {
                            // The raw audio_status string is preferred. The code falls back to the
                            // parsed recordingStatus when the raw value is missing or is not a
                            // String.
                            val audioStatus = (value.raw[KEY_AUDIO_STATUS] as? String)
                                ?: value.recordingStatus.audioStatus
                            if (audioStatus == DEVICE_STATUS_RECORDING ||
                                audioStatus == DEVICE_STATUS_REC_STREAMING ||
                                audioStatus == DEVICE_STATUS_PAUSED ||
                                audioStatus == DEVICE_STATUS_PAUSE
                            ) {
                                val status = value.recordingStatus.copy(action = ACTION_UNHOLD)
                                // This call runs for its effect on device status; the copy built
                                // above is what gets published, not the value returned here.
                                applyRecordingStatusToDeviceStatus(status)
                                publishRecordingStatus(status)
                            }
                        }

                        override fun onException(code: String, reason: String) {
                        }
                    })
                    // Returns early so that the generic status query below is not sent a second
                    // time for unhold.
                    return
                }
                if (hasRecordingEvent) {
                    projectRecordingAction(action, body)
                }
                // No callback is passed, so this method neither waits for nor inspects the reply.
                session.queryDeviceStatus(null)
                return
            }
        }
    }

    // Builds the new recording status locally from an action, without waiting for the device, and
    // only when projectRecordingActions allows the action. Unknown actions change nothing.
    // Example: the current status is recording with fid "7", the action is pause and the body is
    // {"duration":5000}. The result is paused, fid "7", durationMs 5000, action pause.
    private fun projectRecordingAction(action: String, body: JSONObject?) {
        if (!projectRecordingActions(action)) {
            return
        }
        // The snapshot is null before any device status has arrived; a default
        // QuabezoRecordingStatus is used then.
        val snapshot = session.deviceStatus()
        val current = snapshot?.recordingStatus ?: QuabezoRecordingStatus()
        // A null body, as passed by stopRecording, has no hold_fids, so stop then always maps to
        // idle.
        val hasHoldFids = body?.has(KEY_HOLD_FIDS) == true
        val audioStatus = when (action) {
            ACTION_START -> DEVICE_STATUS_RECORDING
            ACTION_PAUSE -> DEVICE_STATUS_PAUSED
            ACTION_RESUME -> DEVICE_STATUS_RECORDING
            ACTION_HOLD -> DEVICE_STATUS_PAUSED
            ACTION_UNHOLD -> DEVICE_STATUS_RECORDING
            ACTION_STOP -> {
                // A stop that lists held fids keeps the current active or paused state. If the
                // current state is none of those four, it falls back to paused.
                if (hasHoldFids) {
                    if (
                        current.audioStatus == DEVICE_STATUS_RECORDING ||
                        current.audioStatus == DEVICE_STATUS_REC_STREAMING ||
                        current.audioStatus == DEVICE_STATUS_PAUSED ||
                        current.audioStatus == DEVICE_STATUS_PAUSE
                    ) {
                        current.audioStatus
                    } else {
                        DEVICE_STATUS_PAUSED
                    }
                } else {
                    DEVICE_STATUS_IDLE
                }
            }
            else -> return
        }
        // optString gives "" for a missing fid, so a blank or missing fid keeps the current one.
        val fid = body?.optString(KEY_FID)?.takeIf { it.isNotBlank() } ?: current.fid
        val durationMs = if (body?.has(KEY_DURATION) == true) {
            // Clamped to the Int range before narrowing. For example, -3 becomes 0 and 3000000000
            // becomes 2147483647.
            body.optLong(KEY_DURATION).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        } else {
            current.durationMs
        }
        val updated = applyRecordingStatusToDeviceStatus(
            current.copy(audioStatus = audioStatus, fid = fid, durationMs = durationMs, action = action),
        )
        // The tracker is updated before publishing, so a listener that calls recordingDurationMs
        // inside its callback already sees the new state.
        durationTracker.applyRecordingAction(updated)
        publishRecordingStatus(updated)
    }

    // The session listener is removed first, so no further report can publish into the lists being
    // cleared. Resetting lastPublishedStatus means the next published status is never dropped as a
    // repeat. No stop command is sent here; prepareForUnbind does that.
    fun close() {
        session.removeMessageListener(messageListener)
        recordingStatusListeners.clear()
        oneShotIncognitoListeners.clear()
        streamObservers.clear()
        synchronized(lock) {
            lastPublishedStatus = null
        }
        recordStreamListener = null
    }

    fun prepareForUnbind() {
        QuabezoTraceUtils.i(TAG, "[prepareForUnbind] sn=${session.sn}")
        // 协议已连接时先停止实时流并发送一次 stop；否则只清除流监听器
        if (session.protocolConnected) {
            // Turns off the stream and clears its listener before stopping. stopRecording also
            // applies the stop locally at once.
            stopRecordStream()
            stopRecording(
                object : Callback<Unit> {
                    override fun onSuccess(t: Unit) {
                        // ignore
                    }

                    override fun onException(code: String, msg: String) {
                        QuabezoTraceUtils.i(TAG, "[prepareForUnbind] stop record failed: $code $msg")
                    }
                }
            )
        } else {
            // Without a connection, commands would only fail, so just the stream listener is
            // dropped.
            recordStreamListener = null
        }
    }

    /**
     * 查询当前音源配置
     */
    fun queryAudioSource(callback: Callback<AudioSourceInfo>) {
        QuabezoTraceUtils.i(TAG, "[queryAudioSource] sn=${session.sn}")
        if (!session.protocolConnected) {
            // The not-connected failure used throughout this class is reported synchronously on
            // the caller's thread, and no command is sent.
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        // Sends get with no params and scans the reply for both keys. A missing key keeps its
        // default, -1 for audio_source and 0 for the switch. A reply with neither key still
        // succeeds, giving AudioSourceInfo(-1, 0).
        val req = JSONObject()
            .put("action", "get")
        session.sendCommand(DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd, req, object : Callback<JSONObject> {
            override fun onSuccess(msg: JSONObject) {
                val body = msg.optJSONObject("body")
                val params = body?.optJSONArray("params")
                var audioSource = -1
                var audioSourceSwitch = 0
                if (params != null) {
                    for (i in 0 until params.length()) {
                        // Entries that are not objects are skipped rather than failing the query.
                        val item = params.optJSONObject(i) ?: continue
                        val key = item.optString("key")
                        if (key == "audio_source") {
                            audioSource = item.optInt("val", -1)
                        } else if (key == "audio_source_switch") {
                            audioSourceSwitch = item.optInt("val", 0)
                        }
                    }
                }
                callback.onSuccess(AudioSourceInfo(audioSource, audioSourceSwitch))
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        }, SUCCESS_CODES)
    }

    /**
     * 查询当前隐私模式开关
     */
    fun queryIncognitoMode(callback: Callback<Boolean>) {
        QuabezoTraceUtils.i(TAG, "[queryIncognitoMode] sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        // Asks only for the incognito key, wrapped as a one-element params array.
        val req = JSONObject()
            .put("action", "get")
            .put("params", org.json.JSONArray().put(JSONObject().put("key", INCOGNITO_MODE_KEY)))
        session.sendCommand(DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd, req, object : Callback<JSONObject> {
            override fun onSuccess(msg: JSONObject) {
                val body = msg.optJSONObject("body")
                val params = body?.optJSONArray("params")
                for (i in 0 until (params?.length() ?: 0)) {
                    val item = params?.optJSONObject(i) ?: continue
                    if (item.optString("key") == INCOGNITO_MODE_KEY) {
                        // Only val 1 reads as enabled; 0, any other number or a missing val reads
                        // as disabled.
                        callback.onSuccess(item.optInt("val", 0) == 1)
                        return
                    }
                }
                // If no entry matches, the query fails with ERROR_INVALID_RESPONSE, unlike
                // queryAudioSource, which falls back to defaults.
                callback.onException(ERROR_INVALID_RESPONSE, "incognito mode is missing")
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        }, SUCCESS_CODES)
    }

    /**
     * 查询定时录音配置
     */
    fun queryScheduleRecording(callback: Callback<ScheduleRecordingInfo>) {
        QuabezoTraceUtils.i(TAG, "[queryScheduleRecording] sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        // The feature flag is checked only after the connection check, so a disconnected session
        // reports "1012" even when schedules are unsupported.
        if (!scheduleRecordingEnabled()) {
            callback.onException("2", "schedule recording not supported by device")
            return
        }
        val req = JSONObject()
            .put("action", "get")
        session.sendCommand(DtIotQuabezoCmd.SCHEDULE_RECORDING.cmd, req, object : Callback<JSONObject> {
            override fun onSuccess(msg: JSONObject) {
                // A missing body or params gives an empty schedule with current 0 instead of an
                // error.
                val body = msg.optJSONObject("body") ?: JSONObject()
                val params = body.optJSONArray("params") ?: org.json.JSONArray()
                val items = mutableListOf<ScheduleRecordingItem>()
                for (i in 0 until params.length()) {
                    // Entries that are not objects are skipped; a missing sid, start or end reads
                    // as 0.
                    val item = params.optJSONObject(i) ?: continue
                    items.add(
                        ScheduleRecordingItem(
                            sid = item.optInt("sid"),
                            startSeconds = item.optLong("start"),
                            endSeconds = item.optLong("end"),
                        ),
                    )
                }
                // raw keeps the whole body as a string map, including fields not parsed above.
                callback.onSuccess(
                    ScheduleRecordingInfo(
                        current = body.optLong("current"),
                        items = items,
                        raw = QuabezoJson.toStringMap(body),
                    ),
                )
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        }, SUCCESS_CODES)
    }

    /**
     * 查询语音唤醒键定制开关
     */
    fun queryVoiceKeyCustomization(callback: Callback<Int>) {
        QuabezoTraceUtils.i(TAG, "[queryVoiceKeyCustomization] sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        // 查询时 params 为单个对象
        val paramsObject = JSONObject().put("key", VOICE_KEY_CUSTOMIZATION_KEY)
        val req = JSONObject()
            .put("action", "get")
            .put("params", paramsObject)
        session.sendCommand(DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd, req, object : Callback<JSONObject> {
            override fun onSuccess(msg: JSONObject) {
                val body = msg.optJSONObject("body")
                val params = body?.optJSONArray("params")
                for (i in 0 until (params?.length() ?: 0)) {
                    val item = params?.optJSONObject(i) ?: continue
                    // An entry that has the key but no val is passed over, and the query then ends
                    // in ERROR_INVALID_RESPONSE.
                    if (item.optString("key") == VOICE_KEY_CUSTOMIZATION_KEY && item.has("val")) {
                        callback.onSuccess(item.optInt("val"))
                        return
                    }
                }
                callback.onException(ERROR_INVALID_RESPONSE, "voice key customization is missing")
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        }, SUCCESS_CODES)
    }

    /**
     * 处理录音文件上报
     * 交由 QuabezoDeviceFileService 处理，未被处理时交给 recordCallback
     */
    fun handleRecordFile(msg: String?) {
        // Null or empty input is ignored without logging.
        if (msg.isNullOrEmpty()) return
        val isRealtimeFile: Boolean
        val fid: Long
        val file: QuabezoSyncedFile
        // Only the parsing is inside try. Malformed JSON is logged and dropped, while the hand-off
        // below runs outside the try.
        try {
            val json = JSONObject(msg)
            val type = json.optInt("type")
            // Only the two known file types are handled; any other type is dropped without
            // logging.
            if (type != FILE_TYPE_REALTIME_STREAM && type != FILE_TYPE_SYNCED_RECORD) return
            isRealtimeFile = type == FILE_TYPE_REALTIME_STREAM
            val body = json.optJSONObject("body") ?: return
            // A missing fid becomes 0 and is still passed on.
            fid = body.optLong("fid", 0)
            val recordPath = body.optString("oggPath")
            if (recordPath.isEmpty()) {
                QuabezoTraceUtils.i(TAG, "[handleRecordFile] oggPath empty: $msg")
                return
            }
            // The duration comes in seconds and is stored in ms, so 12 becomes 12000. isIncognito
            // is tri-state: true, 1 (or 1.0), "1" and "TRUE" give 1; false, 0, "yes" and so on
            // give 0. A missing key or any other type gives -1.
            file = QuabezoSyncedFile(
                fid = fid,
                audioPath = recordPath,
                durationMs = body.optLong("duration") * MILLISECONDS_PER_SECOND,
                isIncognito = when (val raw = body.opt("isIncognitoMode")) {
                    is Boolean -> if (raw) 1 else 0
                    is Number -> if (raw.toInt() == 1) 1 else 0
                    is String -> when {
                        raw == "1" -> 1
                        raw.equals("true", ignoreCase = true) -> 1
                        else -> 0
                    }
                    else -> -1
                },
                isEncrypt = parseQuabezoEncryptionFlag(body.opt("isEncrypt")),
            )
        } catch (e: JSONException) {
            QuabezoTraceUtils.i(TAG, "[handleRecordFile] parse error: ${e.message}")
            return
        }
        QuabezoTraceUtils.i(
            TAG,
            "[handleRecordFile] fid=$fid record=${file.audioPath} duration=${file.durationMs}ms incognito=${file.isIncognito} encrypted=${file.isEncrypt}",
        )
        // The device file service gets the file first. recordCallback is read at this moment; when
        // it is null, an unhandled file is dropped.
        if (!deviceFileService.handleRecordFile(file, isRealtimeFile)) {
            recordCallback()?.invoke(file)
        }
    }

    /**
     * 设置音源参数
     * 协议未连接时直接回调失败
     */
    fun setAudioSource(audioSource: Int, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[setAudioSource] audioSource=$audioSource sn=${session.sn}")
        // Sent as an int param through setIntParam, which also performs the connection check.
        setIntParam("audio_source", audioSource, callback)
    }

    /**
     * 设置隐私模式开关
     * 协议未连接时直接回调失败
     */
    fun setIncognitoMode(enabled: Boolean, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[setIncognitoMode] enabled=$enabled sn=${session.sn}")
        // Sent as 1 or 0, using the same key that queryIncognitoMode reads.
        setBoolParam(INCOGNITO_MODE_KEY, enabled, callback)
    }

    // The one-shot listeners are notified with the requested value only after the device accepts
    // it, and before the caller's onSuccess runs. On failure, only the caller hears about it.
    fun setOneShotIncognitoMode(enabled: Boolean, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[setOneShotIncognitoMode] enabled=$enabled sn=${session.sn}")
        setBoolParam(
            key = ONE_SHOT_INCOGNITO_MODE_KEY,
            value = enabled,
            callback = object : Callback<Unit> {
                override fun onSuccess(t: Unit) {
                    oneShotIncognitoListeners.forEach { listener -> listener(enabled) }
                    callback.onSuccess(t)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    /**
     * 设置定时录音配置
     * 协议未连接时直接回调失败
     */
    fun setScheduleRecording(
        currentSeconds: Long,
        items: List<ScheduleRecordingItem>,
        callback: Callback<Unit>,
    ) {
        QuabezoTraceUtils.i(TAG, "[setScheduleRecording] current=$currentSeconds count=${items.size} sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        if (!scheduleRecordingEnabled()) {
            callback.onException("2", "schedule recording not supported by device")
            return
        }
        // Items are serialized in list order, and an empty list sends an empty params array.
        // currentSeconds is sent beside it as "current".
        val arr = org.json.JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject()
                    .put("sid", item.sid)
                    .put("start", item.startSeconds)
                    .put("end", item.endSeconds),
            )
        }
        val req = JSONObject()
            .put("action", "set")
            .put("current", currentSeconds)
            .put("params", arr)
        session.sendCommand(
            DtIotQuabezoCmd.SCHEDULE_RECORDING.cmd,
            req,
            QuabezoCallbacks.unit(callback),
            SUCCESS_CODES,
        )
    }

    /**
     * 设置语音唤醒键定制开关
     * 协议未连接时直接回调失败
     */
    fun setVoiceKeyCustomization(value: Int, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[setVoiceKeyCustomization] value=$value sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        // 按数组格式设置
        val paramsArray = org.json.JSONArray().put(
            JSONObject()
                .put("key", VOICE_KEY_CUSTOMIZATION_KEY)
                .put("val", value),
        )
        val req = JSONObject()
            .put("action", "set")
            .put("params", paramsArray)
        session.sendCommand(
            DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd,
            req,
            QuabezoCallbacks.unit(callback),
            SUCCESS_CODES,
        )
    }

    /**
     * 切换当前音源（触发设备立刻切换）
     * 协议未连接时直接回调失败
     */
    fun switchAudioSource(audioSource: Int, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[switchAudioSource] audioSource=$audioSource sn=${session.sn}")
        // Uses the same set path as setAudioSource, with the audio_source_switch key.
        setIntParam("audio_source_switch", audioSource, callback)
    }

    // Only forwards to the duration tracker; nothing is sent to the device.
    fun setMediaPlaybackActive(active: Boolean) {
        durationTracker.setMediaPlaybackActive(active)
    }

    // Takes a status that has already been applied to the device status, updates duration tracking
    // and notifies listeners. publishRecordingStatus drops a blank audio status and any repeat of
    // the last one.
    fun onDeviceStatusApplied(status: QuabezoRecordingStatus) {
        if (status.action.isBlank()) {
            // 无 action 时按设备状态更新时长，否则按录音动作更新
            durationTracker.applyDeviceStatus(status)
        } else {
            durationTracker.applyRecordingAction(status)
        }
        publishRecordingStatus(status)
    }

    // The timestamp is passed straight to the tracker, which computes the result.
    fun recordingDurationMs(timestampMs: Long): Long = durationTracker.recordingDurationMs(timestampMs)

    // Shared by setAudioSource and switchAudioSource. A single key and val pair is wrapped in a
    // one-element array, and QuabezoCallbacks.unit adapts the reply to Callback<Unit>.
    private fun setIntParam(key: String, value: Int, callback: Callback<Unit>) {
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        val paramsArray = org.json.JSONArray().put(
            JSONObject()
                .put("key", key)
                .put("val", value),
        )
        val req = JSONObject()
            .put("action", "set")
            .put("params", paramsArray)
        session.sendCommand(
            DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd,
            req,
            QuabezoCallbacks.unit(callback),
            SUCCESS_CODES,
        )
    }

    // Same request shape as setIntParam, with true sent as 1 and false as 0.
    private fun setBoolParam(key: String, value: Boolean, callback: Callback<Unit>) {
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        val paramsArray = org.json.JSONArray().put(
            JSONObject()
                .put("key", key)
                .put("val", if (value) 1 else 0),
        )
        val req = JSONObject()
            .put("action", "set")
            .put("params", paramsArray)
        session.sendCommand(
            DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd,
            req,
            QuabezoCallbacks.unit(callback),
            SUCCESS_CODES,
        )
    }

    // ==================== 录音控制 ====================

    /**
     * 开始录音
     * 作为 recordOperationWithResult("start") 的便捷方法，返回新录音的 fid
     */
    fun startRecording(callback: Callback<String>) {
        recordOperationWithResult(
            action = ACTION_START,
            callback = object : Callback<QuabezoRecordOperationResult> {
                override fun onSuccess(t: QuabezoRecordOperationResult) {
                    // The fid comes from body.fid and is empty when the reply has none.
                    callback.onSuccess(t.fid)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    /**
     * 停止录音
     * 作为 recordOperation("stop") 的便捷方法，并在本地立即投影 stop 状态
     */
    fun stopRecording(callback: Callback<Unit>) {
        recordOperation(ACTION_STOP, callback)
        // The local stop is applied right after the command is sent, whether or not it was sent or
        // succeeds. Listeners therefore see idle at once, and recordOperationWithResult skips stop
        // so it is not applied twice.
        projectRecordingAction(ACTION_STOP, null)
    }

    /**
     * 发送录音备注打点
     */
    fun sendRemark(
        fid: Long,
        timestampMs: Long,
        type: Int,
        callback: Callback<Unit>,
    ) {
        QuabezoTraceUtils.i(TAG, "[sendRemark] fid=$fid ts=$timestampMs type=$type sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        // fid and ts go out as strings, while type stays numeric.
        val req = JSONObject()
            .put("fid", fid.toString())
            .put("ts", timestampMs.toString())
            .put("type", type)
        // 使用 AUDIO_REMARK_SEND 而非 AUDIO_RECORD_OPT
        session.sendCommand(
            DtIotQuabezoCmd.AUDIO_REMARK_SEND.cmd,
            req,
            QuabezoCallbacks.unit(callback),
            SUCCESS_CODES,
        )
    }

    /**
     * 执行录音操作，不关心返回的 fid
     */
    fun recordOperation(action: String, callback: Callback<Unit>) {
        // Drops the fid from the result and forwards only success or failure.
        recordOperationWithResult(action, object : Callback<QuabezoRecordOperationResult> {
            override fun onSuccess(t: QuabezoRecordOperationResult) {
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    /**
     * 执行录音操作，返回包含 fid 的结果
     * - 协议未连接时直接回调失败
     * - 解析返回的 fid (body.fid)
     * - queryStatusAfterOperation(action) 为 true 时，onException/onSuccess 后都查询一次设备状态
     */
    fun recordOperationWithResult(action: String, callback: Callback<QuabezoRecordOperationResult>) {
        QuabezoTraceUtils.i(TAG, "[recordOperation] action=$action sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        // Read once before sending, so success and failure use the same decision.
        val shouldQueryStatus = queryStatusAfterOperation(action)
        val req = JSONObject().put("action", action)
        session.sendCommand(
            DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd,
            req,
            object : Callback<JSONObject> {
                override fun onSuccess(msg: JSONObject) {
                    val body = msg.optJSONObject("body")
                    val fid = body?.optString("fid").orEmpty()
                    // Stop is applied by stopRecording itself, not here.
                    if (action != ACTION_STOP) {
                        // A failure while applying the action locally is logged with its stack
                        // trace, so the caller's onSuccess still runs.
                        try {
                            projectRecordingAction(action, body)
                        } catch (t: Throwable) {
                            QuabezoTraceUtils.e(
                                TAG,
                                "[recordOperation] projectRecordingAction failed action=$action sn=${session.sn}${QuabezoTraceUtils.stackTrace(t)}",
                            )
                        }
                    }
                    // The caller is answered before any follow-up status query is sent.
                    callback.onSuccess(QuabezoRecordOperationResult(fid = fid))
                    if (shouldQueryStatus) {
                        session.queryDeviceStatus(null)
                    }
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                    // Status is queried after a failure too, so an action already applied locally
                    // can be corrected by the device's real state.
                    if (shouldQueryStatus) {
                        session.queryDeviceStatus(null)
                    }
                }
            },
            SUCCESS_CODES,
        )
    }

    // ==================== 实时流处理 ====================

    /**
     * 开始接收实时录音流
     */
    fun startRecordStream(listener: RecordStreamListener) {
        QuabezoTraceUtils.i(TAG, "[startRecordStream] sn=${session.sn}")
        // The listener is set before the stream is enabled, so the first chunks have somewhere to
        // go.
        recordStreamListener = listener
        setRealStream(true)
    }

    /**
     * 停止接收实时录音流
     */
    fun stopRecordStream() {
        QuabezoTraceUtils.i(TAG, "[stopRecordStream] sn=${session.sn}")
        // The stream is disabled before the listener is cleared, so chunks that arrive in between
        // still reach the old listener.
        setRealStream(false)
        recordStreamListener = null
    }

    /**
     * 添加录音状态监听器
     */
    fun addRecordingStatusListener(listener: RecordingStatusListener) {
        // A new listener is not given the current status; it hears only the next status that
        // differs from lastPublishedStatus.
        recordingStatusListeners.addIfAbsent(listener)
    }

    fun addOneShotIncognitoListener(listener: (Boolean) -> Unit) {
        oneShotIncognitoListeners.addIfAbsent(listener)
    }

    /**
     * 移除录音状态监听器
     */
    fun removeRecordingStatusListener(listener: RecordingStatusListener) {
        recordingStatusListeners.remove(listener)
    }

    fun removeOneShotIncognitoListener(listener: (Boolean) -> Unit) {
        oneShotIncognitoListeners.remove(listener)
    }

    fun addStreamObserver(listener: RecordStreamListener) {
        streamObservers.addIfAbsent(listener)
    }

    fun removeStreamObserver(listener: RecordStreamListener) {
        streamObservers.remove(listener)
    }

    /**
     * 开始接收实时录音流，不更换当前流监听器
     */
    fun startRecordStream() {
        // Keeps the existing listener; if it is null, only the observers receive the data.
        setRealStream(true)
    }

    // Sets upload_stream to 1 or 0. Failures are only logged, and the caller is never told.
    private fun setRealStream(enabled: Boolean) {
        val param = JSONObject()
            .put("key", "upload_stream")
            .put("val", if (enabled) 1 else 0)
        val params = JSONArray().put(param)
        val req = JSONObject()
            .put("action", "set")
            .put("params", params)
        session.sendCommand(
            DtIotQuabezoCmd.AUDIO_RECORD_OPT.cmd,
            req,
            object : Callback<JSONObject> {
                override fun onSuccess(msg: JSONObject) = Unit

                override fun onException(code: String, msg: String) {
                    QuabezoTraceUtils.i(TAG, "[setRealStream] enable=$enabled failed: $code $msg")
                }
            },
            SUCCESS_CODES,
        )
    }

    fun onStreamData(data: ByteArray, len: Int, header: String?) {
        // GLASSES 且正在等待媒体时丢弃流数据
        if (session.deviceType == QuabezoDeviceType.GLASSES && session.audioState.waitingForMedia) {
            return
        }
        // The header is parsed for every chunk, so each chunk carries its own format.
        val format = RecordStreamFormat.parse(header)
        recordStreamListener?.onStreamData(data, len, format)
        for (listener in streamObservers) {
            // Identity check, so an observer that is also the main listener does not get each
            // chunk twice.
            if (listener === recordStreamListener) continue
            listener.onStreamData(data, len, format)
        }
    }

    private fun publishRecordingStatus(status: QuabezoRecordingStatus) {
        // A status with a blank audio state is never published and does not replace
        // lastPublishedStatus.
        if (status.audioStatus.isBlank()) return
        // The stored value is a copy, not the caller's instance.
        val published = status.copy()
        // Compare and store happen together under lock, so two threads publishing equal statuses
        // notify only once. The listener calls run outside the lock.
        val shouldPublish = synchronized(lock) {
            if (lastPublishedStatus == published) {
                false
            } else {
                lastPublishedStatus = published
                true
            }
        }
        if (!shouldPublish) return
        // Each listener gets its own copy, so one listener changing it does not affect the others.
        recordingStatusListeners.forEach { listener -> listener.onRecordingStatusChanged(published.copy()) }
    }

    private companion object {
        private const val ACTION_HOLD = "hold"
        private const val ACTION_PAUSE = "pause"
        private const val ACTION_RESUME = "resume"
        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"
        private const val ACTION_UNHOLD = "unhold"
        private const val DEVICE_STATUS_IDLE = "idle"
        /**
         * Both "pause" and "paused" are accepted as paused states in the checks above, but
         * projection only ever writes "paused".
         */
        private const val DEVICE_STATUS_PAUSE = "pause"
        private const val DEVICE_STATUS_PAUSED = "paused"
        private const val DEVICE_STATUS_RECORDING = "recording"
        private const val DEVICE_STATUS_REC_STREAMING = "rec_streaming"
        private const val ERROR_INVALID_RESPONSE = "quabezo_invalid_response"
        /**
         * Values of the top-level type field in record-file reports; handleRecordFile accepts only
         * these two.
         */
        private const val FILE_TYPE_REALTIME_STREAM = 2
        private const val FILE_TYPE_SYNCED_RECORD = 3
        private const val INCOGNITO_MODE_KEY = "incognitomode"
        private const val KEY_ACTION = "action"
        private const val KEY_AUDIO_STATUS = "audio_status"
        private const val KEY_BODY = "body"
        private const val KEY_DURATION = "duration"
        private const val KEY_FID = "fid"
        private const val KEY_HOLD_FIDS = "hold_fids"
        private const val MILLISECONDS_PER_SECOND = 1000L
        private const val MSG_NOT_CONNECTED = "session not connected"
        private const val ONE_SHOT_INCOGNITO_MODE_KEY = "one_shot_incognito"
        private const val TAG = "QuabezoRecordService"
        private const val VOICE_KEY_CUSTOMIZATION_KEY = "aikey_option"
        /**
         * Reply codes passed to every sendCommand in this class as the set that counts as success.
         */
        private val SUCCESS_CODES = listOf(200, 100, 202, 653, 654)
    }
}
