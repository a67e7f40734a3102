/*
 * Feeds hand-built frames to QuabezoConnectResponseDecoder and checks that only the matching
 * connect reply comes out, decoded from JSON. This holds even when the reply is split across two
 * append calls and preceded by noise bytes, a frame with another command, and a request frame with
 * a different first byte. It also checks that a non-JSON reply is dropped and that reset discards
 * a partly buffered frame.
 */
package com.obtaren.qwnote.quabezo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuabezoConnectResponseDecoderTest {
    /**
     * Builds an 8-byte header (first byte, 2-byte big-endian command, 1-byte msgId, 4-byte
     * big-endian body length) followed by the body bytes; for example, the 10-byte body {"code":0}
     * gives length bytes 00 00 00 0A.
     */
    private fun frame(magic: Int, cmd: Int, msgId: Int, body: String): ByteArray {
        val bytes = body.toByteArray()
        val header = byteArrayOf(
            magic.toByte(), (cmd shr 8).toByte(), cmd.toByte(), msgId.toByte(),
            (bytes.size shr 24).toByte(), (bytes.size shr 16).toByte(), (bytes.size shr 8).toByte(), bytes.size.toByte(),
        )
        return header + bytes
    }

    @Test
    fun connectReplySplitAcrossChunksIsFoundAfterNoiseAndOtherFrames() {
        val decoder = QuabezoConnectResponseDecoder()
        val other = frame(0x31, 0x132, 3, """{"code":0}""")
        val request = frame(0x13, 0x133, 7, """{"token":"x"}""")
        val reply = frame(0x31, 0x133, 7, """{"code":0,"body":{"ok":true}}""")
        val stream = byteArrayOf(0x00, 0x7f) + other + request + reply
        // Holding back the last 5 bytes of the reply's body means the first append cannot emit
        // anything; the second append completes the frame.
        val cut = stream.size - 5

        assertTrue(decoder.append(stream.copyOfRange(0, cut)).isEmpty())
        val responses = decoder.append(stream.copyOfRange(cut, stream.size))

        assertEquals(1, responses.size)
        assertEquals(7, responses[0].msgId)
        val message = JSONObject(responses[0].message)
        assertEquals(0x133, message.getInt("cmd"))
        // The returned message puts cmd beside a body holding the frame's JSON, hence the nested
        // body.body.ok.
        assertTrue(message.getJSONObject("body").getJSONObject("body").getBoolean("ok"))
    }

    @Test
    fun nonJsonConnectReplyIsDroppedAndResetClearsPartialFrames() {
        val decoder = QuabezoConnectResponseDecoder()
        assertTrue(decoder.append(frame(0x31, 0x133, 1, "not json")).isEmpty())
        val reply = frame(0x31, 0x133, 2, """{"code":0}""")
        decoder.append(reply.copyOfRange(0, 6))
        decoder.reset()
        // After reset the 6 header bytes already buffered are gone, so the remaining bytes alone
        // yield nothing; a complete frame afterwards decodes normally with msgId 2.
        assertTrue(decoder.append(reply.copyOfRange(6, reply.size)).isEmpty())
        assertEquals(2, decoder.append(reply).single().msgId)
    }
}
