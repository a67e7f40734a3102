/*
 * Keeps a thread-safe tally of bitmap count and total bytes; increase accepts a bitmap only while
 * both stay within fixed limits, and decrease undoes it.
 */
package com.alibaba.doraemon.image.memory;

import android.graphics.Bitmap;

import com.alibaba.doraemon.utils.Preconditions;

public class BitmapCounter {
    private int mCount;
    private final int mMaxCount;
    private final int mMaxSize;
    private long mSize;

    public BitmapCounter(int maxCount, int maxSize) {
        Preconditions.checkArgument(maxCount > 0);
        Preconditions.checkArgument(maxSize > 0);
        this.mMaxCount = maxCount;
        this.mMaxSize = maxSize;
    }

    /**
     * Bytes are row stride times height: for example, 400 bytes per row and 300 rows gives 120000.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap);
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public synchronized void decrease(Bitmap bitmap) {
        int bitmapSize = getBitmapSize(bitmap);
        Preconditions.checkArgument(bitmapSize <= this.mSize);
        Preconditions.checkArgument(this.mCount > 0);
        this.mSize -= bitmapSize;
        this.mCount--;
    }

    public synchronized int getCount() {
        return this.mCount;
    }

    public synchronized long getSize() {
        return this.mSize;
    }

    /**
     * Rejects the bitmap without changing state when the count limit is reached or its bytes would
     * exceed mMaxSize; the sums are done in long so they cannot overflow int.
     */
    public synchronized boolean increase(Bitmap bitmap) {
        boolean increased;
        int bitmapSize = getBitmapSize(bitmap);
        if (this.mCount >= this.mMaxCount || bitmapSize + this.mSize > this.mMaxSize) {
            increased = false;
        } else {
            this.mCount++;
            this.mSize += bitmapSize;
            increased = true;
        }
        return increased;
    }
}
