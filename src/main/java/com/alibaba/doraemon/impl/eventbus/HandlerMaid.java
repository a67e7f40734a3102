/*
 * Wraps a caller's Handler.Callback in a Handler whose delivery follows one activity's lifecycle.
 * Messages sent through toHandler() are reported to EventButlerImpl.notifyThreadMonitor when
 * queued. In handleMessage they either run the callback at once or, after onActivityStopped, are
 * parked in mMessages keyed by what. onActivityResumed replays and removes the parked messages,
 * handing them back to the handler when it runs on another looper.
 * onActivityDestroyed drops them, clears the callback so later messages are ignored, and
 * unregisters from whichever lifecycle source the constructor used.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Trace;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HandlerMaid extends ActivityLifecycleCallbacksCompat {
    private Activity mActivity;
    private Handler.Callback mHDCallback;
    private Handler mHandler;
    private LifecycleMonitor mLifecycleMonitor;
    /**
     * Parked messages keyed by Message.what; as a HashMap, replay order follows hashing, not
     * arrival.
     */
    private Map<Integer, Message> mMessages = new HashMap();
    /**
     * Set by onActivityStopped and cleared by onActivityResumed; while true, handleMessage parks
     * messages instead of delivering them.
     */
    private boolean mIsStoped = false;

    public HandlerMaid(Activity activity, Handler.Callback cb, Looper looper) {
        // For an activity that is already finishing the constructor returns early: no handler is
        // made, nothing is registered, and toHandler() returns null.
        if (activity.isFinishing()) {
            return;
        }
        this.mActivity = activity;
        this.mHDCallback = cb;
        // A null looper makes the no-argument Handler constructor bind to the calling thread's
        // looper; otherwise messages run on the given looper.
        this.mHandler = looper == null ? new HandlerProxy() : new HandlerProxy(looper);
        this.mLifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        LifecycleMonitor lifecycleMonitor = this.mLifecycleMonitor;
        if (lifecycleMonitor != null) {
            lifecycleMonitor.registerActivityLifecycleCallbacks(this);
        } else {
            DoraemonLog.outLogError("HandlerMaid", "HandlerMaid lifecycleMonitor is null !");
            // Without the LIFECYCLE artifact the maid is wrapped and registered with the
            // Application directly, and mCallback is kept so onActivityDestroyed can unregister
            // that same object.
            this.mCallback = new ActivityLifecycleCallbacksWrapper(this);
            this.mActivity.getApplication().registerActivityLifecycleCallbacks(this.mCallback);
        }
    }

    public Handler toHandler() {
        return this.mHandler;
    }

    public class HandlerProxy extends Handler {
        public HandlerProxy() {
        }

        public HandlerProxy(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // sendMessage, sendMessageDelayed and the post methods all reach this method, so each
            // such message is reported with code 1 before it is queued.
            EventButlerImpl.notifyThreadMonitor(msg, 1);
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            synchronized (HandlerMaid.this) {
                // Once onActivityDestroyed has cleared the callback, messages still in the looper
                // are dropped here without any report.
                if (HandlerMaid.this.mHDCallback == null) {
                    return;
                }
                // While the activity is stopped, keep only the latest message per "what" for delivery on resume
                if (HandlerMaid.this.mIsStoped) {
                    // Example: two messages with what 5 arrive while stopped; the second put
                    // replaces the first, so only the later one reaches the callback on resume.
                    HandlerMaid.this.mMessages.put(Integer.valueOf(msg.what), Message.obtain(msg));
                } else {
                    EventButlerImpl.notifyThreadMonitor(msg, 2);
                    try {
                        // The section is named after the callback class; the catch path ends it
                        // before rethrowing so begin and end stay paired.
                        Trace.beginSection(HandlerMaid.this.mHDCallback.getClass().getName());
                        HandlerMaid.this.mHDCallback.handleMessage(msg);
                        Trace.endSection();
                        EventButlerImpl.notifyThreadMonitor(msg, 3);
                    } catch (Throwable th) {
                        Trace.endSection();
                        throw th;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this) {
            // Lifecycle callbacks arrive for every activity of the application, so only the owning
            // activity triggers replay.
            if (activity == this.mActivity) {
                this.mIsStoped = false;
                if (this.mMessages.size() != 0) {
                    Iterator<Message> iter = this.mMessages.values().iterator();
                    while (iter.hasNext()) {
                        Message msg = iter.next();
                        // A handler on another looper gets the message back, so the callback
                        // runs on that looper's thread.
                        if (this.mHandler.getLooper() != Looper.myLooper()) {
                            this.mHandler.sendMessage(msg);
                            iter.remove();
                            continue;
                        }
                        EventButlerImpl.notifyThreadMonitor(msg, 2);
                        try {
                            // The name defaults to handler class plus what, e.g.
                            // HandlerMaid$HandlerProxy/5, and becomes the Runnable's class when
                            // the message carries one.
                            String name = this.mHandler.getClass().getName() + "/" + msg.what;
                            if (msg.getCallback() != null) {
                                name = msg.getCallback().getClass().getName();
                            }
                            Trace.beginSection(name);
                            this.mHDCallback.handleMessage(msg);
                            Trace.endSection();
                            EventButlerImpl.notifyThreadMonitor(msg, 3);
                            // Each message is removed only after its callback returns, so if a
                            // callback throws, it and the unvisited messages stay parked for the
                            // next resume.
                            iter.remove();
                        } catch (Throwable th) {
                            Trace.endSection();
                            throw th;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == this.mActivity) {
            this.mIsStoped = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this) {
            if (activity == this.mActivity) {
                // Clearing the callback makes handleMessage discard anything still queued in the
                // looper.
                this.mHDCallback = null;
                this.mActivity = null;
                if (this.mMessages.size() != 0) {
                    Iterator<Message> iter = this.mMessages.values().iterator();
                    while (iter.hasNext()) {
                        // Parked messages are never delivered here; each is reported with code 4
                        // and removed.
                        EventButlerImpl.notifyThreadMonitor(iter.next(), 4);
                        iter.remove();
                    }
                }
                this.mMessages.clear();
                // Unregisters from the same source the constructor chose, using mCallback in the
                // fallback case.
                if (this.mLifecycleMonitor != null) {
                    this.mLifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
                } else {
                    DoraemonLog.outLogError("HandlerMaid", "HandlerMaid onActivityDestroyed lifecycleMonitor is null !");
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this.mCallback);
                }
            }
        }
    }
}
