/*
 * Told of each request's course: start, cache hit or miss, traffic, success or failure, end.
 * RequestStatisticsListenerAdapter also takes the calling thread's id; its thread-id forms pass
 * on to the plain ones, which do nothing until overridden.
 */
package com.alibaba.doraemon.request;

public interface RequestStatisticsListener {
    /**
     * Each callback names the request by url; type and extra are strings the adapter passes on
     * untouched.
     */
    void onRequestStart(String url, String type);

    void onHitCacheSuccess(String url, String type);

    void onHitCacheFailed(String url, String type);

    void onRequestTraffic(long transId, long time, String url, String extra);

    void onRequestSuccess(long transId, long time, String url, String extra);

    void onRequestFailed(long transId, long time, String url, String extra, String reason);

    void onRequestEnd(String url, String extra);

    /**
     * Abstract though it declares no abstract method, so it must be subclassed; a subclass
     * overrides only the callbacks it needs.
     */
    abstract class RequestStatisticsListenerAdapter implements RequestStatisticsListener {
        @Override
        public void onRequestStart(String url, String type) {
        }

        @Override
        public void onHitCacheSuccess(String url, String type) {
        }

        @Override
        public void onHitCacheFailed(String url, String type) {
        }

        @Override
        public void onRequestTraffic(long transId, long time, String url, String extra) {
        }

        @Override
        public void onRequestSuccess(long transId, long time, String url, String extra) {
        }

        @Override
        public void onRequestFailed(long transId, long time, String url, String extra, String reason) {
        }

        @Override
        public void onRequestEnd(String url, String extra) {
        }

        /**
         * The threadId is dropped here; a subclass that needs it must override this form instead
         * of the two-argument one.
         */
        public void onRequestStart(String threadId, String url, String type) {
            onRequestStart(url, type);
        }

        public void onHitCacheSuccess(String threadId, String url, String type) {
            onHitCacheSuccess(url, type);
        }

        public void onHitCacheFailed(String threadId, String url, String type) {
            onHitCacheFailed(url, type);
        }

        /**
         * The thread-id forms are plain overloads, not members of the interface, so a caller
         * holding only a RequestStatisticsListener reference cannot reach them.
         */
        public void onRequestTraffic(String threadId, long transId, long time, String url, String extra) {
            onRequestTraffic(transId, time, url, extra);
        }

        public void onRequestSuccess(String threadId, long transId, long time, String url, String extra) {
            onRequestSuccess(transId, time, url, extra);
        }

        public void onRequestFailed(String threadId, long transId, long time, String url, String extra, String reason) {
            onRequestFailed(transId, time, url, extra, reason);
        }

        /**
         * Overriding the plain form alone also catches calls made through this one, since it
         * delegates; overriding this form alone leaves direct calls to the plain one a no-op.
         */
        public void onRequestEnd(String threadId, String url, String extra) {
            onRequestEnd(url, extra);
        }
    }
}
