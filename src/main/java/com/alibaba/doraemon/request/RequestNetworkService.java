/*
 * Answers questions about the network that requests and statistics go over; for now, whether the
 * active network is a satellite link, where traffic is kept to what is needed.
 */
package com.alibaba.doraemon.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.alibaba.doraemon.Doraemon;

public final class RequestNetworkService {
    private static final RequestNetworkService INSTANCE = new RequestNetworkService();

    public static RequestNetworkService getInstance() {
        return INSTANCE;
    }

    public boolean isSatelliteNetwork() {
        Context context = Doraemon.getContext();
        if (context == null || Build.VERSION.SDK_INT < 35) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager == null ? null
                    : manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE);
        } catch (RuntimeException e) {
            // no permission or no service: not known to be satellite
            return false;
        }
    }
}
