/*
 * Fans request statistics events out to every registered RequestStatisticsListener through static
 * notify methods covering request start, cache hit or miss, traffic, and final success or failure.
 * Listeners are kept in one static list shared by all callers. Each call dispatches per listener:
 * adapter subclasses receive the overloads that carry the thread id, while plain listeners receive
 * the older overloads without it. The two result notifications also send an end event right after
 * the result event.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.RequestStatisticsListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestStatisticsPoster {
    /**
     * A copy-on-write list lets notifies iterate while other threads register or unregister; each
     * loop walks a snapshot, so a listener added during a loop is first called on the next event.
     */
    private static List<RequestStatisticsListener> sStatisticsListeners = new CopyOnWriteArrayList<RequestStatisticsListener>();

    public static void notifyHitCacheFailed(String threadId, String url, String type) {
        // The size check only skips an empty loop, which would do nothing anyway.
        if (sStatisticsListeners.size() > 0) {
            for (RequestStatisticsListener listener : sStatisticsListeners) {
                // Each listener gets exactly one form of the event: the threadId overload if it is
                // an adapter, the plain overload otherwise.
                if (listener instanceof RequestStatisticsListener.RequestStatisticsListenerAdapter) {
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onHitCacheFailed(threadId, url, type);
                } else {
                    listener.onHitCacheFailed(url, type);
                }
            }
        }
    }

    public static void notifyHitCacheSuccess(String threadId, String url, String type) {
        if (sStatisticsListeners.size() > 0) {
            for (RequestStatisticsListener listener : sStatisticsListeners) {
                if (listener instanceof RequestStatisticsListener.RequestStatisticsListenerAdapter) {
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onHitCacheSuccess(threadId, url, type);
                } else {
                    listener.onHitCacheSuccess(url, type);
                }
            }
        }
    }

    public static void notifyRequestStart(String threadId, String url, String type) {
        if (sStatisticsListeners.size() > 0) {
            for (RequestStatisticsListener listener : sStatisticsListeners) {
                if (listener instanceof RequestStatisticsListener.RequestStatisticsListenerAdapter) {
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onRequestStart(threadId, url, type);
                } else {
                    listener.onRequestStart(url, type);
                }
            }
        }
    }

    /**
     * For every listener the failure event comes before the end event; the adapter's end overload
     * receives threadId, url and extra.
     */
    public static void notifyResultFailed(String threadId, long transId, long time, String url, String extra, String reason) {
        if (sStatisticsListeners.size() > 0) {
            for (RequestStatisticsListener listener : sStatisticsListeners) {
                if (listener instanceof RequestStatisticsListener.RequestStatisticsListenerAdapter) {
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onRequestFailed(threadId, transId, time, url, extra, reason);
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onRequestEnd(threadId, url, extra);
                } else {
                    // Plain listeners receive url and extra for the end event instead.
                    listener.onRequestFailed(transId, time, url, extra, reason);
                    listener.onRequestEnd(url, extra);
                }
            }
        }
    }

    /**
     * Uses the same result-then-end order as the failure path, and here too the adapter's end call
     * receives the url.
     */
    public static void notifyResultSuccess(String threadId, long transId, long time, String url, String extra) {
        if (sStatisticsListeners.size() > 0) {
            for (RequestStatisticsListener listener : sStatisticsListeners) {
                if (listener instanceof RequestStatisticsListener.RequestStatisticsListenerAdapter) {
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onRequestSuccess(threadId, transId, time, url, extra);
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onRequestEnd(threadId, url, extra);
                } else {
                    listener.onRequestSuccess(transId, time, url, extra);
                    listener.onRequestEnd(url, extra);
                }
            }
        }
    }

    public static void notifyTrafficState(String threadId, long transId, long time, String url, String extra) {
        if (sStatisticsListeners.size() > 0) {
            for (RequestStatisticsListener listener : sStatisticsListeners) {
                if (listener instanceof RequestStatisticsListener.RequestStatisticsListenerAdapter) {
                    ((RequestStatisticsListener.RequestStatisticsListenerAdapter) listener).onRequestTraffic(threadId, transId, time, url, extra);
                } else {
                    listener.onRequestTraffic(transId, time, url, extra);
                }
            }
        }
    }

    /**
     * Null is ignored; a listener added twice is stored twice and then notified twice for each
     * event.
     */
    public static void registerStatisticsListener(RequestStatisticsListener listener) {
        if (listener != null) {
            sStatisticsListeners.add(listener);
        }
    }

    public static void unregisterStatisticsListener(RequestStatisticsListener listener) {
        // List.remove drops one occurrence per call, so a listener registered twice needs two
        // calls; removing an unregistered listener has no effect.
        sStatisticsListeners.remove(listener);
    }
}
