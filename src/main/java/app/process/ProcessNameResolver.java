/*
 * Finds the current process's name by matching its pid against the activity manager's list of
 * running processes.
 */
package app.process;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

public final class ProcessNameResolver {
    public final Context context;

    public ProcessNameResolver(Context context) {
        this.context = context;
    }

    /**
     * Scans the whole list on every call, caching nothing, and returns null when no entry has this
     * pid.
     */
    public final String getCurrentProcessName() {
        for (RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) this.context.getSystemService("activity")).getRunningAppProcesses()) {
            if (runningAppProcessInfo.pid == Process.myPid()) {
                return runningAppProcessInfo.processName;
            }
        }
        return null;
    }
}
