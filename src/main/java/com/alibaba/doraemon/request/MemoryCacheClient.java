/*
 * A cache of image bytes held in memory under a request's cache key.
 */
package com.alibaba.doraemon.request;

import com.alibaba.doraemon.image.memory.PooledByteBuffer;

public interface MemoryCacheClient {
    boolean hasBitmapBytes(String cacheKey);

    /** The bytes kept under cacheKey, or null. */
    PooledByteBuffer getBitmapByteBuffer(String cacheKey);
}
