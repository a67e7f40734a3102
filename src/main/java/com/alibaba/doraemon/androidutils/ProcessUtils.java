/*
 * Forwards process queries to com.alibaba.doraemon.ProcessUtils, giving the current process name
 * and whether it is the main process.
 */
package com.alibaba.doraemon.androidutils;

import android.content.Context;

public class ProcessUtils {
    public static String getCurrentProcessName(Context context) {
        return com.alibaba.doraemon.ProcessUtils.getCurrentProcessName(context);
    }
    
    public static boolean isMainProcess(Context context) {
        return com.alibaba.doraemon.ProcessUtils.isMainProcess(context);
    }
}
