/*
 * The device's connection type, kept current, with listeners told of each change.
 */
package com.alibaba.doraemon.stats;

import android.net.NetworkInfo;

public interface NetworkStatusMonitor {

    /**
     * NO when disconnected, NONE for a mobile subtype the monitor does not know, G2 to G5 by
     * mobile subtype, WIFI; getType names each one.
     */
    enum NetworkStatus {
        NO("no"), NONE("none"), G2("2g"), G3("3g"), G4("4g"), G5("5g"), WIFI("wifi");

        private final String mType;

        NetworkStatus(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }
    }

    NetworkInfo getNetworkInfo();

    NetworkStatus getNetworkStatus();

    void registerNetworkStatusChangeListener(NetworkStatusChangeListener listener);

    void unregisterNetworkStatusChangeListener(NetworkStatusChangeListener listener);
}
