/*
 * Tracks whether the app has a resumed activity and turns that into foreground and background
 * events. init registers this singleton for activity lifecycle callbacks and creates the
 * main-looper handler and the synchronized key set those callbacks use, so it must run before any
 * lifecycle event or received broadcast. A resume adds a per-instance key and a stop removes it
 * 500 ms later. When the set goes from empty to non-empty, or back to empty, dispatch and
 * broadcastStatus run. The constructor's callback is registered first, so isForeground, hasChanged
 * and lastBackgroundTime are already updated when later callbacks run.
 */
package com.selrovel.protocol.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.doraemon.utils.CommonUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.LwpLog;

public class Foreground extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks {
    /**
     * Gates broadcastStatus only; the constructor and init both set it false, so status broadcasts
     * go out only once this public field is set true.
     */
    public boolean statusBroadcastEnabled;
    public interface Callback {
        void onForeground();
        void onBackground();
    }

    /**
     * The contains check keeps a callback from being registered twice, so it is not called twice
     * for one transition.
     */
    public final void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final CopyOnWriteArrayList callbacks;
    public Context context;
    public static volatile Foreground sInstance = null;
    public volatile boolean isForeground = false, initialized = false;
    public Handler handler = null;
    /**
     * Starts at creation time, so the app counts as backgrounded from then on; the built-in
     * callback sets it to 0 on foreground and to the current elapsed time on background.
     */
    public volatile long lastBackgroundTime = SystemClock.elapsedRealtime();
    public boolean hasChanged = false;
    public Set<String> activityKeys = null;

    private Foreground() {
        statusBroadcastEnabled = false;
        callbacks = new CopyOnWriteArrayList();
        addCallback(new Callback() {
            @Override
            public final void onForeground() {
                hasChanged = true;
                isForeground = true;
                lastBackgroundTime = 0;
            }

            @Override
            public final void onBackground() {
                // hasChanged is set only on a real foreground-to-background flip, not on a
                // repeated background event.
                if (isForeground) {
                    hasChanged = true;
                }
                isForeground = false;
                lastBackgroundTime = SystemClock.elapsedRealtime();
            }
        });
    }

    public final boolean isInBackground() {
        return !isForeground;
    }

    /**
     * Double-checked locking; because sInstance is volatile, a thread reading it outside the lock
     * sees a fully built instance.
     */
    public static Foreground getInstance() {
        if (sInstance == null) {
            synchronized (Foreground.class) {
                if (sInstance == null) {
                    sInstance = new Foreground();
                }
            }
        }
        return sInstance;
    }

    @Override
    public final void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        handler.removeCallbacksAndMessages(activity);
        // An empty set means no activity was resumed, so this resume is the switch to foreground;
        // checking before the add makes it fire only for the first activity.
        if (activityKeys.isEmpty()) {
            LwpLog.logInfo("went foreground");
            dispatch(true);
            broadcastStatus(true);
        }

        // Class name plus hashCode keeps two instances of the same activity class apart, e.g. the
        // same name followed by 12345 and by 67890.
        final String key = activity.getClass().getName() +  activity.hashCode();
        activityKeys.add(key);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        final String key = activity.getClass().getName() +  activity.hashCode();

        // Removal waits 500 ms, so when one activity stops after the next has resumed, or another
        // resumes within that window, the set does not go empty and no background event fires.
        handler.postAtTime(new Runnable() {
            @Override
            public final void run() {
                activityKeys.remove(key);
                if (activityKeys.isEmpty()) {
                    LwpLog.logInfo("went background");
                    dispatch(false);
                    broadcastStatus(false);
                }
            }
        }, activity, SystemClock.uptimeMillis() + 500);
    }

    /**
     * Later calls return at once; a null application still marks it initialized but leaves
     * handler, context and activityKeys null.
     */
    public final void init(Application application) {
        if (initialized) {
            return;
        }

        statusBroadcastEnabled = false;

        if (application != null) {
            context = application.getApplicationContext();

            handler = new Handler(Looper.getMainLooper());

            activityKeys = Collections.synchronizedSet(new HashSet<String>());

            application.registerActivityLifecycleCallbacks(this);
        }

        initialized = true;
    }

    public final void dispatch(boolean toForeground) {
        // Each callback runs in its own try block, so an exception from one is logged and the rest
        // still run; null entries are skipped.
        for (Callback callback : (CopyOnWriteArrayList<Callback>) callbacks) {
            try {
                if (callback == null) {
                    continue;
                }

                if (toForeground) {
                    callback.onForeground();
                } else {
                    callback.onBackground();
                }
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("To foreground ( " + toForeground + "), callback err", e);
            }
        }
    }

    private static final String ACTION_APP_STAT = "com.selrovel.protocol.ACTION_APP_STAT";
    private static final String ACTION_APP_STAT_CHECK = "com.selrovel.protocol.ACTION_APP_STAT_CHECK";

    /**
     * The intent goes only to this package and carries this app's uid, with "0" for foreground and
     * "1" for background; any failure is printed and swallowed.
     */
    public final void broadcastStatus(boolean toForeground) {
        if (context != null && statusBroadcastEnabled) {
            try {
                Intent intent = new Intent(ACTION_APP_STAT);
                intent.setPackage(context.getPackageName());
                intent.putExtra("app-uid", CommonUtils.getApplicationUid(context));
                intent.putExtra("app-status", toForeground ? "0" : "1");
                context.sendBroadcast(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing uid extra reads as 0 and is accepted; a positive uid that differs from this
        // app's uid means another app sent it, and it is dropped.
        int appUid = intent.getIntExtra("app-uid", 0);
        if (appUid > 0) {
            int myUid = CommonUtils.getApplicationUid(context);
            if (appUid != myUid) {
                LwpLog.logInfoFormatted("Broadcast from the other app: %d", appUid);
                return;
            }
        }

        if (ACTION_APP_STAT.equals(intent.getAction())) {
            String status = intent.getStringExtra("app-status");
            if ("1".equals(status)) {
                LwpLog.logInfo("went background");
                dispatch(false);
            } else if ("0".equals(status)) {
                LwpLog.logInfo("went foreground");
                dispatch(true);
            }
        } else if (ACTION_APP_STAT_CHECK.equals(intent.getAction())) {
            // The reply waits the same 500 ms as a stop's removal, so on the main looper a removal
            // posted just before runs first and isForeground is current.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    broadcastStatus(isForeground);
                }
            }, 500);
        }
    }
}
