/*
 * Handler bound to the main thread's Looper, with one shared instance for posting work to the UI
 * thread.
 */
package com.obtaren.qwnote.iot.util;

import android.os.Handler;
import android.os.Looper;

public class MainLooperHandler extends Handler {

    // Lazily creates the shared handler on first access
    public static final class InstanceHolder {
        /**
         * JVM class initialization runs once and is thread-safe, so every caller gets the same
         * handler.
         */
        public static final MainLooperHandler instance = new MainLooperHandler(Looper.getMainLooper());
    }

    public MainLooperHandler(final Looper looper) {
        super(looper);
    }

    public static MainLooperHandler instance() {
        return InstanceHolder.instance;
    }
}
