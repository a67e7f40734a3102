/*
 * Runs one request over the network on the calling thread and reports the outcome through the
 * DataCallback given at construction. load() records the stat source, sets the thread traffic tag,
 * performs the request, parses the response and marks it delivered, then calls onSuccess even when
 * the parsed response is not a success, leaving that check to the callback. A VolleyError first
 * goes through the request's own error parsing before onError, and any other exception is wrapped
 * in a new VolleyError. The setters only forward values to the request or store the stat model, so
 * they matter only if called before load().
 */
package com.alibaba.doraemon.impl.request.load.volley;

import android.net.TrafficStats;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.impl.request.BasicNetwork;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.Network;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.request.load.DataFetcher;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;
import com.alibaba.doraemon.utils.UrlUtil;

import java.util.Map;

public class NetworkDataFetcher implements DataFetcher {
    private static final String TAG = "NetworkDataFetcher";
    private final VolleyRequest<?> mRequest;
    private final Network mNetwork;
    /**
     * May be null; every callback in load() is then skipped, so the result is dropped silently.
     */
    private DataCallback mDataCallback;
    /**
     * Null until setTrackModel is called; while null, load() records neither the hit source nor
     * the end timestamp.
     */
    private StatModel mStatModel;

    public NetworkDataFetcher(VolleyRequest<?> request, Network network, DataCallback dataCallback) {
        mRequest = request;
        mNetwork = network;
        mDataCallback = dataCallback;
    }

    @Override
    public void load() {
        if (null != mStatModel) {
            // 5: loaded from the network
            mStatModel.hitFrom = 5;
        }
        VolleyRequest<?> volleyRequest = mRequest;
        // Every log line below uses this desensitized form rather than the raw URL.
        String urlPrefix = UrlUtil.getDesensitizationData(volleyRequest.getUrl());

        try {
            volleyRequest.addMarker("network-queue-take");
            // If the request has been canceled, don't bother dispatching it.
            if (volleyRequest.isCanceled()) {
                DoraemonLog.outLogError(TAG, "url deliver from cache canceled " + urlPrefix + ",result: success");
                volleyRequest.finish("network-discard-cancelled");
                // Returns before any callback, so a request cancelled before dispatch gets neither
                // onSuccess nor onError from this fetcher.
                return;
            }
            // Set before the network call so the request's traffic is counted under its tag;
            // nothing here clears the tag, so it stays on the thread after load() returns.
            addTrafficStatsTag(volleyRequest);
            // Only a BasicNetwork is told whether the request's cache client is an image cache
            // client; other Network implementations get no such flag.
            if (mNetwork instanceof BasicNetwork) {
                ((BasicNetwork) mNetwork).isFromImageRequest(RequestEnv.isImageCacheClient(volleyRequest.getCacheClient()));
            }

            // Perform the network request.
            NetworkResponse networkResponse = mNetwork.performRequest(volleyRequest);
            volleyRequest.addMarker("network-http-complete");

            // Parse the response here on the worker thread.
            VolleyResponse<?> volleyResponse = volleyRequest.parseNetworkResponse(networkResponse);
            volleyRequest.addMarker("network-parse-complete");

            // Mark the request as delivered.
            volleyRequest.markDelivered();

            // The success flag only chooses the log line; both branches fall through to onSuccess
            // below.
            if (volleyResponse.isSuccess()) {
                DoraemonLog.outLogError(TAG, "url " + urlPrefix + ",result: success");
            } else {
                DoraemonLog.outLogError(TAG, "url " + urlPrefix + ",result: failed" + (volleyResponse.error != null ? volleyResponse.error.toString() : ""));
            }
            if (null != mStatModel) {
                // Stamped after parsing but before the callback runs, so callback time is outside
                // the measured segment.
                mStatModel.endSegmentTimeStamp = System.currentTimeMillis();
            }
            if (null != mDataCallback) {
                mDataCallback.onSuccess(volleyResponse);
            }
        } catch (VolleyError volleyError) {
            DoraemonLog.outLogError(TAG, "url " + urlPrefix + ", VolleyError:" + volleyError.toString());

            parseAndDeliverNetworkError(volleyRequest, volleyError);
        } catch (Exception exception) {
            DoraemonLog.outLogError(TAG, "url " + urlPrefix + ", exception:" + exception.toString());

            // Runtime failures from performing or parsing the request are wrapped, so onError
            // always receives a VolleyError.
            if (null != mDataCallback) {
                mDataCallback.onError(new VolleyError("NetworkDataFetcher Unhandled exception ", exception));
            }
        }
    }

    private void addTrafficStatsTag(VolleyRequest<?> request) {
        // Tag the request
        TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
    }

    /**
     * The request may return a different error from parseNetworkError; that returned error, not
     * the original, is what onError receives.
     */
    private void parseAndDeliverNetworkError(VolleyRequest<?> request, VolleyError error) {
        error = request.parseNetworkError(error);
        if (null != mDataCallback) {
            mDataCallback.onError(error);
        }
    }

    @Override
    public void cancel() {
        // load() checks the cancelled flag once, before the network call, so a cancel after that
        // point is not seen by load() itself.
        if (null != mRequest) {
            mRequest.cancel();
        }
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void setPerfTag(String tag) {
        if (null != mRequest) {
            mRequest.setTag(tag);
        }
    }

    @Override
    public void setRequestHeader(Map<String, String> headers) {
        // Headers and params apply only when the request is an InputStreamRequest; null or empty
        // maps are ignored.
        if (mRequest instanceof InputStreamRequest && null != headers && !headers.isEmpty()) {
            ((InputStreamRequest) mRequest).addRequestHeaders(headers);
        }
    }

    @Override
    public void setRequestParams(Map<String, String> params) {
        if (mRequest instanceof InputStreamRequest && null != params && !params.isEmpty()) {
            ((InputStreamRequest) mRequest).addReqeustParams(params);
        }
    }

    @Override
    public void setTrackModel(StatModel statModel) {
        mStatModel = statModel;
        // A null argument makes the fetcher fall back to a stat model derived from the request.
        if (null == mStatModel) {
            mStatModel = StatModelHelper.getStatModelFromRequest(mRequest);
        }
    }
}
