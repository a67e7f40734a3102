/*
 * The request as the dispatchers, networks and interceptors see it: what to send (method, URL,
 * headers, parameters, body), how (cache client, range, retry policy, channel, timeout) and where
 * results go. It is built by RequestClientV2 from the user's Request, which getRequest returns and
 * which is told of progress, results and errors through a Listener.
 */
package com.alibaba.doraemon.impl.request;

import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.basechain.RequestChannel;
import com.alibaba.doraemon.impl.request.model.IExtraInfo;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.MemoryCacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RetryPolicy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply parseNetworkResponse. Every deliver method forwards to the listener and does
 * nothing while none is set, so results sent before setListener are dropped.
 */
public abstract class VolleyRequest<T> {
    /**
     * Method codes index METHOD_NAMES: 0 is GET and 1 is POST, while 2 to 4 map to PUT, DELETE and
     * HEAD without named constants.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    private static final String[] METHOD_NAMES = {"GET", "POST", "PUT", "DELETE", "HEAD"};

    /** Where a request's results go; RequestClientV2 passes them to its queue and callbacks. */
    public interface Listener {
        void onResponse(VolleyRequest<?> request, VolleyResponse<?> response);

        void onError(VolleyRequest<?> request, VolleyError error);

        void onProgress(long total, long current);

        void onProgressData(byte[] data, long total);

        void onResponseReceived(int statusCode, IExtraInfo extraInfo);

        void onErrorCode(int code, String message);

        void onFinish();
    }

    private final int mMethod;
    private String mUrl;
    private String mRedirectUrl;
    private final Request mRequest;
    /**
     * getHeaders and getParams return these live maps, so a caller that changes them changes the
     * request. The add methods only merge into them and never remove entries.
     */
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private final Map<String, String> mParams = new HashMap<String, String>();
    private byte[] mBody;
    /**
     * The form type is kept unless setBody passes a non-null type, and it matches the encoding
     * that getPostBody produces.
     */
    private String mBodyContentType = "application/x-www-form-urlencoded; charset=UTF-8";
    private Object mTag;
    private String mCacheKey;
    private Cache.Entry mCacheEntry;
    private CacheClient mCacheClient;
    private MemoryCacheClient mMemoryCacheClient;
    private boolean mShouldCache;
    private boolean mSurpportRange;
    private boolean mStreaming;
    private boolean mJustHeader;
    private boolean mAutoDecodeContent = true;
    private boolean mIgnoreRetry;
    /**
     * Each request gets its own DefaultRetryPolicy unless setRetryPolicy replaces it.
     */
    private RetryPolicy mRetryPolicy = new DefaultRetryPolicy();
    /**
     * 15000 ms is 15 seconds; nothing in this class changes it.
     */
    private int mTimeoutMs = 15000;
    private Object mBizEntity;
    /**
     * volatile, so a cancel() made on one thread is seen by another thread that polls isCanceled,
     * with no locking.
     */
    private volatile boolean mCanceled;
    private boolean mDelivered;
    private long mStartTime;
    private long mRequestStartTime;
    /**
     * Both channels start as UNKNOWN, so a request that nothing routes keeps reporting UNKNOWN.
     */
    private RequestChannel mRequestChannel = RequestChannel.UNKNOWN;
    private RequestChannel mRequestChannelDesignated = RequestChannel.UNKNOWN;
    private Listener mListener;

    /**
     * The header and param maps start empty and the body starts null, so a new request sends a
     * body only if it is a POST that gets params.
     */
    public VolleyRequest(int method, String url, Request request) {
        mMethod = method;
        mUrl = url;
        mRequest = request;
    }

    public Request getRequest() {
        return mRequest;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    /**
     * Any code outside 0..4 falls back to GET, so -1 or 5 both give "GET" instead of throwing.
     */
    public String getRequestMethod() {
        return mMethod >= 0 && mMethod < METHOD_NAMES.length ? METHOD_NAMES[mMethod] : "GET";
    }

    /** The URL to send to: the redirect target once one is set. */
    public String getUrl() {
        // TextUtils.isEmpty treats null and "" alike, so setting the redirect to either brings the
        // original URL back.
        return TextUtils.isEmpty(mRedirectUrl) ? mUrl : mRedirectUrl;
    }

    /**
     * Only the original URL changes; while a redirect is set, getUrl and getCacheKey keep
     * returning the redirect.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        mRedirectUrl = redirectUrl;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    /**
     * A null map is ignored, and on a duplicate key the new map's value overwrites the old one.
     */
    public void addRequestHeaders(Map<String, String> headers) {
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    /**
     * Merges like addRequestHeaders: null is ignored and later values win.
     */
    public void addReqeustParams(Map<String, String> params) {
        if (params != null) {
            mParams.putAll(params);
        }
    }

    /**
     * A null contentType keeps the current type, and a null body makes getBody fall back to the
     * POST form encoding.
     */
    public void setBody(byte[] body, String contentType) {
        mBody = body;
        if (contentType != null) {
            mBodyContentType = contentType;
        }
    }

    /** The body to send: the one set, else for a POST the parameters form-encoded, else null. */
    public byte[] getBody() throws AuthFailureError {
        if (mBody != null) {
            return mBody;
        }
        // Only METHOD_POST builds a form body, so a PUT with params and no body set returns null.
        return mMethod == METHOD_POST ? getPostBody() : null;
    }

    /**
     * Encodes each param as key=value, both URL-encoded in UTF-8 and joined by '&'; for example
     * {a:"x y"} gives "a=x+y". The order follows the HashMap and is not fixed, and empty params
     * give null rather than an empty array.
     */
    public byte[] getPostBody() throws AuthFailureError {
        if (mParams.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                // String.valueOf turns a null value into the text "null" instead of failing.
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            return encoded.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this wrap only turns the checked exception into an
            // unchecked one.
            throw new RuntimeException(e);
        }
    }

    public String getBodyContentType() {
        return mBodyContentType;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public String getCacheKey() {
        // Without an explicit key the cache key is getUrl(), so a redirected request is keyed by
        // its redirect target.
        return TextUtils.isEmpty(mCacheKey) ? getUrl() : mCacheKey;
    }

    public void setCacheKey(String cacheKey) {
        mCacheKey = cacheKey;
    }

    public Cache.Entry getCacheEntry() {
        return mCacheEntry;
    }

    public void setCacheEntry(Cache.Entry entry) {
        // ResponseStatusInterceptor reads this entry to decide whether a 304 can succeed.
        mCacheEntry = entry;
    }

    public CacheClient getCacheClient() {
        return mCacheClient;
    }

    public void setCacheClient(CacheClient cacheClient) {
        mCacheClient = cacheClient;
    }

    public MemoryCacheClient getMemoryCacheClient() {
        return mMemoryCacheClient;
    }

    public void setMemoryCacheClient(MemoryCacheClient memoryCacheClient) {
        mMemoryCacheClient = memoryCacheClient;
    }

    public boolean shouldCache() {
        return mShouldCache;
    }

    public void setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
    }

    public boolean isSurpportRange() {
        return mSurpportRange;
    }

    public void setSurpportRange(boolean surpportRange) {
        // ResponseStatusInterceptor sets this to false on a 416.
        mSurpportRange = surpportRange;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public void setStreaming(boolean streaming) {
        mStreaming = streaming;
    }

    public boolean isJustHeader() {
        return mJustHeader;
    }

    public boolean isAutoDecodeContent() {
        return mAutoDecodeContent;
    }

    public boolean isIgnoreRetry() {
        return mIgnoreRetry;
    }

    public void setIgnoreRetry(boolean ignoreRetry) {
        mIgnoreRetry = ignoreRetry;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public int getTimeoutMs() {
        return mTimeoutMs;
    }

    public Object getBizEntity() {
        return mBizEntity;
    }

    public void setBizEntity(Object bizEntity) {
        mBizEntity = bizEntity;
    }

    /** Tags this request's socket traffic with its URL's host. */
    public int getTrafficStatsTag() {
        // The tag is the host's String hashCode, or 0 when RequestUtil finds no host; two hosts
        // whose hashes collide share a tag.
        String host = RequestUtil.getUrlHost(getUrl());
        return host == null ? 0 : host.hashCode();
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getRequestStartTime() {
        return mRequestStartTime;
    }

    public void setRequestStartTime(long requestStartTime) {
        mRequestStartTime = requestStartTime;
    }

    public RequestChannel getRequestChannel() {
        return mRequestChannel;
    }

    public void setRequestChannel(RequestChannel channel) {
        mRequestChannel = channel;
    }

    public RequestChannel getRequestChannelDesignated() {
        return mRequestChannelDesignated;
    }

    public void setRequestChannelDesignated(RequestChannel channel) {
        mRequestChannelDesignated = channel;
    }

    /**
     * This only sets the flag and stops nothing that is already running, so running code has to
     * poll isCanceled.
     */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void markDelivered() {
        mDelivered = true;
    }

    public boolean hasHadResponseDelivered() {
        return mDelivered;
    }

    public void addMarker(String marker) {
        // The URL is read at logging time, so after a redirect the marker shows the redirect
        // target.
        DoraemonLog.outLogDebug("VolleyRequest", marker + " " + getUrl());
    }

    /** The request ended at stage (cancelled, not modified, ...); logged like a marker. */
    public void finish(String stage) {
        addMarker("finish: " + stage);
    }

    /** Turns what the network read into this request's result. */
    public abstract VolleyResponse<T> parseNetworkResponse(NetworkResponse response);

    /** Lets a request replace a network error with a more specific one. */
    public VolleyError parseNetworkError(VolleyError error) {
        // By default the error is passed on unchanged.
        return error;
    }

    /**
     * Like every deliver method below, this is a no-op until setListener has been called.
     */
    public void deliverResponse(VolleyResponse<?> response) {
        if (mListener != null) {
            mListener.onResponse(this, response);
        }
    }

    public void deliverError(VolleyError error) {
        if (mListener != null) {
            mListener.onError(this, error);
        }
    }

    public void deliverError(int code, String message) {
        if (mListener != null) {
            mListener.onErrorCode(code, message);
        }
    }

    public void deliverProgress(long total, long current) {
        if (mListener != null) {
            mListener.onProgress(total, current);
        }
    }

    /** A streamed piece of the body, for a request that takes the body as it arrives. */
    public void deliverProgress(byte[] data, long total) {
        if (mListener != null) {
            mListener.onProgressData(data, total);
        }
    }

    public void deliverResponseReceived(int statusCode, IExtraInfo extraInfo) {
        if (mListener != null) {
            mListener.onResponseReceived(statusCode, extraInfo);
        }
    }

    public void deliverFinish() {
        if (mListener != null) {
            mListener.onFinish();
        }
    }
}
