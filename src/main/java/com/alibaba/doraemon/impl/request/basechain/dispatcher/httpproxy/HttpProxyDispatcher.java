/*
 * Sends requests over OkHttp through a locally started proxy and streams the responses back into
 * the VolleyRequest. sendRequest gets a client from checkAndInitOkHttpClient, which starts the
 * proxy and builds a SOCKS-proxied client, or builds a direct fallback client when the start
 * fails. sendRequestWithClient then converts and enqueues the request, and processResponse
 * delivers response-received, body progress, and finish or error. Both clients are built lazily
 * under separate locks and reused for later requests.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import com.alibaba.android.dingtalk.permission.compat.util.common.ToastUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.IRequestDispatcher;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpClientFetcher;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpMonitorModel;
import com.alibaba.doraemon.impl.request.model.IExtraInfo;
import com.alibaba.doraemon.impl.request.model.IHeaders;
import com.alibaba.doraemon.impl.request.model.RequestHeaders;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpProxyDispatcher implements IRequestDispatcher {

    /**
     * Proxy location requested when starting; the client itself uses the address and port returned
     * in the start result.
     */
    private static final String PROXY_HOST_DEFAULT = "127.0.0.1";
    private static final int PROXY_PORT_DEFAULT = 8080;

    private static final String TRACE_TAG = "GaeaHttpProxy";

    private static final String UNKNOWN = "unknown";

    private static final String HEADER_KEY_CONTENT_ENCODING = "content-encoding";

    /**
     * Error code passed with every deliverError call this dispatcher makes itself.
     */
    private static final int ERROR_CODE_LOCAL = -2;

    /**
     * Set only after a successful proxy start. Its identity is later compared to tell proxied
     * sends from fallback sends.
     */
    private OkHttpClient mProxyClient;

    private OkHttpClient mFallbackClient;

    /**
     * Ensures the fallback toast appears at most once per dispatcher.
     */
    private boolean mHasShowFallbackTips;

    private final Object mClientBuildLock = new Object();

    private final Object mFallbackClientBuildLock = new Object();

    private void printFallbackForDeveloper() {
        if (4 == Doraemon.getRunningMode()) { // 运行模式4下不提示
            return;
        }

        if (mHasShowFallbackTips) {
            return;
        }
        // The flag is set before the toast is shown, so later fallback sends skip it.
        mHasShowFallbackTips = true;

        ToastUtils.show(Doraemon.getContext(), "fallback with normal okhttp");
    }

    /**
     * Double-checked build: the unlocked check skips the lock once the client exists, and the
     * check inside the lock stops two threads that both saw null from each building a client.
     */
    private void checkAndBuildFallbackClient() {
        if (null != mFallbackClient) {
            return;
        }
        synchronized (mFallbackClientBuildLock) {
            if (null != mFallbackClient) {
                return;
            }

            OkHttpClient okHttpClient = OkHttpClientFetcher.getInstance().newDefaultOkHttpClient();
            OkHttpClient.Builder builder = okHttpClient.newBuilder();
            // With redirects off, 3xx responses reach the request unchanged instead of being
            // followed.
            builder.followRedirects(false); // 不允许重定向

            // Each client gets its own dispatcher over a fixed 64-thread pool, which runs the
            // enqueued calls and their callbacks.
            builder.dispatcher(new Dispatcher(Executors.newFixedThreadPool(64)));

            mFallbackClient = builder.build();
        }
    }

    /**
     * Hands a client to the callback: the proxy client if it is already built, otherwise the
     * result of starting the proxy under mClientBuildLock. A failed start leaves mProxyClient
     * null, so the next request tries the proxy again while this one uses the fallback client.
     */
    private void checkAndInitOkHttpClient(final IFetchHttpClientCallback callback) {

        final OkHttpClient currentClient = mProxyClient;
        if (null != currentClient) {
            callback.onResult(currentClient);
            return;
        }

        RequestHttpProxyInfo requestHttpProxyInfo = new RequestHttpProxyInfo();
        requestHttpProxyInfo.address = PROXY_HOST_DEFAULT;
        requestHttpProxyInfo.port = PROXY_PORT_DEFAULT;

        // If startProxy calls back synchronously, as RequestHttpProxy does when no implementation
        // is set, the callback and therefore sendRequestWithClient run while this lock is held.
        synchronized (mClientBuildLock) {
            final OkHttpClient client = mProxyClient;
            if (null != client) {
                callback.onResult(client);
            } else {
                RequestHttpProxy.getInstance().startProxy(requestHttpProxyInfo, new RequestHttpProxyStartCallback() {
                    @Override
                    public void onResult(RequestHttpProxyStartResult result) {
                        traceInfo("HttpProxyDispatcher start proxy result:" + result);

                        if (null != result && result.success) {
                            OkHttpClient.Builder builder = OkHttpClientFetcher.getInstance().newDefaultOkHttpClient().newBuilder();
                            // Routes every call through the SOCKS endpoint that the start result
                            // reports.
                            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(result.address, result.port));

                            builder.proxy(proxy);

                            //忽略302重定向
                            builder.followRedirects(false);

                            builder.dispatcher(new Dispatcher(Executors.newFixedThreadPool(64)));

                            mProxyClient = builder.build();

                            callback.onResult(mProxyClient);
                        } else { //走降级
                            traceInfo("HttpProxyDispatcher start proxy fail, use fallback client");
                            checkAndBuildFallbackClient();
                            // A null result also lands in this branch, so the callback gets the
                            // fallback client in that case too.
                            callback.onResult(mFallbackClient);
                        }
                    }
                });
            }
        }

    }

    /**
     * Copies every header pair in order and keeps repeated names as separate entries; a null
     * Headers yields an empty RequestHeaders.
     */
    private RequestHeaders convertToHeadersExt(Headers headers) {
        RequestHeaders.Builder builder = new RequestHeaders.Builder();
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                builder.addHeader(headers.name(i), headers.value(i));
            }
        }
        return builder.build();
    }

    /**
     * Gives OkHttp's protocol name, such as "http/1.1" or "h2", for the extra info.
     */
    private String getProtocol(Response osResponse) {
        return osResponse.protocol() == null ? UNKNOWN : osResponse.protocol().toString();
    }

    /**
     * Delivers one OkHttp response in order: response-received with status and extra info, then
     * the body as progress, then finish. Errors while reading the body go to deliverError instead,
     * and a canceled request only has its body closed.
     */
    private void processResponse(final VolleyRequest<?> volleyRequest,
                                 final Response okHttpResponse, ResponseDelivery responseDelivery) {
        if (volleyRequest.isCanceled()) {
            traceInfo(volleyRequest, "processResponse, and is cancel");
            if (null != okHttpResponse.body()) {
                releaseCloseable(okHttpResponse.body().byteStream());
            }
            return;
        }
        if (null == okHttpResponse) {
            volleyRequest.deliverError(ERROR_CODE_LOCAL, "http response is null");
            return;
        }

        // headers() and protocol() are recomputed from the response each time they are called, not
        // cached.
        IExtraInfo extraInfo = new IExtraInfo() {
            @Override
            public IHeaders headers() {
                RequestHeaders headersExt = convertToHeadersExt(okHttpResponse.headers());
                if (AutoDecoderHelper.getInstance().needAuthDecode(okHttpResponse)) { // 重置这个字段(无论本次请求是否client开启了自动编解码功能)
                    traceInfo(volleyRequest, "auto decode, remove content-encoding header");
                    // The value is cleared whenever gzip or deflate is detected, which are the
                    // same responses for which getAutoDecoder returns a decoder.
                    headersExt.update(HEADER_KEY_CONTENT_ENCODING, "");
                }
                return headersExt;
            }

            @Override
            public String protocol() {
                return getProtocol(okHttpResponse);
            }
        };
        volleyRequest.deliverResponseReceived(okHttpResponse.code(), extraInfo);

        // Without a body, only finish follows response-received.
        final ResponseBody okHttpResponseBody = okHttpResponse.body();
        if (null == okHttpResponseBody) {
            traceInfo(volleyRequest, "responseBody is null");
            volleyRequest.deliverFinish();
            return;
        }
        InputStream okHttpInputStream = okHttpResponseBody.byteStream();
        try {
            // Only streaming requests are decoded; all other requests read the whole body through
            // bytes() without decoding.
            if (volleyRequest.isStreaming() && null != okHttpInputStream) {
                if (volleyRequest.isAutoDecodeContent()) {
                    IAutoDecoder autoDecoder = AutoDecoderHelper.getInstance().getAutoDecoder(okHttpResponse);
                    if (null != autoDecoder) {
                        traceInfo(volleyRequest, "HttpProxyDispatcher processStreaming, auto decode");
                        autoDecoder.decode(volleyRequest, okHttpInputStream);
                    } else {
                        traceInfo(volleyRequest, "HttpProxyDispatcher processStreaming, auto decode, but this format is not support");
                        // 不支持解码，走正常透传
                        deliverProgressInner(volleyRequest, okHttpInputStream);
                    }
                } else {
                    traceInfo(volleyRequest, "HttpProxyDispatcher processStreaming, not auto decode");
                    deliverProgressInner(volleyRequest, okHttpInputStream);
                }
            } else {
                // The second argument is the declared body length, which OkHttp reports as -1 when
                // the length is unknown, for example with chunked responses.
                volleyRequest.deliverProgress(okHttpResponseBody.bytes(), okHttpResponseBody.contentLength());
            }

            // Also reached after decode, because the decoders report their own failures and return
            // normally.
            volleyRequest.deliverFinish();
        } catch (Throwable t) {
            traceInfo(volleyRequest, "processResponse exception: " + t.getMessage());
            volleyRequest.deliverError(ERROR_CODE_LOCAL, "http response process error: " + t.getMessage());
        } finally {
            // Both the body's stream and the local reference are closed; a second close of the
            // same stream causes no harm because releaseCloseable swallows failures.
            releaseCloseable(okHttpResponseBody.byteStream());
            releaseCloseable(okHttpInputStream);
        }
    }

    /**
     * Swallowing close failures keeps a finally block from masking the result already delivered.
     */
    private void releaseCloseable(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Throwable t) {
            traceInfo("releaseStream exception: " + t.getMessage());
        }
    }

    /**
     * Passes the body through unchanged, reading into one 4096-byte buffer, handing on a copy of
     * each chunk and reporting the running total. For example, calls receive 4096, 8192, then 8292
     * when the final read returns 100 bytes.
     */
    private void deliverProgressInner(VolleyRequest<?> volleyRequest, InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int streamLength = 0;
        while (true) {
            int len = inputStream.read(buffer);
            if (len == -1) { // 流的末尾
                break;
            }
            streamLength += len;
            volleyRequest.deliverProgress(Arrays.copyOf(buffer, len), streamLength);
        }
    }

    /**
     * Builds a one-line log summary without separators, such as
     * status:200reason:OKheaderSize:5contentSize:-1contentEncoding:[gzip]; a null response gives
     * "empty".
     */
    private String getResponseTraceInfo(Response response) {
        if (null == response) {
            return "empty";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("status:").append(response.code());
        sb.append("reason:").append(response.message());
        int headerSize = response.headers() != null ? response.headers().size() : 0;
        sb.append("headerSize:").append(headerSize);

        long contentSize = response.body() != null ? response.body().contentLength() : 0;
        sb.append("contentSize:").append(contentSize);

        List<String> contentEncodings = response.headers() != null ? response.headers(HEADER_KEY_CONTENT_ENCODING) : null;
        sb.append("contentEncoding:").append(contentEncodings);

        return sb.toString();
    }

    /**
     * A null client fails the request at once. Otherwise the client's identity picks the monitor
     * label, the proxy hook runs, and the call is enqueued so the response is handled on the
     * client's dispatcher thread.
     */
    private void sendRequestWithClient(OkHttpClient client, final VolleyRequest<?> volleyRequest, final ResponseDelivery responseDelivery) {
        if (null == client) {
            traceInfo(volleyRequest, "client is null");
            volleyRequest.deliverError(ERROR_CODE_LOCAL, "proxy start error");
            return;
        }
        final String clientType;
        // Any client other than mProxyClient is the fallback client and counts toward the one-time
        // fallback toast.
        if (client == mProxyClient) {
            traceInfo(volleyRequest, "HttpProxyDispatcher sendRequestWithClient with proxy");
            clientType = "proxy";
        } else {
            traceInfo(volleyRequest, "HttpProxyDispatcher sendRequestWithClient with proxy fallback");
            printFallbackForDeveloper();
            clientType = "proxy_fallback";
        }
        traceInfo(volleyRequest, "HttpProxyDispatcher sendRequestWithClient:" + volleyRequest);
        RequestHttpProxy.getInstance().beforeRequest(volleyRequest.getRequest());
        // Failures while building or enqueuing the call, such as a URL that OkHttp rejects, end in
        // deliverError instead of escaping.
        try {
            client.newCall(convertToOkHttpRequest(volleyRequest, clientType)).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    traceInfo(volleyRequest, "HttpProxyDispatcher sendRequestWithClient failed: " + e.getMessage());
                    volleyRequest.deliverError(ERROR_CODE_LOCAL, "failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    traceInfo(volleyRequest, "HttpProxyDispatcher sendRequestWithClient onResponse: " + getResponseTraceInfo(response));
                    processResponse(volleyRequest, response, responseDelivery);
                }
            });
        } catch (Throwable t) {
            traceInfo("HttpProxyDispatcher sendRequestWithClient exception: " + t.getMessage());
            volleyRequest.deliverError(ERROR_CODE_LOCAL, "failed: " + t.getMessage());
        }
    }

    /**
     * Copies the URL, headers and method into an OkHttp Request. POST, PUT and PATCH always get a
     * body, empty when the request has none, because OkHttp rejects these methods without one; all
     * other methods get no body.
     */
    public Request convertToOkHttpRequest(VolleyRequest<?> volleyRequest, String clientType) throws VolleyError {
        String url = volleyRequest.getUrl();
        Map<String, String> headers = volleyRequest.getHeaders();

        Request.Builder builder = new Request.Builder();//创建Request 对象。
        builder.url(url);

        if (headers != null) {
            Set<Map.Entry<String, String>> sets = headers.entrySet();
            for (Map.Entry<String, String> entry : sets) {
                if (null != entry) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        String requestMethod = volleyRequest.getRequestMethod();

        RequestBody requestBody = null;
        if ("POST".equals(requestMethod) || "PUT".equals(requestMethod)
                || "PATCH".equals(requestMethod)) {
            byte[] body = volleyRequest.getBody();
            if (body != null && body.length > 0) {
                requestBody = RequestBody.create(MediaType.parse(volleyRequest.getBodyContentType()), volleyRequest.getBody());
            } else {
                requestBody = RequestBody.create(MediaType.parse(volleyRequest.getBodyContentType()), new byte[0]);
            }
        }
        builder.method(requestMethod, requestBody);

        // noStore asks that neither the request nor its response be stored.
        builder.cacheControl(new CacheControl.Builder().noStore().build()); // 不使用缓存

        OkHttpMonitorModel monitorModel = new OkHttpMonitorModel();
        monitorModel.clientType = clientType;
        // The monitor model tagged on the call carries the client type for whatever later reads
        // OkHttpMonitorModel tags.
        builder.tag(OkHttpMonitorModel.class, monitorModel);

        return builder.build();
    }

    @Override
    public void sendRequest(final VolleyRequest<?> volleyRequest, final ResponseDelivery responseDelivery) {
        // A canceled request gets no delivery at all, not even an error.
        if (volleyRequest.isCanceled()) {
            traceInfo(volleyRequest, "is canceled");
            return;
        }

        checkAndInitOkHttpClient(new IFetchHttpClientCallback() {
            @Override
            public void onResult(OkHttpClient client) {
                sendRequestWithClient(client, volleyRequest, responseDelivery);
            }
        });
    }

    // 下面是工具函数
    private void traceInfo(String trace) {
        DoraemonLog.outLogError(TRACE_TAG, trace);
    }

    /**
     * Every trace, not only errors, is written at error level, prefixed with the request's hash
     * code so lines from one request can be grouped.
     */
    private void traceInfo(VolleyRequest<?> request, String trace) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(request.hashCode()).append("]")
                .append(trace);
        DoraemonLog.outLogError(TRACE_TAG, sb.toString());
    }

    /**
     * Receives the client chosen by checkAndInitOkHttpClient, possibly on the thread that
     * completed the proxy start.
     */
    public interface IFetchHttpClientCallback {
        void onResult(OkHttpClient okHttpClient);
    }
}
