/*
 * Told by a BasePool of each reuse, allocation, free and hard-cap miss.
 */
package com.alibaba.doraemon.image.memory;

public interface PoolStatsTracker {
    void onValueReuse(int bucketedSize);

    void onAlloc(int sizeInBytes);

    void onFree(int sizeInBytes);

    void onHardCapReached();
}
