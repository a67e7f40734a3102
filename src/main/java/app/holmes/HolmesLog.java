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

    public static void error(String tag, String category, String message) {
        if (HolmesManager.isOnlyTrace()) {
            trace(tag, category, message);
            return;
        }
        // The logcat echo uses only the tag and message; the category reaches Holmes or
        // the cache but not logcat.
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            Log.e(tag, message);
        }
        // The flag is read while holding the cache object's monitor, so the value seen matches
        // threads that update it under that same lock.
        LaunchHolmesCache cache = LaunchHolmesCache.Holder.getInstance();
        boolean launched;
        synchronized (cache) {
            launched = cache.launched;
        }
        if (launched) {
            HolmesInterface.getInterfaceImpl().holmesLogError(tag, category, message);
        } else {
            LaunchHolmesCache.Holder.getInstance().cacheLog(tag, category, HolmesLevel.HolmesLevelError, message);
        }
    }

    public static void info(String tag, String category, String message) {
        if (HolmesManager.isOnlyTrace()) {
            trace(tag, category, message);
            return;
        }
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            Log.i(tag, message);
        }
        LaunchHolmesCache cache = LaunchHolmesCache.Holder.getInstance();
        boolean launched;
        synchronized (cache) {
            launched = cache.launched;
        }
        if (launched) {
            HolmesInterface.getInterfaceImpl().holmesLogInfo(tag, category, message);
        } else {
            LaunchHolmesCache.Holder.getInstance().cacheLog(tag, category, HolmesLevel.HolmesLevelInfo, message);
        }
    }

    /**
     * Sends to TraceUtils only when the AppManager delegate is non-null; a null delegate, or any
     * Throwable from the lookup or the trace call, falls through to a logcat error line.
     */
    public static void trace(String tag, String category, String message) {
        try {
            if (AppManager.getInstance().delegate != null) {
                TraceUtils.trace(tag, category, message);
                return;
            }
        } catch (Throwable th) {
            // fall back to logcat below
        }
        // The fallback keeps the category in the text, so tag T, category net and message timeout
        // log "category=net: timeout" under T.
        Log.e(tag, "category=" + category + ": " + message);
    }

    public static void warn(String tag, String category, String message) {
        if (HolmesManager.isOnlyTrace()) {
            trace(tag, category, message);
            return;
        }
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            Log.w(tag, message);
        }
        LaunchHolmesCache cache = LaunchHolmesCache.Holder.getInstance();
        boolean launched;
        synchronized (cache) {
            launched = cache.launched;
        }
        if (launched) {
            HolmesInterface.getInterfaceImpl().holmesLogWarn(tag, category, message);
        } else {
            LaunchHolmesCache.Holder.getInstance().cacheLog(tag, category, HolmesLevel.HolmesLevelWarning, message);
        }
    }
}
