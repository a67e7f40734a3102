/*
 * Receives ConnectivityManager callbacks for a requested network, reacting when a network becomes
 * available or the request finds none.
 */
package com.alibaba.android.dingtalk.common.device.network.wifi.sdk.compat;

import android.net.ConnectivityManager;
import android.net.Network;

class WifiConnectorImplV29$1 extends ConnectivityManager.NetworkCallback {

    @Override
    public final void onAvailable(Network network) {
        if (network != null) {
            throw null;
        }
    }

    @Override
    public void onUnavailable() {
        throw null;
    }
}
