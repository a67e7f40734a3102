/*
 * Audio byte buffer whose capacity bufferLen is set by the caller, not read from buffer.length,
 * and whose dataLen counts the bytes currently filled.
 */
package com.android.dingersdk.nativeInterface;

/**
 * AudioFrameBuffer to describe audio data buffer
 */
public class AudioFrameBuffer {
    public byte[] buffer;
    public int bufferLen;
    public int dataLen;

    public AudioFrameBuffer()
    {
        buffer = null;
        bufferLen = 0;
        dataLen = 0;
    }

    public AudioFrameBuffer(byte[] buffer, int bufferLen)
    {
        this.buffer = buffer;
        this.bufferLen = bufferLen;
        // Attaching a buffer always resets dataLen to 0, so no earlier fill count carries over.
        dataLen = 0;
    }

    public void setBuffer(byte[] buffer, int bufferLen)
    {
        this.buffer = buffer;
        this.bufferLen = bufferLen;
        dataLen = 0;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("AudioFrameBuffer{");
        // Only the two lengths are printed, never the byte contents.
        sb.append("bufferLen=").append(bufferLen);
        sb.append(", dataLen=").append(dataLen);
        sb.append('}');
        return sb.toString();
    }
}
