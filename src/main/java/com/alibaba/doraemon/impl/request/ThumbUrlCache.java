/*
 * Process-wide singleton that holds two per-image lookups keyed by MediaStore image id: an LRU map
 * from id to thumbnail path, where an empty string marks a known miss, and a map from id to
 * last-modify date. The date map is guarded by its own lock. A lookup that finds no positive date
 * returns 0 and posts a RuntimeException to the main looper unless the running mode is 4.
 */
package com.alibaba.doraemon.impl.request;

import android.util.LongSparseArray;

import com.obtaren.qwnote.iot.util.MainLooperHandler;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.LruCache;

public class ThumbUrlCache {
    private static volatile ThumbUrlCache mInstance;
    /**
     * Built with capacity 500. put ignores null paths, so only real paths or the empty-string
     * marker are stored.
     */
    private LruCache<Long, String> mUrlCache;
    final LongSparseArray<Long> mThumbUriDateInfo = new LongSparseArray<Long>();

    private ThumbUrlCache() {
        mUrlCache = new LruCache<Long, String>(500);
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance.
     */
    public static ThumbUrlCache getInstance() {
        if (mInstance == null) {
            synchronized (ThumbUrlCache.class) {
                if (mInstance == null) {
                    mInstance = new ThumbUrlCache();
                }
            }
        }
        return mInstance;
    }

    public String get(long key) {
        return mUrlCache.get(key);

    }

    public void put(long key, String url) {
        if(url != null) {
            mUrlCache.put(key, url);
        }
    }

    public void putThumbUriDateInfo(long key, long lastModifyDate) {
        // Non-positive ids and dates are never stored through this method.
        if (key <= 0 || lastModifyDate <= 0) {
            return;
        }
        synchronized (mThumbUriDateInfo) {
            mThumbUriDateInfo.put(key, lastModifyDate);
        }
    }


    public long getThumbUriDateInfo(long key) {
        if (key <= 0) {
            return 0;
        }
        Long lastModifyDate = null;
        synchronized (mThumbUriDateInfo) {
            lastModifyDate = mThumbUriDateInfo.get(key);
        }
        if (lastModifyDate != null && lastModifyDate > 0) {
            return lastModifyDate;
        }

        // The exception is created here but thrown later in a main-looper Runnable, so this caller
        // still receives 0.
        final RuntimeException exception = new RuntimeException("lastModifyDate is null or <= 0");
        if (Doraemon.getRunningMode() != 4) {
            MainLooperHandler.instance().post(new Runnable() {
                @Override
                public void run() {
                    throw exception;
                }
            });
        }
        return 0;
    }
}
