/*
 * Keeps a volatile connected flag in step with the system connectivity broadcast. The constructor
 * reads the current state and registers the receiver at once, and later broadcasts update the flag
 * on the receiver's thread. Only the context argument is used.
 */
package netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import connection.ResolverConfig;

public final class ConnectivityMonitor {

    public volatile boolean connected;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A broadcast that reports no connectivity sets false directly; any other broadcast,
            // including a null intent, queries the state again through DeviceInfo.
            if (intent == null || !intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                connected = DeviceInfo.isNetworkConnected(context);
            } else {
                connected = false;
            }
        }
    };

    public ConnectivityMonitor(Context appContext, ResolverConfig resolverConfig, RouteScheduler connection, TaskExecutor executor) {
        this.register(appContext);
    }

    public final void register(Context appContext) {
        // If registration fails, the error is logged and connected keeps whatever value was read
        // before, with no later updates.
        try {
            this.connected = DeviceInfo.isNetworkConnected(appContext);
            appContext.registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("[Health] reg network change receiver err", e);
        }

    }

}
