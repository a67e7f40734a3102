/*
 * Reports what happened to requests that went through the request chain to CoreStatistic under
 * module doraemon_request: each result with its channel, host, success and duration, each cache
 * lookup with the levels it found, and each request that flow control stopped.
 */
package com.alibaba.doraemon.impl.request.statistics;

import com.alibaba.doraemon.impl.cache.CacheStatisticModel;
import com.alibaba.doraemon.impl.request.RequestUtil;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.request.basechain.flowcontrol.FlowControlResult;
import com.alibaba.doraemon.stats.CoreStatistic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class VolleyRequestStatistic {
    /**
     * Lazily created by getInstance with double-checked locking; volatile lets other threads see a
     * fully built instance.
     */
    private static volatile VolleyRequestStatistic sInstance;
    private static final String MODULE = "doraemon_request";
    private static final String POINT_RESULT = "result";
    private static final String POINT_CACHE = "cache";
    private static final String POINT_FLOW_CONTROL = "flow_control";

    /**
     * Registers the three points once. The dimension and measure names listed here must match the
     * keys that the commit methods below put into their maps.
     */
    private VolleyRequestStatistic() {
        CoreStatistic.getInstance().register(MODULE, POINT_RESULT,
                new ArrayList<String>(Arrays.asList("channel", "host", "success", "error")),
                new ArrayList<String>(Arrays.asList("cost", "size")));
        CoreStatistic.getInstance().register(MODULE, POINT_CACHE,
                new ArrayList<String>(Arrays.asList("host", "hit", "memory", "custom", "default")),
                new ArrayList<String>(Arrays.asList("cost", "size")));
        CoreStatistic.getInstance().register(MODULE, POINT_FLOW_CONTROL,
                new ArrayList<String>(Arrays.asList("host", "type", "stop")), new ArrayList<String>());
    }

    public static VolleyRequestStatistic getInstance() {
        if (sInstance == null) {
            synchronized (VolleyRequestStatistic.class) {
                // The second check under the lock keeps two threads that both saw null from each
                // running the constructor.
                if (sInstance == null) {
                    sInstance = new VolleyRequestStatistic();
                }
            }
        }
        return sInstance;
    }

    public void commitRequestResult(VolleyRequest<?> request, VolleyResponse<?> response, VolleyError error, long cost) {
        HashMap<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("channel", String.valueOf(request.getRequestChannel()));
        dimensions.put("host", RequestUtil.getUrlHost(request.getUrl()));
        // Success needs no error and either no response or a successful one. Examples: error null
        // and response null give "true"; an error with any response gives "false".
        dimensions.put("success", String.valueOf(error == null && (response == null || response.isSuccess())));
        // An error whose message is null is recorded as the text "null", while no error at all is
        // recorded as "".
        dimensions.put("error", error == null ? "" : String.valueOf(error.getMessage()));
        HashMap<String, Double> measures = new HashMap<String, Double>();
        measures.put("cost", (double) cost);
        // With no response the size is 0; otherwise it is response.length.
        measures.put("size", response == null ? 0d : (double) response.length);
        CoreStatistic.getInstance().commit(MODULE, POINT_RESULT, dimensions, measures);
    }

    public void commitCacheHit(VolleyRequest<?> request, CacheStatisticModel model, long cost) {
        HashMap<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("host", RequestUtil.getUrlHost(request.getUrl()));
        dimensions.put("hit", String.valueOf(model.hit));
        // Each cache level is written as "has/hit". For example, "true/false" means the memory
        // cache exists but missed, and "false/false" means there was no memory cache.
        dimensions.put("memory", model.hasMemoryCache + "/" + model.memoryCacheHit);
        dimensions.put("custom", model.hasCustomCache + "/" + model.customCacheHit);
        dimensions.put("default", model.hasDefaultCache + "/" + model.defaultCacheHit);
        HashMap<String, Double> measures = new HashMap<String, Double>();
        measures.put("cost", (double) cost);
        measures.put("size", (double) model.size);
        CoreStatistic.getInstance().commit(MODULE, POINT_CACHE, dimensions, measures);
    }

    public void commitFlowControl(VolleyRequest<?> request, FlowControlResult result) {
        HashMap<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("host", RequestUtil.getUrlHost(request.getUrl()));
        // A null result is recorded as type "" and stop "false".
        dimensions.put("type", result == null ? "" : result.flowControlType);
        dimensions.put("stop", String.valueOf(result != null && result.stopRequest));
        // An empty measures map matches the empty measure list this point was registered with.
        CoreStatistic.getInstance().commit(MODULE, POINT_FLOW_CONTROL, dimensions, new HashMap<String, Double>());
    }
}
