/*
 * Runs one LWP file download on a worker thread. It first tries the cache, then picks a segment
 * handler by whether the request is a huge download, and hands the download to the LWP downloader
 * with a listener. The listener gets segments in order, passes each one to the handler, checks
 * offsets and lengths, and reports progress and statistics. On finish or error it lets the handler
 * deliver the result. When the async huge-download switch is on, a static map keyed by URL allows
 * only one in-flight download per URL, and each exit path of the listener removes that URL's
 * entry.
 */
package com.alibaba.doraemon.impl.request;

import android.util.Log;

import app.file.FileUtils2;
import download.DownCanceller;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.lwp.LWPDownloadParams;
import com.alibaba.doraemon.lwp.LWPFileDownloadListener;
import com.alibaba.doraemon.lwp.LWPFileDownloaderExtend;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.RequestCancelListener;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.CommonUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能：LWP File 下载分发器.<br> <p/>
 */
public class LWPDispatcher implements Runnable {
    private static final String TAG = "LWPDispatcher";
    public static final int TAG_LWP = 538379013;

    /**
     * Shared by all dispatcher instances and used only when the async huge-download switch is on.
     * While a URL is in the map, a second run for that URL returns without starting another
     * download.
     */
    private static final Map<String, DownloaderHandler> mDownloadingTask = new ConcurrentHashMap<String, DownloaderHandler>();

    private final VolleyRequest<RequestInputStream> mRequest;

    ResponseDelivery mDelivery;
    private final DownloaderHandler.ExceptionHandler mExceptionHandler;
    private LWPFileDownloaderExtend<DownCanceller> mDownloader;

    private StatModel mStatModel;
    /**
     * Created anew on each downloadFile call and passed to the downloader, so cancelling it stops
     * the remaining segments of that download.
     */
    private DownCanceller mController;

    private final String LWP_PREFIX = "lwp://";

    /**
     * Cancels through the controller's canceler while holding the controller's lock, so the cancel
     * is serialised with other code that locks the same object. Does nothing if downloadFile has
     * not yet created a controller.
     */
    private void cancelRequest() {
        if (mController != null) {
            synchronized (mController) {
                mController.canceler.cancel();
            }
        }
    }

    public LWPDispatcher(VolleyRequest<RequestInputStream> request, ResponseDelivery delivery, DownloaderHandler.ExceptionHandler exceptionHandler) {
        mRequest = request;
        mDelivery = delivery;
        mExceptionHandler = exceptionHandler;
        mDownloader = (LWPFileDownloaderExtend<DownCanceller>) Doraemon.getArtifact("LWPFILEDOWNLOADER");

        mStatModel = StatModelHelper.getStatModelFromRequest(mRequest);
    }

    /**
     * Starts the LWP download of uri from byte rangeStart. run passes -1 as end and passes the
     * request params as authInfo.
     */
    private void downloadFile(final String uri, final long rangeStart, final long end, final boolean isLarge, final Map<String, String> authInfo, final String bizType,
                              final DownloaderHandler downloadHander) {

        Map<String, String> headers = null;

        try {
            // If getHeaders throws AuthFailureError, the download still goes ahead with null
            // headers.
            headers = mRequest.getHeaders();
        } catch (AuthFailureError ex) {
        }

        // Start time for the durations reported to RequestStatisticsPoster on success or failure.
        final long start = System.currentTimeMillis();

        mController = new DownCanceller();
        // Cancelling the outer request cancels the controller and drops the URL from the in-flight
        // map, so a later run can download that URL again.
        mRequest.getRequest().setRequestCancelListener(new RequestCancelListener() {
            @Override
            public void onRequestCancel() {
                // 当取消的时候要cancel数据获取和文件读取操作
                if (mController != null) {
                    mController.cancel();
                    if (DoraemonSwitch.isPicHugeDownloadAsync()) {
                        synchronized (mDownloadingTask) {
                            mDownloadingTask.remove(uri);
                        }
                    }
                }
            }
        });

        LWPFileDownloadListener downloadListener = new LWPFileDownloadListener() {
            // End offset of the previous segment, 0 before the first one, used to check that
            // segments are contiguous.
            private long mLastEnd;

            // Set after the first offset or length problem is reported, so each download reports
            // at most one such problem.
            private boolean mHasReport;

            @Override
            public void onProgress(LWPFileSegment segment, int statusCode) {
                if (segment != null) {
                    // A segment that starts at byte 0 marks the arrival of the first data, and its
                    // time is recorded in the stat model.
                    if (segment.getStart() == 0) {
                        if (mStatModel != null) {
                            mStatModel.firstSegmentTimeStamp = System.currentTimeMillis();
                        }
                    }
                    // Only huge downloads stop on request cancel here. Depending on the fallback
                    // switch, either the whole controller is cancelled or just this segment, and
                    // the in-flight entry is removed.
                    if (downloadHander.isHuge() && mRequest.isCanceled()) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "[downloadFile] request is canceled");
                        }
                        // 取消后续分段下载
                        if (DoraemonSwitch.optimizeFallbackToHttpWhenLwpFailed()) {
                            cancelRequest();
                        } else {
                            segment.cancel();
                        }
                        // 取消
                        if (DoraemonSwitch.isPicHugeDownloadAsync()) {
                            mDownloadingTask.remove(uri);
                        }
                        return;
                    }

                    // The handler returns false when it cannot take the segment. The download is
                    // then stopped the same way as on cancel, and no progress is delivered.
                    if (!downloadHander.processSegment(mRequest, segment)) {
                        if (DoraemonSwitch.optimizeFallbackToHttpWhenLwpFailed()) {
                            cancelRequest();
                        } else {
                            segment.cancel();
                        }
                        if (Log.isLoggable(TAG, Log.WARN)) {
                            Log.w(TAG, "[downloadFile] processSegment failed");
                        }
                        // 取消
                        if (DoraemonSwitch.isPicHugeDownloadAsync()) {
                            mDownloadingTask.remove(uri);
                        }
                        return;
                    }
                    if (!mHasReport) {
                        // Segments must follow on without gaps. After a segment ending at 1023,
                        // the next must start at 1024, or offset_error is reported. The check is
                        // skipped while mLastEnd is still 0.
                        if (mLastEnd > 0 && mLastEnd + 1 != segment.getStart()) {
                            RequestEnv.onDownloadSegmentError(uri, downloadHander.isHuge(), "offset_error");
                            DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("downloadFile offset_error url:", uri, ",lastEnd:", mLastEnd, ",start:", segment.getStart()));
                            mHasReport = true;
                        } else if (segment.getData() != null
                            && (segment.getData().length != (segment.getEnd() - segment.getStart() + 1))) {
                            // A segment covering 1024..2047 must carry exactly 1024 bytes (end -
                            // start + 1). A data array of any other size is reported as
                            // segment_length_error.
                            DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("downloadFile segment_length_error url:", uri, ",end:", segment.getEnd(), ",start:",
                                segment.getStart()));
                            RequestEnv.onDownloadSegmentError(uri, downloadHander.isHuge(), "segment_length_error");
                            mHasReport = true;
                        }
                    }
                    mLastEnd = segment.getEnd();
                    // Progress is given as the total length and the last byte offset received, not
                    // as a count of bytes.
                    mRequest.deliverProgress(segment.getTotalLength(), segment.getEnd());
                }
            }

            @Override
            public void onExtraInfo(boolean isSuccess, Map<String, String> extraInfo) {
                if (mStatModel != null) {
                    mStatModel.lwpSuccess = isSuccess;
                    if (extraInfo != null && extraInfo.containsKey("domain")) {
                        mStatModel.lwpDomain = extraInfo.get("domain");
                    }
                }
            }

            @Override
            public void onFinish(LWPFileSegment segment) {
                // 不管后续的回调做些什么，都要及时删除下载任务
                if (DoraemonSwitch.isPicHugeDownloadAsync()) {
                    mDownloadingTask.remove(uri);
                }
                // A cancelled huge download delivers nothing, but its in-flight entry has already
                // been removed above.
                if (downloadHander.isHuge() && mRequest.isCanceled()) {
                    return;
                }

                if (segment != null) {
                    // Tags the request so that later code can tell this result came through LWP.
                    mRequest.getRequest().setTag(TAG_LWP, Boolean.TRUE);

                    if (mStatModel != null) {
                        mStatModel.hitFrom = 5;
                        mStatModel.endSegmentTimeStamp = System.currentTimeMillis();
                        mStatModel.size = segment.getTotalLength();
                        mStatModel.protocol = 2;
                        mStatModel.hitFrom = 5;
                        mStatModel.lwpStatusCode = "200";
                    }

                    // When the handler returns false, the total-size check and the success
                    // statistics are both skipped.
                    if (!downloadHander.finishSegment(mDelivery, mRequest, segment)) {
                        return;
                    }
                    long totalSize = segment.getTotalLength();
                    // A last end offset beyond the total length is reported once as
                    // total_size_error. For example, a mLastEnd of 5000 with a totalSize of 4096
                    // triggers it.
                    if (!mHasReport && mLastEnd > totalSize) {
                        DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("downloadFile segment_length_error url:", uri, ",lastEnd:", mLastEnd, ",totalSize:", totalSize));
                        RequestEnv.onDownloadSegmentError(uri, downloadHander.isHuge(), "total_size_error");
                        mHasReport = true;
                    }
                    RequestStatisticsPoster.notifyResultSuccess(bizType, totalSize, System.currentTimeMillis() - start, mRequest.getUrl(),
                        LWP_PREFIX + mRequest.getTag());
                }

            }

            @Override
            public void onException(String errorCode, String errorMsg) {
                if (mStatModel != null) {
                    mStatModel.errorCode = errorCode;
                    mStatModel.errorMsg = errorMsg;
                    mStatModel.lwpStatusCode = errorCode;
                }
                // The handler delivers the error to the request before the statistics are posted.
                // The string errorCode is parsed as a long for the failure report.
                downloadHander.deliveryException(mRequest, errorCode, errorMsg);

                RequestStatisticsPoster.notifyResultFailed(bizType, Long.parseLong(errorCode), System.currentTimeMillis() - start, mRequest.getUrl(), LWP_PREFIX
                    + mRequest.getTag(), errorMsg);

                // 移除任务
                if (DoraemonSwitch.isPicHugeDownloadAsync()) {
                    mDownloadingTask.remove(uri);
                }
            }

        };

        if (DoraemonSwitch.isDownloadEnableWhenSatelliteNetwork()) {
            LWPDownloadParams params = new LWPDownloadParams();
            params.uri = uri;
            params.start = rangeStart;
            params.end = end;
            params.isLarge = isLarge;
            params.authInfo = authInfo;
            params.requestHeaders = headers;
            params.bizEntity = mRequest.getBizEntity();
            mDownloader.download(params, downloadListener, mController);
        } else {
            mDownloader.download(uri, rangeStart, end, isLarge, authInfo, downloadListener, mController, headers);
        }

    }

    /**
     * Returns how many bytes are already cached for the request, using its own cache client or
     * else the default one. Returns 0 when there is no client or nothing is cached. run uses this
     * as the start offset, so a huge download resumes after the cached part.
     */
    private long getDownloadLength(VolleyRequest request) {
        CacheClient cacheClient = request.getCacheClient();
        if (cacheClient == null) {
            cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
        }

        if (cacheClient != null) {
            Response response = cacheClient.onReadData(request.getRequest());
            if (response != null) {
                long length = response.getResponseBody().length();
                FileUtils2.closeQuietly(response.getResponseBody());
                return length;
            }
        }
        return 0L;
    }

    @Override
    public void run() {
        if (mStatModel != null) {
            mStatModel.dispatcherTimeStamp = System.currentTimeMillis();
        }
        String url = mRequest.getUrl();
        String requestTag = (String)mRequest.getTag();

        if (mStatModel != null) {
            mStatModel.hitFrom = 4;
        }

        Map<String, String> params = mRequest.getParams();
        String bizType = params != null ? params.get("bizType") : "";

        // Unless all requests run on the chain, a cache hit is delivered directly and no download
        // happens.
        if (!DoraemonSwitch.allRequestRunOnChain() && CacheDispatcher.deliveryDataFromCache(mRequest, mDelivery)) {
            RequestStatisticsPoster.notifyHitCacheSuccess(bizType, url, requestTag);
            RequestEnv.notifyOnRequestCacheHit(url);
            return;
        }

        // Returns early if another dispatcher is already downloading this URL.
        if (DoraemonSwitch.isPicHugeDownloadAsync()) {
            synchronized (mDownloadingTask) {
                if (mDownloadingTask.containsKey(url)) {
                    return;
                }
            }
        }

        if (!DoraemonSwitch.allRequestRunOnChain()) {
            RequestStatisticsPoster.notifyHitCacheFailed(bizType, url, requestTag);

            // A read-cache-only request that missed the cache fails with code 0 instead of
            // downloading.
            if (mRequest.getRequest().isReadCacheOnly()) {
                mExceptionHandler.onExceptionHandle("0", "no hit cache!");
                RequestEnv.notifyOnError(url, "0", "no hit cache!");
                return;
            }
        }
        RequestStatisticsPoster.notifyRequestStart(bizType, url, requestTag);

        String downloadUrl = mRequest.getUrl();
        DownloaderHandler downloadHandler = null;
        boolean isLargeFile = false;
        long currentLength = 0;

        // Huge downloads resume from the cached length and use HugeFileDLHandler2 or
        // HugeFileDLHandler, chosen by the async switch. Small files use SmallFileDLHandler with a
        // start of 0.
        if (mRequest.getRequest().isHugeDownload()) {
            currentLength = getDownloadLength(mRequest);

            if (DoraemonSwitch.isPicHugeDownloadAsync()) {
                downloadHandler = new HugeFileDLHandler2(mExceptionHandler, currentLength);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "[run] use HugeFileDLHandler2, downloadedLen = " + currentLength);
                }
            } else {
                downloadHandler = new HugeFileDLHandler(mExceptionHandler, currentLength);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "[run] use HugeFileDLHandler, downloadedLen = " + currentLength);
                }
            }
            isLargeFile = true;
        } else {
            downloadHandler = new SmallFileDLHandler(mExceptionHandler, currentLength);
        }

        // The check is repeated under the lock together with the put, because another dispatcher
        // may have registered the URL after the earlier check. The check and the insert must stay
        // in one synchronized block.
        if (DoraemonSwitch.isPicHugeDownloadAsync()) {
            synchronized (mDownloadingTask) {
                if (mDownloadingTask.containsKey(url)) {
                    return;
                } else {
                    mDownloadingTask.put(downloadUrl, downloadHandler);
                }
            }
        }

        RequestEnv.notifyOnDownloadStart(downloadUrl);

        downloadFile(downloadUrl, currentLength, -1, isLargeFile, params, bizType, downloadHandler);
    }
}
