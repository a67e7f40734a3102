/*
 * Tracks the device's audio source and its A2DP and SCO profile states, and merges them into
 * QuabezoAudioState snapshots that are pushed to listeners. The source comes from the injected
 * readAudioSource reader. Profile states come from vendor-notify events, whose handler is
 * registered at construction, and from explicit A2DP queries. Both paths write fields guarded by
 * this object's lock. Each accepted profile change recomputes whether media playback should be
 * active, publishes a snapshot and re-reads the source. Call onConnected once the protocol is up.
 * close unregisters the handler and silences any callbacks still in flight.
 */
package com.obtaren.qwnote.quabezo.audio

import com.obtaren.qwnote.quabezo.AudioSourceInfo
import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

internal class QuabezoDeviceAudioService(
    private val session: QuabezoSession,
    private val readAudioSource: (Callback<AudioSourceInfo>) -> Unit,
    private val setMediaPlaybackActive: (Boolean) -> Unit
) {
    private val listeners = CopyOnWriteArrayList<QuabezoAudioStateListener>()
    /**
     * Returns false on every path. It ignores input while closed, when profile events are
     * unsupported, or when the message is blank, and it logs and drops malformed JSON.
     */
    private val vendorNotifyHandler = object : (String?) -> Boolean {
        override fun invoke(message: String?): Boolean {
            if (closed || !session.supportsAudioProfileEvents || message.isNullOrBlank()) return false
            val body = try {
                JSONObject(message).optJSONObject("body")
            } catch (error: JSONException) {
                QuabezoTraceUtils.w(TAG, "invalid vendor audio event: ", error.message)
                null
            }
            if (body != null) applyProfileState(body)
            return false
        }
    }

    @Volatile private var closed = false
    /**
     * Written only by the response to the newest source query; it is read through snapshot.
     */
    @Volatile private var lastSource: AudioSourceInfo? = null
    /**
     * Incremented for each device source read, so that older responses can be recognised and
     * ignored.
     */
    private var queryCount = 0
    private var a2dpState: String? = null
    private var scoState: String? = null
    // Bumped on every A2DP update so that stale A2DP query responses are ignored.
    private var a2dpSequence = 0L
    /**
     * fid of the recording currently in progress, or null when nothing is recording.
     */
    private var recordingFid: String? = null

    init {
        session.registerCommandHandler(DtIotQuabezoCmd.VENDOR_NOTIFY.cmd, vendorNotifyHandler)
    }

    /**
     * A new listener gets the current snapshot at once; adding the same listener again does
     * nothing and delivers nothing.
     */
    fun addListener(listener: QuabezoAudioStateListener) {
        if (!closed && listeners.addIfAbsent(listener)) {
            listener.onAudioStateChanged(snapshot())
        }
    }

    fun removeListener(listener: QuabezoAudioStateListener) {
        listeners.remove(listener)
    }

    /**
     * When exactly one source is declared, that source is reported as AudioSourceInfo(source, 0)
     * and lastSource is ignored. For example, a declaration of [2] always yields effectiveSource
     * 2.
     */
    fun snapshot(): QuabezoAudioState = synchronized(this) {
        val onlyDeclaredSource = session.supportedAudioSources.singleOrNull()
        QuabezoAudioState(
            source = onlyDeclaredSource?.let { AudioSourceInfo(it, 0) } ?: lastSource,
            a2dpState = a2dpState,
            scoState = scoState
        )
    }
    fun currentSource(): AudioSourceInfo? = snapshot().source

    fun onConnected() {
        if (closed) return
        refresh()
        refreshA2dpState()
    }

    fun refresh() {
        // With zero or one declared source, query never contacts the device, so there is nothing
        // to refresh.
        if (closed || !session.protocolConnected || session.supportedAudioSources.size <= 1) return
        query(object : Callback<AudioSourceInfo> {
            override fun onSuccess(value: AudioSourceInfo) = Unit
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.w(TAG, "query audio source failed: ", code, " ", msg)
            }
        })
    }

    fun query(callback: Callback<AudioSourceInfo>) {
        session.supportedAudioSources.singleOrNull()?.let {
            callback.onSuccess(AudioSourceInfo(it, 0))
            return
        }
        if (session.supportedAudioSources.isEmpty()) {
            callback.onException("audio_source_unavailable", "device has no declared audio sources")
            return
        }

        // Only the response to the latest query updates lastSource. If queries 1 and 2 are both
        // outstanding, the response to query 1 is dropped, although its caller still receives the
        // value.
        val requestId = synchronized(this) { ++queryCount }
        readAudioSource(object : Callback<AudioSourceInfo> {
            override fun onSuccess(value: AudioSourceInfo) {
                if (closed) return
                val changed = synchronized(this@QuabezoDeviceAudioService) {
                    if (requestId != queryCount) {
                        false
                    } else {
                        val changed = lastSource != value
                        lastSource = value
                        updateMediaClock()
                        changed
                    }
                }
                if (changed) {
                    QuabezoTraceUtils.i(TAG, "audio source: ", value.audioSourceSwitch)
                    publishState()
                }
                callback.onSuccess(value)
            }

            override fun onException(code: String, msg: String) {
                if (!closed) callback.onException(code, msg)
            }
        })
    }

    fun onRecordingStatus(status: QuabezoRecordingStatus) {
        // A fid counts only while audioStatus is recording or rec_streaming; any other status
        // clears recordingFid.
        val activeFid = status.fid
            ?.takeIf { status.audioStatus == "recording" || status.audioStatus == "rec_streaming" }
        val changed = synchronized(this) {
            // A refresh runs only when a new fid starts recording. For example, A recording
            // triggers one; A again does not; stopped clears it; A recording again triggers one.
            val changed = activeFid != null && activeFid != recordingFid
            recordingFid = activeFid
            changed
        }
        if (changed) refresh()
    }

    fun refreshA2dpState() {
        if (closed || !session.protocolConnected || !session.supportsAudioProfileEvents) return
        // applyProfileState also bumps a2dpSequence, so a query response that arrives after a
        // newer A2DP event is discarded.
        val requestId = synchronized(this) { ++a2dpSequence }
        session.sendCommand(
            DtIotQuabezoCmd.VENDOR_GET.cmd,
            JSONObject().put("params", JSONObject().put("key", "a2dp_status").toString()),
            object : Callback<JSONObject> {
                override fun onSuccess(value: JSONObject) {
                    val body = value.optJSONObject("body") ?: return
                    if (body.optString("profile") != "a2dp") return
                    if (!closed && session.protocolConnected) applyProfileState(body, requestId)
                }

                override fun onException(code: String, msg: String) {
                    QuabezoTraceUtils.w(TAG, "query A2DP failed: ", code, " ", msg)
                }
            }
        )
    }

    private fun applyProfileState(body: JSONObject, requestId: Long? = null) {
        // Only bt_profile_state events for a2dp or sco with a known state are applied; anything
        // else is ignored without a log.
        if (body.optString("event") != "bt_profile_state") return
        val profile = body.optString("profile")
        val state = body.optString("state")
        if (profile !in setOf("a2dp", "sco") ||
            state !in setOf("streaming", "connected", "disconnected")
        ) {
            return
        }
        synchronized(this) {
            // A query response is dropped here if a newer A2DP update came in since it was sent.
            if (requestId != null && requestId != a2dpSequence) return
            if (profile == "a2dp") {
                a2dpSequence += 1
                a2dpState = state
            } else {
                scoState = state
            }
            if (session.supportsAudioProfileEvents) {
                // Playback is inactive only while waiting for media; for example, source MEDIA
                // with A2DP connected but not streaming gives false.
                setMediaPlaybackActive(!snapshot().waitingForMedia)
            }
        }
        // Listeners are notified outside the lock, and the source is re-read after every profile
        // change.
        publishState()
        refresh()
    }

    /**
     * Called from query while the lock is held, right after lastSource changes.
     */
    private fun updateMediaClock() {
        if (session.supportsAudioProfileEvents) {
            setMediaPlaybackActive(!snapshot().waitingForMedia)
        }
    }

    private fun publishState() {
        if (!closed) {
            val state = snapshot()
            listeners.forEach { it.onAudioStateChanged(state) }
        }
    }

    fun close() {
        // Set first, so that callbacks still in flight see closed and return without notifying
        // anyone.
        closed = true
        listeners.clear()
        session.unregisterCommandHandler(DtIotQuabezoCmd.VENDOR_NOTIFY.cmd, vendorNotifyHandler)
    }

    private companion object {
        const val TAG = "QuabezoDeviceAudio"
    }
}
