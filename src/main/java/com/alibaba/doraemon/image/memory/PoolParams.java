/*
 * Byte limits of a BasePool: past the soft cap released values are freed instead of kept; past
 * the hard cap get() hands out values the pool does not track.
 */
package com.alibaba.doraemon.image.memory;

public class PoolParams {
    public final int maxSizeHardCap;
    public final int maxSizeSoftCap;

    public PoolParams(int maxSizeSoftCap, int maxSizeHardCap) {
        this.maxSizeSoftCap = maxSizeSoftCap;
        this.maxSizeHardCap = maxSizeHardCap;
    }
}
