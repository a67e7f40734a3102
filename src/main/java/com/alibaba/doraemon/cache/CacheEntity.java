/*
 * One value read from a Cache: whether it was stored complete, and its open data, which the
 * reader closes when done.
 */
package com.alibaba.doraemon.cache;

public interface CacheEntity {
    boolean isIntegrity();

    void closeCacheData();
}
