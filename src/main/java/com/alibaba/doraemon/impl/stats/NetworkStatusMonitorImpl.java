/*
 * Tracks the device's connection type and notifies listeners when it changes. The constructor
 * wires up three triggers: a CONNECTIVITY_ACTION broadcast receiver, a ConnectivityManager network
 * callback, and app foreground/background events. Each trigger posts checkNetworkStatus onto a
 * worker thread from the THREAD artifact. checkNetworkStatus reads the active NetworkInfo under
 * the object lock, maps it to a NetworkStatus and a subtype string, and calls notifyStatusChanged
 * only when the status differs from the one it saw on entry. getNetworkStatus normally returns
 * that cached status, but depending on two switches it may re-query the live network and record
 * whether the cached and live values agree.
 */
package com.alibaba.doraemon.impl.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.ProcessUtils;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.stats.CoreStatistic;
import com.alibaba.doraemon.stats.NetworkStatusChangeListener;
import com.alibaba.doraemon.stats.NetworkStatusMonitor;
import com.alibaba.doraemon.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * mStatus and mSubType are volatile so threads reading them outside the lock see the latest write,
 * while mNetworkInfo is only touched inside synchronized(this).
 */
class NetworkStatusMonitorImpl implements NetworkStatusMonitor {

    private static final String TAG = "NetworkStatusMonitorImpl";

    private Context mContext;
    /**
     * Null until the first check completes, and registerNetworkStatusChangeListener skips its
     * initial callback while it is null.
     */
    private volatile NetworkStatus mStatus;
    /**
     * Holds the mobile subtype name with spaces removed, "wifi", or "unknown" when disconnected;
     * for a connected network of any other type it keeps its previous value.
     */
    private volatile String mSubType;
    private NetworkInfo mNetworkInfo;
    private ConnectivityManager mConnectivityManager;
    /**
     * Set after the first registerNetworkReceiver call whether or not registerReceiver succeeded.
     */
    private boolean mIsRegistered;
    /**
     * Copy-on-write so notifyStatusChanged can iterate on the worker thread while listeners are
     * added or removed from other threads; adding the same listener twice stores it once.
     */
    private CopyOnWriteArraySet<NetworkStatusChangeListener> mListeners = new CopyOnWriteArraySet<NetworkStatusChangeListener>();

    private static final String NETWORK_PERMISSION = "android.permission.ACCESS_NETWORK_STATE";

    /**
     * Static, so the statistic is registered with CoreStatistic once per process rather than once
     * per instance.
     */
    private static volatile boolean sIsRegistered = false;

    /**
     * Every diagnostic, not only failures, goes to the error log level with the current process
     * name appended, so output from several processes can be told apart.
     */
    private void logError(String msg) {
        DoraemonLog.outLogError(TAG, msg + ":" + ProcessUtils.getCurrentProcessName(mContext));
    }

    /**
     * registerNetworkReceiver runs one check synchronously, so mStatus is normally set before the
     * constructor returns; the posted "init" check then repeats it on the worker thread.
     */
    public NetworkStatusMonitorImpl(Context context) {
        mContext = context;
        registerNetworkReceiver();
        registerNetworkChangeCallback();
        registerAppStateListener();
        postCheckNetworkStatus("init");
    }

    private void checkNetworkStatus(Context context) {
        // Snapshot taken before the lock so the change test below compares against the status seen
        // on entry.
        NetworkStatus oldNetworkStatus = mStatus;

        if (context != null) {
            String subTypeName = "unknown";
            try {
                synchronized (this) {
                    mNetworkInfo = queryNetworkInfo();
                    // Missing or disconnected info gives NO and "unknown"; a connected network
                    // that is neither mobile nor Wi-Fi leaves both fields unchanged.
                    if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
                        if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            mStatus = parseNetworkStatus(mNetworkInfo.getSubtype());
                            subTypeName = mNetworkInfo.getSubtypeName();
                            mSubType = subTypeName;
                            if (!TextUtils.isEmpty(subTypeName)) {
                                // Spaces are stripped, so a subtype name like "CDMA - 1xRTT" is
                                // stored as "CDMA-1xRTT"; an empty or null name is stored as is.
                                mSubType = subTypeName.replace(" ", "");
                            }
                        } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            mStatus = NetworkStatus.WIFI;
                            mSubType = "wifi";
                        }
                    } else {
                        mStatus = NetworkStatus.NO;
                        mSubType = subTypeName;
                    }

                    logError("checkNetworkStatus, status=" + mStatus + ", mSubType=" + mSubType);
                }

                // Listeners are called outside the lock, so a slow listener cannot block
                // getNetworkInfo or getNetworkStatus.
                if (mStatus != oldNetworkStatus) {
                    notifyStatusChanged(mStatus);
                }

            } catch (Exception e) {
                // Any exception, including one thrown by a listener, is logged and swallowed,
                // which also ends notification of the remaining listeners for this change.
                logError("checkNetworkStatus, exception=" + Log.getStackTraceString(e));
            }
        }
    }

    private void notifyStatusChanged(NetworkStatus status) {
        for (NetworkStatusChangeListener listener : mListeners) {
            listener.onNetworkStatusChanged(status);
        }
    }

    /**
     * Example: subtype 13 maps to G4 and 8 maps to G3; any code not listed, including 0, maps to
     * NONE, which is distinct from NO (no connection).
     */
    private static NetworkStatus parseNetworkStatus(int networkType) {
        NetworkStatus status;
        switch (networkType) {
            // 2G
            // TelephonyManager.NETWORK_TYPE_GPRS
            case 1:
                // TelephonyManager.NETWORK_TYPE_EDGE
            case 2:
                // TelephonyManager.NETWORK_TYPE_CDMA
            case 4:
                // TelephonyManager.NETWORK_TYPE_1xRTT
            case 7:
                // TelephonyManager.NETWORK_TYPE_IDEN
            case 11:
                // TelephonyManager.NETWORK_TYPE_GSM
            case 16:
                status = NetworkStatus.G2;
                break;
            // 3G
            // TelephonyManager.NETWORK_TYPE_UMTS
            case 3:
                // TelephonyManager.NETWORK_TYPE_EVDO_0
            case 5:
                // TelephonyManager.NETWORK_TYPE_EVDO_A
            case 6:
                // TelephonyManager.NETWORK_TYPE_HSDPA
            case 8:
                // TelephonyManager.NETWORK_TYPE_HSUPA
            case 9:
                // TelephonyManager.NETWORK_TYPE_HSPA
            case 10:
                // TelephonyManager.NETWORK_TYPE_EVDO_B
            case 12:
                // TelephonyManager.NETWORK_TYPE_EHRPD
            case 14:
                // TelephonyManager.NETWORK_TYPE_HSPAP
            case 15:
                // TelephonyManager.NETWORK_TYPE_TD_SCDMA
            case 17:
                status = NetworkStatus.G3;
                break;
            // 4G
            // TelephonyManager.NETWORK_TYPE_LTE
            case 13:
                // TelephonyManager.NETWORK_TYPE_IWLAN
            case 18:
                status = NetworkStatus.G4;
                break;
            case 20:
                // 5G
                status = NetworkStatus.G5;
                break;
            default:
                status = NetworkStatus.NONE;
        }
        return status;
    }

    /**
     * Returns silently when no THREAD artifact exists, in which case only the synchronous check
     * from registerNetworkReceiver ever runs.
     */
    private void postCheckNetworkStatus(final String reason) {
        final com.alibaba.doraemon.threadpool.Thread threadArtifact = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        if (threadArtifact == null) {
            return;
        }
        threadArtifact.addThread2Group(TAG);
        logError("postCheckNetworkStatus, from = " + reason);
        threadArtifact.start(new Runnable() {
            @Override
            public void run() {
                checkNetworkStatus(mContext);
            }
        });
    }

    /**
     * Returns null when ACCESS_NETWORK_STATE is not granted, the service is unavailable, or the
     * query throws; both callers treat null as disconnected. The ConnectivityManager is looked up
     * on first use and cached.
     */
    private NetworkInfo queryNetworkInfo() {
        NetworkInfo netInfo = null;
        if (ContextCompat.checkSelfPermission(mContext, NETWORK_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (mConnectivityManager == null) {
                    mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                if (mConnectivityManager != null) {
                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                }
            } catch (Throwable t) {
                // ignored, no network info available
            }
        } else {
            logError("queryNetworkInfo, no permission");
        }

        return netInfo;
    }

    /**
     * Does nothing if no LIFECYCLE artifact is available; otherwise every foreground and
     * background transition schedules a fresh check.
     */
    private void registerAppStateListener() {
        logError("registerAppStateListener");
        LifecycleMonitor lifeCycle = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        if (lifeCycle != null) {
            lifeCycle.registerAppStateListener(new APPStateListener() {

                @Override
                public void onEnterBackground() {
                    postCheckNetworkStatus("appBackground");
                }

                @Override
                public void onEnterForeground() {
                    postCheckNetworkStatus("appForeground");
                }

            });
        }
    }

    private void registerNetworkChangeCallback() {
        if (mContext == null) {
            return;
        }

        ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return;
        }

        logError("registerNetworkChangeCallback");

        // With several transport types added, the request matches an internet-capable network on
        // any one of the listed transports.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Both overrides only log and schedule a fresh check; the Network and LinkProperties
        // passed in are used for logging only.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                logError("onLinkPropertiesChanged: network = " + network + ", link = " + (linkProperties != null ? linkProperties.getInterfaceName() : ""));
                postCheckNetworkStatus("onLinkPropertiesChanged, network:" + network);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                logError("onLost: network = " + network);
                postCheckNetworkStatus("onLost");
            }
        };

        // A registration failure is only logged, and the broadcast receiver and lifecycle triggers
        // keep working.
        try {
            connMgr.registerNetworkCallback(builder.build(), networkCallback);
        } catch (RuntimeException e) {
            logError("registerNetworkChangeCallback exception" + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Whatever the outcome of registration, one check runs synchronously on the calling thread,
     * and the receiver is then marked as registered.
     */
    private void registerNetworkReceiver() {
        if (!mIsRegistered && mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            try {
                mContext.registerReceiver(receiver, filter);
                logError("registerConnectChangeReceiver");
            } catch (Exception e) {
                logError("registerNetworkReceiver err, " + CommonUtils.getStackMsg(e));
            }
        }
        checkNetworkStatus(mContext);
        mIsRegistered = true;
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor calls registerNetworkReceiver.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            logError("onReceive:" +  (intent != null ? intent.getAction() : ""));

            if (null != intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    postCheckNetworkStatus("receive");
                }
            }

        }
    };
    
    /**
     * Returns the info cached by the last check, not a fresh query, so it may be null before the
     * first check or when the permission is missing.
     */
    @Override
    public NetworkInfo getNetworkInfo() {
        synchronized (this) {
            return mNetworkInfo;
        }
    }

    /**
     * Both switches are read before taking the lock; with both off, this just returns the cached
     * mStatus.
     */
    @Override
    public NetworkStatus getNetworkStatus() {
        boolean getSubTypeOpt = DoraemonSwitch.isNetworkMonitorSubTypeOpt();
        boolean enableSubTypeStat = DoraemonSwitch.isEnableNetworkMonitorSubTypeStat();
        synchronized (this) {
            if (getSubTypeOpt || enableSubTypeStat) {
                NetworkStatus status = mStatus;
                // When the cached info is Wi-Fi, the cached status is kept and no live query is
                // made.
                if (mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    status = mStatus;
                } else {
                    // The live info is mapped the same way as in checkNetworkStatus, but the
                    // result is never written back to mStatus or mSubType.
                    NetworkInfo netInfo = queryNetworkInfo();
                    if (netInfo != null && netInfo.isConnected()) {
                        if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            status = parseNetworkStatus(netInfo.getSubtype());
                        } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            status = NetworkStatus.WIFI;
                        }
                    } else {
                        status = NetworkStatus.NO;
                    }
                }

                if (enableSubTypeStat) {
                    if (!sIsRegistered) {
                        ArrayList<String> dimensions = new ArrayList<String>();
                        dimensions.add("subtype_values");
                        ArrayList<String> measures = new ArrayList<String>();
                        CoreStatistic.getInstance().register("DD_SEC", "NetWorkMonitor-NetworkSubType", dimensions, measures);
                        sIsRegistered = true;
                    }

                    HashMap<String, String> dimensionValues= new HashMap<String, String>();
                    String mStatuString = (mStatus != null ? mStatus.getType() : "null");
                    String statusString = (status != null ? status.getType() : "null");
                    boolean isEqual = TextUtils.equals(mStatuString, statusString);
                    // The dimension is "EQUAL_" or "NOT_EQUAL_" followed by the cached and live
                    // type strings joined by an underscore, with a null status written as "null".
                    dimensionValues.put("subtype_values", (isEqual ? "EQUAL_" : "NOT_EQUAL_") + mStatuString + "_" + statusString);
                    
                    HashMap<String, Double> measureValues = new HashMap<String, Double>();
                    CoreStatistic.getInstance().commit("DD_SEC", "NetWorkMonitor-NetworkSubType", dimensionValues, measureValues);
                }

                // With only the statistic switch on, the live value is recorded but the cached
                // mStatus is still what the caller gets.
                if (getSubTypeOpt) {
                    return status;
                }
            }

            return mStatus;
        }
    }

    /**
     * A newly added listener is called at once on the caller's thread with the current status, if
     * one is known; registering an already present listener still triggers this call.
     */
    @Override
    public void registerNetworkStatusChangeListener(NetworkStatusChangeListener listener) {
        if (listener != null) {
            mListeners.add(listener);
            if (mStatus != null) {
                listener.onNetworkStatusChanged(mStatus);
            }
        }
    }

    @Override
    public void unregisterNetworkStatusChangeListener(NetworkStatusChangeListener listener) {
        // Null is ignored, and removing a listener that was never added has no effect.
        if (listener != null) {
            mListeners.remove(listener);
        }
    }
}
