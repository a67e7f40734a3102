/*
 * Creates and caches the OkHttp clients used for requests. There is a default client, a variant of
 * it with a replaced SSL socket factory and hostname verifier, and a variant bound to a cellular
 * Network. Each variant starts from newDefaultOkHttpClient, so all share its interceptor,
 * timeouts, DNS proxy, protocol list and OkHttpLog listener. Cached clients are created lazily
 * with double-checked locking on the class object. The cellular client depends on
 * mCellularNetwork, which a ConnectivityManager callback sets and clears; losing that network also
 * drops the cached cellular client, so the next fetCellularClient call builds a new one.
 */
package com.alibaba.doraemon.impl.request.http.okhttp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.http.certs.HttpsTrustAllCertsTrustManager;
import com.alibaba.doraemon.impl.request.http.dns.RequestDnsProxy;
import com.alibaba.doraemon.impl.request.http.dns.impl.CellularDns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * 统一管理 OkHttpClient
 */
public class OkHttpClientFetcher {
    private static final String TAG = "OkHttpClientFetcher";

    private static volatile OkHttpClientFetcher sInstance;
    private volatile OkHttpClient mOkHttpClient;
    private volatile OkHttpClient mOkHttpClientTrustAllCerts;
    private volatile OkHttpClient mCellularClient;
    /**
     * Written by the network callback's onAvailable and onLost. While non-null,
     * buildOkHttpClientBasedOnCellularNetwork can build a client without asking the system again.
     */
    private Network mCellularNetwork;
    /**
     * The one outstanding requestNetwork callback; newCellularClient unregisters it before
     * registering a replacement, so registrations do not pile up.
     */
    private ConnectivityManager.NetworkCallback mCellularCallback;

    /**
     * Timeouts in seconds, applied in newDefaultOkHttpClient.
     */
    private static final long CONNECTION_TIME_OUT = 30;
    private static final long READ_TIME_OUT = 60;
    private static final long WRITE_TIME_OUT = 60;

    /**
     * Returns null while no cellular Network is known. Otherwise it opens sockets through that
     * Network's socket factory and resolves names with CellularDns, on top of the default client's
     * settings.
     */
    private OkHttpClient buildOkHttpClientBasedOnCellularNetwork() {
        if (mCellularNetwork == null) {
            return null;
        }

        OkHttpClient.Builder builder = newDefaultOkHttpClient().newBuilder();
        builder.socketFactory(mCellularNetwork.getSocketFactory());
        builder.dns(new CellularDns());
        return builder.build();
    }

    public static OkHttpClientFetcher getInstance() {
        if (sInstance == null) {
            synchronized (OkHttpClientFetcher.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpClientFetcher();
                }
            }
        }
        return sInstance;
    }

    /**
     * Tries the already known cellular Network first. Only if none is known does it ask the system
     * for one, blocking the calling thread up to 2000 ms for onAvailable.
     */
    private OkHttpClient newCellularClient() {
        OkHttpClient client = buildOkHttpClientBasedOnCellularNetwork();
        if (client != null) {
            return client;
        }

        // A one-slot array, so the anonymous callback can hand its built client back to this
        // method.
        final OkHttpClient[] newOkHttpClientRequestFromSystem = new OkHttpClient[1];

        CountDownLatch countDownLatch = new CountDownLatch(1);

        DoraemonLog.outLogError(TAG, "fetCellularClient mCellularNetwork is null, try to get");
        ConnectivityManager connectivityManager = (ConnectivityManager) Doraemon.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (mCellularCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(mCellularCallback);
            } catch (Throwable throwable) {
                DoraemonLog.outLogError(TAG, "fetCellularClient unregisterNetworkCallback error: " + throwable.getMessage());
            }
            mCellularCallback = null;
        }
        // 向系统请求蜂窝网络，最多等待 2 秒
        mCellularCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                DoraemonLog.outLogError(TAG, "fetCellularClient requestNetwork onAvailable: " + network.hashCode());
                mCellularNetwork = network;
                newOkHttpClientRequestFromSystem[0] = buildOkHttpClientBasedOnCellularNetwork();
                countDownLatch.countDown();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                DoraemonLog.outLogError(TAG, "fetCellularClient requestNetwork onLost: " + network.hashCode());
                mCellularNetwork = null;
                // Clearing the cached client makes the next fetCellularClient call rebuild it
                // instead of returning a client bound to the lost Network.
                mCellularClient = null;
            }
        };
        // The callback stays registered after this method returns, so later onAvailable and onLost
        // calls keep updating mCellularNetwork and mCellularClient.
        connectivityManager.requestNetwork(builder.build(), mCellularCallback);

        try {
            boolean isGetNew = countDownLatch.await(2000, TimeUnit.MILLISECONDS);
            DoraemonLog.outLogError(TAG, "fetCellularClient requestNetwork isGetNew: " + isGetNew);
        } catch (Throwable throwable) {
            DoraemonLog.outLogError(TAG, "fetCellularClient requestNetwork countdown error: " + throwable.getMessage());
        }
        // Null if the wait timed out or was interrupted. If onAvailable fires after the timeout,
        // the slot is filled too late for this call, but mCellularNetwork is already set, so the
        // next fetCellularClient call builds a client at once.
        return newOkHttpClientRequestFromSystem[0];
    }

    /**
     * Runs newCellularClient while holding the class lock. The wait of up to 2 seconds therefore
     * also holds back other threads entering any of this class's synchronized blocks. Exceptions
     * are logged and leave mCellularClient null. A null result is not cached, so each later call
     * tries again.
     */
    public OkHttpClient fetCellularClient() {
        if (mCellularClient == null) {
            synchronized (OkHttpClientFetcher.class) {
                if (mCellularClient == null) {
                    try {
                        mCellularClient = newCellularClient();
                    } catch (Throwable throwable) {
                        DoraemonLog.outLogError(TAG, "fetCellularClient mCellularNetwork exception: " + throwable.getMessage());
                    }
                }
            }
        }

        return mCellularClient;
    }

    /**
     * 默认的 OkHttpClient 实例
     */
    public OkHttpClient fetchOkHttpClient() {
        if (mOkHttpClient == null) {
            synchronized (OkHttpClientFetcher.class) {
                if (mOkHttpClient == null) {
                    mOkHttpClient = newDefaultOkHttpClient();
                }
            }
        }

        return mOkHttpClient;
    }

    public Network getCellularNetwork() {
        return mCellularNetwork;
    }

    /**
     * Built once from a fresh default client, so it keeps the default interceptor, timeouts, DNS
     * and listener, and swaps only the SSL socket factory and hostname verifier.
     */
    public OkHttpClient getClientTrustAllCerts() {
        if (mOkHttpClientTrustAllCerts == null) {
            synchronized (OkHttpClientFetcher.class) {
                if (mOkHttpClientTrustAllCerts == null) {
                    // 配置信任所有证书的 OKHttpClient
                    OkHttpClient.Builder builder = newDefaultOkHttpClient().newBuilder();
                    builder.sslSocketFactory(HttpsTrustAllCertsTrustManager.createSSLSocketFactory(), new HttpsTrustAllCertsTrustManager());
                    builder.hostnameVerifier(new HttpsTrustAllCertsTrustManager.TrustAllHostVerifier());
                    mOkHttpClientTrustAllCerts = builder.build();
                }
            }
        }
        return mOkHttpClientTrustAllCerts;
    }

    /**
     * Builds a new client on every call, so each result gets its own connection pool and
     * dispatcher; clients are shared only through the cached fields. OkHttp requires HTTP_1_1 in
     * the protocol list, and adding HTTP_2 lets it negotiate HTTP/2 where the server offers it.
     * One OkHttpLog instance serves all calls of the client, because per-call data lives on each
     * request's OkHttpMonitorModel tag.
     */
    public OkHttpClient newDefaultOkHttpClient() {
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        protocols.add(Protocol.HTTP_2);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new TimeoutInterceptor())
                .connectTimeout(CONNECTION_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                .dns(new RequestDnsProxy())
                .protocols(protocols);

        OkHttpLog okHttpLog = new OkHttpLog();
        builder.eventListener(okHttpLog);

        return builder.build();
    }
}
