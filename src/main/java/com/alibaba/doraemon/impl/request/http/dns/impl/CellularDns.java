/*
 * Resolves host names through the cellular Network supplied by OkHttpClientFetcher instead of the
 * default resolver. lookup times the attempt and either returns the addresses or throws
 * UnknownHostException. It always logs the attempt under the source "cellular".
 */
package com.alibaba.doraemon.impl.request.http.dns.impl;

import android.net.Network;
import android.os.SystemClock;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.http.dns.RequestDnsResult;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpClientFetcher;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class CellularDns  implements Dns {
    private static final String TAG = "CellularDns";

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long timeStart = SystemClock.elapsedRealtime();
        RequestDnsResult result = null;
        try {
            result = dnsByCellular(hostname);
            if (result != null && result.isSuccess()) {
                return result.mDnsIpList;
            }
            throw new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
        } finally {
            long cost = SystemClock.elapsedRealtime() - timeStart;
            if (result != null && result.isSuccess()) {
                DnsLogger.logDnsResult(hostname, "cellular", result.mDnsIpList, cost);
            } else {
                DnsLogger.logDnsResult(hostname, "cellular", null, cost);
            }
        }

    }

    private RequestDnsResult dnsByCellular(String hostname) {
        Network cellular = OkHttpClientFetcher.getInstance().getCellularNetwork();
        // When no cellular network is available this returns null, which lookup treats the same as
        // a failed resolution.
        if (cellular == null) {
            return null;
        }
        try {
            InetAddress[] allAddress = cellular.getAllByName(hostname);
            RequestDnsResult result = new RequestDnsResult();
            // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add
            // entries to it or remove entries from it.
            result.mDnsIpList = Arrays.asList(allAddress);
            result.mSource = "cellular";
            return result;
        } catch (Throwable e) {
            DoraemonLog.outLogError(TAG, "dnsByCellular error: " + e.getMessage());
            return null;
        }

    }
}
