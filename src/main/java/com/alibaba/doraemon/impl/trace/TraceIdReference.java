/*
 * Both counters are guarded by the object's own monitor and never drop below zero. After each
 * change, every listener added through addListener is called outside that lock. TraceIdTransmitter
 * moves the transfer count around the tasks it wraps.
 */
package com.alibaba.doraemon.impl.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the holders of one trace id: traces that started under it (ref count) and wrapped tasks
 * carrying it to another thread (transfer count). Listeners hear every change.
 */
public class TraceIdReference {
    public interface TraceIdRefListener {
        void onTraceIdRefChanged(TraceIdReference traceIdRef);
    }

    /**
     * Static, so a listener added once hears changes on every reference. Copy-on-write lets
     * notifyChanged iterate without a lock while other threads add listeners.
     */
    private static final List<TraceIdRefListener> sListeners = new CopyOnWriteArrayList<>();

    private final String mTraceId;
    private volatile String mTag;
    private int mRefCount;
    private int mTransferRefCount;

    public TraceIdReference(String traceId) {
        mTraceId = traceId;
    }

    public static void addListener(TraceIdRefListener listener) {
        sListeners.add(listener);
    }

    public String getTraceId() {
        return mTraceId;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public synchronized int getRefCount() {
        return mRefCount;
    }

    public synchronized int getTransferRefCount() {
        return mTransferRefCount;
    }

    public int incRef() {
        int count;
        synchronized (this) {
            count = ++mRefCount;
        }
        // Listeners run after the lock is released, so a count a listener reads may already have
        // been changed again by another thread.
        notifyChanged();
        return count;
    }

    public int decRef() {
        int count;
        synchronized (this) {
            // A decRef at zero leaves the count at 0 and still notifies; for example, two incRef
            // calls followed by three decRef calls return 1, 0 and 0.
            count = mRefCount > 0 ? --mRefCount : 0;
        }
        notifyChanged();
        return count;
    }

    public void incTransferRef() {
        synchronized (this) {
            mTransferRefCount++;
        }
        notifyChanged();
    }

    public void decTransferRef() {
        synchronized (this) {
            if (mTransferRefCount > 0) {
                mTransferRefCount--;
            }
        }
        notifyChanged();
    }

    private void notifyChanged() {
        for (TraceIdRefListener listener : sListeners) {
            listener.onTraceIdRefChanged(this);
        }
    }
}
