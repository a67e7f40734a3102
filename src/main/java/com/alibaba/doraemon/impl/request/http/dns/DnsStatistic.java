/*
 * Passes each DNS lookup record to the monitor the statistics side sets; until one is set the
 * records are dropped.
 */
package com.alibaba.doraemon.impl.request.http.dns;

public final class DnsStatistic {

    public interface DnsMonitor {
        void onDnsResult(DnsStatisticModel model);
    }

    private static final DnsStatistic INSTANCE = new DnsStatistic();

    private volatile DnsMonitor mDnsMonitor;

    public static DnsStatistic getInstance() {
        return INSTANCE;
    }

    public void setDnsMonitor(DnsMonitor monitor) {
        mDnsMonitor = monitor;
    }

    public void commit(DnsStatisticModel model) {
        DnsMonitor monitor = mDnsMonitor;
        if (monitor != null && model != null) {
            monitor.onDnsResult(model);
        }
    }
}
