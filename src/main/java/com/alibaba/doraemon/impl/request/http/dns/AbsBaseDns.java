/*
 * Resolves host names for OkHttp by combining the system resolver with an extended resolver that
 * subclasses supply through getDnsResultFromExtend. lookup uses
 * DoraemonSwitch.httpDnsHighPriority() to pick which source goes first and falls back to the other
 * one. getAddressProcessed then filters and reorders the addresses, and an empty final list
 * becomes UnknownHostException. Every system lookup is timed and reported through logDnsResult.
 */
package com.alibaba.doraemon.impl.request.http.dns;

import android.os.SystemClock;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.http.dns.impl.DnsLogger;
import com.selrovel.protocol.ipstack.IpStackDetectTool;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

public abstract class AbsBaseDns  implements Dns {
    private static final String TAG = "requestDNS";

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> address;

        if (DoraemonSwitch.httpDnsHighPriority()) {
            address = getDnsResultExtendHighPriority(hostname);
        } else {
            address = getDnsResultSystemHighPriority(hostname);
        }

        // Filtering can empty a non-empty answer, for example IPv6-only addresses when
        // isSupportIPV6 is false, so the emptiness check must come after it.
        List<InetAddress> addressFilter = getAddressProcessed(address);
        if (addressFilter.isEmpty()) {
            throw new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
        }
        return addressFilter;

    }

    /**
     * Keeps only IPv4 and IPv6 addresses. With IPv6 present and supported, one IPv6 address leads,
     * then all IPv4, then the remaining IPv6, so [v4a, v6a, v4b, v6b] becomes [v6a, v4a, v4b,
     * v6b]. Otherwise the IPv4 list alone is returned, in input order.
     */
    private List<InetAddress> getAddressProcessed(List<InetAddress> address) {
        List<InetAddress> listIpv4 = new ArrayList<>();
        List<InetAddress> listIpv6 = new ArrayList<>();
        List<InetAddress> listResult = new ArrayList<>();

        for (InetAddress inetAddress : address) {
            if (inetAddress instanceof Inet4Address) {
                listIpv4.add(inetAddress);
            } else if (inetAddress instanceof Inet6Address) {
                listIpv6.add(inetAddress);
            }
        }

        if (!listIpv6.isEmpty() && isSupportIPV6()) {
            listResult.add(listIpv6.get(0));
            listResult.addAll(listIpv4);

            if (listIpv6.size() > 1) {
                listResult.addAll(listIpv6.subList(1, listIpv6.size()));
            }
            return listResult;
        }
        return listIpv4;
    }

    private List<InetAddress> getDnsResultSystemHighPriority(String hostname) throws UnknownHostException {
        try {
            return getDnsResultFromSystem(hostname);
        } catch (UnknownHostException e) {
            DoraemonLog.outLogError(TAG, "dns failed from system" + e.getMessage());
            RequestDnsResult extendResult = getDnsResultFromExtend(hostname);
            if (extendResult.isSuccess()) {
                return extendResult.mDnsIpList;
            } else {
                throw new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            }
        }
    }

    private List<InetAddress> getDnsResultExtendHighPriority(String hostname) throws UnknownHostException {
        RequestDnsResult extendResult = getDnsResultFromExtend(hostname);
        if (extendResult.isSuccess()) {
            return extendResult.mDnsIpList;
        } else {

            return getDnsResultFromSystem(hostname);
        }
    }

    private List<InetAddress> getDnsResultFromSystem(String hostname) throws UnknownHostException {
        long timeStart = SystemClock.elapsedRealtime();
        List<InetAddress> result = null;
        try {
            result = Dns.SYSTEM.lookup(hostname);
            return result;
        } finally {
            long cost = SystemClock.elapsedRealtime() - timeStart;
            logDnsResult(hostname, "system", result, cost);
        }


    }

    private boolean isSupportIPV6() {
        // True only for detected values 3 or 4, and the stack is detected again on every lookup
        // whose answer has IPv6 addresses.
        int systemSupport = IpStackDetectTool.detectLocalIpStackJava();
        return 3 == systemSupport || 4 == systemSupport;
    }

    /**
     * Must not return null, because callers call isSuccess on the result directly.
     */
    public abstract RequestDnsResult getDnsResultFromExtend(String host);

    public void logDnsResult(String hostname, String dnstype, List<InetAddress> result, long cost) {
        DnsLogger.logDnsResult(hostname, dnstype, result, cost);
    }
}
