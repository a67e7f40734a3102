/*
 * Reads a PooledByteBuffer as a stream from a cursor offset, with mark and reset returning to a
 * saved offset.
 */
package com.alibaba.doraemon.image.memory;

import java.io.InputStream;

public class PooledByteBufferInputStream extends InputStream {
    private final PooledByteBuffer mBuffer;
    private int mOffset;
    private int mMark;

    public PooledByteBufferInputStream(PooledByteBuffer buffer) {
        mBuffer = buffer;
    }

    @Override
    public int available() {
        // Goes through size(), so a closed buffer throws ClosedException instead of reporting 0.
        return mBuffer.size() - mOffset;
    }

    @Override
    public int read() {
        if (available() <= 0) {
            return -1;
        }
        return mBuffer.read(mOffset++) & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (available() <= 0) {
            return -1;
        }
        // Asks for at most what is left, so the cursor never passes the end.
        int count = mBuffer.read(mOffset, buffer, offset, Math.min(length, available()));
        mOffset += count;
        return count;
    }

    @Override
    public long skip(long n) {
        // A negative skip moves nothing, and a skip past the end stops at the end.
        int count = (int) Math.max(0, Math.min(n, available()));
        mOffset += count;
        return count;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        // readLimit is ignored. The buffer keeps all its bytes, so a mark stays valid however far
        // the stream reads.
        mMark = mOffset;
    }

    @Override
    public synchronized void reset() {
        mOffset = mMark;
    }

    /** Releases the buffer this stream reads; other streams over the same buffer fail afterwards. */
    public void closeByteBuffer() {
        mBuffer.close();
    }
}
