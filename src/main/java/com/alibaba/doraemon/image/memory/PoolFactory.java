/*
 * Holds one shared PoolFactory, which returns the same PooledByteBufferFactory on every call.
 */
package com.alibaba.doraemon.image.memory;

public class PoolFactory {
    private static final PoolFactory INSTANCE = new PoolFactory();
    private final PooledByteBufferFactory mPooledByteBufferFactory = new PooledByteBufferFactory();

    public static PoolFactory getInstance() {
        return INSTANCE;
    }

    public PooledByteBufferFactory getPooledByteBufferFactory() {
        return mPooledByteBufferFactory;
    }
}
