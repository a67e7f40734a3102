/*
 * Tells whether the calling thread's looper is the main looper.
 */
package com.alibaba.doraemon.androidutils;

import android.os.Looper;

public class HandlerUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
