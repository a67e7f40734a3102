/*
 * Counts launch crashes for safe mode while installed as the process-wide uncaught exception
 * handler. On each crash it measures the time since SafeModeManager.launchTime. If the crash falls
 * within the first 30 seconds and the app is foreground or visible, it raises launch_crash_count
 * in safe_mode_sp, which checkAndEnter reads on the next start. It then always hands the throwable
 * to the previous handler, if one exists.
 */
package safemode;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

public final class SafeModeCrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public SafeModeCrashHandler(Application application, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = application;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.context;
        long realTime = 0L;

        try {
            // SafeModeManager takes launchTime with the same call and the same fallback, so both
            // ends use one clock whenever elapsedRealtime works.
            realTime = SystemClock.elapsedRealtime();
        } catch (Throwable e) {
            realTime = System.currentTimeMillis();
        }

        long aliveTime = realTime - SafeModeManager.launchTime;
        boolean isUserPerceived = SafeModeManager.isUserPerceived(context);
        StringBuilder infoStr = (new StringBuilder("onFoundCrash, type ")).append("java").append(", aliveTime:").append(aliveTime).append(" userPerceived:").append(isUserPerceived);
        Log.e("SafeMode", infoStr.toString());
        // a visible crash within 30s of launch counts as a launch crash
        if (aliveTime >= 0L && aliveTime < 30000L && isUserPerceived) {
            int crashCount = 0;
            SharedPreferences sp;
            if (!TextUtils.isEmpty("launch_crash_count") && (sp = context.getSharedPreferences("safe_mode_sp", Context.MODE_PRIVATE)) != null) {
                crashCount = sp.getInt("launch_crash_count", 0);
            }

            // Example: a stored count of 2 becomes 3 here, which meets the threshold that
            // checkAndEnter tests on the next launch.
            crashCount++;
            infoStr.setLength(0);
            infoStr.append("updateCrashCount:").append(crashCount);
            Log.e("SafeMode", infoStr.toString());
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            if (!(TextUtils.isEmpty("launch_crash_count") ^ true)) {
                prefs = null;
            } else {
                prefs = context.getSharedPreferences("safe_mode_sp", Context.MODE_PRIVATE);
            }

            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("launch_crash_count", crashCount);
                    // commit writes synchronously, so the new count is stored before control
                    // passes to the previous handler.
                    editor.commit();
                }
            }
        }

        // Chaining keeps the previous handler's behaviour; with no previous handler, the exception
        // goes no further than this method.
        if (this.defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }

    }
}
