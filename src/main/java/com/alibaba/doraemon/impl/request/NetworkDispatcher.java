/*
 * Serves one request over the generic network path on a worker thread. A cache hit is delivered at
 * once and a read-cache-only miss is failed. Otherwise the request goes through
 * Network.performRequest, is parsed on this thread, and the result is posted to the
 * ResponseDelivery. Any VolleyError is first passed through the request's parseNetworkError, and
 * any other exception is wrapped in a new VolleyError. The stat model taken from the request
 * records the dispatch time and whether the result came from cache or from the network.
 */
package com.alibaba.doraemon.impl.request;

import android.net.TrafficStats;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.UrlUtil;

import java.util.Map;

public class NetworkDispatcher implements Runnable {

    /** The request to service. */
    private final VolleyRequest<?> mRequest;

    /** The network interface for processing requests. */
    private final Network mNetwork;

    /** 结果分发器 */
    private final ResponseDelivery mDelivery;

    private boolean mIsFromImageRequest;

    private StatModel mStatModel;

    public NetworkDispatcher(VolleyRequest<?> request, Network network, ResponseDelivery delivery) {
        mRequest = request;
        mNetwork = network;
        mDelivery = delivery;

        // The stat model may be null, so every later write to it is guarded.
        mStatModel = StatModelHelper.getStatModelFromRequest(mRequest);
        if (mStatModel != null) {
            mStatModel.protocol = 1;
            mStatModel.dispatcherTimeStamp = System.currentTimeMillis();
        }

    }

    private void addTrafficStatsTag(VolleyRequest<?> request) {
        // Tags this worker thread's traffic with the request's tag, so traffic during
        // performRequest is counted under that tag.
        TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
    }

    private void parseAndDeliverNetworkError(VolleyRequest<?> request, VolleyError error) {
        // The request may replace the error with a more specific one before it is posted.
        error = request.parseNetworkError(error);
        mDelivery.postError(request, error);
    }

    public void isFromImageRequest(boolean isFromImageRequest) {
        this.mIsFromImageRequest = isFromImageRequest;
    }

    @Override
    public void run() {
        Map<String, String> params = mRequest.getParams();
        String bizType = "";
        if (params != null) {
            bizType = params.get("bizType");
        }
        // A cache hit ends the run. A miss is counted before the request falls through to the
        // checks below.
        if (CacheDispatcher.deliveryDataFromCache(mRequest, mDelivery)) {
            if (mStatModel != null) {
                mStatModel.hitFrom = 4;
            }
            Util.networkLog("networkDispatcher, url deliver from cache ", UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: success");
            RequestStatisticsPoster.notifyHitCacheSuccess(bizType, mRequest.getUrl(), (String)mRequest.getTag());
            return;
        } else {
            RequestStatisticsPoster.notifyHitCacheFailed(bizType, mRequest.getUrl(), (String)mRequest.getTag());
        }

        // A read-cache-only request that missed the cache fails here with a "No hit cache" error
        // instead of going to the network.
        if (mRequest.getRequest().isReadCacheOnly()) {
            Util.networkLog("networkDispatcher, url deliver from cache failed ",
                UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: success");
            mDelivery.postError(mRequest, new VolleyError(new Exception("No hit cache")));
            return;
        }

        if (mStatModel != null) {
            mStatModel.hitFrom = 5;
        }
        VolleyResponse<?> response = null;
        VolleyRequest<?> volleyRequest = this.mRequest;
        try {
            volleyRequest.addMarker("network-queue-take");

            // If the request was cancelled already, do not perform the
            // network request.
            if (volleyRequest.isCanceled()) {
                Util.networkLog("networkDispatcher, url deliver from cache canceled ",
                    UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: success");
                volleyRequest.finish("network-discard-cancelled");
                return;
            }

            addTrafficStatsTag(volleyRequest);

            // Only a BasicNetwork is told whether the request uses the image cache client, and
            // this is set just before performRequest.
            if (mNetwork instanceof BasicNetwork) {
                ((BasicNetwork)mNetwork).isFromImageRequest(com.alibaba.doraemon.RequestEnv.isImageCacheClient(mRequest
                    .getCacheClient()));
            }
            // Perform the network request.
            NetworkResponse networkResponse = mNetwork.performRequest(volleyRequest);
            volleyRequest.addMarker("network-http-complete");

            // Parse the response here on the worker thread.
            response = volleyRequest.parseNetworkResponse(networkResponse);
            volleyRequest.addMarker("network-parse-complete");

            // Post the response back.
            volleyRequest.markDelivered();

            if (response.isSuccess()) {
                Util.networkLog("networkDispatcher, url ", UrlUtil.getDesensitizationData(volleyRequest.getUrl()), ",result: success");
            } else {
                Util.networkLog("networkDispatcher, url ", UrlUtil.getDesensitizationData(volleyRequest.getUrl()), ",result: failed", (response.error != null ? response.error.toString() : ""));
            }
            if (mStatModel != null) {
                mStatModel.endSegmentTimeStamp = System.currentTimeMillis();
            }
            // The response is posted whether or not it succeeded. isSuccess only changes the log
            // line above.
            mDelivery.postResponse(volleyRequest, response);
        } catch (VolleyError volleyError) {
            // A VolleyError from the network or from parsing is logged with the desensitised URL,
            // then handed to parseAndDeliverNetworkError.
            DoraemonLog.outLogError("", CommonUtils.getAppendString(UrlUtil.getDesensitizationData(volleyRequest.getUrl()), ", VolleyError:",
                CommonUtils.getStackMsg(volleyError)));
            parseAndDeliverNetworkError(volleyRequest, volleyError);
        } catch (Exception e) {
            // Any other exception is logged and posted as a generic VolleyError, so the request
            // still receives an error result.
            DoraemonLog.outLogError("", CommonUtils.getAppendString(UrlUtil.getDesensitizationData(volleyRequest.getUrl()), ", exception:",
                CommonUtils.getStackMsg(e)));
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            mDelivery.postError(volleyRequest, new VolleyError("Unhandled exception", e));
        }
    }

}
