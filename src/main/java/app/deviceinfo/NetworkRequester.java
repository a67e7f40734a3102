/*
 * Answers whether a given network is usable for traffic, as ConnectivityManager reports it, and
 * keeps a request for the cellular network open while backup requests may need it.
 */
package app.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.logging.LwpLog;

/**
 * requestCellularNetwork and unregisterCellularNetwork lock on the class, so only one cellular
 * request is outstanding at a time.
 */
public final class NetworkRequester {
    /**
     * Non-null exactly while a cellular request is registered with the system; it is both the
     * guard against a second request and the handle unregisterCellularNetwork releases.
     */
    public static ConnectivityManager.NetworkCallback cellularCallback;

    /** Asks the system to bring up the cellular network beside the current one. */
    public static synchronized void requestCellularNetwork(Context context) {
        // A call made while a request is already held does nothing, so repeated calls do not stack
        // requests.
        if (context == null || cellularCallback != null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            // The callback has no overrides; the open request alone keeps the system's cellular
            // network up until it is unregistered.
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback();
            cm.requestNetwork(request, callback);
            // Set only after requestNetwork returns, so if it throws the field stays null and a
            // later call tries again.
            cellularCallback = callback;
        } catch (Throwable t) {
            LwpLog.logErrorWithThrowable("[net] request cellular failed", t);
        }
    }

    /** Releases the request made by requestCellularNetwork. */
    public static synchronized void unregisterCellularNetwork(Context context) {
        // The field is cleared before unregistering, so even when unregistering throws, the next
        // requestCellularNetwork is not blocked.
        ConnectivityManager.NetworkCallback callback = cellularCallback;
        cellularCallback = null;
        if (context == null || callback == null) {
            return;
        }
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        } catch (Throwable t) {
            LwpLog.logErrorWithThrowable("[net] unregister cellular failed", t);
        }
    }

    /**
     * Uses the context kept in DeviceInfo.appContext; if it is not set yet, every network is
     * reported unusable.
     */
    public static boolean isNetworkAvailable(Network network) {
        Context context = DeviceInfo.appContext;
        if (network == null || context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Usable means the system reports the Internet capability for that network; a network
            // it no longer knows returns null capabilities and counts as unusable.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return false;
        }
    }
}
