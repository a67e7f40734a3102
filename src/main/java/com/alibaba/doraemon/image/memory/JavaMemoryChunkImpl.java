/*
 * Backs a memory chunk with a Java byte array and offers bounds-checked single-byte and bulk reads
 * and writes, plus copies into another chunk. A chunk without a positive size starts closed, and
 * close drops the array; after that, reads, writes and copies fail their state checks. Copies to a
 * NativeMemoryChunkImpl go through a pooled 2048-byte buffer in pieces. Copies to another
 * JavaMemoryChunkImpl are one array copy made under this chunk's lock.
 */
package com.alibaba.doraemon.image.memory;

import android.util.Log;

import com.alibaba.doraemon.utils.Preconditions;

public class JavaMemoryChunkImpl implements INativeMemoryChunk {
    /**
     * Largest piece moved per step when copying into a native chunk.
     */
    private static final int BUFFER_SIZE = 2048;
    private static final String TAG = "JavaMemoryChunkImpl";
    private boolean mClosed;
    private byte[] mBytesPtr;
    private int mSize;

    public JavaMemoryChunkImpl() {
        this.mSize = 0;
        this.mBytesPtr = new byte[0];
        this.mClosed = true;
    }

    /**
     * Zero or negative sizes give an empty chunk that is already closed.
     */
    public JavaMemoryChunkImpl(int size) {
        if (size > 0) {
            this.mSize = size;
            this.mBytesPtr = new byte[this.mSize];
            this.mClosed = false;
            return;
        }
        this.mSize = 0;
        this.mBytesPtr = new byte[0];
        this.mClosed = true;
    }

    /**
     * The caller holds this chunk's lock; both chunks must be open and the range must fit both
     * arrays.
     */
    private void doCopy(int offset, JavaMemoryChunkImpl javaMemoryChunk, int otherOffset, int count) {
        Preconditions.checkState(!isClosed());
        Preconditions.checkState(!javaMemoryChunk.isClosed());
        checkBounds(offset, javaMemoryChunk.mSize, otherOffset, count);
        System.arraycopy(this.mBytesPtr, offset, javaMemoryChunk.mBytesPtr, otherOffset, count);
    }

    @Override
    public int adjustByteCount(int offset, int count) {
        // Clips count to the bytes left after offset, never below zero. Example: size 100, offset
        // 90 and count 20 give 10, while offset 120 gives 0.
        return Math.min(Math.max(0, this.mSize - offset), count);
    }

    @Override
    public void checkBounds(int offset, int otherLength, int otherOffset, int count) {
        // Throws unless both ranges are non-negative and lie inside their arrays; a count of zero
        // passes at any offset up to the lengths.
        Preconditions.checkArgument(count >= 0 && offset >= 0 && otherOffset >= 0 && offset + count <= this.mSize && otherOffset + count <= otherLength);
    }

    @Override
    public synchronized void close() {
        // A second close leaves the chunk as it is.
        if (!this.mClosed) {
            this.mClosed = true;
            this.mBytesPtr = null;
        }
    }

    @Override
    public void copy(int offset, INativeMemoryChunk memoryChunk, int otherOffset, int count) {
        // Does nothing when the target is null, when this chunk is closed, or when the target
        // resolves to neither known type.
        if (memoryChunk != null && !isClosed()) {
            INativeMemoryChunk reallyINativeMemoryChunk = memoryChunk.reallyINativeMemoryChunk();
            if (reallyINativeMemoryChunk instanceof NativeMemoryChunkImpl) {
                Preconditions.checkState(!reallyINativeMemoryChunk.isClosed());
                checkBounds(offset, reallyINativeMemoryChunk.getSize(), otherOffset, count);
                int nowReadOffset = offset;
                int nowWriteOffset = otherOffset;
                int nowSize = count;
                byte[] buffer = null;
                // copy through a pooled buffer in pieces of at most BUFFER_SIZE bytes
                while (nowSize > 0) {
                    // Example: a count of 5000 moves as pieces of 2048, 2048 and 904 bytes.
                    int nowReadSize = BUFFER_SIZE;
                    try {
                        buffer = com.alibaba.doraemon.utils.ByteArrayPool.getBuf(BUFFER_SIZE);
                        if (nowSize <= BUFFER_SIZE) {
                            nowReadSize = nowSize;
                        }
                        read(nowReadOffset, buffer, 0, nowReadSize);
                        reallyINativeMemoryChunk.write(nowWriteOffset, buffer, 0, nowReadSize);
                        nowReadOffset += nowReadSize;
                        nowWriteOffset += nowReadSize;
                        nowSize -= nowReadSize;
                    } catch (Throwable th) {
                        if (buffer != null) {
                            com.alibaba.doraemon.utils.ByteArrayPool.returnBuf(buffer);
                        }
                        throw th;
                    }
                }
                if (buffer != null) {
                    com.alibaba.doraemon.utils.ByteArrayPool.returnBuf(buffer);
                }
            } else if (reallyINativeMemoryChunk instanceof JavaMemoryChunkImpl) {
                JavaMemoryChunkImpl anotherMemoryChunk = (JavaMemoryChunkImpl) reallyINativeMemoryChunk;
                // Copying onto a chunk that shares this chunk's array is rejected after a warning.
                if (anotherMemoryChunk.mBytesPtr == this.mBytesPtr) {
                    Log.w(TAG, "Copying from JavaMemoryChunkImpl " + anotherMemoryChunk.hashCode() + " to JavaMemoryChunkImpl " + hashCode() + " which share the same address " + this.mBytesPtr);
                    Preconditions.checkArgument(false);
                }
                // Only this chunk's lock is taken; doCopy writes the target's array directly.
                synchronized (this) {
                    doCopy(offset, anotherMemoryChunk, otherOffset, count);
                }
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        // An open chunk that reaches finalization is logged and closed.
        if (!isClosed()) {
            Log.w(TAG, "finalize: JavaMemoryChunkImpl " + Integer.toHexString(System.identityHashCode(this)) + " still active. Underlying address = " + this.mBytesPtr.hashCode());
            try {
                close();
            } finally {
                super.finalize();
            }
        }
    }

    @Override
    public int getSize() {
        return this.mSize;
    }

    @Override
    public boolean isAllocatedNative() {
        return false;
    }

    @Override
    public synchronized boolean isClosed() {
        return this.mClosed;
    }

    @Override
    public synchronized byte read(int offset) {
        Preconditions.checkState(!isClosed());
        Preconditions.checkArgument(offset >= 0);
        Preconditions.checkArgument(offset < this.mSize);
        return this.mBytesPtr[offset];
    }

    /**
     * Clips count with adjustByteCount before checking bounds, so reading past the end returns
     * fewer bytes instead of failing; the return value is the number of bytes copied.
     */
    @Override
    public synchronized int read(int offset, byte[] buffer, int bufferOffset, int count) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkState(!isClosed());
        count = adjustByteCount(offset, count);
        checkBounds(offset, buffer.length, bufferOffset, count);
        System.arraycopy(this.mBytesPtr, offset, buffer, bufferOffset, count);
        return count;
    }

    @Override
    public INativeMemoryChunk reallyINativeMemoryChunk() {
        return this;
    }

    /**
     * Uses the same clipping as read, so bytes beyond the chunk's size are dropped, and the return
     * value tells how many were written.
     */
    @Override
    public synchronized int write(int offset, byte[] buffer, int bufferOffset, int count) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkState(!isClosed());
        count = adjustByteCount(offset, count);
        checkBounds(offset, buffer.length, bufferOffset, count);
        System.arraycopy(buffer, bufferOffset, this.mBytesPtr, offset, count);
        return count;
    }
}
