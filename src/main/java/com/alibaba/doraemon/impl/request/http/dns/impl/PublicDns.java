/*
 * Resolves hosts through a DnsService that is created on first use with the Doraemon context and
 * reports the source as "public". The string answers of each lookup are parsed into InetAddress
 * objects, timed and logged. Any lookup exception is logged and treated as an empty answer.
 */
package com.alibaba.doraemon.impl.request.http.dns.impl;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.http.dns.AbsBaseDns;
import com.alibaba.doraemon.impl.request.http.dns.RequestDnsResult;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.dns.DnsServiceBase;
import app.dns.DnsInitializer;
import app.dns.DnsService;

import app.dns.DnsResolver;

import log2.Logger;

public class PublicDns extends AbsBaseDns {
    private volatile DnsService mPublicHttpDnsService;

    /**
     * Double-checked initialization: the volatile field lets the unsynchronized first check see an
     * assigned instance. Because the lock is on PublicDns.class, initializations from all
     * instances run one at a time.
     */
    private DnsService getPublicDnsService() {
        if (mPublicHttpDnsService == null) {
            synchronized (PublicDns.class) {
                if (mPublicHttpDnsService == null) {
                    DnsInitializer.init(Doraemon.getContext());
                    mPublicHttpDnsService = DnsInitializer.getInstance(Doraemon.getContext());
                    ((DnsServiceBase) mPublicHttpDnsService).allowExpired = true;
                    Logger.enabled = true;
                }
            }
        }

        return mPublicHttpDnsService;
    }

    @Override
    public RequestDnsResult getDnsResultFromExtend(String host) {
        long startTime = SystemClock.elapsedRealtime();
        RequestDnsResult result = new RequestDnsResult();
        result.mSource = "public";

        String[] ips = null;
        try {
            ips = ((DnsResolver) getPublicDnsService()).lookup(host);
        } catch (Exception e) {
            DoraemonLog.outLogError("PublicDns", "Public dns get ip by host error: "+e.getMessage());
        }
        // Covers both a thrown exception and an empty answer; the list that gets logged is the
        // result's untouched default.
        if (ips == null || ips.length == 0) {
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
            }catch (Throwable ignore){
            }
        }
        result.mDnsIpList = list;
        logDnsResult(host,result.mSource, list, SystemClock.elapsedRealtime()-startTime);
        return result;
    }

}
