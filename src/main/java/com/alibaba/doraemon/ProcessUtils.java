/*
 * Process-name helpers built on Application.getProcessName; only isMainProcess uses the context,
 * to compare against its package name.
 */
package com.alibaba.doraemon;

import android.app.Application;
import android.content.Context;

public class ProcessUtils {
    public static String getCurrentProcessName(Context context) {
        return Application.getProcessName();
    }

    public static String getCurrentProcessSimpleName(Context context) {
        String name = getCurrentProcessName(context);
        int index = name == null ? -1 : name.indexOf(':');
        // For "pkg:push" this returns "push"; a null name or one without a colon gives "main".
        return index < 0 ? "main" : name.substring(index + 1);
    }

    public static boolean isMainProcess(Context context) {
        String name = getCurrentProcessName(context);
        // A null context or an unknown name counts as the main process.
        return context == null || name == null || name.equals(context.getPackageName());
    }
}
