package com.alibaba.doraemon.image.memory;

import java.io.ByteArrayOutputStream;

/** Collects written bytes; toByteBuffer hands out a copy that outlives reset and close. */
public class PooledByteBufferOutputStream extends ByteArrayOutputStream {
    public PooledByteBufferOutputStream(int initialCapacity) {
        super(initialCapacity);
    }

    public synchronized PooledByteBuffer toByteBuffer() {
        return new PooledByteBuffer(toByteArray(), count);
    }

    @Override
    public void close() {
    }
}
