/*
 * Trimmables registered here are the ones told of memory pressure, until unregistered.
 */
package com.alibaba.doraemon.image.memory;

public interface MemoryTrimmableRegistry {
    void registerMemoryTrimmable(MemoryTrimmable trimmable);

    void unregisterMemoryTrimmable(MemoryTrimmable trimmable);
}
