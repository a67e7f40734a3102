package com.alibaba.doraemon.impl.request.load;

import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.impl.request.CacheClientManager;
import com.alibaba.doraemon.impl.request.RequestThreadFactory;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.statistics.unify.CrcStatistics;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;

/**
 * Takes the segments of one LWP download for a fetcher: processSegment for each segment but the
 * last, finishSegment for the last. mStart is the offset the next segment should start at, and
 * the data goes through mPBOutputStream into the default cache client, keyed by the request.
 */
public abstract class AbsDownloaderHandler {
    private static final String TAG = "AbsDownloaderHandler";
    /** CRC-64/ECMA-182 polynomial, reflected, as object stores give a file's crc64. */
    private static final long CRC64_POLY = 0xC96C5795D7870F42L;

    protected DataCallback mDataCallback;
    protected long mStart;
    protected boolean mInvalid;
    protected PooledByteBufferOutputStream mPBOutputStream;

    public interface DataCallback {
        void onSuccess(VolleyResponse<?> response);

        void onError(Exception error);
    }

    public AbsDownloaderHandler(DataCallback callback, long start) {
        mDataCallback = callback;
        mStart = start;
    }

    public abstract boolean isHuge();

    public abstract boolean processSegment(LWPFileSegment segment);

    public abstract boolean finishSegment(LWPFileSegment segment);

    public void deliveryException(String path, String statCode, String errMessage) {
        DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("download failed url:", path, ",code:", statCode, ",msg:", errMessage));
        RequestEnv.notifyOnError(path, statCode, errMessage);
    }

    /** A segment that starts past mStart leaves a gap that no later segment fills. */
    protected boolean isInvalidFileSegment(LWPFileSegment segment) {
        return segment.getStart() > mStart;
    }

    public static Response readDataFromCache(Request request) {
        CacheClient client = CacheClientManager.getInstance().getDefaultCacheClient();
        return client != null ? client.onReadData(request) : null;
    }

    public static void saveDataToCache(Request request, InputStream stream, int size) {
        CacheClient client = CacheClientManager.getInstance().getDefaultCacheClient();
        if (client != null) {
            client.onSaveData(request, stream, size, contentLengthHeader(size));
        }
    }

    protected void removeDataFromCache(Request request) {
        CacheClient client = CacheClientManager.getInstance().getDefaultCacheClient();
        if (client != null) {
            client.onRemoveData(request);
        }
    }

    /** Writes the stream into the cached file at offset; end marks the file complete. */
    protected boolean saveSegToCache(InputStream stream, long offset, long totalLength, Request request, boolean end) {
        CacheClient client = CacheClientManager.getInstance().getDefaultCacheClient();
        return client != null && client.onSaveSegmentData(request, offset, stream, end, contentLengthHeader(totalLength));
    }

    /** The cached entry's headers: its content-length as JSON. */
    public static byte[] contentLengthHeader(long length) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("content-length", Long.toString(length));
        return CommonUtils.map2JSONString(headers).getBytes();
    }

    protected Thread getDownloadThread() {
        return RequestThreadFactory.getHugeDownloadThread(Priority.NORMAL);
    }

    /**
     * Compares the crc64 of the downloaded data with the one the segment carries, if any, and
     * reports the result with the file size.
     */
    public static void checkCrc64(String url, LWPFileSegment segment, InputStream data) {
        String expected = segment.getCrc64();
        if (TextUtils.isEmpty(expected)) {
            return;
        }
        long crc = -1L;
        long size = 0;
        try {
            for (int b; (b = data.read()) != -1; size++) {
                crc ^= b;
                for (int k = 0; k < 8; k++) {
                    crc = (crc >>> 1) ^ (CRC64_POLY & -(crc & 1));
                }
            }
        } catch (IOException e) {
            DoraemonLog.outLogError(TAG, "crc64 read failed url:" + url);
            return;
        } finally {
            try {
                data.close();
            } catch (IOException ignored) {
            }
        }
        boolean matched = new BigInteger(expected).longValue() == ~crc;
        if (!matched) {
            DoraemonLog.outLogError(TAG, CommonUtils.getAppendString("crc64 mismatch url:", url, ",expected:", expected));
        }
        CrcStatistics.commit(size, matched);
    }
}
