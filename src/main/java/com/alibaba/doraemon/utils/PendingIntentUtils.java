package com.alibaba.doraemon.utils;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentUtils {
    public static int addMutableFlags(int flags, boolean mutable) {
        if (Build.VERSION.SDK_INT < 23) {
            return flags;
        }
        if (mutable) {
            return Build.VERSION.SDK_INT >= 31 ? flags | PendingIntent.FLAG_MUTABLE : flags;
        }
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
