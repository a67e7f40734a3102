/*
 * Plays two interpreter target streams as one stereo PCM output, with one language on the left
 * channel and the other on the right. prepare opens a 48 kHz mono 16-bit output channel whose
 * callback mutes each remote source it sees and routes that source's PCM to StereoPcmPlayer by
 * stream id. bind then maps the two stream ids to channels and starts the player. close stops
 * output and unmutes every muted source. One lock guards the channel map, the muted set and the
 * closed flag.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.mozi.client.audiocontrol.AudioOutputChannel
import java.nio.ByteBuffer

internal class MoziStereoBroadcastOutput(
    private val session: IConfSession,
    onWriteFailure: (Int) -> Unit
) {
    private val player = StereoPcmPlayer(onWriteFailure)
    private val lock = Any()
    private var outputChannel: AudioOutputChannel? = null
    private var channelMap: Map<String, StereoPcmPlayer.Channel> = emptyMap()
    private val mutedSources = linkedSetOf<Int>()
    private var closed = false

    fun prepare(): Boolean {
        val audioController = session.mcsClient?.audioController ?: return false
        val channel = audioController.createAudioOutputChannel(StereoPcmPlayer.SAMPLE_RATE, 1, 16) ?: return false
        outputChannel = channel
        channel.readAsync(object : AudioOutputChannel.AudioOutputCallback {
            override fun onAudioData(data: ByteBuffer, ssrc: Int) {
                synchronized(lock) {
                    if (closed) return
                    // add returns true only on the first sight of an ssrc, so each source is muted
                    // once.
                    if (mutedSources.add(ssrc)) {
                        session.audioDeviceCtl?.setRemoteAudioSourceMuted(ssrc, true)
                    }
                    // Data arriving before bind, or from an unmapped stream, is dropped here.
                    val streamId = session.mcsClient?.findStreamIdBySsrc(ssrc) ?: return
                    val channelAssignment = channelMap[streamId] ?: return
                    val bytes = ByteArray(data.remaining())
                    // Reading from a duplicate leaves the callback's buffer position untouched.
                    data.duplicate().get(bytes)
                    player.write(channelAssignment, bytes)
                }
            }
        })
        return true
    }

    fun bind(
        service: AiInterpreterService,
        channels: List<AiInterpreterService.InterpreterChannel>
    ): Boolean {
        // The call needs exactly two channels with distinct languages and two distinct non-blank
        // stream ids; otherwise it returns false without changing state.
        if (channels.size != 2 || channels.map { it.lang }.distinct().size != 2) return false
        val streamIds = channels.map { service.getTargetStreamId(it.lang, it.voiceId) }
        if (streamIds.any { it.isNullOrBlank() } || streamIds.distinct().size != 2) return false
        synchronized(lock) {
            if (closed) return false
            channelMap = mapOf(
                streamIds[0] to StereoPcmPlayer.Channel.LEFT,
                streamIds[1] to StereoPcmPlayer.Channel.RIGHT
            )
        }
        return player.start()
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            // closed is set under the lock first, so callbacks that race with shutdown return
            // early.
            closed = true
            channelMap = emptyMap()
        }
        outputChannel?.release()
        outputChannel = null
        player.stop()
        synchronized(lock) {
            // Unmutes every source muted since prepare, restoring its normal playback.
            mutedSources.forEach { ssrc ->
                session.audioDeviceCtl?.setRemoteAudioSourceMuted(ssrc, false)
            }
            mutedSources.clear()
        }
    }
}
