/*
 * Runs one request on the calling thread from start to finish. Unless a switch sends everything
 * through the chain, it first tries to answer from cache. Otherwise it wraps the request with the
 * shared StatModel in a VolleyRequestExt and pushes it through a new HttpRequestChain. It then
 * parses the NetworkResponse on the same thread and hands the result or error to the
 * ResponseDelivery. The StatModel is looked up and timestamped at construction, then updated with
 * hitFrom and an end time as the request advances. run only delegates to sendRequest, so each
 * instance drives exactly one request.
 */
package com.alibaba.doraemon.impl.request.http;

import android.net.TrafficStats;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.CacheDispatcher;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.RequestStatisticsPoster;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.Util;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyLog;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.request.http.chain.HttpRequestChain;
import com.alibaba.doraemon.impl.request.http.chain.RequestChainException;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.UrlUtil;

import java.util.Map;

public class NetworkDispatcherV3 implements Runnable {

    protected VolleyRequest<?> mRequest;
    protected ResponseDelivery mDelivery;
    protected StatModel mStatModel;

    public NetworkDispatcherV3(VolleyRequest<?> request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
        // The stat model is fetched once here and shared with the chain later, so every stage
        // writes into the same object.
        mStatModel = StatModelHelper.getStatModelFromRequest(mRequest);
        if (mStatModel != null) {
            // The timestamp is taken at construction rather than in run, so the span up to
            // endSegmentTimeStamp includes any delay between creating the dispatcher and running
            // it.
            mStatModel.dispatcherTimeStamp = System.currentTimeMillis();
        }
    }

    private void addTrafficStatsTag(VolleyRequest<?> request) {
        // TrafficStats tags stay on the thread until changed, so the tag set here also applies to
        // later traffic on the same worker thread.
        TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
    }

    /** 解析网络错误 */
    private VolleyError parseAndDeliverNetworkError(VolleyRequest<?> request, VolleyError error) {
        // This only converts the error through the request's own parseNetworkError; the caller
        // posts the returned value.
        return request.parseNetworkError(error);
    }

    /**
     * Every path ends in one outcome: a cache delivery, a cache-miss error for read-cache-only
     * requests, a silent finish when cancelled, a posted response, a posted error, or a rethrown
     * RequestChainException.
     */
    private void sendRequest() {
        Map<String, String> params = mRequest.getParams();
        // bizType stays empty when there are no params, but becomes null when params exist without
        // that key; the statistics calls receive either value as is.
        String bizType = "";
        if (params != null) {
            bizType = params.get("bizType");
        }

        // When the switch routes all requests through the chain, this whole cache step is skipped,
        // including the read-cache-only check.
        if (!DoraemonSwitch.allRequestRunOnChain()) {
            if (CacheDispatcher.deliveryDataFromCache(mRequest, mDelivery)) {
                if (mStatModel != null) {
                    mStatModel.hitFrom = 4;
                }
                Util.networkLog("networkDispatcher, url deliver from cache ", UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: success");
                RequestStatisticsPoster.notifyHitCacheSuccess(bizType, mRequest.getUrl(), (String)mRequest.getTag());
                return;
            }

            RequestStatisticsPoster.notifyHitCacheFailed(bizType, mRequest.getUrl(), (String)mRequest.getTag());
            // On a cache miss, a read-cache-only request fails at once with a "No hit cache" error
            // instead of touching the network.
            if (mRequest.getRequest().isReadCacheOnly()) {
                Util.networkLog("networkDispatcher, url deliver from cache failed ", UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: success");
                mDelivery.postError(mRequest, new VolleyError(new Exception(
                    "No hit cache")));
                return;
            }
        }

        if (mStatModel != null) {
            // hitFrom is overwritten with 5 for every request that reaches the network path,
            // including ones discarded just below as cancelled.
            mStatModel.hitFrom = 5;
        }

        VolleyRequest<?> request = mRequest;
        try {
            request.addMarker("network-queue-take");

            // If the request has been canceled, don't bother dispatching it.
            if (request.isCanceled()) {
                Util.networkLog("networkDispatcher, url deliver from cache canceled ", UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: success");
                // finish is called without any delivery, so a cancelled request gets neither a
                // response callback nor an error callback.
                request.finish("network-discard-cancelled");
                return;
            }

            // Tag the request
            addTrafficStatsTag(request);

            VolleyRequestExt ext = new VolleyRequestExt(request);
            // The wrapper carries the same StatModel so interceptors in the chain can record into
            // it.
            ext.setStatModel(mStatModel);
            HttpRequestChain httpRequest = new HttpRequestChain();
            // Perform the network request.
            NetworkResponse networkResponse = httpRequest.request(ext);
            request.addMarker("network-http-complete");

            // Parse the response here on the worker thread.
            VolleyResponse<?> response = request.parseNetworkResponse(networkResponse);
            request.addMarker("network-parse-complete");

            // Post the response back.
            request.markDelivered();
            // The success check only selects the log line; both outcomes are posted through
            // postResponse.
            if (response.isSuccess()) {
                Util.networkLog("networkDispatcher, url ", UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: success");
            } else {
                Util.networkLog("networkDispatcher, url ", UrlUtil.getDesensitizationData(mRequest.getUrl()), ",result: failed", response.error != null ? response.error.toString() : "");
            }
            if (mStatModel != null) {
                // The end time is recorded before delivery, so it excludes time spent in
                // postResponse.
                mStatModel.endSegmentTimeStamp = System.currentTimeMillis();
            }
            mDelivery.postResponse(request, response);
        } catch (VolleyError volleyError) {
            DoraemonLog.outLogError("", CommonUtils.getAppendString(UrlUtil.getDesensitizationData(mRequest.getUrl()), ", VolleyError:", CommonUtils.getStackMsg(volleyError)));
            // The error first goes through the request's parseNetworkError so that request type
            // can reshape it before it is posted.
            volleyError = parseAndDeliverNetworkError(request, volleyError);
            mDelivery.postError(request, volleyError);
        } catch (RequestChainException e) {
            DoraemonLog.outLogError("", e.getMessage());
            // This exception is thrown, for example, by BaseInterceptor.next when no successor is
            // set. It is rethrown to the running thread instead of delivered, so no callback fires
            // for it.
            throw e;
        } catch (Exception e) {
            DoraemonLog.outLogError("", CommonUtils.getAppendString(UrlUtil.getDesensitizationData(mRequest.getUrl()), ", exception:", CommonUtils.getStackMsg(e)));
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            // Any other exception, including a failure in parseNetworkResponse, is wrapped as an
            // "Unhandled exception" VolleyError and delivered, so the caller still gets a
            // callback.
            mDelivery.postError(request, new VolleyError(
                    "Unhandled exception", e));
        }
    }

    @Override
    public void run() {
        sendRequest();
    }
}
