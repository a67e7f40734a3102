/*
 * Keeps released values in buckets by size and hands them out again. get() reuses a free value of
 * the bucket or allocates one; release() keeps a reusable value while the pool stays under the
 * soft cap and frees it otherwise. Free values are trimmed to make room under the hard cap, and
 * all of them on a memory trim.
 */
package com.alibaba.doraemon.image.memory;

import android.util.SparseArray;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public abstract class BasePool<V> implements MemoryTrimmable {
    private final MemoryTrimmableRegistry mMemoryTrimmableRegistry;
    private final PoolParams mPoolParams;
    private final PoolStatsTracker mPoolStatsTracker;
    private final SparseArray<ArrayDeque<V>> mFreeBuckets = new SparseArray<>();
    /**
     * Values handed out by get, compared by identity so that equal values stay distinct. release
     * keeps a value only if it finds it here; any other value is freed, including one released
     * twice.
     */
    private final Set<V> mInUse = Collections.newSetFromMap(new IdentityHashMap<V, Boolean>());
    /**
     * Bytes of values handed out and of values kept free. Their sum is what both caps are checked
     * against.
     */
    private int mUsedBytes;
    private int mFreeBytes;

    public BasePool(MemoryTrimmableRegistry memoryTrimmableRegistry, PoolParams poolParams, PoolStatsTracker poolStatsTracker) {
        mMemoryTrimmableRegistry = memoryTrimmableRegistry;
        mPoolParams = poolParams;
        mPoolStatsTracker = poolStatsTracker;
    }

    /**
     * Registers the pool so that trim reaches it. The constructor does not call this, so it has to
     * be called separately once the pool is set up.
     */
    protected void initialize() {
        mMemoryTrimmableRegistry.registerMemoryTrimmable(this);
    }

    public abstract V alloc(int bucketedSize);

    public abstract void free(V value);

    public abstract int getBucketedSize(int requestSize);

    public abstract int getBucketedSizeForValue(V value);

    public abstract int getSizeInBytes(int bucketedSize);

    /**
     * Supplies a value when allocating would pass the hard cap. That value is not counted in
     * mUsedBytes and not added to mInUse, so a later release frees it instead of keeping it.
     */
    public abstract V getWhenHardCapReached(int requestSize);

    public abstract boolean isReusable(V value);

    public V get(int size) {
        int bucketedSize = getBucketedSize(size);
        int bytes = getSizeInBytes(bucketedSize);
        synchronized (this) {
            ArrayDeque<V> bucket = mFreeBuckets.get(bucketedSize);
            // pollLast takes the value released most recently into this bucket.
            V value = bucket == null ? null : bucket.pollLast();
            if (value != null) {
                mFreeBytes -= bytes;
                mPoolStatsTracker.onValueReuse(bucketedSize);
            } else {
                // Frees kept values until the new one fits. With a hard cap of 100, bytes 30 and
                // used 50, the target is 20, so kept values are freed until at most 20 free bytes
                // remain.
                trimFree(mPoolParams.maxSizeHardCap - bytes - mUsedBytes);
                // This can still fail when used bytes alone leave no room, because trimming never
                // touches values in use.
                if (mUsedBytes + mFreeBytes + bytes > mPoolParams.maxSizeHardCap) {
                    mPoolStatsTracker.onHardCapReached();
                    return getWhenHardCapReached(size);
                }
                value = alloc(bucketedSize);
                mPoolStatsTracker.onAlloc(bytes);
            }
            // Both paths, reuse and fresh allocation, count the value as in use.
            mUsedBytes += bytes;
            mInUse.add(value);
            return value;
        }
    }

    public void release(V value) {
        int bucketedSize = getBucketedSizeForValue(value);
        int bytes = getSizeInBytes(bucketedSize);
        synchronized (this) {
            // A value that get did not hand out skips the pool and is freed.
            if (mInUse.remove(value)) {
                mUsedBytes -= bytes;
                // The soft cap check counts the value's own bytes. With a soft cap of 100, used 60
                // after the decrement and free 30, a 20-byte value is freed, since 110 is over
                // 100.
                if (isReusable(value) && mUsedBytes + mFreeBytes + bytes <= mPoolParams.maxSizeSoftCap) {
                    ArrayDeque<V> bucket = mFreeBuckets.get(bucketedSize);
                    if (bucket == null) {
                        bucket = new ArrayDeque<>();
                        mFreeBuckets.put(bucketedSize, bucket);
                    }
                    bucket.addLast(value);
                    mFreeBytes += bytes;
                    return;
                }
            }
            free(value);
            mPoolStatsTracker.onFree(bytes);
        }
    }

    @Override
    public void trim(MemoryTrimType trimType) {
        synchronized (this) {
            trimFree(0);
        }
    }

    /** Frees kept values, smallest buckets first, until at most targetFreeBytes stay kept. */
    private void trimFree(int targetFreeBytes) {
        // Buckets are visited in SparseArray key order, smallest bucketed size first. A negative
        // target counts as zero.
        for (int i = 0; i < mFreeBuckets.size() && mFreeBytes > Math.max(targetFreeBytes, 0); i++) {
            ArrayDeque<V> bucket = mFreeBuckets.valueAt(i);
            int bytes = getSizeInBytes(mFreeBuckets.keyAt(i));
            while (!bucket.isEmpty() && mFreeBytes > Math.max(targetFreeBytes, 0)) {
                free(bucket.pollLast());
                mFreeBytes -= bytes;
                mPoolStatsTracker.onFree(bytes);
            }
        }
    }
}
