/*
 * Runs one HTTP request through an HttpStack and turns the reply into a NetworkResponse, handling
 * retries, cache validation headers, resumed ranged downloads, content-type checks for image URLs,
 * and traffic and result statistics. performRequest picks a retry count and marks the host-rewrite
 * state, then calls tryPerformRequest, which calls doPerformRequest again after each failure with
 * a growing sleep. doPerformRequest adds the headers, sends the request, maps status codes to
 * errors and calls entityToBytes. entityToBytes keeps small bodies in a pooled buffer or streams
 * large ones into a CacheClient, and reports back through a Content. The HttpHostReWriter built in
 * the constructor is shared with a HurlStack and consulted again by performRequest.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.request.UrlRewriter;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.ApplicationMimeUtils;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.StringUtils;
import com.alibaba.doraemon.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * 一个基于HTTPStack实现的网络请求的Network类
 */
public class BasicNetwork implements Network {
    protected static final boolean DEBUG                   = VolleyLog.DEBUG;
    private static final String    RANGE_KEY               = "Range";
    private static final String    CONTENT_DISPOSITION_KEY = "Content-Disposition";
    private static final String    CONTENT_TYPE_KEY        = "Content-Type";
    /**
     * Used both as the prefix of the URL's MIME type and as the major type of the Content-Type
     * header in handleContentError.
     */
    private static final String    IMAGE                   = "image";

    /**
     * Carries the outcome of reading a response body from entityToBytes back to doPerformRequest,
     * which copies isSuccess, errorCode and byteBuffer into the NetworkResponse or the error it
     * throws.
     */
    public static class Content {
        /**
         * Starts at the byte length of the response headers serialized as JSON, then grows by
         * every body byte read in this attempt; doPerformRequest reports it as downloaded traffic.
         */
        int                downloadSize;
        /**
         * Filled only on the in-memory path (total length 1 to 512000 bytes); stays null when the
         * body is streamed into the cache client.
         */
        PooledByteBuffer   byteBuffer;
        int                errorCode;
        boolean            isSuccess;

        public static final int   ERROR_SAVE_DATA             = 1;                                      //保存数据错误
        public static final int   ERROR_GET_CONTENT           = 2;                                      //获取不到CONTENT，但是返回值是200
        public static final int   ERROR_IS_CANCEL             = 3;                                      //被中断
        public static final int   ERROR_IO_EXCEPTION          = 4;                                      //IO异常
        public static final int   ERROR_NOT_MODIFIED          = 5;                                      //没有更新
        public static final int   ERROR_CONTENT_RANGE         = 6;                                      //contentrange错误
        public static final int   ERROR_AUTHENTICATION_FAILED = 7;                                      //鉴权失败
        public static final int   ERROR_CONTENT_TYPE          = 8;                                      //使用了错误的CONTENT-TYPE
        public static final int   ERROR_RSMOVED_TYPE          = 9;                                      //当前资源移走了
        public static final int   ERROR_CONNECT_TIMEOUT       = 18;                                      //超时
        public static final int   ERROR_BAD_REQUEST           = 19;                                      //错误URL
        public static final int   ERROR_TIMEOUT               = 20;                                     // 自定义超时
        public static final int   ERROR_FAIL_HIT_CACHE        = 16;
        public static final int   ERROR_UNKNOWN_EXP        = 17;
        public static final int   NO_ERROR                    = 0;
        /**
         * The message strings pair with the numeric codes above and are passed to
         * RequestStatisticsPoster.notifyResultFailed as the failure reason.
         */
        public static final String ERROR_MSG_SAVE_DATA = "request save data error!";
        public static final String ERROR_MSG_GET_CONTENT = "request get content error !";
        public static final String ERROR_MSG_IS_CANCEL = "request is cancel";
        public static final String ERROR_MSG_IO_EXCEPTION = "request io exception";
        public static final String ERROR_MSG_NOT_MODIFIED = "request not modified";
        public static final String ERROR_MSG_CONTENT_RANGE = "Content-Range Header is invalid";
        public static final String ERROR_MSG_AUTHENTICATION_FAILED = "authentication failed";
        public static final String ERROR_MSG_CONTENT_TYPE = "response get error content type!";
        public static final String ERROR_MSG_RESOURCE_MOVED = "resource moved!";
        public static final String ERROR_MSG_CONNECT_TIMEOUT = "connect or socket timeout";
        public static final String ERROR_MSG_BAD_REQUEST = "bad request";
        public static final String ERROR_MSG_FAIL_HIT_CACHE = "no hit cache";
        public static final String ERROR_MSG_UNKNOWN_EXP = "unhandled exception";
    }

    /**
     * 一个用来监控读入和读出操作的实现
     */
    public static class InputStreamMonitorImpl implements InputStreamWrapper.InputStreamMonitor {
        /**
         * Starts at the number of bytes already cached, so progress on a resumed download covers
         * the whole file rather than just this session.
         */
        private long         mReadCount; //已读取的字节数
        private long         mTotalCount; //总共需要读的字节数
        /**
         * Counts only the bytes read through this monitor, starting from 0, and becomes
         * Content.downloadSize on the streaming path.
         */
        private int          mDownloadSize; //当前的下载大小
        private VolleyRequest<?> mRequest;    //和这次读写操作关联的Request，用于反馈进度。

        /**
         * entityToBytes passes the cached size as currentCount and the adjusted content length as
         * totalCount, which is -1 or 0 when the server gave no length.
         */
        public InputStreamMonitorImpl(long currentCount, long totalCount, VolleyRequest<?> request) {
            mReadCount = currentCount;
            mTotalCount = totalCount;
            mDownloadSize = 0;
            mRequest = request;
        }

        public int getDownloadSize() {
            return mDownloadSize;
        }

        @Override
        public void onReadCount(int count) {
            // End-of-stream and empty reads report non-positive counts and are skipped, so neither
            // counter moves.
            if (count > 0) {
                mDownloadSize += count;
                mReadCount += count;
                // Progress is sent only while the read total stays within the expected total.
                // Example: 1000 bytes cached and a total of 5000 give 1000/5000 at the start, then
                // 5000/5000 at the end. With an unknown length the total is -1, so no progress is
                // ever delivered.
                if (mReadCount <= mTotalCount) {
                    mRequest.deliverProgress(mTotalCount, mReadCount);
                }
            }
        }

    }

    /**
     * HTTP stack implementation
     */
    protected final HttpStack mHttpStack;
    protected final Context mContext;

    /**
     * Created once per instance and handed to a HurlStack; performRequest asks it whether a URL's
     * host can be rewritten and, after failure, whether it can be degraded.
     */
    private HttpHostReWriter mHttpHostReWriter;
    /**
     * Set through isFromImageRequest; when true, handleContentError accepts a non-image
     * Content-Type for an image URL in the branch where the type has a slash.
     */
    private boolean mIsFromImageRequest;

    /**
     * 使用指定的HttpStack构造一个BasicNetwork
     *
     * @param httpStack HTTP stack to be used
     */
    public BasicNetwork(HttpStack httpStack, Context context) {
        this(httpStack, new ByteArrayPool(), context);
    }

    /**
     * 使用指定的HttpStack和指定的ByteArrayPool来构造一个BasicNetwork
     *
     * @param httpStack the HTTP stack to be used
     * @param pool      未使用
     */
    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool, Context context) {
        mHttpStack = httpStack;
        // The context must not be null, since getApplicationContext is called on it at once.
        mContext = context.getApplicationContext();
        mHttpHostReWriter = new HttpHostReWriter();
        // Only a HurlStack receives the host rewriter; requests on any other stack are not touched
        // by it.
        if (mHttpStack instanceof HurlStack) {
            ((HurlStack) mHttpStack).setHostRewriter(mHttpHostReWriter);
        }
    }

    /**
     * Estimates upload size. It uses the numeric Content-Length header if present; otherwise, for
     * method 1 (POST), the post body length. It then adds the getBody length and the query string
     * bytes. Example: Content-Length "120", a 120-byte body and query "a=1&b=2" give 120 + 120 + 7
     * = 247. Each failing step prints its exception and keeps the partial sum.
     */
    private final long calculateRequestTrafficLength(VolleyRequest<?> request) {
        String contentLength = null;
        try {
            contentLength = request.getHeaders().get("Content-Length");
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        long requestLength = 0;
        if (!TextUtils.isEmpty(contentLength)) {
            try {
                requestLength = Long.parseLong(contentLength);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (1 == request.getMethod()) { // POST
            try {
                byte[] postBody = request.getPostBody();
                requestLength = null == postBody ? 0 : postBody.length;
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
        }

        //get body
        try {
            byte[] body = request.getBody();
            if (null != body) {
                requestLength += body.length;
            }
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        //get url
        Uri uri = Uri.parse(request.getUrl());
        if (uri != null) {
            String query = uri.getQuery();
            if (query != null && query.length() > 0) {
                // getBytes uses the platform default charset, so non-ASCII query text counts in
                // that encoding.
                byte[] bys = query.getBytes();
                if (bys != null) {
                    requestLength += bys.length;
                }
            }
        }
        return requestLength;
    }

    /**
     * 将http中的Header转化为一个Map
     * @param headers http的请求头信息
     * @return 由Header名称和值组成的Map
     */
    private static Map<String, String> convertHeaders(Header[] headers) {
        // Headers sharing a name collapse to one entry, and the last value wins; for example, two
        // Set-Cookie headers leave only the second.
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }

    /**
     * One network attempt. It returns a NetworkResponse for a 2xx reply, for a 304 with a cache
     * entry, or when a ranged file is already complete. Every other outcome throws a VolleyError
     * subclass after reporting the failure. The finally block always reports traffic, whether the
     * method returns or throws.
     */
    private NetworkResponse doPerformRequest(VolleyRequest<?> request) throws VolleyError {
        //设置线程的流量统计标签
        TrafficStats.setThreadStatsTag(40971);
        String bizType = "";
        // bizType stays empty when the request has no params, and becomes null when the params
        // lack the key; it is only forwarded to the statistics calls.
        Map<String, String> params = request.getParams();
        if (null != params) {
            bizType = params.get("bizType");
        }
        RequestStatisticsPoster.notifyRequestStart(bizType, request.getUrl(), (String) request.getTag());
        long requestStartTime = System.currentTimeMillis();
        // Every duration reported below is computed from this stored start time via
        // request.getStartTime().
        request.setStartTime(requestStartTime);

        //获得一个可用的map，用来存储网络请求的Header，
        Map<String, String> headers = new HashMap<String, String>();
        //远程请求返回的结果
        HttpResponse httpResponse = null;
        Content content = null;
        //返回的Header
        Map<String, String> responseHeaders = null;
        long requestTrafficLength = 0;
        boolean failureReported = false;
        try {
            // Validation headers from the cache entry go in first so they can be sent together
            // with any Range header added next.
            addCacheHeaders(headers, request.getCacheEntry());
            if(request.isSurpportRange()){
                // False means the cached copy already holds the whole body, so no request is sent
                // and success is returned with no data and no headers.
                if(!setRangeHeader(request, headers)){ //分块文件已经请求完成
                    return new NetworkResponse(HttpStatus.SC_OK, true, null, Content.NO_ERROR, null);
                }
            }
            httpResponse = mHttpStack.performRequest(request, headers);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            responseHeaders = convertHeaders(httpResponse.getAllHeaders());
            if(statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY){
                String locationString = responseHeaders.get("Location");
                if(!TextUtils.isEmpty(locationString)){
                    //把重定向的URL放到request信息中。
                    request.setRedirectUrl(locationString);
                    if (httpResponse.getEntity() != null) {
                        httpResponse.getEntity().consumeContent();
                    }
                    // The same extra headers map is sent again, now with the redirect URL set on
                    // the request from the Location header.
                    httpResponse = mHttpStack.performRequest(request, headers);
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                    responseHeaders = convertHeaders(httpResponse.getAllHeaders());
                    if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                        RequestStatisticsPoster.notifyResultFailed(bizType, statusCode, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_RESOURCE_MOVED);
                        throw new NetworkError(new NetworkResponse(statusCode, false, errorEntityToBytes(httpResponse),
                                Content.ERROR_RSMOVED_TYPE, responseHeaders));
                    }
                }
            }
            // A 304 is only usable when the request has a cache entry to fall back on; without one
            // it becomes a NetworkError with ERROR_NOT_MODIFIED.
            if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                if (request.getCacheEntry() == null) {
                    RequestStatisticsPoster.notifyResultFailed(bizType, statusCode, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_NOT_MODIFIED);
                    throw new NetworkError(new NetworkResponse(statusCode, false, errorEntityToBytes(httpResponse),
                            Content.ERROR_NOT_MODIFIED, responseHeaders));
                }

                // Marks the request finished with "not-modified" and returns success with no body,
                // leaving the caller to use its cached entry.
                request.finish("not-modified");
                return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED,
                        true, null, Content.NO_ERROR, responseHeaders);
            }

            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                //网络访问鉴权失败的异常
                RequestStatisticsPoster.notifyResultFailed(bizType, statusCode, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_AUTHENTICATION_FAILED);
                throw new NetworkError(new NetworkResponse(statusCode, false, errorEntityToBytes(httpResponse), Content.ERROR_AUTHENTICATION_FAILED, responseHeaders));
            }

            // For a 416 reply, the range is switched off and the partial cached data removed, so a
            // retry starts from byte 0. The IOException thrown here is caught by the IOException
            // handler below, which turns it into a NetworkError carrying status 416 and
            // ERROR_IO_EXCEPTION.
            if(statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE){
                request.setSurpportRange(false);
                CacheClient cacheClient = getCacheClient(request);
                if (cacheClient != null) {
                    cacheClient.onRemoveData(request.getRequest());
                }
                RequestStatisticsPoster.notifyResultFailed(bizType, statusCode, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_IO_EXCEPTION);
                failureReported = true;
                throw new IOException("Range not satisfiable");
            }

            // Every status outside 200 to 299 still left here ends the same way; for example, 404,
            // 500, or a 301/302 without a Location header.
            if (statusCode < HttpStatus.SC_OK || statusCode > 299) {
                //特殊的异常信息
                RequestStatisticsPoster.notifyResultFailed(bizType, statusCode, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_IO_EXCEPTION);
                failureReported = true;
                throw new IOException("Unknown exception");
            }

            // 判断上面的Response中的content-type的内容和当前的content类型的内容是否一致，当前也通过Content-Disposition来判断content-type的类型的内容
            handleContentError(request, statusCode, responseHeaders, httpResponse.getEntity(), bizType);

            //读取返回数据，并保存到缓存中
            if (httpResponse.getEntity() != null) {
                content = entityToBytes(httpResponse, request, responseHeaders);
            }
            if (null == content || !content.isSuccess) {
                RequestStatisticsPoster.notifyResultFailed(bizType, HttpStatus.SC_SERVICE_UNAVAILABLE, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_GET_CONTENT);
                if (null == content) {
                    //没有返回内容
                    content = new Content();
                    content.isSuccess = false;
                    content.errorCode = Content.ERROR_GET_CONTENT;
                }
                // Body failures are always reported as status 503, whatever the server sent, with
                // the specific reason kept in errorCode.
                throw new ServerError(new NetworkResponse(HttpStatus.SC_SERVICE_UNAVAILABLE, content.isSuccess, null, content.errorCode, responseHeaders));
            }
            // The reported download size includes the serialized header bytes counted in
            // entityToBytes.
            RequestStatisticsPoster.notifyResultSuccess(bizType, content.downloadSize, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag());
            return new NetworkResponse(statusCode, content.isSuccess, content.byteBuffer,
                    content.errorCode, responseHeaders);
        } catch (SocketTimeoutException e) {
            RequestStatisticsPoster.notifyResultFailed(bizType, HttpStatus.SC_REQUEST_TIMEOUT, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), "Connect or socket timeout!");
            // Timeouts become status 408 with ERROR_CONNECT_TIMEOUT and no headers, since no
            // usable reply exists.
            throw new NetworkError(new NetworkResponse(HttpStatus.SC_REQUEST_TIMEOUT, false, null, Content.ERROR_CONNECT_TIMEOUT, null));
        } catch (ConnectTimeoutException e) {
            RequestStatisticsPoster.notifyResultFailed(bizType, HttpStatus.SC_REQUEST_TIMEOUT, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), "Connect or socket timeout!");
            throw new NetworkError(new NetworkResponse(HttpStatus.SC_REQUEST_TIMEOUT, false, null, Content.ERROR_CONNECT_TIMEOUT, null));
        } catch (MalformedURLException e) {
            RequestStatisticsPoster.notifyResultFailed(bizType, HttpStatus.SC_BAD_REQUEST, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), "Bad URL " + request.getUrl());
            throw new NetworkError(new NetworkResponse(HttpStatus.SC_BAD_REQUEST, false, null, Content.ERROR_BAD_REQUEST, null));
        } catch (IOException e) {
            // With a reply in hand, its status and any error body go into a NetworkError; with no
            // reply at all, for example when the connection could not be made, a NoConnectionError
            // wraps the cause.
            int statusCode = 0;
            if (httpResponse != null) {
                StatusLine statusLine = httpResponse.getStatusLine();
                statusCode = statusLine.getStatusCode();
                if (!failureReported) {
                    RequestStatisticsPoster.notifyResultFailed(bizType, statusCode, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_IO_EXCEPTION);
                }
                throw new NetworkError(new NetworkResponse(statusCode, false, errorEntityToBytes(httpResponse), Content.ERROR_IO_EXCEPTION, responseHeaders));
            } else {
                RequestStatisticsPoster.notifyResultFailed(bizType, 0, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_IO_EXCEPTION);
                throw new NoConnectionError(e);
            }
        } finally {
            // 记录和上报流量信息
            requestTrafficLength = calculateRequestTrafficLength(request);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestTrafficLength += entry.getKey().length() + entry.getValue().length();
            }

            long downloadSize = null!=content?content.downloadSize:0;
            // Traffic is reported only when at least one direction moved bytes; for example, the
            // early return for an already complete range reports nothing.
            if (requestTrafficLength > 0 || downloadSize > 0) { //if have traffic
                RequestStatisticsPoster.notifyTrafficState(bizType, requestTrafficLength, downloadSize, request.getUrl(), (String) request.getTag());
            }
        }
    }

    /**
     * Try to read the contentLength bytes from the
     * specified HttpENtity
     *
     * @param response 该请求的http返回结果
     * @return 读取和保存数据的结果
     */
    private Content entityToBytes(HttpResponse response, VolleyRequest<?> request,
                                  Map<String, String> headers) throws IOException, ServerError {
        // Reads the body and returns a Content; it never returns null. Bodies whose total length
        // is 1 to 512000 bytes are buffered in memory and also saved to the cache client. Longer
        // bodies, or bodies of unknown length, are streamed straight into the cache client with
        // progress monitoring. cacheSize is the length already cached and serves as the resume
        // offset.
        long cacheSize = 0;
        int downloadSize = 0;
        long contentLengthRead = 0;
        String responseHeaders = CommonUtils.map2JSONString(headers);
        // Header bytes are counted as downloaded traffic before any body byte is read.
        downloadSize = responseHeaders.getBytes().length;/** 协议头大小 ***/
        Content content = new Content();
        content.isSuccess = false;
        content.errorCode = Content.NO_ERROR;
        content.downloadSize = downloadSize;
        content.byteBuffer = null;
        HttpEntity entity = response.getEntity();
        if (null == entity) {
            content.isSuccess = false;
            content.errorCode = Content.ERROR_GET_CONTENT;
            return content;
        }
        // Apache's HttpEntity returns a negative value here, typically -1, when the length is
        // unknown.
        long contentLength = entity.getContentLength();//头部返回文件大小
        InputStreamWrapper inputStreamWrapper = null;
        CacheClient cacheClient;

        // Cached requests read their existing data to learn how many bytes are present; onReadData
        // is called without a null check on the client. Other requests use the temporary cache
        // client and keep cacheSize at 0.
        if (request.shouldCache()) {
            cacheClient = getCacheClient(request);
            Response existValue = cacheClient.onReadData(request.getRequest());
            if (existValue != null) {
                cacheSize = existValue.getResponseBody().length(); // cacheSize 本地有缓存的大小
            }
        } else {
            cacheClient = CacheClientManager.getInstance().getTmpCacheClient();
        }
        if (request.isSurpportRange()) {
            //如果支持Range
            if (HttpUtils.isSupportRange(response) && contentLength > 0) { // && cacheSize 不需要判断大小大于0
                // The server's length covers only the remaining bytes, so adding the cached size
                // gives the full file size. Example: 1000 cached and 4000 sent give 5000, and the
                // expected Content-Range text is "bytes 1000-4999".
                contentLength += cacheSize; // 实际有效contentLength
                contentLengthRead = cacheSize;
                //校验返回的Content-Range
                String contentRangheaderString = HttpUtils.getHeader(response, "Content-Range");
                String contentRangeHeader = "bytes " + cacheSize + "-" + (contentLength - 1);  // Content-Range
                // A mismatching Content-Range discards the partial data and disables ranges, so
                // the next attempt downloads from the start. An absent or empty header is
                // accepted.
                if(!TextUtils.isEmpty(contentRangheaderString) && TextUtils.indexOf(contentRangheaderString, contentRangeHeader) == -1){
                    DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder(); // 尽量使用builder做字符串拼接
                    sb.append("The Content-Range Header is invalid Assume[").append(contentRangeHeader).append("] vs Real[").append(contentRangheaderString).append("please remove the download file .");
                    DoraemonLog.outLogError("BasicNetwork", sb.toString());
                    request.setSurpportRange(false);
                    cacheClient.onRemoveData(request.getRequest());
                    content.isSuccess = false;
                    content.errorCode = Content.ERROR_CONTENT_RANGE;
                    return content;
                }
            }
        } else if (cacheSize > 0) {
            // Without range support, stale cached bytes are dropped so the new body replaces them
            // from the start.
            cacheClient.onRemoveData(request.getRequest());
            cacheSize = 0;
        }

        // The map is the one doPerformRequest puts in its NetworkResponse, so the caller sees the
        // adjusted total, and it is also saved into the cache metadata below.
        headers.put("content-length", Long.toString(contentLength));

        // Do the caching
        if (contentLength > 0 && contentLength <= 512000L) {
            PooledByteBufferOutputStream byteArrayOutputStream = null;
            PooledByteBufferInputStream pbbInputStream = null;
            InputStream instream = null;
            byte[] buffer = null;

            try {
                // Used only as the initial buffer capacity; it cannot exceed contentLength, so the
                // int cast fits within the 512000 limit.
                int defaultSize = (int) entity.getContentLength();
                byteArrayOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(defaultSize);
                instream = entity.getContent();
                if (null == instream) {
                    content.isSuccess = false;
                    content.errorCode = Content.ERROR_GET_CONTENT;
                    return content;
                }
                // Borrows a 64 KB chunk from the shared pool; the finally block returns it even
                // when reading fails.
                buffer = ByteArrayPool.getBuf(64 * 1024);
                int count = 0;
                while ((count = instream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, count);
                    content.downloadSize += count;
                    contentLengthRead += count;
                    // The read count starts at the cached size when contentLength includes the
                    // cached bytes, so a resumed in-memory read reports progress against the full
                    // total.
                    request.deliverProgress(contentLength, contentLengthRead);
                }

                content.isSuccess = true;
                content.byteBuffer = byteArrayOutputStream.toByteBuffer();

                // A second toByteBuffer result feeds the cache save; that one is released in
                // finally through closeByteBuffer, while content.byteBuffer is handed to the
                // caller.
                pbbInputStream = new PooledByteBufferInputStream(byteArrayOutputStream.toByteBuffer()); //前面有进行读文件的操作
                cacheClient.onSaveData(request.getRequest(), pbbInputStream, content.byteBuffer.size(), CommonUtils.map2JSONString(headers).getBytes());

            } finally {
                try {
                    // Consuming the entity in finally releases the connection even when reading
                    // throws; an IOException here is only logged.
                    entity.consumeContent();
                } catch (IOException e) {
                    VolleyLog.e("Error occured when calling consumingContent");
                }
                ByteArrayPool.returnBuf(buffer);
                if (null != byteArrayOutputStream) {
                    byteArrayOutputStream.close();
                }
                if (null != pbbInputStream) {
                    pbbInputStream.closeByteBuffer();
                }
            }
            return content;
        }

        //判断写入本地文件系统中
        try {
            // Streaming path: used when the length is unknown or zero, or over 512000 bytes.
            InputStream instream = entity.getContent();
            if (null == instream) {
                content.isSuccess = false;
                content.errorCode = Content.ERROR_GET_CONTENT;
                return content;
            }
            // Pipe the content directly from the
            // network to the cache.
            // 注册一个管道
            inputStreamWrapper = new InputStreamWrapper(instream, request);
            // The monitor starts at cacheSize so progress covers the whole file. Example: 2 MB
            // cached of 10 MB reports from 2 MB up to 10 MB, while getDownloadSize counts only the
            // 8 MB read now.
            InputStreamMonitorImpl monitor = new InputStreamMonitorImpl(cacheSize, contentLength, request);
            inputStreamWrapper.setMonitor(monitor);

            // The cache client pulls the body through the wrapper, which drives the monitor;
            // contentLength may be -1 here when the server gave none.
            boolean success = cacheClient.onSaveData(request.getRequest(), inputStreamWrapper, contentLength, CommonUtils.map2JSONString(headers).getBytes());
            content.isSuccess = success;
            downloadSize = monitor.getDownloadSize();
            content.downloadSize = downloadSize;

            if (success) {
                // For an unknown length, the header map gets the bytes actually read, which
                // reaches the NetworkResponse. The metadata already passed to onSaveData keeps the
                // earlier value.
                if (contentLength <= 0) {
                    headers.put("content-length", Long.toString(downloadSize));
                }
            } else {
                content.isSuccess = false;
                content.errorCode = Content.ERROR_SAVE_DATA;
                // A failed save removes whatever partial data the cache client kept and reports
                // ERROR_SAVE_DATA.
                cacheClient.onRemoveData(request.getRequest());
            }
            return content;
        } finally {
            entity.consumeContent();
            if (null != inputStreamWrapper) {
                inputStreamWrapper.close();
            }
        }
    }

    /**
     * Swallows any exception and returns null, so reading an error body never replaces the error
     * that doPerformRequest is about to throw.
     */
    private PooledByteBuffer errorEntityToBytes(HttpEntity entity) {
        try {
            return errorEntityToBytesImpl(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Accepts a null response because some error paths may call it before any reply exists.
     */
    private PooledByteBuffer errorEntityToBytes(HttpResponse response) {
        if (response == null) {
            return null;
        }

        return errorEntityToBytes(response.getEntity());
    }

    /**
     * Reads the body only when its declared length is positive; an unknown (-1) or empty length
     * yields null. The entity is consumed and the pooled buffers are released in finally.
     */
    private PooledByteBuffer errorEntityToBytesImpl(HttpEntity entity) throws IOException, ServerError {
        PooledByteBufferOutputStream byteArrayOutputStream = null;
        byte[] buffer = null;

        if (null != entity && entity.getContentLength() > 0) {
            try {
                int defaultSize = (int) entity.getContentLength();
                byteArrayOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(defaultSize);

                InputStream instream = entity.getContent();
                if (null == instream) {
                    return null;
                }

                buffer = ByteArrayPool.getBuf(64 * 1024);
                int count = 0;
                while ((count = instream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, count);
                }
                return byteArrayOutputStream.toByteBuffer();
            } finally {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    VolleyLog.e("Error occured when calling consumingContent");
                }

                ByteArrayPool.returnBuf(buffer);
                if (null != byteArrayOutputStream) {
                    byteArrayOutputStream.close();
                }
            }
        }

        return null;
    }

    /**
     * 获得这个Request对应的CacheClient，如果没有设置，就获得默认的CacheClient
     * @param request 远程请求
     * @return 本地的缓存
     */
    private CacheClient getCacheClient(VolleyRequest<?> request) {
        // A client set on the request takes priority; otherwise the manager's default is used.
        CacheClient cacheClient = request.getCacheClient();
        if (null == cacheClient) {
            cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
        }
        return cacheClient;
    }
    
    private boolean ignoreRetry(VolleyRequest<?> request) {
        // Retries are skipped only when the RequestEnv feature switch is on and the request is
        // either cancelled or marked to ignore retries.
        return RequestEnv.isIgnoreHttpErrorRetryWhenCancelFeatureOpen() && (request.isCanceled() || request.isIgnoreRetry());
    }
    
    /**
     * Logs the skipped attempt index and URL, and returns the same answer as ignoreRetry.
     */
    private boolean logWhenIgnore(VolleyRequest<?> request, int attempt, String url) {
        if (ignoreRetry(request)) {
            DoraemonLog.e("BasicNetwork", StringUtils.getAppendString("ignore retry for ", String.valueOf(attempt), ", url = ", request.getUrl()));
            return true;
        }
        return false;
    }

  /**
   * 设置当前range的请求，返回false表示本地缓存已经完整
   */
  private boolean setRangeHeader(VolleyRequest request, Map<String, String> headers){
	  // rangeLength is the cached body length. If the cache also reports a known total (dataLength
	  // not -1) equal to it, the download is complete and false is returned. Example: 3000 cached
	  // of 3000 gives false; 3000 cached of 8000 sends Range "bytes=3000-"; no cached data sends
	  // no Range.
	  long rangeLength = 0;
	  CacheClient cc = getCacheClient(request);
      if (null != cc) {
          final Response response = cc.onReadData(request.getRequest());
          if (response != null) {
        	  rangeLength = response.getResponseBody().length();
              long bodyLen = response.dataLength();
              if(bodyLen != -1 && bodyLen == rangeLength){
        		  return false;
        	  }
          }
      }
	  // An empty cache sends no Range, so the server returns the whole body.
	  if(rangeLength > 0){
		  headers.put(RANGE_KEY, "bytes=" + rangeLength + "-");
	  }
	  return true;
  }

    /**
     * 用来处理当前请求中，特殊的情况，主要影响Http返回码的异常处理。
     * @param responseCode 写在HTTP中的返回码
     * @param headers 请求的Header参数
     * @param entity 请求返回的内容，需要注意出错时会把InputStream的内容消耗掉。
     * @param bizType 业务类型
     */
    private void handleContentError(VolleyRequest request, int responseCode, Map<String, String> headers, HttpEntity entity, String bizType) throws NetworkError{
        // The check applies only when the URL's MIME type starts with "image"; other URLs, and
        // replies without a Content-Type, pass unchecked.
        String url = request.getUrl();
        String mimeType = UrlUtil.getMimeType(url);

        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith(IMAGE)) {
            String contentType = headers.get(CONTENT_TYPE_KEY);
            if (TextUtils.isEmpty(contentType)) {
                return;
            }
            // The type is lowercased before comparing. Example: "text/html; charset=utf-8" gives
            // major type "text", which is neither image nor an image type known to
            // ApplicationMimeUtils, so the disposition is consulted.
            contentType = contentType.toLowerCase();
            int splitIndex = contentType.indexOf('/');
            if (-1 != splitIndex) {
                String targetType = contentType.substring(0, splitIndex);
                if (!IMAGE.equals(targetType) && !ApplicationMimeUtils.isImage(contentType)) {// 只判断所有正确类型的非image内容
                    String disposition = headers.get(CONTENT_DISPOSITION_KEY);
                    if (!TextUtils.isEmpty(disposition)) {
                        // The suffix is everything after the first '.' in the disposition; for
                        // example, "attachment; filename=a.png" gives "png". With no '.', indexOf
                        // returns -1 and the whole string is used.
                        int pos = disposition.indexOf('.');
                        targetType = disposition.substring(pos + 1);
                    }

                    if (mIsFromImageRequest || (targetType != null && isImageSuffix(targetType))) {
                        return;
                    }

                    //当contenttype错误的时候删除任务
                    request.setSurpportRange(false);
                    CacheClient cacheClient = getCacheClient(request);
                    if (cacheClient != null) {
                        cacheClient.onRemoveData(request.getRequest());
                    }

                    RequestStatisticsPoster.notifyResultFailed(bizType, HttpStatus.SC_SERVICE_UNAVAILABLE, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_CONTENT_TYPE);
                    throw new NetworkError(new NetworkResponse(HttpStatus.SC_SERVICE_UNAVAILABLE, false, errorEntityToBytes(entity), Content.ERROR_CONTENT_TYPE, headers));
                }
            } else {
                // A type without a slash is compared directly with the suffix list, so "png"
                // passes while "binary" fails unless the disposition names an image file.
                if (!isImageSuffix(contentType)) { // 如果不是content-type标注image的话，判断最后的文件后缀
                    String disposition = headers.get(CONTENT_DISPOSITION_KEY);
                    String targetType = null;
                    if (!TextUtils.isEmpty(disposition)) {
                        int pos = disposition.indexOf('.');
                        targetType = disposition.substring(pos + 1);
                    }

                    if (targetType != null && isImageSuffix(targetType)) {
                        return;
                    }
                    //当contenttype错误的时候删除任务
                    request.setSurpportRange(false);
                    CacheClient cacheClient = getCacheClient(request);
                    if (cacheClient != null) {
                        cacheClient.onRemoveData(request.getRequest());
                    }

                    RequestStatisticsPoster.notifyResultFailed(bizType, HttpStatus.SC_SERVICE_UNAVAILABLE, (int) (System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String) request.getTag(), Content.ERROR_MSG_CONTENT_TYPE);
                    throw new NetworkError(new NetworkResponse(HttpStatus.SC_SERVICE_UNAVAILABLE, false, errorEntityToBytes(entity), Content.ERROR_CONTENT_TYPE, headers));
                }
            }
        }
    }

  /**
   * Exact lowercase match only; "JPG" from a disposition does not pass, since only the
   * Content-Type is lowercased.
   */
  private boolean isImageSuffix(String suffix){ //判断是否为图片的文件后缀
	  return "jpg".equals(suffix) || "jpeg".equals(suffix) || "png".equals(suffix) || "webp".equals(suffix)
			  || "gif".equals(suffix);	
  }
  
  private boolean isSameType(String urlSuffix, String contentSuffix){
      // True when both suffixes are jpg or jpeg in any pairing, such as ("jpg", "jpeg"), or when
      // they are equal and not null.
      return ("jpg".equals(urlSuffix) || "jpeg".equals(urlSuffix)) && ("jpg".equals(contentSuffix) || "jpeg".equals(contentSuffix)) || ((urlSuffix != null) && urlSuffix.equals(contentSuffix));
  }

  /**
   * Adds If-None-Match and If-Modified-Since response headers.
   * @param entry 本地的缓存
   */
  private void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
     // Without a cache entry, no validation headers are sent and the server must reply in full.
     if(null == entry){
        return;
     }
     if (entry.etag != null) {
        headers.put("If-None-Match", entry.etag);
     }
     // serverDate holds epoch milliseconds; DateUtils.formatDate writes it in the HTTP date format
     // expected by If-Modified-Since.
     if (entry.serverDate > 0) {
        Date refTime = new Date(entry.serverDate);
        headers.put("If-Modified-Since", DateUtils.formatDate(refTime));
     }
  }

    @Override
    public HttpStack getHttpStack() {
        return mHttpStack;
    }

    /**
     * Makes up to count attempts, sleeping (i + 1) * 200 ms after each failure except the last.
     * Example: count 3 sleeps 200 then 400 ms and rethrows the third error. A count of 0 or less
     * returns null without trying. The ignore check runs before each attempt and after each
     * failure, and returns null.
     */
    private NetworkResponse tryPerformRequest(VolleyRequest<?> request, int count) throws VolleyError {
        NetworkResponse response = null;
        for (int i = 0; i < count; i++) {
            try {
                if (logWhenIgnore(request, i, request.getUrl())) {
                    response = null;
                    break;
                }
                DoraemonLog.outLogError("BasicNetwork", "do req " + i);
                response = doPerformRequest(request);
                break;
            } catch (VolleyError error) {
                if (i < count - 1) {
                    if (logWhenIgnore(request, i, request.getUrl())) {
                        response = null;
                        break;
                    }

                    long delay = (i + 1) * 200;
                    try {
                        // An interrupted sleep is logged, the interrupt status is kept, and the
                        // last error is rethrown without further attempts.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        DoraemonLog.e("BasicNetwork", "InterruptedException:" + e.getMessage());
                        Thread.currentThread().interrupt();
                        throw error;
                    }
                } else {
                    throw error;
                }
            }
        }
        return response;
    }

    @Override
    public NetworkResponse performRequest(VolleyRequest<?> request) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        StatModel statModel = StatModelHelper.getStatModelFromRequest(request);
        // Requests without a retry policy get 3 attempts.
        int retryCount = retryPolicy == null ? 3 : retryPolicy.getRetryCount();

        if (null != mHttpHostReWriter) {
            boolean rewrite = mHttpHostReWriter.canRewrite(request.getUrl());
            if (null != statModel) {
                // rewriteState is reset per call and then built from bits: 0x01 when the host was
                // rewritten, 0x02 when it was degraded after failure.
                statModel.rewriteState = 0;
            }

            if (rewrite) {
                if(null != request.getRequest()){
                    // 标记当前请求的host重写状态：1为已重写
                    request.getRequest().setTag(HurlStack.TAG_HOST_REWRITE, 1);
                    if (null != statModel) {
                        statModel.rewriteState |= 0x01;
                    }
                }
            }

            // If the rewritten attempt fails on a thread that was not interrupted and the host can be
            // degraded, the request is tagged 2 and a second full round of retries runs below, so
            // up to twice retryCount attempts can occur. Otherwise the error is rethrown.
            try {
                return tryPerformRequest(request, retryCount);
            } catch (VolleyError e) {
                if (!Thread.currentThread().isInterrupted() && mHttpHostReWriter.canDegradeHost(request.getUrl())
                        && null != request.getRequest()) {
                    // 标记当前请求的host重写状态：2为已降级
                    request.getRequest().setTag(HurlStack.TAG_HOST_REWRITE, 2);
                    if (null != statModel) {
                        statModel.rewriteState |= 0x02;
                    }
                } else {
                    throw e;
                }
            }
        }

        return tryPerformRequest(request, retryCount);
    }

    /**
     * Sets the flag that lets handleContentError accept non-image content types for image URLs.
     */
    public void isFromImageRequest(boolean flag) {
        mIsFromImageRequest = flag;
    }
    
    /**
     * Only a HurlStack takes the URL rewriter; with any other stack the call has no effect.
     */
    public void setUrlRewriter(UrlRewriter rewriter) {
        if (mHttpStack instanceof HurlStack) {
            ((HurlStack)mHttpStack).setUrlRewriter(rewriter);
        }
    }
}
