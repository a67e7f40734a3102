/*
 * Makes sure only one request per sequence URL is actually triggered at a time, while later
 * requests for the same URL wait and receive a clone of the first one's response. execute
 * registers a request in its groups, then either starts it on a worker thread and records it in
 * mAllWillLaunch, or queues it in mDuplicateRequest and binds the already running request; with
 * the merge switch on, a request that may not merge never waits but starts unrecorded. When a
 * request finishes, onRequestFinished moves completion to a worker thread, choosing the thread by
 * image size where that applies, and completeRequest delivers to the launched request and its
 * waiters. The group maps and the paused-group list are shared by pause, resume and cancel, which
 * pass each change on to every member request.
 */
package com.alibaba.doraemon.impl.request;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.request.AbsRequestQueue;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.UrlUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state is held in concurrent maps, copy-on-write lists and a synchronized list because the
 * methods are called from both the main thread and worker threads.
 */
public class RequestQueueV2 implements AbsRequestQueue<RequestClientV2> {

    /**
     * Keyed by getSequenceRequestUrl and holds at most one request per key, the one that was
     * triggered; execute replaces it when the stored one is cache-only and the new one is not, or
     * when the stored one is dead.
     */
    private final Map<String, RequestClientV2> mAllWillLaunch;    // 已经下发的请求(原始请求)
    /**
     * A request with no groups is listed under the default group; a request with several groups
     * appears in each of their lists.
     */
    private final Map<String, CopyOnWriteArrayList<RequestClientV2>> mAllGroupedRequests;  //所有归组好的请求
    /**
     * Checked whenever a request joins a group, so that a request added to a paused group starts
     * out paused.
     */
    private final List<String> mPausedGroups;   //被pause的组
    /**
     * Uses the same keys as mAllWillLaunch; requests that may use the network sit at the front and
     * cache-only ones at the end, so cancelRequest promotes the front entry first.
     */
    private final Map<String, CopyOnWriteArrayList<RequestClientV2>> mDuplicateRequest;     //未下发的请求， 也就是请求相同uri的请求

    /**
     * pauseRequestInGroup ignores this group, so ungrouped requests can only be paused one by one.
     */
    private static final String DefaultReqeustGroup = "default_request_group";

    public RequestQueueV2() {
        mAllWillLaunch = new ConcurrentHashMap<String, RequestClientV2>();
        mAllGroupedRequests = new ConcurrentHashMap<String, CopyOnWriteArrayList<RequestClientV2>>();
        mPausedGroups = Collections.synchronizedList(new LinkedList<String>());
        mDuplicateRequest = new ConcurrentHashMap<String, CopyOnWriteArrayList<RequestClientV2>>();
    }

    @Override
    public void execute(RequestClientV2 request) {
        if (request == null) {
            return;
        }

        // The wait notification is sent even for an empty URL, although such a request is never
        // grouped or started.
        RequestEnv.notifyOnRequestWait(request.getRequestUrl());
        try {
            if (!TextUtils.isEmpty(request.getRequestUrl())) {
                //opt :先添加到组内
                addItem(request);
                final String uri = request.getSequenceRequestUrl();
                final RequestClientV2 willLaunch = mAllWillLaunch.get(uri);
                // A new launch happens when nothing is running for the URL, when the running one
                // is dead, or when the running one is cache-only but this one may use the network.
                // Example: a cache-only request is running for U and a normal one arrives, so the
                // normal one starts and takes U's entry in the map. With the merge switch on, a
                // request that may not merge also starts, beside the running one, and leaves the
                // entry to it.
                final boolean launchNew = willLaunch == null || (willLaunch.isReadCacheOnly() && !request.isReadCacheOnly()) || willLaunch.isDead();
                if (launchNew || (DoraemonSwitch.isMergeRequestOptEnable() && !request.isMergeRequestEnable())) {
                    com.alibaba.doraemon.threadpool.Thread t = null;
                    // Huge downloads take their thread from a separate factory method; the
                    // immediate priority is the same either way.
                    if (request.isHugeDownload()) {
                        t = RequestThreadFactory.getHugeDownloadThread(Priority.IMMEDIATE);
                    } else {
                        t = RequestThreadFactory.getRequestThread(request.getRequestUrl(), Priority.IMMEDIATE);
                    }
                    request.setRunningThread(t);
                    t.start(new Runnable() {
                        @Override
                        public void run() {
                            RequestEnv.notifyOnRequestTriggered(request.getRequestUrl());
                            request.trigger();
                        }
                    });
                    // From here on, later calls with the same sequence URL take the duplicate
                    // branch below.
                    if (launchNew) {
                        mAllWillLaunch.put(uri, request);
                    }
                } else {
                    /**
                     * 如果保证默认不开启合并请求，则将所有的请求保存到mDuplicateRequest
                     * 如果开启了合并请求，则只保存能够合并的请求
                     */
                    if (DoraemonSwitch.isMergeRequestOptEnable()) {
                        // With the merge switch on, only requests marked mergeable join the
                        // pending list; the others started on their own above.
                        if (request.isMergeRequestEnable()) {
                            CopyOnWriteArrayList<RequestClientV2> pendingList = pendingListFor(uri);
                            // Network-capable waiters go to index 0 and cache-only ones go last;
                            // cancelRequest re-executes index 0, so a network-capable waiter is
                            // promoted before a cache-only one.
                            if (!request.isReadCacheOnly()) {
                                pendingList.add(0, request);
                            } else {
                                pendingList.add(request);
                            }
                        }
                    } else {
                        // 不开合并请求时， 将所有的请求加入到mDuplicateRequest
                        CopyOnWriteArrayList<RequestClientV2> pendingList = pendingListFor(uri);
                        if (!request.isReadCacheOnly()) {
                            pendingList.add(0, request);
                        } else {
                            pendingList.add(request);
                        }
                    }

                    // A duplicate does not start its own request; the thread instead runs
                    // bind2Request(true) on the request already launched and becomes that
                    // request's running thread.
                    com.alibaba.doraemon.threadpool.Thread t = null;
                    if (request.isHugeDownload()) {
                        t = RequestThreadFactory.getHugeDownloadThread(Priority.IMMEDIATE);
                    } else {
                        t = RequestThreadFactory.getRequestThread(request.getRequestUrl(), Priority.IMMEDIATE);
                    }
                    willLaunch.setRunningThread(t);
                    t.start(new Runnable() {
                        @Override
                        public void run() {
                            willLaunch.bind2Request(true);
                            RequestEnv.notifyOnRequestDuplicate(request.getRequestUrl());
                        }
                    });

                }

            }

        } catch (Exception e) {
            // Any exception during grouping or scheduling is only printed; the request is then
            // neither started nor queued.
            e.printStackTrace();
        }
    }

    /**
     * The waiters' list for this URL, created under the map's lock so that two requests for a new
     * URL share one list.
     */
    private CopyOnWriteArrayList<RequestClientV2> pendingListFor(String uri) {
        synchronized (mDuplicateRequest) {
            CopyOnWriteArrayList<RequestClientV2> pendingList = mDuplicateRequest.get(uri);
            if (pendingList == null) {
                pendingList = new CopyOnWriteArrayList<RequestClientV2>();
                mDuplicateRequest.put(uri, pendingList);
            }
            return pendingList;
        }
    }

    /**
     * Returns null when the merge switch is on and the request is not mergeable, so callers act as
     * if nothing were pending; otherwise it returns the live list from the map, so removing from
     * it changes the queue.
     */
    private List<RequestClientV2> getMergeDuplicateRequests(RequestClientV2 request, String url) {
        /**
         * 如果设置了优化， 则按照request.isMergeRequestEnable 这个字段现象获取
         */
        if (DoraemonSwitch.isMergeRequestOptEnable() && !request.isMergeRequestEnable()) {
            return null;
        }
        return mDuplicateRequest.get(url);
    }

    @Override
    public void deliverFinsh(RequestClientV2 request) {
        if (request == null) {
            return;
        }
        // Only drops the request from its group lists; the launched and pending maps are left as
        // they are.
        removeItem(request);
    }

    @Override
    public void launch(final RequestClientV2 request) {
        if (request == null) {
            return;
        }

        // On the main thread the launch is moved to a worker thread; on any other thread it runs
        // at once on the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            com.alibaba.doraemon.threadpool.Thread t = null;
            if (request.isHugeDownload()) {
                t = RequestThreadFactory.getHugeDownloadThread(Priority.IMMEDIATE);
            } else {
                t = RequestThreadFactory.getRequestThread(request.getRequestUrl(), Priority.IMMEDIATE);
            }
            request.setRunningThread(t);

            t.start(new Runnable() {
                @Override
                public void run() {
                    RequestEnv.notifyOnRequestLaunchV2(request.getRequestUrl());
                    request.launch();
                }
            });
        } else {
            request.launch();
        }
    }

    @Override
    public void onRequestFinished(final RequestClientV2 request) {
        if (request == null) {
            return;
        }

        // On the main thread completion goes straight to a request thread, which skips the album
        // routing and the pre-complete timestamp that the other branch sets.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            com.alibaba.doraemon.threadpool.Thread t = null;
            t = RequestThreadFactory.getRequestThread(request.getRequestUrl(), Priority.IMMEDIATE);
            request.setRunningThread(t);
            t.start(new Runnable() {
                @Override
                public void run() {
                    completeRequest(request);
                }
            });
        } else {
            StatModel model = StatModelHelper.getStatModelFromRequest(request);
            if (model != null) {
                model.preCompleteRequestTimeStamp = SystemClock.elapsedRealtime();
            }
            onRequestFinishedWithAlbumOpt(request);
        }
    }

    private void completeRequest(final RequestClientV2 request) {
        if (request == null) {
            return;
        }
        StatModel model = StatModelHelper.getStatModelFromRequest(request);
        if (model != null) {
            model.postCompleteRequestTimeStamp = SystemClock.elapsedRealtime();
            model.perfTag = request.getPerfTag();
        }
        DoraemonLog.outLogDebug("completeRequest", "tagId:" + Thread.currentThread().getId());
        DoraemonLog.outLogDebug("", CommonUtils.getAppendString("RequestQueueV2 onRequestFinished url=", UrlUtil.getDesensitizationData(request.getSequenceRequestUrl())));
        // A request that may not merge and ran beside the launched one delivers only to itself.
        if (DoraemonSwitch.isMergeRequestOptEnable() && !request.isMergeRequestEnable() && mAllWillLaunch.get(request.getSequenceRequestUrl()) != request) {
            request.deliver();
            return;
        }
        // Removing the entry frees the URL, so the next execute for it starts a new launch.
        final RequestClientV2 willLaunch = mAllWillLaunch == null ? null : mAllWillLaunch.remove(request.getSequenceRequestUrl());
        // A different request can be registered when, for example, a network request replaced a
        // cache-only one; that request is handed a clone of this response as well.
        if (willLaunch != null && willLaunch != request) {
            // A cache-only result is never given to a request that needs the network: delivery
            // needs the target to be cache-only or this request to not be cache-only. Example:
            // this one is cache-only and the target is not, so nothing is delivered.
            if (willLaunch.isReadCacheOnly() || !request.isReadCacheOnly()) {
                willLaunch.deliverWithResponse(request.mResponse != null ? request.mResponse.clone() : null);
            }
        }
        // The switch only changes the order: this request delivers before its waiters, or after
        // them in the else branch.
        if (DoraemonSwitch.requestLockWhenDeliverFix()) {
            request.deliver();
            List<RequestClientV2> pendings = mDuplicateRequest.remove(request.getSequenceRequestUrl());
            if (pendings != null) {
                for (RequestClientV2 pending : pendings) {
                    // Same rule as for the launched request; a waiter that needs the network gets
                    // nothing from a cache-only result.
                    if ((pending.isReadCacheOnly() || !request.isReadCacheOnly())) {
                        // The finished request's StatModel is stored on the waiter as a tag, so
                        // the waiter's stats refer to the request that actually ran.
                        pending.setTag(StatModelHelper.TAG_STAT_MODEL, StatModelHelper.getStatModelFromRequest(request));
                        // Each waiter is given its own clone of the response rather than one
                        // shared object.
                        pending.deliverWithResponse(request.mResponse != null ? request.mResponse.clone() : null);
                    }
                }
            }
        } else {
            List<RequestClientV2> pendings = mDuplicateRequest.remove(request.getSequenceRequestUrl());
            if (pendings != null) {
                for (RequestClientV2 pending : pendings) {
                    if ((pending.isReadCacheOnly() || !request.isReadCacheOnly())) {
                        pending.setTag(StatModelHelper.TAG_STAT_MODEL, StatModelHelper.getStatModelFromRequest(request));
                        pending.deliverWithResponse(request.mResponse != null ? request.mResponse.clone() : null);
                    }
                }
            }
            request.deliver();
        }
    }

    /**
     * 无线相册性能下降优化
     */
    private void onRequestFinishedWithAlbumOpt(final RequestClientV2 request) {
        // A missing or non-Boolean tag counts as false, so the early-load path is used only when
        // the tag is explicitly Boolean true.
        boolean reqNeedEarlyLolad = false;
        Object param = request.getTag(538379013);
        if (param != null && param instanceof Boolean) {
            reqNeedEarlyLolad = (Boolean) param;
        }

        //缩略图请求按图片大小分发到不同的线程
        String sizeType = RequestUtil.getImgSizeType(request.mResponse);
        // The size-based routing applies only to URLs that start with "thumb"; a null URL turns it
        // off.
        boolean imgSmallSizeUseThirdThread = request.getRequestUrl() != null ? request.getRequestUrl().startsWith("thumb") : false;
        // Early-load requests take precedence over the size checks and complete on the deliver
        // thread.
        if (reqNeedEarlyLolad != false) {
            final com.alibaba.doraemon.threadpool.Thread t = RequestThreadFactory.getDeliverThread(Priority.IMMEDIATE);
            request.setRunningThread(t);
            if (t != null) {
                t.start(new Runnable() {
                    @Override
                    public void run() {
                        completeRequest(request);
                    }
                });
            }
        } else if (imgSmallSizeUseThirdThread && request.mResponse != null && TextUtils.equals(sizeType, "local_size_super_big")) {
            //无线相册 超大图下载
            final com.alibaba.doraemon.threadpool.Thread t = RequestThreadFactory.getSuperImgThread(Priority.IMMEDIATE);
            if (t == null) {
                return;
            }
            request.setRunningThread(t);
            // The super-big and big cases start their threads under the same name, "BigImg", but
            // take them from different factory methods.
            t.start("BigImg",new Runnable() {
                @Override
                public void run() {
                    completeRequest(request);
                }
            });
        } else if (imgSmallSizeUseThirdThread && request.mResponse != null && TextUtils.equals(sizeType, "local_size_big")) {
            //无线相册 大图下载
            final com.alibaba.doraemon.threadpool.Thread t = RequestThreadFactory.getBigImgThread(Priority.IMMEDIATE);
            if (t == null) {
                return;
            }
            request.setRunningThread(t);
            t.start("BigImg",new Runnable() {
                @Override
                public void run() {
                    completeRequest(request);
                }
            });
        } else if (imgSmallSizeUseThirdThread && request.mResponse != null && TextUtils.equals(sizeType, "local_size_normal")) {
            //无线相册 普通图下载
            final com.alibaba.doraemon.threadpool.Thread t = RequestThreadFactory.getImgThread(Priority.IMMEDIATE);
            if (t != null) {
                request.setRunningThread(t);
                t.start("Img", new Runnable() {
                    @Override
                    public void run() {
                        completeRequest(request);
                    }
                });
            }
        } else {
            // Every other case, including non-thumb URLs and a missing response, completes on the
            // current thread.
            completeRequest(request);
        }
    }

    @Override
    public void cancelRequest(RequestClientV2 request) {
        // Requests with a null or empty URL are ignored, matching execute, which never registered
        // them.
        if (request != null && !TextUtils.isEmpty(request.getRequestUrl())) {
            RequestEnv.notifyOnCancel(request.getRequestUrl());
            removeItem(request);
            String reqUri = request.getSequenceRequestUrl();
            RequestClientV2 willLanuch = mAllWillLaunch.get(reqUri);
            // When the cancelled request is the launched one, the first pending request is removed
            // from the list and re-executed; because the map entry is already gone, execute starts
            // it as a new launch.
            if (willLanuch == request) {
                mAllWillLaunch.remove(reqUri);
                //召回合并请求
                List<RequestClientV2> pendings = mDuplicateRequest.get(reqUri);
                if (pendings != null && pendings.size() > 0) {
                    RequestClientV2 pendingRequest = pendings.remove(0);
                    removeItem(pendingRequest);
                    execute(pendingRequest);
                }
            } else {
                // Otherwise the request was only waiting: it leaves the pending list, and once
                // that list is empty the launched request is unbound with bind2Request(false).
                List<RequestClientV2> pendings = getMergeDuplicateRequests(request, reqUri);
                if (pendings == null) {
                    return;
                }
                pendings.remove(request);
                if (pendings.size() == 0) {
                    if (willLanuch != null) {
                        willLanuch.bind2Request(false);
                    }
                }
            }
        }
    }

    @Override
    public void cancelRequestsInGroup(String group, boolean isInterupt) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        // Every member request is told the group and the interrupt flag; then the group and its
        // pause mark are removed, so requests that join later are not paused.
        List<RequestClientV2> reqs = mAllGroupedRequests.get(group);
        if (reqs != null && reqs.size() > 0) {
            for (RequestClientV2 request : reqs) {
                request.cancelReqInGroup(group, isInterupt);
            }
        }
        mAllGroupedRequests.remove(group);
        mPausedGroups.remove(group);
    }

    @Override
    public void pauseRequestInGroup(String group) {
        if (DefaultReqeustGroup.equals(group)) {
            return;
        }
        if (TextUtils.isEmpty(group)) {
            return;
        }
        List<RequestClientV2> reqs = mAllGroupedRequests.get(group);
        // The pause is recorded even when the group has no members yet, and an empty list is
        // created so the group exists for requests that join later.
        if (!mPausedGroups.contains(group)) {
            mPausedGroups.add(group);
        }
        if (reqs == null) {
            reqs = new CopyOnWriteArrayList<RequestClientV2>();
            mAllGroupedRequests.put(group, (CopyOnWriteArrayList<RequestClientV2>) reqs);
        } else {
            for (RequestClientV2 request : reqs) {
                request.pauseReqInGroup(group);
            }
        }
    }

    @Override
    public void resumeRequestsInGroup(String group) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        // Clearing the mark first means requests that join from now on are not paused, even if the
        // group currently has no members.
        mPausedGroups.remove(group);
        List<RequestClientV2> reqs = mAllGroupedRequests.get(group);
        if (reqs != null && reqs.size() > 0) {
            for (RequestClientV2 request : reqs) {
                request.resumeReqInGroup(group);
            }
        }
    }

    /**
     * Uses the groups the request reports; lists allow repeats, so adding the same request twice
     * lists it twice.
     */
    private void addItem(RequestClientV2 request) {
        List<String> groups = request.getGroups();
        if (groups == null || groups.size() == 0) {
            List<RequestClientV2> reqs = mAllGroupedRequests.get(DefaultReqeustGroup);
            if (reqs == null) {
                reqs = new CopyOnWriteArrayList<RequestClientV2>();
                mAllGroupedRequests
                        .put(DefaultReqeustGroup, (CopyOnWriteArrayList<RequestClientV2>) reqs);
            }
            reqs.add(request);
        } else {
            for (String group : groups) {
                List<RequestClientV2> reqs = mAllGroupedRequests.get(group);
                if (reqs == null) {
                    reqs = new CopyOnWriteArrayList<RequestClientV2>();
                    mAllGroupedRequests.put(group, (CopyOnWriteArrayList<RequestClientV2>) reqs);
                }
                reqs.add(request);
                // A request joining a group that is already paused is paused at once for that
                // group.
                if (mPausedGroups.contains(group)) {
                    request.pauseReqInGroup(group);
                }
            }
        }
    }

    /**
     * Mirrors addItem using the groups the request reports now, removing one occurrence from each
     * list.
     */
    private void removeItem(RequestClientV2 request) {
        final List<String> groups = request.getGroups();
        if (groups == null || groups.size() == 0) {
            List<RequestClientV2> reqs = mAllGroupedRequests.get(DefaultReqeustGroup);
            if (reqs != null) {
                reqs.remove(request);
            }
        } else {
            for (String group : groups) {
                List<RequestClientV2> reqs = mAllGroupedRequests.get(group);
                if (reqs != null) {
                    reqs.remove(request);
                }
            }
        }
    }

    /**
     * Only changes the queue's own lists and does not touch request.getGroups(); when the group is
     * not paused the request is explicitly resumed.
     */
    @Override
    public void addRequest2Group(RequestClientV2 request, String group) {
        if (request == null || TextUtils.isEmpty(group)) {
            return;
        }
        List<RequestClientV2> reqs = mAllGroupedRequests.get(group);
        if (reqs == null) {
            reqs = new CopyOnWriteArrayList<RequestClientV2>();
            mAllGroupedRequests.put(group, (CopyOnWriteArrayList<RequestClientV2>) reqs);
        }
        reqs.add(request);
        if (mPausedGroups.contains(group)) {
            request.pauseReqInGroup(group);
        } else {
            request.resumeRequest();
        }
        // Joining a named group takes the request out of the default group, so ungrouped requests
        // and grouped ones stay apart.
        if (!DefaultReqeustGroup.equals(group)) {
            reqs = mAllGroupedRequests.get(DefaultReqeustGroup);
            if (reqs != null) {
                reqs.remove(request);
            }
        }
    }

    @Override
    public void removeRequestFromGroup(RequestClientV2 request, String group) {
        if (request == null || TextUtils.isEmpty(group)) {
            return;
        }
        List<RequestClientV2> reqs = mAllGroupedRequests.get(group);
        if (reqs != null) {
            reqs.remove(request);
        }
        //如果没有归组了，给他加上默认组
        List<String> groups = request.getGroups();
        // When the request reports no groups any more, it goes back into the default group through
        // addRequest2Group, which also resumes it.
        if (groups == null || groups.isEmpty()) {
            addRequest2Group(request, DefaultReqeustGroup);
        }

    }
}
