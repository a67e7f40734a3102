/*
 * One DNS lookup for the statistics: host, source, cost in milliseconds and the addresses
 * answered with their IP version.
 */
package com.alibaba.doraemon.impl.request.http.dns;

import java.util.ArrayList;
import java.util.List;

public class DnsStatisticModel {
    public String host;
    public String dnsSource;
    public long cost;
    public List<DnsIpStatisticModel> ipStatisticModels = new ArrayList<DnsIpStatisticModel>();

    public static class DnsIpStatisticModel {
        public String ip;
        public String ipType;

        @Override
        public String toString() {
            return ip + "(" + ipType + ")";
        }
    }

    public boolean isSuccess() {
        return ipStatisticModels != null && !ipStatisticModels.isEmpty();
    }

    @Override
    public String toString() {
        return "dns " + host + " from " + dnsSource + " in " + cost + " ms: " + ipStatisticModels;
    }
}
