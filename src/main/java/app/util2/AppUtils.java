/*
 * Reads facts about the running app from Android system services, and returns null or 0 instead of
 * throwing when a lookup fails.
 */
package app.util2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public final class AppUtils {
	/**
	 * Always returns the constant FALSE, so no input or state changes the result.
	 */
	public static Boolean isEnabled() {
		return Boolean.FALSE;
	}

	/**
	 * Finds the current process by matching myPid() against the running-process list; returns null
	 * if no entry matches or if any step throws, for example when the list is null.
	 */
	public static String getProcessName(Context context) {
		try {
			int currentProcessId = android.os.Process.myPid();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
				if (process.pid == currentProcessId) {
					return process.processName;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}


	public static int getTargetSdkVersion(Context context) {
		// Stays 0 when the package lookup throws, so callers get 0 rather than an exception.
		int targetSdkVersion = 0;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (Exception e) {
			LogUtils.logError(e);
		}

		return targetSdkVersion;
	}

}
