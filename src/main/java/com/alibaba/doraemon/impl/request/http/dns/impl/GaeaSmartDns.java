/*
 * Resolves a fixed set of hosts through GaeaDns with an HTTP-type lookup and reports the source as
 * "gaea". Hosts outside the list get an unsuccessful result at once. For listed hosts, a
 * synchronous lookup runs under a timeout set by a switch. Its items are parsed into InetAddress
 * objects, and the outcome is timed and logged.
 */
package com.alibaba.doraemon.impl.request.http.dns.impl;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.http.dns.AbsBaseDns;
import com.alibaba.doraemon.impl.request.http.dns.RequestDnsResult;
import com.dingtalk.gaea.dns.GaeaDns;
import com.dingtalk.gaea.dns.jni.DnsType;
import com.dingtalk.gaea.dns.jni.GaeaDnsItem;
import com.dingtalk.gaea.dns.jni.GaeaDnsResult;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class GaeaSmartDns extends AbsBaseDns {
    private static final String TAG = "GaeaSmartDns";
    /**
     * Exact-match allowlist checked with List.contains, so a listed host with different letter
     * case, or a subdomain of one, is not accepted. It is filled once in the static block and only
     * read afterwards.
     */
    private static final List<String> sHostGaeaDnsSupport = new ArrayList<>();
    static {
        sHostGaeaDnsSupport.add("file.dingtalk.com");
        sHostGaeaDnsSupport.add("down-cdn.dingtalk.com");
        sHostGaeaDnsSupport.add("down.dingtalk.com");
        sHostGaeaDnsSupport.add("gw.alicdn.com");
        sHostGaeaDnsSupport.add("img.alicdn.com");
        sHostGaeaDnsSupport.add("package.dingtalk.com");
        sHostGaeaDnsSupport.add("static.dingtalk.com");
        sHostGaeaDnsSupport.add("down-sr.dingtalk.com");
    }

    public GaeaSmartDns() {
        // Applied to the GaeaDns singleton, so the setting affects every user of that instance,
        // not just this object.
        if (DoraemonSwitch.dnsCacheTtlMax()) {
            GaeaDns.getInstance().setCacheTtl(Integer.MAX_VALUE);
        }
    }

    @Override
    public RequestDnsResult getDnsResultFromExtend(String host) {
        RequestDnsResult result = new RequestDnsResult();
        result.mSource = "gaea";

        if (!sHostGaeaDnsSupport.contains(host)) {
            DoraemonLog.outLogError(TAG, "GaeaSmartDns is not support this host: "+host);
            return result;
        }

        long startTime = SystemClock.elapsedRealtime();
        // 3000L is the default passed to the switch, and the value it returns becomes the
        // lookupSync timeout.
        long gaeaTimeout = DoraemonSwitch.getGaeaDnsTimeout(3000L);
        GaeaDnsResult gaeaDnsResult = GaeaDns.getInstance().lookupSync(host, DnsType.TYPE_HTTP, gaeaTimeout);
        if (gaeaDnsResult == null) {
            logDnsResult(host,result.mSource, result.mDnsIpList, SystemClock.elapsedRealtime()-startTime);
            return result;
        }
        if (gaeaDnsResult.address == null || gaeaDnsResult.address.isEmpty()) {
            logDnsResult(host,result.mSource, result.mDnsIpList, SystemClock.elapsedRealtime()-startTime);
            return result;
        }
        List<InetAddress> list = new ArrayList<>();
        // The double cast through raw ArrayList lets the address list be iterated as GaeaDnsItem.
        // Null items, blank IPs and strings that InetAddress.getByName rejects are skipped.
        for (GaeaDnsItem gaeaDnsItem : (ArrayList<GaeaDnsItem>) (ArrayList) gaeaDnsResult.address) {
            if (gaeaDnsItem == null || TextUtils.isEmpty(gaeaDnsItem.ip)) {
                continue;
            }
            try {
                InetAddress inetAddress = InetAddress.getByName(gaeaDnsItem.ip);
                list.add(inetAddress);
            }catch (Throwable ignore){}
        }
        result.mDnsIpList = list;
        logDnsResult(host,result.mSource, list, SystemClock.elapsedRealtime()-startTime);
        return result;
    }

}
