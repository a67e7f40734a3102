/*
 * Resolves through the IRequestDns registered in RequestConfig and reports the source as "config".
 * If no resolver is registered or it declines the host, the method returns an unsuccessful result
 * at once. Only the actual query is timed and logged.
 */
package com.alibaba.doraemon.impl.request.http.dns.impl;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.http.RequestConfig;
import com.alibaba.doraemon.impl.request.http.dns.AbsBaseDns;
import com.alibaba.doraemon.impl.request.http.dns.IRequestDns;
import com.alibaba.doraemon.impl.request.http.dns.RequestDnsResult;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class ConfigDns extends AbsBaseDns {
    private static final String TAG = "ConfigDns";

    @Override
    public RequestDnsResult getDnsResultFromExtend(String host) {
        RequestDnsResult result = new RequestDnsResult();
        result.mSource = "config";


        IRequestDns configRequestDns = RequestConfig.getRequestDns();
        if (configRequestDns == null) {
            DoraemonLog.outLogError(TAG, "configRequestDns is null");
            // These early returns go only to the error log, never to logDnsResult.
            return result;
        }
        if (!configRequestDns.isSupport(host)) {
            DoraemonLog.outLogError(TAG, "configRequestDns is not support this host: " + host);
            return result;
        }

        long startTime = SystemClock.elapsedRealtime();
        // Each returned string is passed to InetAddress.getByName below. Blank entries and entries
        // that throw are dropped silently, so an answer with only invalid entries yields an empty
        // list.
        String[] ips = RequestConfig.getRequestDns().getIpByHostAsync(host);
        if (ips == null || ips.length == 0) {
            // Logs the result's list unchanged from its default.
            logDnsResult(host,result.mSource, result.mDnsIpList, SystemClock.elapsedRealtime()-startTime);
            return result;
        }

        List<InetAddress> list = new ArrayList<>();
        for (String ip : ips) {
            if (TextUtils.isEmpty(ip)) {
                continue;
            }
            try {
                InetAddress inetAddress = InetAddress.getByName(ip);
                list.add(inetAddress);
            } catch (Throwable ignore) {
            }
        }
        result.mDnsIpList = list;
        logDnsResult(host,result.mSource, list, SystemClock.elapsedRealtime()-startTime);
        return result;
    }
}
