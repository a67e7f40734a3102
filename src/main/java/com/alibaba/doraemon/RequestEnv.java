/*
 * Environment of the request stack: holds the dispatch callback that is told of each request's
 * stages, the cache client that image loading uses, and logs the stages of downloads.
 */
package com.alibaba.doraemon;

import com.alibaba.doraemon.impl.request.statistics.IDispatchCallback;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.UrlUtil;

public final class RequestEnv {
    private static final String TAG = "RequestEnv";
    /**
     * Volatile so that a callback injected on one thread is seen by request threads without a
     * lock; until inject is called every notify does nothing.
     */
    private static volatile IDispatchCallback sDispatchCallback;
    /**
     * Compared by reference in isImageCacheClient.
     */
    private static volatile CacheClient sImageCacheClient;

    private RequestEnv() {
    }

    public static void inject(IDispatchCallback callback) {
        // Replaces any earlier callback; passing null turns off dispatch notifications.
        sDispatchCallback = callback;
    }

    /** The cache client of image requests, whose content types are not checked. */
    public static void injectImageCacheClient(CacheClient cacheClient) {
        sImageCacheClient = cacheClient;
    }

    public static boolean isImageCacheClient(CacheClient cacheClient) {
        // Identity check, so an equal but distinct client does not match, and null never matches,
        // even before injection.
        return cacheClient != null && cacheClient == sImageCacheClient;
    }

    /** Whether a cancelled request, or one marked so, is not retried after an HTTP error. */
    public static boolean isIgnoreHttpErrorRetryWhenCancelFeatureOpen() {
        return DoraemonSwitch.isFeatureOpen("request", "ignore_http_error_retry_when_cancel_android", true);
    }

    public static void notifyOnRequestWait(String url) {
        // Copying the field to a local keeps a concurrent inject(null) from clearing it between
        // the null check and the call; every notify below does the same.
        IDispatchCallback callback = sDispatchCallback;
        if (callback != null) {
            callback.onRequestWait(url);
        }
    }

    public static void notifyOnRequestTriggered(String url) {
        IDispatchCallback callback = sDispatchCallback;
        if (callback != null) {
            callback.onRequestTriggered(url);
        }
    }

    /** A request with the same URL as a running one waits for that one's result. */
    public static void notifyOnRequestDuplicate(String url) {
        // Only logged, and only in debug mode; the dispatch callback is not told.
        DoraemonLog.outLogDebug(TAG, CommonUtils.getAppendString("request joins a running one:", UrlUtil.getDesensitizationData(url)));
    }

    public static void notifyOnRequestLaunchV2(String url) {
        IDispatchCallback callback = sDispatchCallback;
        if (callback != null) {
            callback.onRequestLaunch(url);
        }
    }

    public static void notifyOnLwpDispatch(String url) {
        IDispatchCallback callback = sDispatchCallback;
        if (callback != null) {
            callback.onDispatch(url);
        }
    }

    public static void notifyOnRequestCacheHit(String url) {
        IDispatchCallback callback = sDispatchCallback;
        if (callback != null) {
            // A cache hit is reported to the callback as a delivery.
            callback.onRequestDelivery(url);
        }
    }

    public static void notifyOnCancel(String url) {
        IDispatchCallback callback = sDispatchCallback;
        if (callback != null) {
            callback.onRequestCancel(url);
        }
    }

    public static void notifyOnError(String url, String code, String message) {
        // The error is always logged, then reported to the callback as a finish, since there is no
        // separate error callback.
        DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("request error url:", UrlUtil.getDesensitizationData(url),
                ",code:", code, ",msg:", message));
        IDispatchCallback callback = sDispatchCallback;
        if (callback != null) {
            callback.onRequestFinish(url);
        }
    }

    public static void notifyOnDownloadStart(String url) {
        // Download stages are logged only: start and segment progress in debug mode, segment
        // errors always.
        DoraemonLog.outLogDebug(TAG, CommonUtils.getAppendString("download start:", UrlUtil.getDesensitizationData(url)));
    }

    public static void notifyOnDownloadFirstSegment(String url, String type) {
        DoraemonLog.outLogDebug(TAG, CommonUtils.getAppendString("download first segment (", type, "):", UrlUtil.getDesensitizationData(url)));
    }

    public static void notifyOnDownloadLastSegment(String url, String type) {
        DoraemonLog.outLogDebug(TAG, CommonUtils.getAppendString("download last segment (", type, "):", UrlUtil.getDesensitizationData(url)));
    }

    public static void notifyOnDownloadSegmentError(String url, String type, int error) {
        DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("download segment error ", error, " (", type, "):",
                UrlUtil.getDesensitizationData(url)));
    }

    public static void onDownloadSegmentError(String url, boolean huge, String reason) {
        // The huge flag becomes the "huge" or "small" type, the error code is 0, and the reason
        // follows as a second error line.
        notifyOnDownloadSegmentError(url, huge ? "huge" : "small", 0);
        DoraemonLog.outLogError(TAG, "segment error reason: " + reason);
    }
}
