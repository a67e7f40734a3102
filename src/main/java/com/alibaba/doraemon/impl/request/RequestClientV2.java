/*
 * The Request that Doraemon.getArtifact("REQUEST") hands out, as RequestQueueV2 runs it. The queue
 * triggers it on a worker thread (or binds a later request for the same URL to it); unless one of
 * its groups is paused it is launched: an InputStreamRequest is built from it and sent through the
 * request chain, or through the HTTP network when the chain is switched off. Its result becomes
 * mResponse, the queue completes it and hands clones to the requests that waited, and each then
 * delivers. Cancelling stops the transfer unless other requests wait for it.
 */
package com.alibaba.doraemon.impl.request;

import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.impl.request.basechain.RequestChain;
import com.alibaba.doraemon.impl.request.model.IExtraInfo;
import com.alibaba.doraemon.request.RequestCancelListener;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each instance is one call. The VolleyRequest listener callbacks below set mResponse and report
 * the finish to the shared queue, which then calls deliver or deliverWithResponse.
 */
public class RequestClientV2 implements com.alibaba.doraemon.request.Request, VolleyRequest.Listener {
    /**
     * Every instance shares this one static queue, so merging, pausing, cancelling and finishing
     * all pass through it.
     */
    private static final RequestQueueV2 QUEUE = new RequestQueueV2();
    /**
     * Created on the first launch while the chain switch is on, then reused by every later
     * request.
     */
    private static RequestChain sRequestChain;

    private String mUrl;
    private String mCacheKey;
    private boolean mCacheable;
    private boolean mHugeDownload;
    private boolean mReadCacheOnly;
    private boolean mMergeRequestEnable;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private final List<String> mGroups = new CopyOnWriteArrayList<String>();
    private final List<String> mPausedGroups = new CopyOnWriteArrayList<String>();
    private final Map<Integer, Object> mTags = new ConcurrentHashMap<Integer, Object>();
    private volatile RequestCancelListener mCancelListener;
    private volatile Thread mRunningThread;
    private volatile InputStreamRequest mVolleyRequest;
    /**
     * True from trigger until a launch claims it. Clearing it through claimWaiting means trigger
     * and a resume cannot both launch the request.
     */
    private volatile boolean mWaitingForResume;
    private volatile boolean mHasWaiters;
    private volatile boolean mCanceled;
    private volatile boolean mDelivered;
    private String mPerfTag;
    /** The result, set when the request finishes; the queue hands clones of it to waiters. */
    volatile Response mResponse;

    public RequestClientV2() {
        // The stat model gets its timestamp when the request is created and is kept as a tag, so
        // it travels with the request.
        StatModel statModel = new StatModel();
        statModel.acquireTimeStamp = System.currentTimeMillis();
        setTag(StatModelHelper.TAG_STAT_MODEL, statModel);
    }

    @Override
    public void setRequestUrl(String url) {
        mUrl = url;
    }

    @Override
    public String getRequestUrl() {
        return mUrl;
    }

    /** Requests with the same key share one transfer: a read-cache-only one is kept apart. */
    public String getSequenceRequestUrl() {
        return mReadCacheOnly ? "cacheonly:" + getCacheKey() : getCacheKey();
    }

    @Override
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    @Override
    public void setCacheKey(String cacheKey) {
        mCacheKey = cacheKey;
    }

    @Override
    public String getCacheKey() {
        // A null or empty key falls back to the URL, so two requests for one URL that both lack a
        // key share a key.
        return TextUtils.isEmpty(mCacheKey) ? mUrl : mCacheKey;
    }

    @Override
    public void setRequestParams(Map<String, String> params) {
        // Clearing first means null leaves no parameters. Only the entries are copied, so later
        // changes to the caller's map do not reach this request.
        mParams.clear();
        if (params != null) {
            mParams.putAll(params);
        }
    }

    @Override
    public void setRequestHeaders(Map<String, String> headers) {
        mHeaders.clear();
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    @Override
    public void markHugeDownload() {
        // A huge download also turns caching on, so launch asks for range support and writes
        // through the default cache client.
        mHugeDownload = true;
        mCacheable = true;
    }

    @Override
    public boolean isHugeDownload() {
        return mHugeDownload;
    }

    public void setReadCacheOnly(boolean readCacheOnly) {
        mReadCacheOnly = readCacheOnly;
    }

    @Override
    public boolean isReadCacheOnly() {
        return mReadCacheOnly;
    }

    public void setMergeRequestEnable(boolean mergeRequestEnable) {
        mMergeRequestEnable = mergeRequestEnable;
    }

    public boolean isMergeRequestEnable() {
        return mMergeRequestEnable;
    }

    public void addGroup(String group) {
        // Empty names and duplicates are ignored.
        if (!TextUtils.isEmpty(group) && !mGroups.contains(group)) {
            mGroups.add(group);
        }
    }

    public List<String> getGroups() {
        // The live list is returned, not a copy.
        return mGroups;
    }

    @Override
    public void setTag(int key, Object tag) {
        // ConcurrentHashMap rejects null values, so a null tag removes the key instead.
        if (tag == null) {
            mTags.remove(key);
        } else {
            mTags.put(key, tag);
        }
    }

    @Override
    public Object getTag(int key) {
        return mTags.get(key);
    }

    public void setPerfTag(String perfTag) {
        mPerfTag = perfTag;
    }

    public String getPerfTag() {
        return mPerfTag;
    }

    public void setRunningThread(Thread thread) {
        mRunningThread = thread;
    }

    @Override
    public void setRequestCancelListener(RequestCancelListener listener) {
        mCancelListener = listener;
    }

    /** Cancelled, or its result delivered. */
    public boolean isDead() {
        return mCanceled || mDelivered;
    }

    /** Other requests for the same URL wait for this one (true) or none does any more (false). */
    public void bind2Request(boolean bind) {
        mHasWaiters = bind;
        // A request cancelled while others waited keeps its transfer running. Once the last waiter
        // leaves, the transfer is stopped without interrupting the thread.
        if (!bind && mCanceled) {
            stopTransfer(false);
        }
    }

    /** Run by the queue on a worker thread: launches unless a group of the request is paused. */
    public void trigger() {
        // Set before the pause check, so that a later resume finds the request waiting and
        // launches it through the queue.
        mWaitingForResume = true;
        if (!mPausedGroups.isEmpty()) {
            return;
        }
        // claimWaiting is synchronized, so if a resume races this trigger, only one of them
        // launches.
        if (claimWaiting()) {
            launch();
        }
    }

    private synchronized boolean claimWaiting() {
        if (!mWaitingForResume) {
            return false;
        }
        mWaitingForResume = false;
        return true;
    }

    /** Sends the request on the current thread. */
    public void launch() {
        // A request cancelled before launch sends nothing.
        if (mCanceled) {
            return;
        }
        // Cleared so that a resume arriving after this point does not launch a second time.
        mWaitingForResume = false;
        InputStreamRequest request = new InputStreamRequest(
                mParams.isEmpty() ? VolleyRequest.METHOD_GET : VolleyRequest.METHOD_POST, mUrl, this);
        request.addRequestHeaders(mHeaders);
        request.addReqeustParams(mParams);
        request.setCacheKey(getCacheKey());
        request.setShouldCache(mCacheable);
        request.setSurpportRange(mHugeDownload);
        // A request that is not cacheable leaves the cache client unset, and InputStreamRequest
        // then falls back to the temporary cache client for a streamed body.
        if (mCacheable) {
            request.setCacheClient(CacheClientManager.getInstance().getDefaultCacheClient());
        }
        request.setListener(this);
        // Kept before sending so that stopTransfer can cancel it.
        mVolleyRequest = request;
        ResponseDelivery delivery = Volley.instance(null).delivery();
        if (DoraemonSwitch.allRequestRunOnChain()) {
            synchronized (RequestClientV2.class) {
                if (sRequestChain == null) {
                    sRequestChain = new RequestChain();
                }
            }
            sRequestChain.beginRequest(request, delivery);
        } else {
            // The network dispatcher runs directly on this thread instead of being handed off.
            new NetworkDispatcher(request, Volley.instance(null).network(), delivery).run();
        }
    }

    public void pauseReqInGroup(String group) {
        // A pause only holds back a request that has not yet been triggered or is waiting for a
        // resume; a transfer already launched is not stopped here.
        if (!mPausedGroups.contains(group)) {
            mPausedGroups.add(group);
        }
    }

    public void resumeReqInGroup(String group) {
        mPausedGroups.remove(group);
        launchIfResumed();
    }

    public void resumeRequest() {
        mPausedGroups.clear();
        launchIfResumed();
    }

    /**
     * The request launches only when no group is still paused and it was left waiting. For
     * example, paused in "a" and "b", resuming "a" leaves "b", so nothing launches.
     */
    private void launchIfResumed() {
        if (mPausedGroups.isEmpty() && claimWaiting()) {
            QUEUE.launch(this);
        }
    }

    public void cancelReqInGroup(String group, boolean interrupt) {
        // The whole request is cancelled, even if it still belongs to other groups.
        mGroups.remove(group);
        cancel(interrupt);
    }

    @Override
    public void cancel(boolean interrupt) {
        // Later calls do nothing, so the listener and the queue hear about a cancel only once.
        if (mCanceled) {
            return;
        }
        mCanceled = true;
        RequestCancelListener listener = mCancelListener;
        if (listener != null) {
            listener.onRequestCancel();
        }
        QUEUE.cancelRequest(this);
        // While other requests wait for this transfer it keeps running; bind2Request(false) stops
        // it later.
        if (!mHasWaiters) {
            stopTransfer(interrupt);
        }
    }

    private void stopTransfer(boolean interrupt) {
        InputStreamRequest request = mVolleyRequest;
        if (request != null) {
            request.cancel();
        }
        Thread thread = mRunningThread;
        // The worker thread set by setRunningThread is cancelled only when interrupt was asked
        // for.
        if (interrupt && thread != null) {
            thread.cancel(true);
        }
    }

    /** Takes the result of the request this one waited for. */
    public void deliverWithResponse(Response response) {
        mResponse = response;
        deliver();
    }

    /** Ends the request with mResponse. */
    public void deliver() {
        mDelivered = true;
        Response response = mResponse;
        // Only an unsuccessful response is reported to RequestEnv; a null response is delivered
        // without a report.
        if (response != null && !response.isSuccess()) {
            RequestEnv.notifyOnError(mUrl, String.valueOf(response.getStatusCode()), response.getErrorDescription());
        }
        QUEUE.deliverFinsh(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(VolleyRequest<?> request, VolleyResponse<?> response) {
        // Intermediate responses are skipped, and only the final one finishes the request.
        if (response.intermediate) {
            return;
        }
        mResponse = new RequestResponse(response.statusCode, (RequestInputStream) response.result, response.length,
                response.headers, request.getCacheClient(), this);
        QUEUE.onRequestFinished(this);
    }

    @Override
    public void onError(VolleyRequest<?> request, VolleyError error) {
        NetworkResponse network = error.networkResponse;
        // With no network response the status is 0, and a null message becomes the text "null".
        mResponse = new RequestResponse(network == null ? 0 : network.statusCode, String.valueOf(error.getMessage()));
        QUEUE.onRequestFinished(this);
    }

    @Override
    public void onErrorCode(int code, String message) {
        mResponse = new RequestResponse(code, message);
        QUEUE.onRequestFinished(this);
    }

    @Override
    public void onProgress(long total, long current) {
        DoraemonLog.outLogDebug("RequestClientV2", current + "/" + total + " " + mUrl);
    }

    @Override
    public void onProgressData(byte[] data, long total) {
        // The chunk's length is logged as the current count.
        onProgress(total, data == null ? 0 : data.length);
    }

    @Override
    public void onResponseReceived(int statusCode, IExtraInfo extraInfo) {
        DoraemonLog.outLogDebug("RequestClientV2", "response " + statusCode + " " + mUrl);
    }

    @Override
    public void onFinish() {
        // A result already set by onResponse or onError is kept; only when none exists does the
        // request finish with a 200 and a message in place of a body.
        if (mResponse == null) {
            mResponse = new RequestResponse(200, "finished without a body");
        }
        QUEUE.onRequestFinished(this);
    }
}
