/*
 * Adapts an ActivityLifecycleCallbacksCompat to the platform
 * Application.ActivityLifecycleCallbacks interface so it can be registered with an Application
 * directly. Each platform callback is forwarded, arguments unchanged, to the same-named method of
 * the wrapped object, and is skipped when that object is null. HandlerMaid uses it when no
 * LifecycleMonitor artifact is available.
 */
package com.alibaba.doraemon.impl.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;

public class ActivityLifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks {
    /**
     * Set only by the constructor and private, so the null checks matter only when null was passed
     * in.
     */
    private ActivityLifecycleCallbacksCompat mAppCallbacke;

    public ActivityLifecycleCallbacksWrapper(ActivityLifecycleCallbacksCompat callback) {
        this.mAppCallbacke = callback;
    }

    /**
     * The pre-create event is forwarded too, so the wrapped object sees the same sequence of
     * events the platform reports.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        if (this.mAppCallbacke != null) {
            this.mAppCallbacke.onActivityPreCreated(activity, savedInstanceState);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (this.mAppCallbacke != null) {
            this.mAppCallbacke.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        if (this.mAppCallbacke != null) {
            this.mAppCallbacke.onActivityStarted(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        // Resume is the event HandlerMaid relies on to replay its parked messages.
        if (this.mAppCallbacke != null) {
            this.mAppCallbacke.onActivityResumed(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        if (this.mAppCallbacke != null) {
            this.mAppCallbacke.onActivityPaused(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        if (this.mAppCallbacke != null) {
            // Stop is the event that switches HandlerMaid into parking messages.
            this.mAppCallbacke.onActivityStopped(activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (this.mAppCallbacke != null) {
            this.mAppCallbacke.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        if (this.mAppCallbacke != null) {
            // Forwarding destroy lets the wrapped object unregister this wrapper from the
            // Application, as HandlerMaid does with its mCallback.
            this.mAppCallbacke.onActivityDestroyed(activity);
        }
    }
}
