/*
 * Adapts QuabezoAudioTools' static downlink-stream calls to QuabezoCallAudioTransport: open returns
 * a handle that send and close then take.
 */
package app.quabezo

import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.quabezo.realtime.QuabezoCallAudioTransport

class AudioTransportImpl : QuabezoCallAudioTransport {
    override fun open(): Long =
        QuabezoAudioTools.openDownlinkStream(
            "audio@opus@16000@40@1@16@16000@0@1",
            1
        )

    override fun selectRemoteInput() {
        QuabezoAudioTools.setUpstreamChannelCallback(2)
    }

    /**
     * This passes 1 where selectRemoteInput passes 2 to the same setter, so it reverses that call.
     */
    override fun restoreInput() {
        QuabezoAudioTools.setUpstreamChannelCallback(1)
    }

    /**
     * The third argument is the byte length halved, so a 640-byte buffer passes 320, and integer
     * division drops an odd trailing byte.
     */
    override fun send(streamHandle: Long, pcm: ByteArray): Int =
        QuabezoAudioTools.sendDownlinkStreamFramePcm(
            streamHandle,
            pcm,
            pcm.size / 2,
            16000
        )

    override fun close(streamHandle: Long) {
        QuabezoAudioTools.closeDownlinkStream(streamHandle)
    }
}
