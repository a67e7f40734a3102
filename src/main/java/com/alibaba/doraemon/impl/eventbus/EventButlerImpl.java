/*
 * Where the event maids (HandlerMaid, ReceiverMaid) report each message or broadcast they pass
 * on: state 1 queued, 2 delivery starts, 3 delivered, 4 dropped with its activity. Reports are
 * written to the debug log.
 */
package com.alibaba.doraemon.impl.eventbus;

import com.alibaba.doraemon.DoraemonLog;

public final class EventButlerImpl {
    private static final String TAG = "EventButler";

    private EventButlerImpl() {
    }

    public static void notifyThreadMonitor(Object event, int state) {
        DoraemonLog.d(TAG, "state " + state + ": " + event);
    }
}
