/*
 * Keeps one process-wide IPC state object that records network changes and pending requests and
 * logs outgoing notifications. onNetChanged stores the latest state and Bundle, then always logs a
 * network notice. registerRequest indexes a request and flags it for retry. onResponse and
 * notifyServiceTimeUpdate only log named notifications, the latter only outside the main process.
 */
package net.jallevan;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.attributes.AttributeKeys;
import app.deviceinfo.DeviceInfo;
import app.lifecycle.Lifecycle;
import app.logging.LwpLog;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import connection.ConnectionListener;

import java.util.concurrent.ConcurrentHashMap;

public final class IpcManager implements Lifecycle, ClientDeathAware {

    /**
     * Created by getInstance and read without locking once set.
     */
    public static volatile IpcManager instance;
    private static final String NET_CHANGED = "onNetChanged";
    private static final String RESET_TIME = "onServiceTimeUpdate";
    private static final String ON_DEAD = "onCallbackDied";
    /**
     * Null until the first registerRequest creates it under the instance lock; requests sharing an
     * h() key replace each other.
     */
    public ConcurrentHashMap pendingRequests;
    public boolean enabled = false;
    public LogTag logger;
    public volatile boolean alive = true;
    /**
     * Starts as ACTION_NONE and changes only in onNetChanged for ordinals 1 to 7, together with
     * extras.
     */
    public ConnectionListener.Action netState;
    public Bundle extras;

    public IpcManager() {
        this.netState = ConnectionListener.Action.ACTION_NONE;
        // True only outside the main process; it gates notifyServiceTimeUpdate.
        this.enabled = !DeviceInfo.isMainProcess();
    }

    public static IpcManager getInstance() {
        if (IpcManager.instance == null) {
            synchronized (IpcManager.class) {
                // Checked again under the lock so that threads which both saw null create only one
                // instance.
                if (IpcManager.instance == null) {
                    IpcManager.instance = new IpcManager();
                }
            }
        }
        return IpcManager.instance;
    }

    @Override
    public final LogTag getLogger() {
        if (this.logger == null) {
            this.logger = new LogTag("[IPC-S]");
        }
        return this.logger;
    }

    public final void onNetChanged(ConnectionListener.Action state, Bundle extra) {
        if (state != null) {
            // Only ordinals 1 to 7 update the stored state; ordinal 0, higher ordinals and null
            // leave it as is.
            switch (state.ordinal()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Bundles are compared by reference, so an equal but distinct Bundle counts as
                    // a change.
                    if (this.extras != extra || this.netState != state) {
                        this.netState = state;
                        this.extras = extra;
                    }
                    break;
                default:
                    break;
            }
        }
        try {
            // no remote callback is invoked here; this keeps the RemoteException handler valid
            if (false) {
                throw (RemoteException) null;
            }
            // Runs on every call, including for states that were not stored.
            notifyNetState(this, state);
        } catch (RemoteException e) {
            LwpLog.logErrorWithThrowable("onNetChanged callback exp", e);
        }
    }

    public static void notifyNetState(IpcManager ipcManager, ConnectionListener.Action state) {
        if (state != null) {
            LwpLog.logInfoFormatted("Net notify: %d", state.ordinal());
            // The constant is never empty, so this log always follows the ordinal log.
            if (!TextUtils.isEmpty(NET_CHANGED)) {
                LwpLog.logInfoFormatted("Send notify: %s", NET_CHANGED);
            }
        }
    }

    public final void notifyServiceTimeUpdate() {
        if (!this.enabled) {
            return;
        }
        if (!TextUtils.isEmpty(RESET_TIME)) {
            LwpLog.logInfoFormatted("Send notify: %s", RESET_TIME);
        }
    }

    public final void registerRequest(Request request) {
        if (request == null) {
            return;
        }
        synchronized (this) {
            if (this.pendingRequests == null) {
                this.pendingRequests = new ConcurrentHashMap();
            }
            this.pendingRequests.put(request.getMidString(), request);
        }
        // Set after the request is already visible in the map, outside the lock.
        request.slotFor(AttributeKeys.retry).set(Boolean.TRUE);
    }

    public final void onResponse(Response response) {
        if (response == null) {
            return;
        }
        try {
            // no remote callback is invoked here; this keeps the RemoteException handler valid
            if (false) {
                throw (RemoteException) null;
            }
            // The response content is not read; any non-null response leads to this notice.
            notifyClientDied();
        } catch (RemoteException re) {
            LwpLog.logErrorWithThrowable("onReceive callback exp", re);
        }
    }

    public static void notifyClientDied() {
        if (TextUtils.isEmpty(ON_DEAD)) {
            return;
        }
        LwpLog.logInfoFormatted("Send notify: %s", ON_DEAD);
    }
}
