/*
 * Lets callers subscribe to the app's foreground and background changes and to activity lifecycle
 * callbacks, and ask whether the app is currently in the background.
 */
package com.alibaba.doraemon.lifecycle;

public interface LifecycleMonitor {
    void registerAppStateListener(APPStateListener listener);

    void unregisterAppStateListener(APPStateListener listener);

    void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);

    void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks);

    boolean isBackground();
}
