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

    /** Empties the stream for the next batch, with a buffer of initialCapacity bytes. */
    public synchronized void reset(int initialCapacity) {
        reset();
        if (buf.length != initialCapacity) {
            buf = new byte[initialCapacity];
        }
    }

    @Override
    public void close() {
    }
}
