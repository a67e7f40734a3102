/*
 * Builds PooledByteBuffers, either by copying an array or by draining a stream into a growing
 * output stream.
 */
package com.alibaba.doraemon.image.memory;

import java.io.IOException;
import java.io.InputStream;

public class PooledByteBufferFactory {
    public PooledByteBufferOutputStream newOutputStream(int initialCapacity) {
        // Any capacity below 32 becomes 32.
        return new PooledByteBufferOutputStream(Math.max(initialCapacity, 32));
    }

    public PooledByteBuffer newByteBuffer(byte[] bytes) {
        return new PooledByteBuffer(bytes.clone(), bytes.length);
    }

    public PooledByteBuffer newByteBuffer(InputStream inputStream) throws IOException {
        // Reads until end of stream in 16384-byte steps. The input stream is not closed here.
        PooledByteBufferOutputStream outputStream = newOutputStream(16384);
        byte[] buffer = new byte[16384];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
        }
        return outputStream.toByteBuffer();
    }
}
