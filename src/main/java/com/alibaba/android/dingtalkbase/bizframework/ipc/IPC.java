/*
 * Holds the IPC constants for trace module, boot action and process categories, picks which
 * process category hosts the service manager from a stored preference, and wraps tracing and
 * logging. initServiceManager starts DDServiceManager with the same mainCaller flag and records
 * which category was chosen. trace prefixes thread, pid and process name, forwards to TraceUtils,
 * optionally to sendErrorReport, and then to log, which writes to logcat only in running mode 1.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.app.Application;
import android.util.Log;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.PrefUtils;

import app.util.DebugUtils;
import appinfo.StatisticsProvider;

public class IPC {
    public final static String TRACE_MODULE = "ipc";
    public final static String ACTION_SERVICE_BOOT = "com.alibaba.android.rimet.ACTION_SERVICE_BOOT";
    public final static String CATEGORY_MAIN_PROCESS = "com.alibaba.android.rimet.CATEGORY_MAIN_PROCESS";
    public final static String CATEGORY_CHANNEL_PROCESS = "com.alibaba.android.rimet.CATEGORY_CHANNEL_PROCESS";

    /**
     * 获取进程标识：偏好设置为主进程或 mainCaller 为 true 时返回主进程，否则返回通道进程
     * @param mainCaller 如果是入口进程，传递true，可以强制设置 主进程处理
     */
    public static String getLaunchProcessCategory(boolean mainCaller) {
        // A stored main category always wins; any other value, including the empty default, gives
        // main only when mainCaller is true. Example: empty preference with mainCaller false
        // returns CATEGORY_CHANNEL_PROCESS.
        boolean asMain = true;
        Application app = AppManager.getInstance().getApplication();
        // Both branches of the conditional pass the same application object.
        String category = PrefUtils.getSharedPreferences(
                AppManager.getInstance().getApplication() == null ? app : AppManager.getInstance().getApplication()
                , "PreferenceUtils").getString("pref_key_process_category", "");

        if(CATEGORY_MAIN_PROCESS.equals(category)) {
            asMain = true;
        }
        else {
            if (mainCaller) {
                asMain = true;
            }
            else {
                asMain = false;
            }
        }
        return asMain ? CATEGORY_MAIN_PROCESS : CATEGORY_CHANNEL_PROCESS;
    }

    public static void log(String msg) {
        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
            String pid = String.valueOf(android.os.Process.myPid());
            AppManager.getInstance().getApplication();
            Log.e("ipc", DebugUtils.concat(pid, "#",
                    Doraemon.getCurrentProcessName(), ": ", msg));
        }
    }

    public static void trace(String msg, boolean reportError) {
        String threadName = String.valueOf(Thread.currentThread().getName());
        String pid = String.valueOf(android.os.Process.myPid());
        AppManager.getInstance().getApplication();
        // The prefixed message is what trace, sendErrorReport and log all receive, so log adds its
        // own pid and process prefix on top of it.
        msg = DebugUtils.concat(threadName, "#", pid, "#", Doraemon.getCurrentProcessName(), ": ", msg);
        TraceUtils.trace(TRACE_MODULE, "ipc_trace_tag", msg);
        if (reportError) {
            sendErrorReport(msg);
        }
        log(msg);
    }

    public static void sendErrorReport(String msg) {
    }

    public static void initServiceManager() {
        initServiceManager(false);
    }

    public static void initServiceManager(boolean mainCaller) {
        IPC.log("initServiceManager: ");
        DDServiceManager.init(mainCaller);
        String category = getLaunchProcessCategory(mainCaller);
        IPC.trace(DebugUtils.concat("IPC tools process category:", category), false);
        // The main category is counted as a rate failure and the channel category as a success
        // under "process_tools", so that rate shows the share of channel launches.
        if (IPC.CATEGORY_MAIN_PROCESS.equals(category)) {
            StatisticsProvider.getStatistics().commitRateFail(IPC.TRACE_MODULE, "process_tools", "processMain", "processMain");
        } else {
            StatisticsProvider.getStatistics().commitRateSuccess(IPC.TRACE_MODULE, "process_tools");
        }
    }
}
