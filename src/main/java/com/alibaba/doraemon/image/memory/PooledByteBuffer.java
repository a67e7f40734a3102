/*
 * A read-only view of the first size bytes of an array. close drops the array, and every read or
 * size call after close throws ClosedException.
 */
package com.alibaba.doraemon.image.memory;

public class PooledByteBuffer {
    /**
     * The bytes; null once the buffer is closed.
     */
    private byte[] mData;
    private final int mSize;

    public PooledByteBuffer(byte[] data, int size) {
        mData = data;
        mSize = size;
    }

    public int size() {
        ensureValid();
        return mSize;
    }

    public byte read(int offset) {
        ensureValid();
        if (offset < 0 || offset >= mSize) {
            throw new IndexOutOfBoundsException("offset " + offset + " size " + mSize);
        }
        return mData[offset];
    }

    public int read(int offset, byte[] buffer, int bufferOffset, int length) {
        ensureValid();
        // Clips the copy to the bytes left after offset. For example, size 10, offset 7 and length
        // 5 copies 3 bytes.
        int count = Math.min(Math.max(0, mSize - offset), length);
        System.arraycopy(mData, offset, buffer, bufferOffset, count);
        return count;
    }

    public synchronized boolean isClosed() {
        return mData == null;
    }

    public synchronized void close() {
        mData = null;
    }

    private synchronized void ensureValid() {
        if (mData == null) {
            throw new ClosedException();
        }
    }

    /** Thrown when a closed buffer is read. */
    public static class ClosedException extends IllegalStateException {
        public ClosedException() {
            super("buffer is closed");
        }
    }
}
