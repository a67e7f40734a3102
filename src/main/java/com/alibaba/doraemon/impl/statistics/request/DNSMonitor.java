/*
 * Reports each DNS lookup (host, source, outcome, addresses, cost) to the STATISTICS artifact
 * under module "request", point "dns".
 */
package com.alibaba.doraemon.impl.statistics.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.request.http.dns.DnsStatistic;
import com.alibaba.doraemon.impl.request.http.dns.DnsStatisticModel;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Turns each DnsStatisticModel into one "request"/"dns" stat event. The event is registered
 * lazily, on the first result that finds a STATISTICS artifact.
 */
class DNSMonitor implements DnsStatistic.DnsMonitor {
    /**
     * Set after the first registration so that later results only commit. It stays false while no
     * artifact exists, so registration is tried again on the next result.
     */
    private boolean mRegistered;

    @Override
    public void onDnsResult(DnsStatisticModel model) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        // Without the artifact the result is dropped and the registration flag is left unchanged.
        if (statistics == null) {
            return;
        }
        if (!mRegistered) {
            statistics.registerStatEvent("request", "dns", new HashSet<String>(Arrays.asList("host", "source", "success", "ips")),
                    Collections.singleton("cost"));
            mRegistered = true;
        }
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("host", model.host);
        dimensions.put("source", model.dnsSource);
        dimensions.put("success", String.valueOf(model.isSuccess()));
        // The ip models become one dimension through String.valueOf, so a null list is recorded as
        // "null".
        dimensions.put("ips", String.valueOf(model.ipStatisticModels));
        // Cost is the only measure and is widened to a double.
        statistics.commitStatEvent("request", "dns", dimensions, Collections.singletonMap("cost", (double) model.cost));
    }
}
