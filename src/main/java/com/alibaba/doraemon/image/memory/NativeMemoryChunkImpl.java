/*
 * A memory chunk held outside the Java heap in a direct buffer, with the same clipping and bounds
 * rules as JavaMemoryChunkImpl; close drops the buffer.
 */
package com.alibaba.doraemon.image.memory;

import com.alibaba.doraemon.utils.Preconditions;

import java.nio.ByteBuffer;

/**
 * A chunk whose bytes live in a direct ByteBuffer of a fixed size. Reads, writes and the closed
 * check synchronize on the chunk.
 */
public class NativeMemoryChunkImpl implements INativeMemoryChunk {
    /**
     * close sets this to null, and null marks the chunk as closed.
     */
    private ByteBuffer mBuffer;
    private final int mSize;

    public NativeMemoryChunkImpl(int size) {
        // A size of zero or below is refused.
        Preconditions.checkArgument(size > 0);
        mSize = size;
        mBuffer = ByteBuffer.allocateDirect(size);
    }

    @Override
    public int adjustByteCount(int offset, int count) {
        // Clips count to the bytes left after offset. For example, size 10, offset 8 and count 5
        // gives 2; an offset at or past the end gives 0.
        return Math.min(Math.max(0, mSize - offset), count);
    }

    @Override
    public void checkBounds(int offset, int otherLength, int otherOffset, int count) {
        // Both ranges must fit: [offset, offset+count) in this chunk and [otherOffset,
        // otherOffset+count) in the other buffer.
        Preconditions.checkArgument(count >= 0 && offset >= 0 && otherOffset >= 0 && offset + count <= mSize && otherOffset + count <= otherLength);
    }

    @Override
    public synchronized void close() {
        mBuffer = null;
    }

    @Override
    public void copy(int offset, INativeMemoryChunk memoryChunk, int otherOffset, int count) {
        Preconditions.checkNotNull(memoryChunk);
        // Copies through a heap array sized to the clipped count, so the target gets at most the
        // bytes left in this chunk. The target's write then clips again to its own size.
        byte[] bytes = new byte[adjustByteCount(offset, count)];
        read(offset, bytes, 0, bytes.length);
        // Writes into the chunk that the target stands for, not into a wrapper around it.
        memoryChunk.reallyINativeMemoryChunk().write(otherOffset, bytes, 0, bytes.length);
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public boolean isAllocatedNative() {
        return true;
    }

    @Override
    public synchronized boolean isClosed() {
        return mBuffer == null;
    }

    @Override
    public synchronized byte read(int offset) {
        Preconditions.checkState(!isClosed());
        Preconditions.checkArgument(offset >= 0 && offset < mSize);
        return mBuffer.get(offset);
    }

    @Override
    public synchronized int read(int offset, byte[] buffer, int bufferOffset, int count) {
        count = checkedCount(offset, buffer, bufferOffset, count);
        at(offset).get(buffer, bufferOffset, count);
        return count;
    }

    /** Clips count to the chunk as JavaMemoryChunkImpl does and checks both ranges. */
    private int checkedCount(int offset, byte[] buffer, int bufferOffset, int count) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkState(!isClosed());
        // The count is clipped before the bounds check. A count past the end is therefore
        // shortened, while a negative offset or a negative count still fails the check.
        count = adjustByteCount(offset, count);
        checkBounds(offset, buffer.length, bufferOffset, count);
        return count;
    }

    private ByteBuffer at(int offset) {
        // The duplicate shares the bytes but has its own position, so reads and writes never move
        // mBuffer's position.
        ByteBuffer view = mBuffer.duplicate();
        view.position(offset);
        return view;
    }

    @Override
    public INativeMemoryChunk reallyINativeMemoryChunk() {
        return this;
    }

    @Override
    public synchronized int write(int offset, byte[] buffer, int bufferOffset, int count) {
        count = checkedCount(offset, buffer, bufferOffset, count);
        at(offset).put(buffer, bufferOffset, count);
        return count;
    }
}
