/*
 * Streams a large download that arrives as LWPFileSegment pieces into the request's cache, then
 * replays the cached file as one response. processSegment is called per segment, and finishSegment
 * once at the end. Segment bytes accumulate in a pooled buffer, and putSegToCache writes it out at
 * offset mSkip once it holds at least 61440 bytes. finishSegment flushes the remainder with the
 * final flag, closes the buffer, and posts a 200 response read back from the cache. A bad segment
 * sets mInvalid and removes the cached data, and every later call then fails.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;

import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HugeFileDLHandler extends DownloaderHandler {
    /**
     * Offset where the next flush lands. It starts at the constructor's skip and moves past the
     * last segment each flush covered.
     */
    private long mSkip;

    public HugeFileDLHandler(DownloaderHandler.ExceptionHandler exceptionHandler, long skip) {
        super(exceptionHandler, skip);
        this.mSkip = skip;
    }

    @Override
    public void deliveryException(VolleyRequest<?> request, String code, String errorMessage) {
        // The local copy keeps the close null-safe. The exception handler is told last, after the
        // superclass handling and the buffer close.
        super.deliveryException(request, code, errorMessage);
        PooledByteBufferOutputStream outputStream = mPBOutputStream;
        if (outputStream != null) {
            outputStream.close();
        }
        mExceptionHandler.onExceptionHandle(code, errorMessage);
    }

    @Override
    public boolean processSegment(VolleyRequest<?> request, LWPFileSegment segment) {
        // Once a segment has been rejected, every later one fails without touching the buffer or
        // the cache.
        if (mInvalid) {
            deliveryException(request, "0", "File Segment range error !!!");
            return false;
        } else {
            if (isInvalidFileSegment(segment)) {
                mInvalid = true;
                if (mPBOutputStream != null) {
                    mPBOutputStream.close();
                }
                // Drops what was already cached so a partial file is not left behind. The message
                // reports the path, mStart and the segment's own start.
                getCacheClient(request).onRemoveData(request.getRequest());
                DDStringBuilder dDStringBuilder = DDStringBuilderProxy.getDDStringBuilder();
                dDStringBuilder.append("invalid segment ").append(':').append("path").append(':')
                    .append(Uri.parse(request.getUrl()).getPath()).append(':').append("start").append(':')
                    .append(mStart).append(':').append("fstart").append(':').append(segment.getStart());
                deliveryException(request, "0", dDStringBuilder.toString());
                return false;
            }
            // Created on the first segment, or again after a failed reset left the field null.
            if (null == mPBOutputStream) {
                mPBOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(65536);
            }

            PooledByteBufferInputStream is = null;
            try {
                mPBOutputStream.write(segment.getData());

                // Flush the buffered data to the cache once it reaches the threshold
                if (mPBOutputStream.size() >= 61440) {
                    is = new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer());
                    boolean putSegToCache =
                        putSegToCache(is, mSkip, segment.getTotalLength(), request, false);
                    if (putSegToCache) {
                        // The flushed buffer held everything through this segment. For example,
                        // with skip 0 and segments 0–32767 and 32768–65535, only the second
                        // crosses 61440, so bytes 0–65535 are written at offset 0 and mSkip
                        // becomes 65536.
                        mSkip = segment.getEnd() + 1;
                        try {
                            // Reuses the pooled buffer for the next batch. If the pool cannot
                            // reset, the buffer is dropped and the download fails.
                            mPBOutputStream.reset(65536);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            mPBOutputStream = null;
                            deliveryException(request, "0", "HugeFileDLHandler reset pool fail!");
                            return false;
                        }
                    } else {
                        deliveryException(request, "0", "HugeFileDLHandler putSegToCache fail!");
                        return false;
                    }
                }
                // Advances for every accepted segment, whether or not it triggered a flush.
                mStart = segment.getEnd() + 1;
                return true;
            } catch (IOException e) {
                deliveryException(request, "0", "HugeFileDLHandler " + e.getMessage());
                return false;
            } finally {
                if (null != is) {
                    // Releases the byte buffer that was handed to putSegToCache.
                    is.closeByteBuffer();
                }
            }
        }
    }

    @Override
    public boolean finishSegment(ResponseDelivery delivery, VolleyRequest<?> request, LWPFileSegment segment) {
        // A download that never passed through processSegment has no buffer and fails here with
        // the range error.
        if (!mInvalid && mPBOutputStream != null) {
            PooledByteBufferInputStream is = null;
            try {
                byte[] data = segment.getData();
                if (data != null) {
                    mPBOutputStream.write(data);
                }
                is = new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer());
                boolean putSegToCache =
                    putSegToCache(is, mSkip, segment.getTotalLength(), request, true);
                if (!putSegToCache) {
                    deliveryException(request, "0", "HugeFileDLHandler putSegToCache fail!");
                    return false;
                }
            } catch (IOException e) {
                deliveryException(request, "0", "HugeFileDLHandler " + e.getMessage());
                return false;
            } finally {
                // The buffer is always closed. The nested finally still releases the input's byte
                // buffer if close throws.
                try {
                    mPBOutputStream.close();
                } finally {
                    if (is != null) {
                        is.closeByteBuffer();
                    }
                }
            }
            // The whole file is read back from the cache and posted with its full length. A
            // missing entry goes straight to the exception handler, bypassing deliveryException.
            Response cacheContent = getCacheClient(request).onReadData(request.getRequest());
            if (cacheContent != null) {
                RequestInputStream inputStream = cacheContent.getResponseBody();
                delivery.postResponse(request,
                    VolleyResponse.success(HttpURLConnection.HTTP_OK, inputStream, inputStream.length(), null));
                return true;
            } else {
                mExceptionHandler.onExceptionHandle("0", "response body is null !!");
                return false;
            }
        } else {
            deliveryException(request, "0", "File Segment range error !!!");
            return false;
        }
    }

    @Override
    public boolean isHuge() {
        return true;
    }
}
