// Stand-in for the Gaea engine's smart DNS (native, no registry serves it): lookupSync resolves the host with the
// platform resolver on the calling thread and answers its addresses; the cache TTL is kept but unused.
package com.dingtalk.gaea.dns;

import com.dingtalk.gaea.dns.jni.DnsType;
import com.dingtalk.gaea.dns.jni.GaeaDnsItem;
import com.dingtalk.gaea.dns.jni.GaeaDnsResult;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class GaeaDns {
    private static final GaeaDns INSTANCE = new GaeaDns();

    private volatile int cacheTtl;

    public static GaeaDns getInstance() {
        return INSTANCE;
    }

    public void setCacheTtl(int seconds) {
        cacheTtl = seconds;
    }

    public GaeaDnsResult lookupSync(String host, DnsType type, long timeoutMillis) {
        GaeaDnsResult result = new GaeaDnsResult();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                GaeaDnsItem item = new GaeaDnsItem();
                item.ip = address.getHostAddress();
                result.address.add(item);
            }
        } catch (UnknownHostException e) {
            // no answer: the result stays empty
        }
        return result;
    }
}
