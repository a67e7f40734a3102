/*
 * Puts a proxy BroadcastReceiver between the broadcast source and a caller's receiver, gating
 * delivery on one activity's lifecycle. The constructor registers nothing; start() registers the
 * proxy with LocalBroadcastManager or the activity using the stored filter, then registers the
 * maid for lifecycle callbacks. ReceiverProxy.onReceive tags and reports each broadcast, then
 * delivers it at once or, while the activity is stopped, stores it in mToDeliverys keyed by
 * action. onActivityResumed delivers and clears the stored broadcasts. onActivityDestroyed
 * unregisters the proxy, drops what is stored and detaches from the lifecycle source.
 */
package com.alibaba.doraemon.impl.eventbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.lifecycle.ActivityLifecycleCallbacksCompat;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import java.util.HashMap;
import java.util.Iterator;

public class ReceiverMaid extends ActivityLifecycleCallbacksCompat {
    /**
     * Key for broadcasts whose intent has no action, so all action-less broadcasts share one slot.
     */
    private static final String DEFAULT_ACTION = "default";
    private Activity mActivity;
    private BroadcastReceiver mDelegate;
    private IntentFilter mFilter;
    LifecycleMonitor mLifecycleMonitor;
    private BroadcastReceiver mProxy;
    private boolean mIsStoped = false;
    /**
     * Pending broadcasts keyed by action; as a HashMap, replay order is not arrival order.
     */
    private HashMap<String, Broadcast> mToDeliverys = new HashMap<>();
    /**
     * Selects LocalBroadcastManager or Context registration in both start() and
     * onActivityDestroyed, so unregistering goes through the same manager that registered.
     */
    private boolean mIsLocalReceiver = false;

    public ReceiverMaid(Activity activity, BroadcastReceiver delegate, IntentFilter filter, boolean localReceiver) {
        // For a finishing activity mActivity stays null, which makes start() return without
        // registering anything.
        if (activity.isFinishing()) {
            return;
        }
        this.mActivity = activity;
        this.mDelegate = delegate;
        this.mIsLocalReceiver = localReceiver;
        this.mProxy = new ReceiverProxy();
        this.mFilter = filter;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this) {
            // Callbacks arrive for every activity; only the owning one replays its stored
            // broadcasts.
            if (this.mActivity == activity) {
                this.mIsStoped = false;
                if (this.mToDeliverys != null && this.mToDeliverys.size() > 0) {
                    Iterator<Broadcast> iter = this.mToDeliverys.values().iterator();
                    while (iter.hasNext()) {
                        Broadcast broadcast = iter.next();
                        // If the delegate throws, the loop stops with the current and remaining
                        // broadcasts still stored, since removal follows delivery.
                        if (broadcast != null) {
                            EventButlerImpl.notifyThreadMonitor(broadcast.mIntent, 2);
                            this.mDelegate.onReceive(broadcast.mContext, broadcast.mIntent);
                            EventButlerImpl.notifyThreadMonitor(broadcast.mIntent, 3);
                        }
                        iter.remove();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (this.mActivity == activity) {
            this.mIsStoped = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this) {
            if (this.mActivity == activity) {
                // A receiver has to be unregistered through the manager it was registered with, so
                // this mirrors the branch in start().
                if (this.mIsLocalReceiver) {
                    LocalBroadcastManager.getInstance(this.mActivity).unregisterReceiver(this.mProxy);
                } else {
                    this.mActivity.unregisterReceiver(this.mProxy);
                }
                // Clearing the delegate makes ReceiverProxy.onReceive ignore any broadcast still
                // arriving.
                this.mDelegate = null;
                this.mActivity = null;
                if (this.mToDeliverys != null) {
                    if (this.mToDeliverys.size() > 0) {
                        Iterator<Broadcast> iter = this.mToDeliverys.values().iterator();
                        while (iter.hasNext()) {
                            Broadcast broadcast = iter.next();
                            if (broadcast != null) {
                                // Stored broadcasts are discarded, not delivered; each is reported
                                // with code 4.
                                EventButlerImpl.notifyThreadMonitor(broadcast.mIntent, 4);
                            }
                            iter.remove();
                        }
                    }
                    this.mToDeliverys.clear();
                }
                this.mFilter = null;
                // mLifecycleMonitor is set only in start(), so this branch matches whichever
                // registration start() made.
                if (this.mLifecycleMonitor != null) {
                    this.mLifecycleMonitor.unregisterActivityLifecycleCallbacks(this);
                } else {
                    DoraemonLog.outLogError("ReceiverMaid", "ReceiverMaid onActivityDestroyed lifecycleMonitor is null !");
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this.mCallback);
                }
            }
        }
    }

    public void start() {
        // Returns quietly when the constructor skipped setup for a finishing activity.
        if (this.mActivity == null) {
            return;
        }
        if (this.mIsLocalReceiver) {
            // The proxy, not the delegate, is registered, so every broadcast passes through the
            // stop/resume gate.
            LocalBroadcastManager.getInstance(this.mActivity).registerReceiver(this.mProxy, this.mFilter);
        } else {
            this.mActivity.registerReceiver(this.mProxy, this.mFilter);
        }
        // Prefers the shared LifecycleMonitor artifact and falls back to registering mCallback
        // with the Application when it is absent.
        this.mLifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
        if (this.mLifecycleMonitor != null) {
            this.mLifecycleMonitor.registerActivityLifecycleCallbacks(this);
        } else {
            DoraemonLog.outLogError("ReceiverMaid", "ReceiverMaid onActivityDestroyed lifecycleMonitor is null !");
            this.mActivity.getApplication().registerActivityLifecycleCallbacks(this.mCallback);
        }
    }

    public class ReceiverProxy extends BroadcastReceiver {
        public ReceiverProxy() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (ReceiverMaid.this.mDelegate == null) {
                return;
            }
            // The delegate's class name is written under com.alibaba.doraemon.RECEIVER before the
            // code 1 report, even when the broadcast is then stored.
            intent.putExtra("com.alibaba.doraemon.RECEIVER", ReceiverMaid.this.mDelegate.getClass().getName());
            EventButlerImpl.notifyThreadMonitor(intent, 1);
            synchronized (ReceiverMaid.this) {
                // While the activity is stopped, keep only the latest broadcast per action for delivery on resume
                if (ReceiverMaid.this.mIsStoped) {
                    if (intent.getAction() != null) {
                        // Example: two broadcasts with action A and one with no action arrive
                        // while stopped; the map ends with two entries, A holding the later intent
                        // and default holding the action-less one.
                        ReceiverMaid.this.mToDeliverys.put(intent.getAction(), new Broadcast(context, intent));
                    } else {
                        ReceiverMaid.this.mToDeliverys.put("default", new Broadcast(context, intent));
                    }
                } else {
                    // Codes 2 and 3 bracket the delegate call, the same way replay does in
                    // onActivityResumed.
                    EventButlerImpl.notifyThreadMonitor(intent, 2);
                    ReceiverMaid.this.mDelegate.onReceive(context, intent);
                    EventButlerImpl.notifyThreadMonitor(intent, 3);
                }
            }
        }
    }

    /**
     * Keeps the context and intent of a stored broadcast so onActivityResumed can call the
     * delegate with the same arguments.
     */
    public class Broadcast {
        public Context mContext;
        public Intent mIntent;

        public Broadcast(Context context, Intent intent) {
            this.mContext = context;
            this.mIntent = intent;
        }
    }
}
