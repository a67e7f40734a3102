/*
 * Runs 30 seconds after checkAndEnter, once the launch has lasted that long, and sets
 * launch_crash_count back to 0 so earlier crashes stop counting toward safe mode. Before that, it
 * traces a launch success if safe mode ran in this process or if the safe_mode_last_deleted marker
 * was touched within the last 90 seconds.
 */
package safemode;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;

import java.io.File;

public final class SafeModeResetTask implements Runnable {
    public final Context context;

    public SafeModeResetTask(Application application) {
        this.context = application;
    }

    @Override
    public final void run() {
        Context context = this.context;
        long lastDeletedTime = 0L;
        if (context != null) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                try {
                    // lastModified returns 0 for a missing file, so without the marker the age
                    // check measures against the epoch and does not pass.
                    lastDeletedTime = (new File(filesDir, "safe_mode_last_deleted")).lastModified();
                } catch (Exception e) {
                    lastDeletedTime = 0L;
                }
            }
        }

        // Because of Math.abs, a marker time up to 90 seconds in the future also counts as recent.
        if (Math.abs(System.currentTimeMillis() - lastDeletedTime) < (long)90000 || SafeModeManager.safeModeActive) {
            TraceUtils.trace("SafeMode", "SafeMode", "launchSuccess after safe mode's delete file");
        }

        context = this.context;
        if (TextUtils.isEmpty("launch_crash_count") ^ true) {
            SharedPreferences preferences;
            if (context == null) {
                preferences = null;
            } else {
                preferences = context.getSharedPreferences("safe_mode_sp", Context.MODE_PRIVATE);
            }

            SharedPreferences.Editor editor;
            // A null context skips the reset; commit writes the zero synchronously.
            if (preferences != null && (editor = preferences.edit()) != null) {
                editor.putInt("launch_crash_count", 0);
                editor.commit();
            }
        }

    }
}
