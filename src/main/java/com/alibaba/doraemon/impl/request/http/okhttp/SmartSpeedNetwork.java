/*
 * OkHttp sent through the speed-up proxy (RequestHttpProxy): the proxy is started once, waiting at
 * most two seconds, and a started proxy's SOCKS endpoint carries every later call. Until a proxy
 * has started, calls go out as plain OkHttp.
 */
package com.alibaba.doraemon.impl.request.http.okhttp;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy.RequestHttpProxy;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy.RequestHttpProxyInfo;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy.RequestHttpProxyStartCallback;
import com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy.RequestHttpProxyStartResult;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Calls reach this class only after OkHttpNetwork has chosen it; the static fields below are
 * shared by every instance, so the proxy is started at most once per process.
 */
public class SmartSpeedNetwork extends OkHttpNetwork {
    private static final String TAG = "SmartSpeedNetwork";
    /**
     * The client built after the proxy reported success. It is null until then, and stays null for
     * good when the start fails.
     */
    private static volatile OkHttpClient sProxyClient;
    /**
     * Set before the first start is tried, so a failed or timed-out start is never retried and
     * every later call goes straight to the plain client.
     */
    private static volatile boolean sStartAttempted;

    @Override
    protected String getClientType() {
        return "smart_speed";
    }

    @Override
    protected OkHttpClient fetchClient(VolleyRequestExt request) {
        OkHttpClient client = sProxyClient;
        // This unlocked check keeps the fast path free of locking. startProxyClient checks again
        // under the class lock, so threads that arrive together start the proxy only once.
        if (client == null && !sStartAttempted) {
            client = startProxyClient();
        }
        return client != null ? client : super.fetchClient(request);
    }

    private static synchronized OkHttpClient startProxyClient() {
        if (sProxyClient != null || sStartAttempted) {
            return sProxyClient;
        }
        sStartAttempted = true;
        // The one-element array lets the anonymous callback hand its result back, and the latch
        // lets this thread wait for it.
        final RequestHttpProxyStartResult[] started = new RequestHttpProxyStartResult[1];
        final CountDownLatch latch = new CountDownLatch(1);
        RequestHttpProxyInfo info = new RequestHttpProxyInfo();
        info.address = "127.0.0.1";
        info.port = 8080;
        RequestHttpProxy.getInstance().startProxy(info, new RequestHttpProxyStartCallback() {
            @Override
            public void onResult(RequestHttpProxyStartResult result) {
                started[0] = result;
                latch.countDown();
            }
        });
        try {
            // The await result is ignored. After two seconds with no callback, started[0] is still
            // null and null is returned; a result arriving later is never read. After an
            // interrupt, the flag is restored and the code goes on with whatever has arrived.
            latch.await(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        RequestHttpProxyStartResult result = started[0];
        DoraemonLog.outLogError(TAG, "start proxy result: " + result);
        if (result == null || !result.success) {
            return null;
        }
        // The client uses the address and port the proxy reported back, not the ones it was asked
        // for in info.
        sProxyClient = OkHttpClientFetcher.getInstance().newDefaultOkHttpClient().newBuilder()
                .proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(result.address, result.port)))
                .build();
        return sProxyClient;
    }
}
