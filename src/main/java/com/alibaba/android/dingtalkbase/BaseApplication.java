/*
 * Base application that runs startup in a fixed order: timestamp, safe-mode check, process
 * initialization, icon-launch detection, the runMethodOnCreate hook, then a one-shot listener and
 * the done flag. It also caches the current process name. It infers whether the app was started
 * from its launcher icon by inspecting running tasks.
 */
package com.alibaba.android.dingtalkbase;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import init.ProcessInitializer;
import init.SdkInitializer;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.ProcessUtils;

import application.BaseApplicationLike;

import safemode.SafeModeManager;

import java.util.List;

public class BaseApplication extends BaseApplicationLike {

    public static final String PROCESS_ALL = "ALL";
    public static final String PROCESS_MAIN = "MAIN";

    public String processName;
    public long launchTime;
    public boolean mIsPressIconLaunch;

    public RunMethodStatusListener onCreateStatusListener;
    public boolean onCreateDone;

    /**
     * The context argument is not used; the name comes from Doraemon.getContext().
     */
    public String getCurProcessName(Context context) {
        return ProcessUtils.getCurrentProcessSimpleName(Doraemon.getContext());
    }

    @Override
    public void onCreate() {
        // Taken before any initialization, so getLaunchTime covers the whole startup.
        launchTime = System.currentTimeMillis();
        SafeModeManager.checkAndEnter(getApplication());
        Application application = getApplication();
        ProcessInitializer processInitializer = ProcessInitializer.instance;
        new SdkInitializer();
        ProcessInitializer.initialize(application);
        // A launch counts as coming from the icon only when isRunningInTask returns false.
        if (!isRunningInTask()) {
            mIsPressIconLaunch = true;
        }
        runMethodOnCreate();

        // The listener fires after the subclass hook and is cleared, so it runs at most once. A
        // listener set after onCreate ends is never called, so check isOnCreateDone first.
        if (onCreateStatusListener != null) {
            onCreateStatusListener.onFinished();
            onCreateStatusListener = null;
        }
        onCreateDone = true;
    }

    public void runMethodOnCreate() {
    }

    public final boolean isRunningInTask() {
        try {
            String packageName = getApplication().getPackageName();
            ActivityManager manager = (ActivityManager) getApplication().getSystemService(
                Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return true;
            }
            // Only the five most recent tasks are inspected.
            List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(5);
            if (taskInfos == null) {
                return true;
            }
            boolean isRunning = false;
            int size = taskInfos.size();
            for (int i = 0; i < size; i++) {
                ActivityManager.RunningTaskInfo info = taskInfos.get(i);
                if (info == null) {
                    continue;
                }
                ComponentName component = info.topActivity;
                if (component == null) {
                    continue;
                }
                if (TextUtils.equals(packageName, component.getPackageName())) {
                    // Our own task holding only LaunchHomeActivity counts as a fresh start. Any
                    // other task topped by one of our activities means the app was already
                    // running.
                    if (info.numActivities == 1
                        && TextUtils.equals(component.getClassName(),
                            "com.alibaba.android.rimet.biz.LaunchHomeActivity")) {
                        isRunning = true;
                        continue;
                    }
                    return true;
                }
            }
            // Example: tasks [our LaunchHomeActivity with numActivities 1, another app] set
            // isRunning true and return false. No task from our package returns true, as do errors
            // and a null manager or list.
            return !isRunning;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public String getProcessName() {
        // A null or empty name triggers a lookup, so a failed lookup is retried on the next call.
        if (TextUtils.isEmpty(processName)) {
            processName = getCurProcessName(getApplication());
        }
        return processName;
    }

    public boolean isMainProcess() {
        return PROCESS_MAIN.equals(getProcessName());
    }

    public boolean isDebugBuild() {
        return false;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {}

    @Override
    public void onTrimMemory(int level) {}

    @Override
    public void onTerminate() {}

    public void setOnCreateMethodStatusListener(RunMethodStatusListener listener) {
        onCreateStatusListener = listener;
    }

    public boolean isOnCreateDone() {
        return onCreateDone;
    }

}
