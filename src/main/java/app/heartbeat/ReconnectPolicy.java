/*
 * Picks the delay before the next reconnect attempt after a connect failure. Each getRetryInterval
 * call records the attempt in the shared FailureState and compares the active network with the
 * stored one, then either counts the failure or resets the counts on a network change. The delay
 * depends on foreground state, network presence, the failure counts and time spent in the
 * background.
 */
package app.heartbeat;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import app.logging.LwpLog;
import com.selrovel.protocol.android.Foreground;

public final class ReconnectPolicy {
    public final FailureState failureState = new FailureState();
    public final Context context;

    /**
     * Has side effects: call it once per failed connect, since every call updates the attempt time
     * and may raise the counts.
     */
    public final int getRetryInterval() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isForeground = Foreground.getInstance().isForeground;
        int type;
        int subtype;
        if (activeNetworkInfo != null) {
            type = activeNetworkInfo.getType();
            subtype = activeNetworkInfo.getSubtype();
        } else {
            type = -1;
            subtype = 0;
        }
        NetworkInfo networkInfo = this.failureState.network;
        int lastType;
        int lastSubtype;
        if (networkInfo != null) {
            lastType = networkInfo.getType();
            lastSubtype = this.failureState.network.getSubtype();
        } else {
            lastType = -1;
            lastSubtype = 0;
        }
        // failures closer together than 2 seconds are counted only once
        boolean countFailure = this.failureState.lastAttemptTime <= 0 || SystemClock.elapsedRealtime() - this.failureState.lastAttemptTime >= 2000;
        this.failureState.lastAttemptTime = SystemClock.elapsedRealtime();
        FailureState failureState = this.failureState;
        // Both networks null, or equal type and subtype, means the same network; otherwise the new
        // network is stored and both counts restart at zero.
        if (failureState.network == null && activeNetworkInfo == null || type == lastType && subtype == lastSubtype) {
            if (countFailure) {
                failureState.failCount++;
                if (isForeground) {
                    failureState.foregroundFailCount++;
                } else {
                    // A background failure zeroes the foreground count, so only an unbroken
                    // foreground run can reach 9.
                    failureState.foregroundFailCount = 0;
                }
            }
        } else {
            failureState.network = activeNetworkInfo;
            failureState.failCount = 0;
            failureState.foregroundFailCount = 0;
        }
        LwpLog.logInfoFormatted("[build_connect] conn fail: fail times %d (%d), foreground %s, network type %s",
                Integer.valueOf(failureState.failCount), Integer.valueOf(this.failureState.foregroundFailCount),
                Boolean.valueOf(isForeground), Integer.valueOf(type));
        // Foreground: 500 with a network, 10000 without one, or 30000 once 9 foreground failures
        // in a row have occurred with no network.
        if (isForeground) {
            boolean tooManyFailures = this.failureState.foregroundFailCount >= 9;
            if (type == -1 && tooManyFailures) {
                return 30000;
            }
            return type == -1 ? 10000 : 500;
        }
        Foreground foreground = Foreground.getInstance();
        long backgroundDuration = 0;
        // A lastBackgroundTime of 0 leaves the duration at 0, which takes the short-background
        // path.
        if (foreground.lastBackgroundTime > 0) {
            backgroundDuration = SystemClock.elapsedRealtime() - foreground.lastBackgroundTime;
        }
        // Under 300000 in the background, 30000 is returned while failCount is below 3, and 300000
        // after that.
        if (backgroundDuration < 300000) {
            if (this.failureState.failCount < 3) {
                return 30000;
            }
        } else {
            // Example: after two hours in the background with failCount 6 and a connected network,
            // 900000 is skipped and 600000 is returned.
            if (this.failureState.failCount >= 9
                    || activeNetworkInfo != null && !activeNetworkInfo.isConnected() && backgroundDuration > 3600000) {
                return 900000;
            }
            if (this.failureState.failCount >= 6 || backgroundDuration > 3600000) {
                return 600000;
            }
        }
        return 300000;
    }

    public ReconnectPolicy(Context context) {
        this.context = context.getApplicationContext();
        // The application context is cast to Application to set up the Foreground tracker that
        // getRetryInterval reads.
        Foreground.getInstance().init((Application) context.getApplicationContext());
    }

    public final class FailureState {
        public NetworkInfo network;
        public int failCount;
        public int foregroundFailCount;
        public long lastAttemptTime;
    }
}
