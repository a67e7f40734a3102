/*
 * Reassembles a byte stream into frames with an eight-byte header: a magic byte, a two-byte
 * big-endian command, a message id byte, then a four-byte big-endian body length. Only
 * connect-device response frames whose body parses as a JSON object become Response values; other
 * complete frames are consumed and dropped. Both public methods lock the instance because they
 * share pendingBytes.
 */
package com.obtaren.qwnote.quabezo

import org.json.JSONException
import org.json.JSONObject

/**
 * Decodes Quabezo protocol frames and keeps trailing partial bytes between calls to [append].
 *
 * 解析器只消费完整且合法的帧，晚到片段会在下一次 [append] 时继续补齐。
 */
class QuabezoConnectResponseDecoder {
    /**
     * Unconsumed bytes, always beginning where the last scan stopped.
     */
    private var pendingBytes = ByteArray(0)

    @Synchronized
    fun append(chunk: ByteArray): List<Response> {
        if (chunk.isEmpty()) return emptyList()

        pendingBytes += chunk
        val frames = mutableListOf<Response>()
        var offset = 0

        // A full header must be present before reading; shorter tails are carried to the next
        // call.
        while (offset + HEADER_LENGTH <= pendingBytes.size) {
            val magic = pendingBytes[offset].unsignedByte()
            if (magic !in validMagics) {
                // Unknown magic byte: slide forward one byte to resynchronize instead of skipping
                // a whole frame.
                offset++
                continue
            }

            val cmd =
                pendingBytes[offset + 1].unsignedByte() shl BYTE_BITS or
                    pendingBytes[offset + 2].unsignedByte()
            val msgId = pendingBytes[offset + 3].unsignedByte()
            // Lengths above Int.MAX_VALUE become -1 so the range check below rejects them.
            val bodyLength =
                pendingBytes.readUnsignedInt(offset + BODY_LENGTH_OFFSET, BODY_LENGTH_BYTES)
                    .takeIf { it <= Int.MAX_VALUE }
                    ?.toInt()
                    ?: -1

            // An out-of-range length also counts as noise and advances one byte.
            if (bodyLength !in 0..MAX_BODY_LENGTH) {
                offset++
                continue
            }

            // Example: header 31 01 33 07 00 00 00 05 yields cmd 0x133, msgId 7, bodyLength 5 and
            // frameLength 13.
            val frameLength = HEADER_LENGTH + bodyLength
            if (offset + frameLength > pendingBytes.size) {
                // Frame not complete yet: stop and keep it from offset so later chunks can finish
                // it.
                break
            }

            if (magic == RESPONSE_MAGIC && cmd == CONNECT_DEVICE_CMD) {
                parseConnectDeviceFrame(magic, cmd, msgId, bodyLength, offset + HEADER_LENGTH)
                    ?.let(frames::add)
            }

            // Complete frames are skipped whole, whether or not they produced a Response.
            offset += frameLength
        }

        pendingBytes = pendingBytes.copyOfRange(offset, pendingBytes.size)
        if (pendingBytes.size > MAX_PENDING_LENGTH) {
            pendingBytes = ByteArray(0)
        }
        return frames
    }

    @Synchronized
    fun reset() {
        pendingBytes = ByteArray(0)
    }

    private fun parseConnectDeviceFrame(
        magic: Int,
        cmd: Int,
        msgId: Int,
        bodyLength: Int,
        bodyOffset: Int,
    ): Response? {
        val bodyText =
            pendingBytes
                .copyOfRange(bodyOffset, bodyOffset + bodyLength)
                .toString(Charsets.UTF_8)

        return try {
            val body = JSONObject(bodyText)
            val response = JSONObject()
                .put("magic", magic)
                .put("cmd", cmd)
                .put("msgId", msgId)
                .put("body", body)
                .toString()
            Response(
                msgId = msgId,
                message = response,
            )
        } catch (e: JSONException) {
            // Non-JSON bodies yield no Response; append still consumes the frame.
            null
        }
    }

    private fun Byte.unsignedByte(): Int = toInt() and BYTE_MASK

    private fun ByteArray.readUnsignedInt(
        offset: Int,
        byteCount: Int,
    ): Long {
        var value = 0L
        repeat(byteCount) { index ->
            value = (value shl BYTE_BITS) or this[offset + index].unsignedByte().toLong()
        }
        return value
    }

    data class Response(
        val msgId: Int,
        val message: String,
    )

    private companion object {
        const val HEADER_LENGTH = 8
        const val BODY_LENGTH_OFFSET = 4
        const val BODY_LENGTH_BYTES = 4
        const val BYTE_BITS = 8
        const val BYTE_MASK = 0xff
        const val RESPONSE_MAGIC = 0x31
        const val CONNECT_DEVICE_CMD = 0x133
        const val MAX_BODY_LENGTH = 128 * 1024
        const val MAX_PENDING_LENGTH = HEADER_LENGTH + MAX_BODY_LENGTH
        val validMagics = setOf(0x13, 0x31, 0x14)
    }
}
