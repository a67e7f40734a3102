/*
 * Decides at startup whether to wipe the app's local data after repeated launch crashes, and
 * carries out the wipe. checkAndEnter runs once in the main process. It enters safe mode when a
 * delete_doing marker shows an unfinished wipe or when three or more launch crashes were counted.
 * It then records launchTime, installs SafeModeCrashHandler to count new crashes, and schedules
 * SafeModeResetTask to clear the count after 30 seconds.
 */
package safemode;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.ProcessUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final public class SafeModeManager {
    public volatile static boolean safeModeActive = false;
    /**
     * Makes only the first checkAndEnter call in a process do any work.
     */
    public static final AtomicBoolean checkStarted = new AtomicBoolean(false);
    /**
     * Time base for aliveTime in SafeModeCrashHandler; set from elapsedRealtime when that is
     * available.
     */
    public static long launchTime;

    /**
     * Returns true only when this call ran the wipe. A null application, a process other than the
     * main one or a repeated call return false before launchTime is set or the handler is
     * installed.
     */
    public static boolean checkAndEnter(Application application) {
        boolean enterSafeMode = false;
        if (application == null) {
            return false;
        }
        if (!ProcessUtils.isMainProcess(application)) {
            return false;
        }
        if (!(checkStarted.compareAndSet(false, true))) {
            return false;
        }
        if (application.getFilesDir() != null &&
                (new File(application.getFilesDir(), "delete_doing")).exists()) {
            // a previous cleanup was interrupted, run it again
            enterSafeMode(application);
            enterSafeMode = true;
        } else if (!TextUtils.isEmpty("launch_crash_count")) {
            SharedPreferences sharedPreferences = application.getSharedPreferences
                    ("safe_mode_sp", Context.MODE_PRIVATE);
            // Example: after two earlier launch crashes the count is 2 and nothing happens; after
            // a third it is 3, so the count is zeroed and then the wipe runs.
            if (sharedPreferences != null && sharedPreferences.getInt("launch_crash_count", 0) >= 3) {
                if (!TextUtils.isEmpty("launch_crash_count")) {
                    SharedPreferences sp = application.getSharedPreferences("safe_mode_sp", Context.MODE_PRIVATE);
                    if (sp != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        if (editor != null) {
                            editor.putInt("launch_crash_count", 0);
                            editor.commit();
                        }
                    }
                }
                enterSafeMode(application);
                enterSafeMode = true;
            }
        }

        long startTime;
        try {
            startTime = SystemClock.elapsedRealtime();
        } catch (Throwable e) {
            startTime = System.currentTimeMillis();
        }
        launchTime = startTime;
        // The existing default handler is wrapped rather than replaced, so it still receives every
        // crash after counting. The reset task is posted through new Handler(), which binds to the
        // calling thread's Looper, so checkAndEnter must run on a thread that has one.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new SafeModeCrashHandler
                (application, uncaughtExceptionHandler));
        (new Handler()).postDelayed(new SafeModeResetTask(application), (long)30000);

        return enterSafeMode;
    }

    /**
     * Deletes a file, or a directory from the bottom up, and reports whether everything under it
     * is gone; a null or missing file counts as success. An entry whose name exactly matches an
     * ignore entry is kept at any depth, which returns false and so also keeps every parent
     * directory. For a file named X.xml inside shared_prefs, the SharedPreferences named X is
     * cleared and committed first, so the app's in-memory copy is emptied along with the file.
     */
    public static boolean deleteRecursively(Application application, File file, ArrayList list) {
        if (file != null && file.exists()) {
            boolean canDelete = true;
            if (list != null && list.size() > 0) {
                String ignoreCandidate = file.getName();
                for (int i = 0, l = list.size(); i < l; i += 1) {
                    String ignoreEntry = (String) list.get(i);
                    if (TextUtils.equals(ignoreCandidate, ignoreEntry)) {
                        canDelete = false;
                    }
                }
                if (!canDelete) {
                    Log.d("SafeModeManager", file.getAbsolutePath() + " delete ignore");
                    return false;
                }
            }
            if (file.isFile()) {
                try {
                    if (file.getName().endsWith(".xml") &&
                            "shared_prefs".equals(file.getParentFile().getName())) {
                        String name = file.getName();
                        // Strips the four-character .xml suffix, so settings.xml becomes settings.
                        name = name.substring(0, name.length() - 4);
                        if (application != null) {
                            SharedPreferences sp = application.getSharedPreferences(name, Context.MODE_PRIVATE);
                            if (sp != null) {
                                SharedPreferences.Editor editor = sp.edit();
                                if (editor != null) {
                                    editor.clear().commit();
                                }
                            }
                        }
                    }
                    // delete file
                    if (!file.delete()) {
                        Log.d("SafeModeManager", file.getAbsolutePath() + " delete fail");
                        return false;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (file.isDirectory()) {
                File[] files = null;
                try {
                    files = file.listFiles();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (files != null && files.length > 0) {
                    boolean deleteFail = false;
                    int count = files.length;

                    for (int index = 0; index < count; ++index) {
                        File f = files[index];
                        // Every child is tried even after a failure, because deleteRecursively is
                        // called before the prior result is read.
                        deleteFail = (!deleteRecursively(application, f, list)) || deleteFail;
                    }

                    // A directory that still holds any undeleted child is kept, since File.delete
                    // only removes empty directories.
                    if (deleteFail) {
                        return false;
                    }
                }

                try {
                    if (!file.delete()) {
                        Log.d("SafeModeManager", file.getAbsolutePath() + " delete fail");
                        return false;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // Something that is neither a file nor a directory counts as a failure.
                return false;
            }
        }
        return true;
    }

    /**
     * Finds this process in the running list by pid and checks its importance. A missing
     * ActivityManager, a null list or no matching entry gives false.
     */
    public static boolean isUserPerceived(Context context) {
        ActivityManager defaultManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (defaultManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processList = defaultManager.getRunningAppProcesses();
            if (processList == null) {
                return false;
            }

            Iterator<ActivityManager.RunningAppProcessInfo> iterator = processList.iterator();
            ActivityManager.RunningAppProcessInfo info;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                info = iterator.next();
            } while (info.pid != android.os.Process.myPid());

            int importance = info.importance;
            Log.e("SafeMode", "isUserPerceived importance:" + importance);
            // foreground or visible
            if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Order matters here: safeModeActive and the markers are set first, then the wipe runs, and
     * delete_doing is removed last, so a crash in the middle of the wipe leaves the marker for
     * checkAndEnter to find.
     */
    public static void enterSafeMode(Application application) {
        if (application == null) {
            return;
        }

        safeModeActive = true;
        File filesDir = application.getFilesDir();
        if (filesDir != null) {
            File file = new File(filesDir, "delete_doing");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // SafeModeResetTask compares the timestamp of this file against its 90-second window.
            file = new File(filesDir, "safe_mode_last_deleted");

            try {
                if (file.exists()) {
                    file.setLastModified(System.currentTimeMillis());
                } else {
                    file.createNewFile();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Wipes the whole app data directory, which is the parent of the cache dir, skipping
        // entries named like the three markers so they survive.
        if (application.getCacheDir() != null) {
            ArrayList<String> ignoreList = new ArrayList();
            ignoreList.add("delete_doing");
            ignoreList.add("safe_mode_ignore");
            ignoreList.add("safe_mode_last_deleted");
            deleteRecursively(application, application.getCacheDir().getParentFile(), ignoreList);
        }

        if (application.getExternalCacheDir() != null) {
            // The parent of the external cache is wiped with no ignore list.
            deleteRecursively(application, application.getExternalCacheDir().getParentFile(), null);
        }

        // The marker is removed whatever deleteRecursively returned, so a partial wipe is not
        // repeated on the next launch.
        if (filesDir != null) {
            File file = new File(filesDir, "delete_doing");
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
