package com.alibaba.doraemon.impl.request.http.dns.impl;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.http.dns.DnsStatistic;
import com.alibaba.doraemon.impl.request.http.dns.DnsStatisticModel;
import com.alibaba.doraemon.impl.request.statistics.RequestUsabilityStatistic;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns one resolution attempt into a DnsStatisticModel, commits it to DnsStatistic and writes it
 * to the error log. It then reports success or failure to RequestUsabilityStatistic under module
 * "general" and point "http_dns_result". Every resolver in the package calls logDnsResult, passing
 * its own timing and result.
 */
public class DnsLogger {
    private static final String TAG = "DnsLogger";
    private static final String MODULE = "general";
    private static final String POINT = "http_dns_result";

    public static void logDnsResult(String host, String dnsType, List<InetAddress> result, long cost) {
        DnsStatisticModel stat = new DnsStatisticModel();
        stat.host = host;
        stat.dnsSource = dnsType;
        stat.cost = cost;

        List<DnsStatisticModel.DnsIpStatisticModel> list = new ArrayList<>();
        // A null list, as passed for failed lookups, produces an empty model list. Null entries
        // are skipped, and addresses that are neither IPv4 nor IPv6 keep ipType unset.
        if (result != null) {
            for (InetAddress inetAddress : result) {
                if (inetAddress == null) {
                    continue;
                }
                DnsStatisticModel.DnsIpStatisticModel statisticModel = new DnsStatisticModel.DnsIpStatisticModel();
                statisticModel.ip = inetAddress.getHostAddress();
                if (inetAddress instanceof Inet4Address) {
                    statisticModel.ipType = "ipV4";
                } else if (inetAddress instanceof Inet6Address) {
                    statisticModel.ipType = "ipV6";
                }
                list.add(statisticModel);
            }
        }

        stat.ipStatisticModels = list;
        DnsStatistic.getInstance().commit(stat);
        DoraemonLog.outLogError(TAG, stat.toString());

        // Only host and dnsType go into the usability report; the cost and the IPs stay in the
        // committed model.
        Map<String, String> args = new HashMap<>();
        args.put("host", host);
        args.put("dnsType", dnsType);

        // The model decides success, not the caller. Every failure carries the code "empty",
        // whatever made the lookup fail.
        if (stat.isSuccess()) {
            RequestUsabilityStatistic.getInstance().reportSuccess(1000, MODULE, POINT,
                    args, null);
        } else {
            RequestUsabilityStatistic.getInstance().reportFail(1000, MODULE, POINT,"empty",
                    "result is empty", args, null);
        }
    }
}
