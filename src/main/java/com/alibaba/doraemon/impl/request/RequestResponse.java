/*
 * Wraps the outcome of one request as a Response. A success carries a body stream, a length,
 * headers, and the cache client and request that produced it; a failure carries a status code,
 * error text and optionally a body. Callers read it through the Response getters, and clone()
 * produces a separate copy so the body can be consumed more than once. Cloning copies small bodies
 * into a pooled byte buffer, marking and resetting the source stream around the copy. A success
 * with no usable length is instead reloaded through a cache client, and DoraemonSwitch picks which
 * of the two cloning routines runs.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Only the constructors fill the fields, and only setException changes one later; clones receive
 * the same header map reference as their source.
 */
@SuppressWarnings("unused")
public class RequestResponse implements Response {

    /**
     * Clone reads this stream to its end and then resets it, so whoever holds this response gets
     * the body from its start only if the stream honors mark and reset.
     */
    private RequestInputStream mRequestInputStream;

    private boolean mIsSuccess;

    private String mErrorMsg;

    private Exception mException;

    private Map<String, String> mHeaders;

    /**
     * Body length as given at construction, 0 for failures built by the two-argument constructor;
     * it decides whether clone copies the stream (1 to 512000 for successes) or falls back to a
     * cache read.
     */
    private long mLength;

    private int mStatusCode;

    /**
     * Set, together with mRequest, only by the success constructor; both are used when cloning a
     * success whose body cannot be copied directly.
     */
    private CacheClient mCacheClient;

    private Request mRequest;

    /**
     * Builds a failure with no body, zero length and no headers, e.g. (404, "not found") gives
     * isSuccess() false and dataLength() 0.
     */
    public RequestResponse(int statusCode, String errorMsg){
        this(statusCode, errorMsg, null, 0, null);
    }

    public RequestResponse(int statusCode, RequestInputStream requestInputStream, long contentLength,
                           Map<String, String> headers, CacheClient cacheClient, Request request) {
        mIsSuccess = true;
        mStatusCode = statusCode;
        mRequestInputStream = requestInputStream;
        mLength = contentLength;
        mHeaders = headers;
        mCacheClient = cacheClient;
        mRequest = request;
    }

    /**
     * Failure constructor; it never sets the cache client or request, so a failure's clone is
     * always rebuilt from its own stream and never read from a cache.
     */
    public RequestResponse(int statusCode, String errorMsg,
                           RequestInputStream requestInputStream,
                           long length, Map<String, String> headers) {
        mIsSuccess = false;
        mErrorMsg = errorMsg;
        mStatusCode = statusCode;
        mRequestInputStream = requestInputStream;
        mLength = length;
        mHeaders = headers;
    }

    @Override
    public String getErrorDescription() {
        return mErrorMsg;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String getResponseHeader(String headerName) {
        // Returns null both when no header map was given and when the name is not a key.
        if (mHeaders != null && mHeaders.containsKey(headerName)) {
            return mHeaders.get(headerName);
        }
        return null;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return mHeaders;
    }

    @Override
    public RequestInputStream getResponseBody() {
        return mRequestInputStream;
    }

    @Override
    public boolean isSuccess() {
        return mIsSuccess;
    }

    @Override
    public long dataLength() {
        return mLength;
    }

    /**
     * The stored exception is not passed on by either clone routine, so a clone's getException
     * always returns null.
     */
    public void setException(Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }

    @Override
    public Response clone() {
        // The switch is read on every call, so toggling it changes the path taken by the next
        // clone.
        if (DoraemonSwitch.isRequestResponseOptEnable()) {
            return doCloneV2();
        } else {
            return doCloneV1();
        }
    }

    /**
     * Older cloning path: a success with length 1 to 512000 and a stream is copied into a pooled
     * buffer, any other success length is served by mCacheClient.onReadData (null if client or
     * request is missing), and a failure is copied when it has a stream and positive length,
     * otherwise rebuilt without a body.
     */
    public Response doCloneV1() {
        Response response = null;
        if (mIsSuccess) {
            // Example: length 0 or 600000 goes to the cache client, while length 1000 falls
            // through to the buffer copy below.
            if (mLength <= 0 || mLength > 512000L) {
                if (mCacheClient != null && mRequest != null) {
                    response = mCacheClient.onReadData(mRequest);
                }
                return response;
            }
            // A success with an in-range length but no stream yields null rather than a response
            // without a body.
            if (mRequestInputStream == null) {
                return response;
            }
            try {
                // The cast keeps the value because the check above limits the length to 512000.
                int markLength = (int) mLength;
                // Marking first lets the finally block rewind the source after newByteBuffer
                // consumes it, so this response stays readable.
                mRequestInputStream.mark(markLength);
                PoolFactory factory = PoolFactory.getInstance();
                PooledByteBuffer byteBuffer = factory.getPooledByteBufferFactory().newByteBuffer(mRequestInputStream);
                // The copy is sized from the buffer, while the new response still reports mLength
                // as its data length.
                OutInputStream inputStream = OutInputStream.fromPooledByteBuffer(byteBuffer,
                        byteBuffer.size());
                response = new RequestResponse(mStatusCode, inputStream, mLength,
                        mHeaders, mCacheClient, mRequest);
            } catch (Throwable throwable) {
                // Any error while copying makes a success's clone null; the source is still
                // rewound in finally.
                throwable.printStackTrace();
                response = null;
            } finally {
                try {
                    mRequestInputStream.reset();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A failure without a body, or with a non-positive length, is cloned as status,
            // message and headers only.
            if (mRequestInputStream == null || mLength <= 0) {
                response = new RequestResponse(mStatusCode, mErrorMsg, null, 0, mHeaders);
                return response;
            }

            try {
                int markLength = (int) mLength;
                mRequestInputStream.mark(markLength);
                PoolFactory factory = PoolFactory.getInstance();
                PooledByteBuffer byteBuffer = factory.getPooledByteBufferFactory().newByteBuffer(mRequestInputStream);
                OutInputStream inputStream = OutInputStream.fromPooledByteBuffer(byteBuffer,
                        byteBuffer.size());
                response = new RequestResponse(mStatusCode, mErrorMsg, inputStream, mLength,
                        mHeaders);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Unlike the success branch, a failed copy here still returns a failure with no
                // body, never null.
                response = new RequestResponse(mStatusCode, mErrorMsg, null, 0, mHeaders);
            } finally {
                try {
                    mRequestInputStream.reset();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Newer cloning path with the same copy rules. A success whose length is outside 1 to 512000
     * tries three cache sources in turn (mCacheClient, then the default cache client if the
     * request is cacheable, then the temporary cache client) and stops at the first non-null
     * result.
     */
    public Response doCloneV2() {
        Response cloneObject = null;
        if (mIsSuccess) {
            // A success with an in-range length but a null stream leaves cloneObject null, which
            // the log at the end reports.
            if (mLength > 0 && mLength <= 512000L) {
                if (mRequestInputStream != null) {
                    try {
                        int markLength = (int) mLength;
                        mRequestInputStream.mark(markLength);
                        PoolFactory factory = PoolFactory.getInstance();
                        PooledByteBuffer byteBuffer = factory.getPooledByteBufferFactory().newByteBuffer(mRequestInputStream);
                        OutInputStream inputStream = OutInputStream.fromPooledByteBuffer(byteBuffer,
                                byteBuffer.size());
                        cloneObject = new RequestResponse(mStatusCode, inputStream, mLength, mHeaders,
                                mCacheClient, mRequest);
                    } catch (Throwable throwable) {
                        // Stack traces are printed except when the running mode is 4, while the
                        // error log line is written in every mode.
                        if (4 != Doraemon.getRunningMode()) {
                            throwable.printStackTrace();
                        }
                        DoraemonLog.outLogError("", CommonUtils.getAppendString(
                                ", RequestResponse:", CommonUtils.getStackMsg(throwable)));
                        cloneObject = null;
                    } finally {
                        try {
                            mRequestInputStream.reset();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Without a request no cache source is tried, so the clone stays null.
                if (mRequest != null) {
                    if (mCacheClient != null) {
                        cloneObject = mCacheClient.onReadData(mRequest);
                    }
                    // Each later source is consulted only when every earlier one returned null.
                    if (cloneObject == null) {
                        if (mRequest.isCacheable()) {
                            cloneObject = CacheClientManager.getInstance().getDefaultCacheClient()
                                    .onReadData(mRequest);
                        }
                        if (cloneObject == null) {
                            cloneObject = CacheClientManager.getInstance().getTmpCacheClient()
                                    .onReadData(mRequest);
                        }
                    }
                }
            }
        } else {
            // Failures follow the same copy rule as successes but have no upper limit on length.
            if (mRequestInputStream != null && mLength > 0) {
                try {
                    int markLength = (int) mLength;
                    mRequestInputStream.mark(markLength);
                    PoolFactory factory = PoolFactory.getInstance();
                    PooledByteBuffer byteBuffer = factory.getPooledByteBufferFactory().newByteBuffer(mRequestInputStream);
                    OutInputStream inputStream = OutInputStream.fromPooledByteBuffer(byteBuffer, byteBuffer.size());
                    cloneObject = new RequestResponse(mStatusCode, mErrorMsg, inputStream, mLength, mHeaders);
                } catch (Throwable throwable) {
                    if (4 != Doraemon.getRunningMode()) {
                        throwable.printStackTrace();
                    }
                    DoraemonLog.outLogError("", CommonUtils.getAppendString(
                            ", RequestResponse:", CommonUtils.getStackMsg(throwable)));
                    cloneObject = new RequestResponse(mStatusCode, mErrorMsg, null, 0, mHeaders);
                } finally {
                    try {
                        mRequestInputStream.reset();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                cloneObject = new RequestResponse(mStatusCode, mErrorMsg, null, 0, mHeaders);
            }
        }
        // Only the success branch can leave the result null, so this log flags a clone that
        // produced no response.
        if (cloneObject == null) {
            DoraemonLog.outLogError("", CommonUtils.getAppendString(
                    ", RequestResponse: cloneObject is null , mIsSuccess=",
                    mIsSuccess));
        }
        return cloneObject;
    }

}
