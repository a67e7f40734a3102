/*
 * Each level method picks one sink per call, in a fixed order. The only-trace switch is checked
 * first and hands the call to trace. Otherwise the message is echoed to logcat in debug running
 * mode. The launch cache's launched flag then decides between the HolmesInterface implementation
 * and the cache, which stores the message with the matching HolmesLevel. error, info and warn
 * differ only in the logcat call, the interface method and the level they pass.
 */
package app.holmes;

import android.util.Log;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.dingtalk.holmesinterface.HolmesInterface;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.HolmesManager;

/**
 * Log routing for Holmes. In only-trace mode, routes through TraceUtils; otherwise Android Log (debug builds)
 * plus Holmes once launched, or the launch cache before that.
 */
public final class HolmesLog {

    public static void error(String str, String str2, String str3) {
        if (HolmesManager.isOnlyTrace()) {
            trace(str, str2, str3);
            return;
        }
        // The logcat echo uses only the tag and message; the category in str2 reaches Holmes or
        // the cache but not logcat.
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            Log.e(str, str3);
        }
        // The flag is read while holding the cache object's monitor, so the value seen matches
        // threads that update it under that same lock.
        LaunchHolmesCache cache = LaunchHolmesCache.Holder.getInstance();
        boolean launched;
        synchronized (cache) {
            launched = cache.launched;
        }
        if (launched) {
            HolmesInterface.getInterfaceImpl().holmesLogError(str, str2, str3);
        } else {
            LaunchHolmesCache.Holder.getInstance().cacheLog(str, str2, HolmesLevel.HolmesLevelError, str3);
        }
    }

    public static void info(String str, String str2, String str3) {
        if (HolmesManager.isOnlyTrace()) {
            trace(str, str2, str3);
            return;
        }
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            Log.i(str, str3);
        }
        LaunchHolmesCache cache = LaunchHolmesCache.Holder.getInstance();
        boolean launched;
        synchronized (cache) {
            launched = cache.launched;
        }
        if (launched) {
            HolmesInterface.getInterfaceImpl().holmesLogInfo(str, str2, str3);
        } else {
            LaunchHolmesCache.Holder.getInstance().cacheLog(str, str2, HolmesLevel.HolmesLevelInfo, str3);
        }
    }

    /**
     * Sends to TraceUtils only when the AppManager delegate is non-null; a null delegate, or any
     * Throwable from the lookup or the trace call, falls through to a logcat error line.
     */
    public static void trace(String str, String str2, String categoryPrefix) {
        try {
            if (AppManager.getInstance().delegate != null) {
                TraceUtils.trace(str, str2, categoryPrefix);
                return;
            }
        } catch (Throwable th) {
            // fall back to logcat below
        }
        // The fallback keeps the category in the text, so tag T, category net and message timeout
        // log "category=net: timeout" under T.
        Log.e(str, "category=" + str2 + ": " + categoryPrefix);
    }

    public static void warn(String str, String str2, String str3) {
        if (HolmesManager.isOnlyTrace()) {
            trace(str, str2, str3);
            return;
        }
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            Log.w(str, str3);
        }
        LaunchHolmesCache cache = LaunchHolmesCache.Holder.getInstance();
        boolean launched;
        synchronized (cache) {
            launched = cache.launched;
        }
        if (launched) {
            HolmesInterface.getInterfaceImpl().holmesLogWarn(str, str2, str3);
        } else {
            LaunchHolmesCache.Holder.getInstance().cacheLog(str, str2, HolmesLevel.HolmesLevelWarning, str3);
        }
    }
}
