/*
 * What the cache levels of a request held and whether one of them answered it.
 */
package com.alibaba.doraemon.impl.cache;

public class CacheStatisticModel {
    public boolean hit;
    public long size;
    public boolean hasMemoryCache;
    public boolean memoryCacheHit;
    public boolean hasCustomCache;
    public boolean customCacheHit;
    public boolean hasDefaultCache;
    public boolean defaultCacheHit;
}
