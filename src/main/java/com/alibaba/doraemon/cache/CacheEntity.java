/*
 * One value read from a Cache: whether it was stored complete, and its open data, which the
 * reader closes when done.
 */
package com.alibaba.doraemon.cache;

public interface CacheEntity {
    boolean isIntegrity();

    void closeCacheData();

    /** The cached data as a stream. */
    java.io.InputStream getCacheData();

    /** The description stored beside the data, or null. */
    byte[] getMeta();

    /** The number of data bytes stored. */
    long getLength();
}
