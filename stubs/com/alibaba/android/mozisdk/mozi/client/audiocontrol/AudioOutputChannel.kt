// Stand-in for the Mozi conference SDK: a channel that hands out decoded remote audio.
package com.alibaba.android.mozisdk.mozi.client.audiocontrol

import java.nio.ByteBuffer

class AudioOutputChannel(val sampleRate: Int, val channels: Int, val bitsPerSample: Int) {
    @Volatile
    var callback: AudioOutputCallback? = null
        private set

    fun readAsync(callback: AudioOutputCallback) {
        this.callback = callback
    }

    fun release() {
        callback = null
    }

    interface AudioOutputCallback {
        fun onAudioData(data: ByteBuffer, ssrc: Int)
    }
}
