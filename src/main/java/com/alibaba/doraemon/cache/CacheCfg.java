package com.alibaba.doraemon.cache;

/**
 * Storage settings of a disk cache that has no place in {@link Cache}.
 */
public interface CacheCfg {
    void setInternalCache();
}
