/*
 * A fixed-size chunk of memory, held on the Java heap (JavaMemoryChunkImpl) or outside it
 * (NativeMemoryChunkImpl), with bounds-checked reads, writes and copies into another chunk.
 */
package com.alibaba.doraemon.image.memory;

public interface INativeMemoryChunk {
    int adjustByteCount(int offset, int count);

    void checkBounds(int offset, int otherLength, int otherOffset, int count);

    void close();

    void copy(int offset, INativeMemoryChunk memoryChunk, int otherOffset, int count);

    int getSize();

    boolean isAllocatedNative();

    boolean isClosed();

    byte read(int offset);

    int read(int offset, byte[] buffer, int bufferOffset, int count);

    /** The chunk that holds the bytes: the chunk itself, or the one a wrapper stands for. */
    INativeMemoryChunk reallyINativeMemoryChunk();

    int write(int offset, byte[] buffer, int bufferOffset, int count);
}
