/*
 * Pools ARGB_8888 bitmaps through BasePool and treats a size as a pixel count: each pooled bitmap
 * is one pixel wide and size pixels tall, at four bytes per pixel.
 */
package com.alibaba.doraemon.image.memory;

import android.graphics.Bitmap;

import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.utils.Preconditions;

public class BitmapPool extends BasePool<Bitmap> {
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    public static final int BYTES_PER_PIXEL = 4;

    public BitmapPool(MemoryTrimmableRegistry memoryTrimmableRegistry, PoolParams poolParams, PoolStatsTracker poolStatsTracker) {
        super(memoryTrimmableRegistry, poolParams, poolStatsTracker);
        initialize();
    }

    @Override
    public Bitmap alloc(int size) {
        // Example: size 256 gives a 1 x 256 bitmap of 1024 bytes.
        return Bitmap.createBitmap(1, size, BITMAP_CONFIG);
    }

    @Override
    public void free(Bitmap bitmap) {
        // Recycling is skipped when the switch forbids it.
        if (bitmap != null && !DoraemonSwitch.isBitmapRecycleForbidden()) {
            bitmap.recycle();
        }
    }

    @Override
    public int getBucketedSize(int size) {
        return size;
    }

    @Override
    public int getBucketedSizeForValue(Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap);
        // Converts allocated bytes back to pixels, so getSizeInBytes on the result gives the bytes
        // again.
        return bitmap.getAllocationByteCount() / BYTES_PER_PIXEL;
    }

    @Override
    public int getSizeInBytes(int bucketedSize) {
        return bucketedSize * BYTES_PER_PIXEL;
    }

    @Override
    public Bitmap getWhenHardCapReached(int size) {
        return Bitmap.createBitmap(1, size, BITMAP_CONFIG);
    }

    @Override
    public boolean isReusable(Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap);
        // Only live, mutable bitmaps in the pool's config can be handed out again.
        return !bitmap.isRecycled() && bitmap.isMutable() && BITMAP_CONFIG.equals(bitmap.getConfig());
    }
}
