/*
 * Downloads a request's data over the LWP file downloader and, when it was built from a URL, falls
 * back once to HTTP through NetworkDataFetcher on the first error. load() picks a resumable
 * huge-file handler or a normal handler, then registers the URL in the static sDownloadingTask map
 * so that only one download per URL runs at a time. The listener in downloadFile feeds each
 * segment to that handler and removes the URL from the map on abort, error or finish. Callers
 * construct the fetcher, may apply the setters, then call load(), and call cancel() or cleanUp()
 * last.
 */
package com.alibaba.doraemon.impl.request.load;

import android.text.TextUtils;
import android.util.Log;

import download.DownCanceller;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.impl.request.AuthFailureError;
import com.alibaba.doraemon.impl.request.AuthMediaUtil;
import com.alibaba.doraemon.impl.request.DownloadErrorException;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.RequestStatisticsPoster;
import com.alibaba.doraemon.impl.request.RequestThreadFactory;
import com.alibaba.doraemon.impl.request.Volley;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.request.load.volley.NetworkDataFetcher;
import com.alibaba.doraemon.lwp.LWPFileDownloadListener;
import com.alibaba.doraemon.lwp.LWPFileDownloaderExtend;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestDataCallback;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** LWP下载类
 *  包含lwp不支持Volley相关请求的降级处理
 */
public class LWPDataFetcher implements DataFetcher {
    private final static String TAG = "LWPDataFetcher";

    private final static String HTTP_HEADER_KEY_COOKIE = "Cookie";
    /**
     * Cookie entry name that handleRequestDowngrade appends, together with the downloader's
     * session id, to the HTTP request's Cookie header.
     */
    private final static String LWP_COOKIE_KEY = "dd_sid";

    private Request mRequest;
    private LWPFileDownloaderExtend<DownCanceller> mDownloader;
    private RequestDataCallback mRequestCallback;

    /**
     * Set by cancel(). The listener only checks it for huge downloads, so a normal download keeps
     * delivering after cancel() unless its controller stops it.
     */
    private volatile boolean mCanceled = false;
    private volatile NetworkDataFetcher mNetDataFetcher;

    // 记录正在下载任务，不支持一个url重复去下载
    private static Map<String, AbsDownloaderHandler> sDownloadingTask = new ConcurrentHashMap<String, AbsDownloaderHandler>();

    /**
     * A new controller is created for each downloadFile call, so cancel() can only stop the LWP
     * transfer after load() has reached the downloader.
     */
    private DownCanceller mController;

    private DataCallback mDataCallback;
    /**
     * Kept so that cleanUp() can close the InputStream delivered to onLoadSuccess.
     */
    private VolleyResponse<?> mOutResponse;

    private Map<String,String> mRequestHeaders;
    private Map<String,String> mRequestParams;

    private StatModel mStatModel;

    /**
     * True only after the URL constructor runs. onError clears it on first use, so at most one
     * HTTP fallback happens per fetcher.
     */
    private volatile boolean mAutoDowngradeToHttp = false;
    /**
     * Wraps an existing VolleyRequest. Params are copied before headers, so if getParams throws
     * AuthFailureError both maps stay null, and if getHeaders throws only the headers map stays
     * null. Errors from this path go straight to the caller's DataCallback, because
     * mAutoDowngradeToHttp remains false.
     */
    public LWPDataFetcher(VolleyRequest<?> request, DataFetcher.DataCallback dataCallbackWrapper) {
        if(null != request){
            mRequest = request.getRequest();

            try {
                mRequestParams = initMapFrom(request.getParams());
                mRequestHeaders = initMapFrom(request.getHeaders());
            }catch (AuthFailureError err) {
                err.printStackTrace();
            }

            //metric统计需要
            if(request.getTag() instanceof String){
                mPerfTag = (String)request.getTag();
            }
        }

        mDataCallback = dataCallbackWrapper;
        mDownloader = (LWPFileDownloaderExtend<DownCanceller>)Doraemon.getArtifact("LWPFILEDOWNLOADER");
    }

    public LWPDataFetcher(String url, boolean markHuge, RequestDataCallback callback){
        this(url, markHuge, null, null, callback);
    }

    /**
     * Builds its own Request keyed and cached by URL. markHuge makes the request both cacheable
     * and a huge download, which makes load() resume from the cached length.
     */
    public LWPDataFetcher(String url, boolean markHuge, Map<String,String> params,
                          Map<String,String> headers, RequestDataCallback callback){
        mRequestParams = initMapFrom(params);
        mRequestHeaders = initMapFrom(headers);

        mRequest = (Request)Doraemon.getArtifact("REQUEST");
        mRequest.setRequestUrl(url);
        mRequest.setCacheable(markHuge);
        mRequest.setCacheKey(url);
        mRequest.setRequestParams(mRequestParams);
        mRequest.setRequestHeaders(mRequestHeaders);

        if(markHuge){
            mRequest.markHugeDownload();
        }
        mDownloader = (LWPFileDownloaderExtend<DownCanceller>)Doraemon.getArtifact("LWPFILEDOWNLOADER");

        mRequestCallback = callback;

        mDataCallback = new DataCallback() {
            @Override
            public void onError(Exception err) {
                // The flag is cleared before the downgrade. The HTTP fetcher reports through this
                // same callback, so a failure there reaches onLoadFailed instead of downgrading
                // again.
                if (mAutoDowngradeToHttp){
                    mAutoDowngradeToHttp = false;
                    handleRequestDowngrade(mRequest);
                } else {
                    if(null != mRequestCallback){
                        // Falls back to error code "0" unless the error carries its own code as a
                        // DownloadErrorException.
                        String errCode = "0";
                        if(err instanceof DownloadErrorException) {
                            errCode = ((DownloadErrorException) err).getErrCode();
                        }
                        mRequestCallback.onLoadFailed(errCode, err.getMessage());
                    }
                }
            }

            @Override
            public void onSuccess(VolleyResponse<?> respose) {
                mOutResponse = respose;
                if(null != mRequestCallback){
                    // The result is cast to InputStream. Keeping the response lets cleanUp() close
                    // that stream later.
                    mRequestCallback.onLoadSuccess((InputStream)respose.result);
                }
            }
        };

        mAutoDowngradeToHttp = true;
        mPerfTag = "";
    }

    private void downloadFile(final String url, long startPos, long totalLength,
                              boolean hugeFile, Map<String,String> params, final String bizType,
                              final AbsDownloaderHandler downloadHandler) {

        final long startTime = System.currentTimeMillis();

        // The controller is replaced before the download starts, so cancel() always targets the
        // current transfer.
        mController = new DownCanceller();
        mDownloader.download(url, startPos, totalLength,
                hugeFile, params, new LWPFileDownloadListener() {

                        @Override
                        public void onExtraInfo(boolean succ, Map<String, String> map) {
                            if (mStatModel != null) {
                                mStatModel.lwpSuccess = succ;
                                if(map != null){
                                    if(map.containsKey("domain")){
                                        mStatModel.lwpDomain = map.get("domain");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onProgress(LWPFileSegment segment, int ratio) {
                            if(null != segment){
                                // Only the segment starting at offset 0 stamps the first-segment
                                // time, so resumed huge downloads that start later never set it.
                                if (segment.getStart() == 0 && mStatModel != null) {
                                    mStatModel.firstSegmentTimeStamp = System.currentTimeMillis();
                                }
                                // Aborts on cancellation for huge files, or whenever the handler
                                // rejects the segment. Removing the URL lets a later load() for
                                // the same URL start again instead of being treated as a
                                // duplicate.
                                if((downloadHandler.isHuge() && mCanceled) || !downloadHandler.processSegment(segment)){
                                    //下载中断，释放
                                    segment.cancel();
                                    //从正在下载任务移除该任务
                                    sDownloadingTask.remove(url);
                                    return;
                                }

                                // Reports the total length and the segment's end offset. For
                                // example, bytes 0 to 65535 of a 200000-byte file report (200000,
                                // 65535).
                                if(null != mRequestCallback)
                                    mRequestCallback.onLoadProgress(segment.getTotalLength(), segment.getEnd());
                            }
                        }

                        @Override
                        public void onException(String errCode, String errMsg) {
                            //从正在下载任务移除该任务
                            sDownloadingTask.remove(url);

                            if(mStatModel != null) {
                                mStatModel.errorCode = errCode;
                                mStatModel.errorMsg = errMsg;
                                mStatModel.lwpStatusCode = errCode;
                            }
                            // For a normal file the handler closes its buffer and calls
                            // mDataCallback.onError, which is where the HTTP fallback can start.
                            downloadHandler.deliveryException(url, errCode, errMsg);
                            //统计信息
                            RequestStatisticsPoster.notifyResultFailed(bizType, Long.parseLong(errCode), System.currentTimeMillis()-startTime, url, mPerfTag, errMsg);
                        }

                        @Override
                        public void onFinish(LWPFileSegment segment) {
                            //从正在下载任务移除该任务
                            sDownloadingTask.remove(url);

                            // A canceled huge download delivers nothing and records no success
                            // statistics, even though its URL has already been unregistered.
                            if(downloadHandler.isHuge() && mCanceled) return;
                            if (segment != null) {
                                if (mStatModel != null) {
                                    // These fields mark the result as an LWP hit with status
                                    // "200". handleRequestDowngrade later overwrites protocol with
                                    // 1 if HTTP is used.
                                    mStatModel.hitFrom = 5;
                                    mStatModel.endSegmentTimeStamp = System.currentTimeMillis();
                                    mStatModel.size = segment.getTotalLength();
                                    mStatModel.protocol = 2;
                                    mStatModel.lwpStatusCode = "200";
                                }
                                final boolean success = downloadHandler.finishSegment(segment);
                                // Success statistics are posted only when the handler accepts the
                                // final segment and completes delivery.
                                if(!success) return;
                                //统计信息
                                long totalLen = segment.getTotalLength();
                                RequestStatisticsPoster.notifyResultSuccess(bizType, totalLen, System.currentTimeMillis()-startTime, url, mPerfTag);
                            }
                        }

                    }, mController, mRequestHeaders);
    }


    /** 获取已下载数据的长度
     */
    private long getDownloadLength(final Request req){
        // The resume offset is the body length of the cached response. It is 0 when there is no
        // request or nothing is cached, for example 40960 cached bytes yield a start position of
        // 40960.
        if(req == null) return 0;

        long downloadLen = 0;
        //二级缓存
        Response response = AbsDownloaderHandler.readDataFromCache(req);
        if(null != response) downloadLen = response.getResponseBody().length();

        return  downloadLen;
    }

    /**
     * Only a DataRequest exposes an underlying VolleyRequest. For any other request type the
     * method returns and no HTTP attempt is made.
     */
    private void handleRequestDowngrade(Request request) {
        if(!(request instanceof DataRequest)) {
            return;
        }
        if(mStatModel != null) {
            mStatModel.protocol = 1;
            mStatModel.downGrade = true;
        }

        //LWP 失败 降级使用网络
        VolleyRequest<?> volleyRequest = ((DataRequest)request).getRealRequest();
        // If the session id is empty, the error is logged and the request goes out without the
        // extra cookie.
        String lwpCookie = mDownloader.getSessionId();
        if(TextUtils.isEmpty(lwpCookie)) {
            DoraemonLog.outLogError(TAG, "lwp sId is null url:" + volleyRequest.getUrl());
        }
        if(!TextUtils.isEmpty(lwpCookie)) {
            String oldCookie = null;
            try {
                Map<String, String> header = volleyRequest.getHeaders();
                if (header != null) {
                    oldCookie = header.get(HTTP_HEADER_KEY_COOKIE);
                }
            }catch(AuthFailureError e) {
                DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
            }
            DDStringBuilder newCookie = DDStringBuilderProxy.getDDStringBuilder();
            // Appends to any existing cookie with ";". For example, old "a=1" and session "xyz"
            // give "a=1;dd_sid=xyz", and with no old cookie the result is "dd_sid=xyz".
            if (!TextUtils.isEmpty(oldCookie)) {
                newCookie.append(oldCookie);
                newCookie.append(";");
                newCookie.append(LWP_COOKIE_KEY);
            } else {
                newCookie.append(LWP_COOKIE_KEY);
            }
            newCookie.append("=");
            newCookie.append(lwpCookie);
            Map<String, String> header = new HashMap<String, String>();
            header.put(HTTP_HEADER_KEY_COOKIE, newCookie.toString());
            // The cookie header is only applied to InputStreamRequest instances, yet the debug
            // line below is logged either way.
            if ( volleyRequest instanceof InputStreamRequest) {
                ((InputStreamRequest) volleyRequest).addRequestHeaders(header);
            }
            DoraemonLog.outLogDebug(TAG, "lwpCookie added");
        }
        // 通过业务名称私有协议获取真实的下载地址
        String authMediaUrl = null;
        // A switch picks between the two auth-URL lookups. An empty result keeps the request's
        // current URL.
        if(DoraemonSwitch.isGetAuthMediaUrlCaseQuery()) {
            authMediaUrl = AuthMediaUtil.getAuthMediaUrlV2(volleyRequest.getUrl(), volleyRequest);
        } else {
            authMediaUrl = AuthMediaUtil.getAuthMediaUrl(volleyRequest.getUrl(), volleyRequest);
        }
        if(!TextUtils.isEmpty(authMediaUrl)) {
            volleyRequest.setUrl(authMediaUrl);
            DoraemonLog.outLogDebug(TAG, CommonUtils.getAppendString("downgrade requestUrl=", authMediaUrl));
        }
        handleHttpRequest(volleyRequest, request.isHugeDownload());
    }

    /**
     * Picks the huge-download or regular HTTP thread at IMMEDIATE priority. The NetworkDataFetcher
     * is created on that thread and stored so cancel() can reach it, and it reports back through
     * mDataCallback.
     */
    private synchronized void handleHttpRequest(final VolleyRequest<?> request, boolean hugeFile) {
        if(request == null) return;

        DoraemonLog.outLogError(TAG, "handleNonLWP, http " + request.getUrl());
        com.alibaba.doraemon.threadpool.Thread perfThread = null;
        if(hugeFile) {
            perfThread = RequestThreadFactory.getHugeHttpDownloadThread(Priority.IMMEDIATE);
        } else {
            perfThread = RequestThreadFactory.getHttpRequestThread(Priority.IMMEDIATE);
        }

        if(perfThread != null) {
            perfThread.start(new Runnable() {
                @Override
                public void run() {
                    mNetDataFetcher = new NetworkDataFetcher(request, Volley.instance(null).network(), mDataCallback);
                    if (mCanceled) return;
                    mNetDataFetcher.load();
                }
            });
        } else {
            // 运行模式 4 下没有线程时不抛异常
            if(4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("Doraemon request get Http Launch thread error !!");
            }
        }
    }

    /**
     * Always returns a new, mutable HashMap, empty for null or empty input. This lets the setters
     * putAll into it without touching the caller's map.
     */
    private Map<String, String> initMapFrom(Map<String,String> oldMap) {
        HashMap<String,String> map = new HashMap<String,String>(10);
        if(null != oldMap && !oldMap.isEmpty()) {
            map.putAll(oldMap);
        }
        return map;
    }


    @Override
    public void cancel() {
        // The flag is set first so listener callbacks for a huge download already in flight stop
        // delivering. Removing the URL then allows the same URL to be loaded again.
        mCanceled = true;

        if(mController != null){
            mController.cancel();
            //从正在下载任务移除该LWP任务
            synchronized (sDownloadingTask){
                if(null != mRequest){
                    sDownloadingTask.remove(mRequest.getRequestUrl());
                }
            }
        }

        if(null != mNetDataFetcher){
            mNetDataFetcher.cancel();
        }
    }

    @Override
    public void cleanUp() {
        // Removes only this fetcher's URL from the static registry. After cleanUp, mRequest and
        // mDownloader are null, so load() must not be called again.
        synchronized (sDownloadingTask){
            if(null != mRequest){
                sDownloadingTask.remove(mRequest.getRequestUrl());
            }
        }

        try {
            if(null != mOutResponse) {
                if(mOutResponse.result instanceof InputStream)
                ((InputStream)mOutResponse.result).close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(mRequestHeaders != null) {
            mRequestHeaders.clear();
        }
        if(mRequestParams != null) {
            mRequestParams.clear();
        }
        mRequest = null;
        mDownloader = null;
        mNetDataFetcher = null;
    }

    @Override
    public void load() {

        // Requires mRequest to be non-null, which holds after either constructor with a request
        // and before cleanUp().
        String requestUrl = mRequest.getRequestUrl();

        //判断是否是重复任务
        synchronized (sDownloadingTask){
            // An early duplicate check that skips statistics and handler creation. The check below
            // is repeated together with put() under the lock, because another load may register
            // the URL in between.
            if(sDownloadingTask.containsKey(requestUrl)) return;
        }

        // Yields null when params exist but lack "bizType", and "" only when there is no params
        // map at all.
        String bizType = mRequestParams != null ? mRequestParams.get("bizType") : "";
        RequestStatisticsPoster.notifyRequestStart(bizType, requestUrl, mPerfTag); //统计信息

        //初始起点位置 区分大文件和小文件
        long startPos = 0;
        boolean hugeFile = false;
        AbsDownloaderHandler downloadHandler = null;
        //大文件
        if(mRequest.isHugeDownload()) {
            // Huge files resume from the length already cached, and the handler is given the same
            // offset so it expects segments from there.
            startPos = getDownloadLength(mRequest);
            hugeFile = true;
            downloadHandler = new HugeFileDownloadHandler(mRequest, mDataCallback, startPos);

            if(Log.isLoggable(TAG, Log.DEBUG)){
                Log.d(TAG, "[run] use HugeFileDownloadHandler, downloadedLen = " + startPos);
            }
        }else {
            //小文件
            downloadHandler = new NormalFileDownloadHandler(mRequest, mDataCallback);
        }
        //插入任务
        synchronized (sDownloadingTask){
            if(sDownloadingTask.containsKey(requestUrl)) return;
            sDownloadingTask.put(requestUrl, downloadHandler);
        }

        RequestEnv.notifyOnDownloadStart(requestUrl);
        // A total length of -1 is passed, which leaves the file size to the downloader.
        downloadFile(requestUrl, startPos, -1, hugeFile, mRequestParams, bizType, downloadHandler);
    }

    /**
     * Tag passed to every statistics call. It is set from a String request tag, from "" in the URL
     * constructor, or by setPerfTag.
     */
    private String mPerfTag;
    @Override
    public void setPerfTag(String tag){
        this.mPerfTag = TextUtils.isEmpty(tag) ? "" : tag;
    }

    @Override
    public void setRequestHeader(Map<String, String> headers) {
        if(headers != null && !headers.isEmpty()){
            if(mRequestHeaders == null){
                mRequestHeaders = initMapFrom(headers);
            } else {
                mRequestHeaders.putAll(headers);
            }
        }

        if(mRequest != null){
            mRequest.setRequestHeaders(mRequestHeaders);
        }
    }

    @Override
    public void setRequestParams(Map<String, String> params) {
        if(params != null && !params.isEmpty()){
            if(mRequestParams == null){
                mRequestParams = initMapFrom(params);
            } else {
                mRequestParams.putAll(params);
            }
        }

        if(mRequest != null){
            mRequest.setRequestParams(mRequestParams);
        }
    }

    @Override
    public void setTrackModel(StatModel statModel) {
        mStatModel = statModel;
        if (statModel == null) {
            mStatModel = StatModelHelper.getStatModelFromRequest(mRequest);
        }
    }
}
