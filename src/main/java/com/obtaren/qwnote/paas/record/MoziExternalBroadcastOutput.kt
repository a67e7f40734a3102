/*
 * Forwards the PCM audio of one interpreter channel into a RealtimeVoicePcmOutput. prepare mutes
 * local rendering and opens the output. bind then resolves the channel's target stream id, creates
 * an audio output channel and starts async reads, and the read callback writes only frames whose
 * ssrc maps to that stream id. A failed write sets failed and reports -1 through onFailure. close
 * runs once: it releases the channel, closes the output and unmutes. Callback and bind state is
 * guarded by this instance's monitor, and counters feed throttled trace lines.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.mozi.client.audiocontrol.AudioOutputChannel
import com.obtaren.qwnote.base.api.QNTrace
import java.nio.ByteBuffer

internal class MoziExternalBroadcastOutput(
    private val session: IConfSession,
    private val output: RealtimeVoicePcmOutput,
    private val onFailure: (resultCode: Int) -> Unit,
) {
    private var audioOutputChannel: AudioOutputChannel? = null

    private var targetStreamId: String? = null

    /**
     * Set once by close. It makes close idempotent and turns later callbacks into stopped ones.
     */
    private var closed = false

    /**
     * Set by the first failed write. Later callbacks stop before writing, so onFailure fires at
     * most once.
     */
    private var failed = false

    private var audioMuted = false

    /**
     * Every callback increments this and exactly one of stopped, unbound, mismatch or matched, so
     * those four always sum to it.
     */
    private var callbackCount = 0L

    private var callbackBytes = 0L

    private var unboundCallbacks = 0L

    private var mismatchCallbacks = 0L

    private var stoppedCallbacks = 0L

    private var matchedCallbacks = 0L

    private var writtenBytes = 0L

    private var lastLogNanos = 0L

    private var lastSsrc: Int? = null

    private var lastMappedStreamId: String? = null

    /**
     * Returns false without muting when there is no audio device control. If output.open() fails,
     * rendering stays muted with audioMuted set, so close still unmutes.
     */
    fun prepare(): Boolean {
        val audioControl = session.audioDeviceCtl ?: return false
        audioControl.muteRender(true)
        audioMuted = true
        return output.open()
    }

    fun bind(
        service: AiInterpreterService,
        channels: List<AiInterpreterService.InterpreterChannel>,
    ): Boolean = synchronized(this) {
        // Only a single channel is supported, so zero or two channels return false.
        if (closed || channels.size != 1) {
            return false
        }
        val target = channels.single()
        targetStreamId = service.getTargetStreamId(target.lang, target.voiceId)
            ?.takeIf { it.isNotBlank() } ?: return false

        val channel = session.mcsClient?.audioController?.createAudioOutputChannel(
            SAMPLE_RATE,
            CHANNEL_COUNT,
            16,
        ) ?: return false
        audioOutputChannel = channel
        QNTrace.i(
            "mozi_conf",
            TAG,
            "register PCM observer rate=$SAMPLE_RATE channels=$CHANNEL_COUNT position=SUB",
        )
        channel.readAsync(object : AudioOutputChannel.AudioOutputCallback {
            override fun onAudioData(data: ByteBuffer, ssrc: Int) {
                var failureCode: Int? = null
                // Locks the outer instance, because a bare this here would be the anonymous
                // callback.
                synchronized(this@MoziExternalBroadcastOutput) {
                    callbackCount++
                    callbackBytes += data.remaining()
                    lastSsrc = ssrc
                    // Cleared first so that stopped and unbound logs don't show the previous
                    // frame's mapping.
                    lastMappedStreamId = null
                    if (closed || failed) {
                        stoppedCallbacks++
                        logState("stopped", force = false)
                        return
                    }
                    if (targetStreamId == null) {
                        unboundCallbacks++
                        logState("unbound", force = false)
                        return
                    }

                    val streamId = session.mcsClient?.findStreamIdBySsrc(ssrc)
                    lastMappedStreamId = streamId
                    if (streamId != targetStreamId) {
                        mismatchCallbacks++
                        logState("mismatch", force = false)
                        return
                    }

                    matchedCallbacks++
                    val frameBytes = ByteArray(data.remaining())
                    // Copies through a duplicate, so the incoming buffer's position is left
                    // unchanged.
                    data.duplicate().get(frameBytes)
                    val written = output.write(frameBytes)
                    if (!written) {
                        failed = true
                        failureCode = -1
                    } else {
                        writtenBytes += frameBytes.size
                    }
                    logState("write", force = matchedCallbacks == 1L || !written)
                }
                // Invoked after the monitor is released, so onFailure runs without this object's
                // lock held.
                failureCode?.let(onFailure)
            }
        })
        logState("bind", force = true)
        return true
    }

    fun close() {
        // Only the flag flip and the channel handoff run under the lock. Channel release, output
        // close and unmute happen outside it.
        val channel: AudioOutputChannel?
        synchronized(this) {
            if (closed) {
                return
            }
            closed = true
            logState("close", force = true)
            targetStreamId = null
            channel = audioOutputChannel
        }
        channel?.release()
        audioOutputChannel = null
        output.close()
        if (audioMuted) {
            session.audioDeviceCtl?.muteRender(false)
        }
        audioMuted = false
    }

    private fun logState(event: String, force: Boolean) {
        val now = System.nanoTime()
        // Logs when forced, on the very first callback, or once LOG_INTERVAL_NANOS (3 s) has
        // passed. With frames arriving every 20 ms, unforced events log about once per 150
        // callbacks.
        if (!force && callbackCount != 1L && now - lastLogNanos < LOG_INTERVAL_NANOS) {
            return
        }
        lastLogNanos = now
        QNTrace.i(
            "mozi_conf",
            TAG,
            "PCM event=$event callbacks=$callbackCount callbackBytes=$callbackBytes " +
                "unbound=$unboundCallbacks mismatch=$mismatchCallbacks stopped=$stoppedCallbacks " +
                "matched=$matchedCallbacks writtenBytes=$writtenBytes ssrc=$lastSsrc mapped=$lastMappedStreamId " +
                "target=$targetStreamId closed=$closed failed=$failed",
        )
    }

    private companion object {
        const val TAG = "MoziExternalBroadcastOutput"

        const val SAMPLE_RATE = 16000

        const val CHANNEL_COUNT = 1

        const val LOG_INTERVAL_NANOS = 3_000_000_000L
    }
}
