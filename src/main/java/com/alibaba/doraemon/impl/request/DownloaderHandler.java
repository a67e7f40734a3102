package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.impl.request.load.AbsDownloaderHandler;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.InputStream;

/**
 * Takes the segments of one LWP download for LWPDispatcher: processSegment for each segment but
 * the last, finishSegment for the last, which posts the response. mStart is the offset the next
 * segment should start at; data goes through mPBOutputStream into the request's cache client.
 * Failures end at the ExceptionHandler.
 */
public abstract class DownloaderHandler {
    private static final String TAG = "DownloaderHandler";

    protected final ExceptionHandler mExceptionHandler;
    protected long mStart;
    protected boolean mInvalid;
    protected PooledByteBufferOutputStream mPBOutputStream;

    public interface ExceptionHandler {
        void onExceptionHandle(String errorCode, String errorMessage);
    }

    public DownloaderHandler(ExceptionHandler exceptionHandler, long start) {
        mExceptionHandler = exceptionHandler;
        mStart = start;
    }

    public abstract boolean processSegment(VolleyRequest<?> request, LWPFileSegment segment);

    public abstract boolean finishSegment(ResponseDelivery delivery, VolleyRequest<?> request, LWPFileSegment segment);

    public abstract boolean isHuge();

    public void deliveryException(VolleyRequest<?> request, String code, String errorMessage) {
        String url = request != null ? request.getUrl() : null;
        DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("download failed url:", url, ",code:", code, ",msg:", errorMessage));
        RequestEnv.notifyOnError(url, code, errorMessage);
    }

    /** A segment that starts past mStart leaves a gap that no later segment fills. */
    protected boolean isInvalidFileSegment(LWPFileSegment segment) {
        return segment.getStart() > mStart;
    }

    protected CacheClient getCacheClient(VolleyRequest<?> request) {
        CacheClient cacheClient = request.getCacheClient();
        return cacheClient != null ? cacheClient : CacheClientManager.getInstance().getDefaultCacheClient();
    }

    /** Writes the stream into the cached file at offset; end marks the file complete. */
    public boolean putSegToCache(InputStream stream, long offset, long length, VolleyRequest request, boolean end) {
        return getCacheClient(request).onSaveSegmentData(request.getRequest(), offset, stream, end, AbsDownloaderHandler.contentLengthHeader(length));
    }

    protected Thread getDownloadThread() {
        return RequestThreadFactory.getHugeDownloadThread(Priority.NORMAL);
    }

    protected void checkCrc64(VolleyRequest<?> request, LWPFileSegment segment, InputStream data) {
        AbsDownloaderHandler.checkCrc64(request.getUrl(), segment, data);
    }
}
