package com.alibaba.doraemon.impl.request.basechain.interceptor;

import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.impl.request.AuthFailureError;
import com.alibaba.doraemon.impl.request.AuthMediaUtil;
import com.alibaba.doraemon.impl.request.CacheFileDispatcher;
import com.alibaba.doraemon.impl.request.ContentFileDispatcher;
import com.alibaba.doraemon.impl.request.DataUriDispatcher;
import com.alibaba.doraemon.impl.request.DefaultRetryPolicy;
import com.alibaba.doraemon.impl.request.DispatcherFactory;
import com.alibaba.doraemon.impl.request.DownloaderHandler;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.LocalFileDispatcher;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.ThumbUriDispatcher;
import com.alibaba.doraemon.impl.request.VideoUriDispatcher;
import com.alibaba.doraemon.impl.request.Volley;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.basechain.RequestChannel;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.IRequestDispatcher;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.RequestDispatcherFactory;
import com.alibaba.doraemon.impl.request.http.NetworkDispatcherV3;
import com.alibaba.doraemon.impl.request.lwp.AuthCareController;
import com.alibaba.doraemon.impl.request.lwp.LwpDownGradeController;
import com.alibaba.doraemon.lwp.LWPFileDownloader;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.UrlRewriter;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelDispatcherInterceptor extends AbsBaseRequestInterceptor {
    private final static String NAME = "ChannelDispatcherInterceptor";
    private static final String HTTP_HEADER_KEY_COOKIE = "Cookie";
    /**
     * Cookie name under which the LWP session id is sent when a request falls back to HTTP.
     */
    private static final String LWP_COOKIE_KEY = "dd_sid";
    /**
     * One flag for every fallback on this interceptor instance, and it is never reset. When
     * optimizeFallbackToHttpWhenLwpFailed is on, the first fallback sets it, and every later
     * fallback on the same instance returns at once without dispatching or posting anything.
     */
    private final AtomicBoolean mHasFallback = new AtomicBoolean(false);

    /**
     * Resends a failed LWP request over HTTP. It marks the stats as a downgrade with protocol 1,
     * appends the LWP session id to the Cookie header, swaps in the authorized media URL when one
     * is produced, overrides the retry count to 1 and runs the HTTP dispatcher. rewrittenUrl is
     * used only in trace text.
     */
    private void fallbackToHttpWhenLwpFail(String rewrittenUrl, final InputStreamRequest volleyRequest, final ResponseDelivery delivery) {
        if (DoraemonSwitch.optimizeFallbackToHttpWhenLwpFailed() && !mHasFallback.compareAndSet(false, true)) {
            return;
        }
        // Stats are touched only when the request carries a StatModel.
        StatModel statModel = StatModelHelper.getStatModelFromRequest(volleyRequest);
        if (statModel != null) {
            statModel.protocol = 1;
            statModel.downGrade = true;
        }
        LWPFileDownloader lwpFileDownloader = (LWPFileDownloader) Doraemon.getArtifact("LWPFILEDOWNLOADER");
        String lwpCookie = lwpFileDownloader.getSessionId();
        // A missing session id is only traced; the request still falls back, just without a dd_sid
        // cookie.
        if (TextUtils.isEmpty(lwpCookie)) {
            traceInfo("lwp sId is null url:" + rewrittenUrl);
        }
        if (!TextUtils.isEmpty(lwpCookie)) {
            String cookie = null;
            try {
                // If getHeaders throws AuthFailureError, the error is traced and cookie stays
                // null, so the header is built from the session id alone.
                Map<String, String> headers = volleyRequest.getHeaders();
                if (headers != null) {
                    cookie = headers.get(HTTP_HEADER_KEY_COOKIE);
                }
            } catch (AuthFailureError e) {
                traceInfo(CommonUtils.getStackMsg(e));
            }
            DDStringBuilder cookieBuilder = DDStringBuilderProxy.getDDStringBuilder();
            // Example: an existing Cookie of "a=1" with session id "s9" gives "a=1;dd_sid=s9".
            // With no existing cookie, the value is just "dd_sid=s9".
            if (!TextUtils.isEmpty(cookie)) {
                cookieBuilder.append(cookie).append(";")
                        .append(LWP_COOKIE_KEY);
            } else {
                cookieBuilder.append(LWP_COOKIE_KEY);
            }
            cookieBuilder.append("=").append(lwpCookie);
            HashMap<String, String> addCookie = new HashMap<String, String>();
            addCookie.put(HTTP_HEADER_KEY_COOKIE, cookieBuilder.toString());
            // The new Cookie value already contains the old Cookie text, so earlier cookies are
            // kept inside it.
            volleyRequest.addRequestHeaders(addCookie);
            traceInfo(CommonUtils.getAppendString("lwpCookie=", lwpCookie));
        }
        //如果是私有文件，降级到http时拼装私有文件参数
        String requestUrl = AuthMediaUtil.getAuthMediaUrlV2(volleyRequest.getUrl(), volleyRequest);
        // An empty result keeps the URL the request already has.
        if (!TextUtils.isEmpty(requestUrl)) {
            volleyRequest.setUrl(requestUrl);
            traceInfo(CommonUtils.getAppendString("downgrade requestUrl=", requestUrl));
        }
        // Anonymous policy that overrides only getRetryCount, returning 1; everything else comes
        // from DefaultRetryPolicy.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy() {

            @Override
            public int getRetryCount() {
                return 1;
            }
        });
        // Runs on whichever thread called this method: either the LWP exception callback or the
        // runner started in requestByLwpChannel.
        requestByHttpChannel(volleyRequest, delivery);
    }

    private void requestByCacheChannel(InputStreamRequest volleyRequest, ResponseDelivery delivery) {
        traceInfo("requestByCacheChannel: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.CACHE);
        CacheFileDispatcher dispatcher = new CacheFileDispatcher(volleyRequest, delivery);
        dispatcher.run();
    }

    /**
     * Honors a channel set on the request and ignores the URL scheme. Built-in channels map to
     * their requestBy methods. Any other value is looked up in RequestDispatcherFactory.
     */
    private void requestByChannelDesignated(
            RequestChannel requestChannel, String rewrittenUrl, InputStreamRequest volleyRequest, ResponseDelivery delivery) {
        if (RequestChannel.LWP == requestChannel) {
            requestByLwpChannel(rewrittenUrl, volleyRequest, delivery);
        } else if (RequestChannel.HTTP == requestChannel) {
            requestByHttpChannel(volleyRequest, delivery);
        } else if (RequestChannel.LOCAL_FILE == requestChannel) {
            requestByLocalFileChannel(volleyRequest, delivery);
        } else if (RequestChannel.CONTENT_FILE == requestChannel) {
            requestByContentFileChannel(volleyRequest, delivery);
        } else if (RequestChannel.CACHE == requestChannel) {
            requestByCacheChannel(volleyRequest, delivery);
        } else if (RequestChannel.DATA_URI == requestChannel) {
            requestByDataUriChannel(volleyRequest, delivery);
        } else if (RequestChannel.THUMB == requestChannel) {
            requestByThumb(volleyRequest, delivery);
        } else if (RequestChannel.VIDEO_URI == requestChannel) {
            requestByVideoUri(volleyRequest, delivery);
        } else {
            IRequestDispatcher dispatcher = RequestDispatcherFactory.getInstance()
                    .getRegisterDispatcher(requestChannel);
            if (dispatcher != null) {
                // The channel is stamped only once a registered dispatcher exists for it.
                volleyRequest.setRequestChannel(requestChannel);
                dispatcher.sendRequest(volleyRequest, delivery);
            } else {
                // A channel with no registered dispatcher ends here with a posted error; nothing
                // is thrown.
                delivery.postError(volleyRequest, new VolleyError("channel is not support !"));
            }
        }
    }

    private void requestByContentFileChannel(
            InputStreamRequest volleyRequest, ResponseDelivery delivery) {
        traceInfo("requestByContentFileChannel: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.CONTENT_FILE);
        ContentFileDispatcher dispatcher = new ContentFileDispatcher(volleyRequest, delivery);
        dispatcher.run();
    }

    private void requestByDataUriChannel(InputStreamRequest volleyRequest, ResponseDelivery delivery) {
        traceInfo("requestByDataUriChannel: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.DATA_URI);
        DataUriDispatcher dispatcher = new DataUriDispatcher(volleyRequest, delivery);
        dispatcher.run();
    }

    /**
     * Accepts any VolleyRequest, not just InputStreamRequest, because fallbackToHttpWhenLwpFail
     * calls it as well as the normal dispatch paths.
     */
    private void requestByHttpChannel(VolleyRequest<?> volleyRequest, ResponseDelivery delivery) {
        traceInfo("requestByHttpChannel: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.HTTP);
        NetworkDispatcherV3 dispatcher = new NetworkDispatcherV3(volleyRequest, delivery);
        dispatcher.run();
    }

    private void requestByLocalFileChannel(InputStreamRequest volleyRequest, ResponseDelivery delivery) {
        traceInfo("requestByLocalFileChannel: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.LOCAL_FILE);
        LocalFileDispatcher dispatcher = new LocalFileDispatcher(volleyRequest, delivery);
        dispatcher.run();
    }

    /**
     * The request is recorded with AuthCareController before dispatch, and the record is removed
     * only inside the exception handler.
     */
    private void requestByLwpChannel(final String rewrittenUrl, final InputStreamRequest volleyRequest, final ResponseDelivery delivery) {
        traceInfo("requestByLwpChannel: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.LWP);
        AuthCareController.getInstance().recordLwpRequest(volleyRequest);
        DownloaderHandler.ExceptionHandler exceptionHandler = new DownloaderHandler.ExceptionHandler() {
            @Override
            public void onExceptionHandle(String errorCode, String errorMessage) {
                AuthCareController.getInstance().removeLwpRequestRecord(volleyRequest);
                traceInfo("requestByLwpChannel and error and fallback to http: " + errorCode + "  " + errorMessage);
                // When this returns true, the handler stops and no HTTP fallback is attempted.
                if (LwpDownGradeController.checkNeedNotDownGradeToHttp(volleyRequest, delivery, errorCode, errorMessage)) {
                    return;
                }
                // With the switch on, the fallback is handed to the runner from
                // fetchThreadWillRunningOn instead of running inside the callback, and only the
                // first fallback on this instance gets through. With the switch off, it runs
                // inline on every failure.
                if (DoraemonSwitch.optimizeFallbackToHttpWhenLwpFailed()) {
                    fetchThreadWillRunningOn(volleyRequest).start(new Runnable() {
                        @Override
                        public void run() {
                            fallbackToHttpWhenLwpFail(rewrittenUrl, volleyRequest, delivery);
                        }
                    });
                } else {
                    fallbackToHttpWhenLwpFail(rewrittenUrl, volleyRequest, delivery);
                }
            }
        };
        // The LWP dispatcher is a Runnable run in place; failures reach exceptionHandler rather
        // than being thrown here.
        Runnable runnable = DispatcherFactory.getLWPDispatcher(volleyRequest, delivery, exceptionHandler);
        runnable.run();
    }

    private void requestByThumb(InputStreamRequest volleyRequest, ResponseDelivery delivery) {
        traceInfo("requestByThumb: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.THUMB);
        ThumbUriDispatcher dispatcher = new ThumbUriDispatcher(volleyRequest, delivery);
        dispatcher.run();
    }

    private void requestByVideoUri(InputStreamRequest volleyRequest, ResponseDelivery delivery) {
        traceInfo("requestByVideoUri: " + volleyRequest.getUrl());
        volleyRequest.setRequestChannel(RequestChannel.VIDEO_URI);
        VideoUriDispatcher dispatcher = new VideoUriDispatcher(volleyRequest, delivery);
        dispatcher.run();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void interceptor(InputStreamRequest volleyRequest, ResponseDelivery delivery) throws VolleyError {
        String requestUrl = volleyRequest.getUrl();
        if (TextUtils.isEmpty(requestUrl)) {
            delivery.postError(volleyRequest, new VolleyError("url is invalid"));
            return;
        }
        UrlRewriter rewriter = Volley.instance(null).getUrlRewriter();
        // Without a rewriter, the original URL is used unchanged.
        String rewrittenUrl = (rewriter != null) ? rewriter.rewriteProtocol(requestUrl) : requestUrl;
        RequestEnv.notifyOnLwpDispatch(requestUrl);
        // A designated channel skips scheme matching entirely.
        if (RequestChannel.UNKNOWN != volleyRequest.getRequestChannelDesignated()) {
            requestByChannelDesignated(volleyRequest.getRequestChannelDesignated(),
                    rewrittenUrl, volleyRequest, delivery);
            return;
        }
        if (rewrittenUrl.toLowerCase().startsWith("lwp://")
                && Doraemon.isMainProcess()) {
            requestByLwpChannel(rewrittenUrl, volleyRequest, delivery);
        } else if (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")) {
            requestByHttpChannel(volleyRequest, delivery);
        } else if (requestUrl.startsWith("file:") || requestUrl.startsWith("file://")
                || requestUrl.startsWith("/")) {
            requestByLocalFileChannel(volleyRequest, delivery);
        } else if (requestUrl.startsWith("content://")) {
            requestByContentFileChannel(volleyRequest, delivery);
        } else if (requestUrl.startsWith("cache:")) {
            requestByCacheChannel(volleyRequest, delivery);
        } else if (requestUrl.startsWith("data:")) {
            requestByDataUriChannel(volleyRequest, delivery);
        } else if (requestUrl.startsWith("thumb:")) {
            requestByThumb(volleyRequest, delivery);
        } else if (requestUrl.startsWith("video:")) {
            requestByVideoUri(volleyRequest, delivery);
        } else {
            // When getRunningMode() returns 1, an unsupported scheme throws a RuntimeException
            // instead of posting an error to delivery. It wraps another RuntimeException that
            // carries the URL.
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                RuntimeException runtimeException = new RuntimeException("scheme is not support: " + requestUrl);
                runtimeException.fillInStackTrace();
                throw new RuntimeException(runtimeException);
            }

            delivery.postError(volleyRequest, new VolleyError("scheme is not support !"));
        }
    }
}
