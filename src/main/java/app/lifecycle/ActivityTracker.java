/*
 * Records the class name of the first activity created and of the first activity whose window
 * gains focus, and notifies registered listeners at each of these points. onActivityResumed wraps
 * each resumed activity's window callback in a FocusAwareWindowCallback. That wrapper calls
 * handleWindowFocus when its window gains focus. After the first focus report sets
 * resumedActivityName, later calls return at once. A second notification pass runs only when a bit
 * in the parsed feature flags is set. Listeners are kept in a copy-on-write list, so each loop
 * over them walks a fixed snapshot even if listeners are added meanwhile.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import feature.FeatureConfig;
import feature.FeatureFlags;
import registry.TaskRegistry;

public final class ActivityTracker extends ActivityLifecycleCallbacksCompat {

    /**
     * Created lazily by getInstance; volatile so the double-checked locking there hands other
     * threads a fully built object.
     */
    public static volatile ActivityTracker instance = null;

    public final CopyOnWriteArrayList<ActivityTrackerListener> listeners = new CopyOnWriteArrayList<ActivityTrackerListener>();

    /**
     * Null until the first onActivityCreated; once set, later creations neither change it nor
     * notify listeners.
     */
    public String createdActivityName = null;

    public String resumedActivityName = null;

    /**
     * Holds activity ids as the decimal text of hashCode. handleWindowFocus skips an activity
     * whose id is listed and clears the list when it reports; onActivityDestroyed removes the
     * destroyed activity's id.
     */
    public final ArrayList activeActivityIds = new ArrayList();

    /**
     * Reset to false by handleWindowFocus just before the flagged notification pass.
     */
    public final AtomicBoolean focusReported = new AtomicBoolean(false);

    public static ActivityTracker getInstance() {
        if (null == instance) {
            synchronized (ActivityTracker.class) {
                if (null == instance) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Null and already present listeners (compared with equals) are ignored, so a listener adds to
     * the list only once and gets each event once.
     */
    public final void addListener(ActivityTrackerListener listener) {
        if (null == listener) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // TextUtils.isEmpty treats null and an empty string alike, so only the first activity
        // created sets the name and fires onFirstActivityCreated; every later creation passes
        // through silently.
        if (TextUtils.isEmpty(createdActivityName)) {
            createdActivityName = activity.getClass().getName();
            for (ActivityTrackerListener listener : listeners) {
                // Defensive skip; addListener never stores null, but the list type itself allows
                // it.
                if (listener == null) {
                    continue;
                }
                listener.onFirstActivityCreated();
            }
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        if (null != activity) {
            Window window = activity.getWindow();
            if (null != window) {
                Window.Callback cb = window.getCallback();
                // An existing WindowCallbackDelegate means this window was already wrapped, so
                // resuming the same activity again does not stack wrappers that would report each
                // focus change several times.
                if (!(cb instanceof WindowCallbackDelegate)) {
                    // The previous callback becomes the delegate, so every window event still
                    // reaches it unchanged.
                    window.setCallback(
                            new FocusAwareWindowCallback(this, cb, activity));
                }
            }
        }
    }

    /**
     * Called by FocusAwareWindowCallback each time a wrapped window gains focus; static, so the
     * tracker is passed in explicitly.
     */
    public static void handleWindowFocus(ActivityTracker tracker, Activity activity) {
        if (!TextUtils.isEmpty(tracker.resumedActivityName)) {
            return;
        }
        // Same id form that onActivityDestroyed removes from activeActivityIds.
        String curActivityId = String.valueOf(activity.hashCode());
        if (tracker.activeActivityIds.contains(curActivityId)) {
            return;
        }
        final int i = TaskRegistry.INITIAL_VALUE;
        tracker.activeActivityIds.clear();
        // Set before any listener runs, so a focus change raised while listeners run returns at
        // the first check instead of notifying twice.
        tracker.resumedActivityName = activity.getClass().getName();
        for (ActivityTrackerListener listener : tracker.listeners) {
            if (listener == null) {
                continue;
            }
            listener.onFirstWindowFocused();
        }
        // Builds the shared FeatureConfig on demand with the same double-checked locking as
        // getInstance, so rawFlags can be read even when nothing created the config earlier.
        if (FeatureConfig.instance == null) {
            synchronized (FeatureConfig.class) {
                if (FeatureConfig.instance == null) {
                    FeatureConfig.instance = new FeatureConfig();
                }
            }
        }
        // onFirstWindowFocused has already gone out at this point; onFlaggedWindowFocused follows
        // only when bit 0x10000 of the parsed flags is set, e.g. parsed 0x10001 continues while
        // 0x0FFFF returns here.
        if ((FeatureFlags.parse(FeatureConfig.instance.rawFlags) & 0x10000) == 0) {
            return;
        }
        tracker.focusReported.set(false);
        for (ActivityTrackerListener listener : tracker.listeners) {
            if (listener == null) {
                continue;
            }
            listener.onFlaggedWindowFocused();
        }
    }


    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (null != activity) {
            String curActivityId = String.valueOf(activity.hashCode());
            // Removing an id that is not listed does nothing.
            activeActivityIds.remove(curActivityId);
        }
    }

    public ActivityTracker() {
        new AtomicBoolean(false);
        new AtomicBoolean(false);
    }
}
