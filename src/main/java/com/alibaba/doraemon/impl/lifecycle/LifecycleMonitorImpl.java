/*
 * Registers itself with the Application taken from Doraemon's context, so the platform calls its
 * activity callbacks from then on. Each callback is passed on to the registered compat callbacks.
 * Start and stop also move mStartedCount under the instance lock, and isBackground reads that
 * count under the same lock. Listeners and callbacks are notified outside the lock, from
 * copy-on-write lists, so they can be registered from any thread while a notification loop runs.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts started activities of the application: the first start enters the foreground and the
 * last stop enters the background, each told to the app state listeners. Activity events are
 * passed on to the registered callbacks.
 */
public class LifecycleMonitorImpl implements LifecycleMonitor, Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener that unregisters itself during
     * onEnterForeground does not break the loop.
     */
    private final List<APPStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityLifecycleCallbacksCompat> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this: the number of activities started and not yet stopped.
     */
    private int mStartedCount;

    public LifecycleMonitorImpl() {
        Context context = Doraemon.getContext();
        // With no context, or with an application context that is not an Application, nothing is
        // registered, so the count stays 0 and isBackground keeps returning true.
        if (context != null && context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void registerAppStateListener(APPStateListener listener) {
        // Null and duplicates are ignored, so each listener hears each transition once.
        if (listener != null && !mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    @Override
    public void unregisterAppStateListener(APPStateListener listener) {
        mStateListeners.remove(listener);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        if (callbacks != null && !mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callbacks) {
        mCallbacks.remove(callbacks);
    }

    @Override
    public synchronized boolean isBackground() {
        // True before any activity has started.
        return mStartedCount <= 0;
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityPreCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean enterForeground;
        synchronized (this) {
            // The post-increment compares the old value: going from 0 to 1 gives true, from 1 to 2
            // gives false.
            enterForeground = mStartedCount++ == 0;
        }
        // Listeners run outside the lock, so a slow listener does not hold up isBackground on
        // other threads.
        if (enterForeground) {
            // Foreground is announced before the callbacks receive onActivityStarted.
            for (APPStateListener listener : mStateListeners) {
                listener.onEnterForeground();
            }
        }
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean enterBackground;
        synchronized (this) {
            // The > 0 guard keeps the count from going negative on a stop without a matching
            // start, for example an activity started before registration. A count of 1 becomes 0
            // and gives true; a count of 0 stays 0 and gives false.
            enterBackground = mStartedCount > 0 && --mStartedCount == 0;
        }
        // Callbacks receive onActivityStopped before listeners hear about background, the reverse
        // of the order in onActivityStarted.
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityStopped(activity);
        }
        if (enterBackground) {
            for (APPStateListener listener : mStateListeners) {
                listener.onEnterBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleCallbacksCompat callbacks : mCallbacks) {
            callbacks.onActivityDestroyed(activity);
        }
    }
}
