/*
 * Reports each finished OkHttp call to the STATISTICS artifact under module "request", point
 * "okhttp": who and how as dimensions, the phase durations and body size as measures.
 */
package com.alibaba.doraemon.impl.statistics.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpMonitorModel;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpStatistic;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds one "request"/"okhttp" event per finished call, with ten string dimensions and seven
 * double measures, and commits it to the STATISTICS artifact when one is present.
 */
class OKHttpPerformanceMonitor implements OkHttpStatistic.PerformanceMonitor {
    /**
     * Set once the event schema is registered, so later calls only commit; it stays false while no
     * artifact exists.
     */
    private boolean mRegistered;

    @Override
    public void onCallFinished(OkHttpMonitorModel model) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("client_type", model.clientType);
        dimensions.put("host", model.host);
        dimensions.put("method", model.method);
        dimensions.put("protocol", model.protocol);
        dimensions.put("connection_type", model.connectionType);
        dimensions.put("ipv6", String.valueOf(model.isIpV6));
        dimensions.put("ipv6_support", String.valueOf(model.isIpV6Support));
        dimensions.put("code", String.valueOf(model.code));
        dimensions.put("success", String.valueOf(model.callSuccess));
        // The exception text goes in as it is and may be null, unlike the String.valueOf
        // dimensions above, which turn null into "null".
        dimensions.put("exception", model.callException);
        Map<String, Double> measures = new HashMap<String, Double>();
        // Each time measure is the difference of two stamps from the model; for example,
        // dnsStartTime 100 and dnsEndTime 130 give a dns_time of 30, and equal stamps give 0.
        measures.put("total_time", (double) (model.endTime - model.startTime));
        measures.put("dns_time", (double) (model.dnsEndTime - model.dnsStartTime));
        measures.put("connect_time", (double) (model.connectEndTime - model.connectStartTime));
        measures.put("ssl_time", (double) (model.secureConnectionEndTime - model.secureConnectionStartTime));
        // request_time runs from the request header start to the request body end, and
        // response_time runs likewise from header to body end, so each covers both headers and
        // body.
        measures.put("request_time", (double) (model.requestBodyEndTime - model.requestHeaderStartTime));
        measures.put("response_time", (double) (model.responseBodyEndTime - model.responseHeaderStartTime));
        measures.put("response_body_size", (double) model.responseBodySize);
        // The schema is registered from the key sets of the maps just filled, so the registered
        // names match the committed keys; this happens only on the first call per instance that
        // finds the artifact.
        if (!mRegistered) {
            statistics.registerStatEvent("request", "okhttp", dimensions.keySet(), measures.keySet());
            mRegistered = true;
        }
        statistics.commitStatEvent("request", "okhttp", dimensions, measures);
    }
}
