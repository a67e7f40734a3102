/*
 * Defines the shared base for a long-lived network connection. It owns the listener list, the
 * executor that notifications are posted to and the connected flag, and it supplies no-op or
 * constant defaults for state queries and events. Transport callbacks come in through
 * ListenerForwarder, which updates connected where needed and posts a StateEvent to the
 * dispatcher, so listener code runs as an executor task rather than on the caller's thread.
 * StateEvent sends each event to the registered listeners and, for unfiltered events, passes it on
 * over IPC through onMajorStatusReached. Construction also sets up Link-turbo, and
 * ConnectionFactory picks which concrete transport to build.
 */
package com.selrovel.protocol.android.lwp;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.dingtalk.platformagent.AgentUtils;
import com.alibaba.dingtalk.platformagent.honor.LinkTurboConstant;
import com.alibaba.dingtalk.platformagent.honor.LinkTurboKitProxy;

import app.headers.RequestHeaderSource;
import app.heartbeat.KeepAliveAdapter;
import app.lwp.support.LwpFeatureConfig;
import app.logging.LwpLog;
import app.net.Message2;
import app.net2.FeatureGate;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import connection.ConnectionListener;
import connection.ConnectionListener.Action;
import connection.ConnectionListener.ConnectionDetail;
import connection.ConnectionListener.ConnectionListenerAdapter;
import connection.ResolverConfig;
import net.jallevan.IpcManager;
import netmonitor.NetworkState;
import util.IndexShuffler;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseConnection implements RequestHeaderSource {
    /**
     * Executor that every StateEvent is posted to, so listeners are notified in the order this
     * executor runs its tasks rather than inline in the transport callback.
     */
    public final TaskExecutor dispatcher;
    public volatile boolean ready = false;

    @Override
    public void applyTo(Message2 in) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    public boolean isAuthenticated() {
        return false;
    }

    public boolean isIdle() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public List getHandlers() {
        return handlers;
    }

    public boolean isClosed() {
        return false;
    }

    /**
     * Written by ListenerForwarder before the matching notification is posted, so other threads
     * can see the new value before any listener has run; volatile makes the write visible across
     * threads.
     */
    public volatile boolean connected = false;

    public void onPacketSent(Message2 packet, LwpConnection2.ConnectionListener l) {

    }

    public void onEvent(NetworkState event) {

    }

    public void onNetworkChanged(boolean networkAttached) {

    }

    public boolean isRecovering() {
        return false;
    }

    public void onReset() {

    }

    public void refresh() {
    }

    public AbstractLwpClient.ConnectionState2 getState() {
        return null;
    }

    /**
     * Copy-on-write, so StateEvent iterates a snapshot while listeners are added or removed on
     * other threads; a change made during a dispatch takes effect only from the next event.
     */
    public final CopyOnWriteArrayList<ConnectionListener> listeners;
    public final CopyOnWriteArrayList handlers;

    public BaseConnection(TaskExecutor executor, ResolverConfig config, RouteScheduler outbox, Context context, PendingIntent health, PendingIntent mon) {
        listeners = new CopyOnWriteArrayList<>();
        handlers = new CopyOnWriteArrayList<>();
        new AtomicInteger(0);
        dispatcher = executor;
        // Runs on every construction, and initLinkTurbo does its own feature checks, so building a
        // connection on a device without support only logs an error.
        initLinkTurbo();
    }

    /**
     * Registers with the Link-turbo kit in gated steps. It returns with an error log when the
     * feature flag or the device magic check fails. It registers only if the kit's init returns
     * true, and then sends the fixed requirement below unless the register-optimisation flag is
     * on.
     */
    public static void initLinkTurbo(){
        if (!LwpFeatureConfig.isHonorLinkTurboSupported() || !AgentUtils.isHonorMagicValid()) {
            LwpLog.logError("[Net] Invalid magic version for Link-turbo ");
            return ;
        }
        if (LinkTurboKitProxy.getInstance().init(new LinkTurboKitProxy.LinkTurboListener() {})) {
            LinkTurboKitProxy.getInstance().registerAppToLinkTurboKit();
            if(!LwpFeatureConfig.isHonorLinkTurboRegisterOptEnabled()){
                // These are constant values, the same on every call and not taken from current
                // network conditions.
                LinkTurboConstant.AppNetInfo appNetInfo = new LinkTurboConstant.AppNetInfo();
                appNetInfo.bwUl = 2000;
                appNetInfo.bwDl = 3000;
                appNetInfo.lateReq = 300;
                appNetInfo.tplReq = 20;
                LinkTurboKitProxy.getInstance().setNetworkStateRequirement(appNetInfo);
            }
        }
    }

    /**
     * Turns transport callbacks into StateEvent posts carrying an event code. Every event except
     * onAuthorized is posted with the filter set, so it reaches only KeepAliveAdapter listeners
     * and is never passed on over IPC.
     */
    public final class ListenerForwarder extends ConnectionListenerAdapter {
        @Override
        public final void onError(Exception ex) {
            dispatcher.submit(new StateEvent(4, null, ex, true));
        }

        @Override
        public final void onAvailable() {
            dispatcher.submit(new StateEvent(5, null, null, true));
        }

        @Override
        public final void onAuthorized(ConnectionDetail detail) {
            dispatcher.submit(new StateEvent(6, detail, null, false));
        }

        @Override
        public final void onDisconnectError(Exception ex) {
            connected = false;
            dispatcher.submit(new StateEvent(2, null, ex, true));
        }

        @Override
        public final void onConnected() {
            // Set before posting, so a listener that reads connected inside onConnected already
            // sees true; onDisconnectError clears it the same way.
            connected = true;
            dispatcher.submit(new StateEvent(1, null, null, true));
        }

        @Override
        public final void onConnecting() {
            dispatcher.submit(new StateEvent(7, null, null, true));
        }

        @Override
        public final void onDisconnected() {
            connected = false;
            dispatcher.submit(new StateEvent(3, null, null, true));
        }

        @Override
        public final void onRetry() {
            dispatcher.submit(new StateEvent(8, null, null, true));
        }

        @Override
        public final void onIdle() {
            dispatcher.submit(new StateEvent(9, null, null, true));
        }
    }

    /**
     * One queued notification: the event code, an optional error or detail, and whether delivery
     * is limited to KeepAliveAdapter listeners (majorTask true) or goes to every listener and then
     * over IPC (majorTask false).
     */
    public final class StateEvent extends TaskExecutor.Task {
        public final Exception err;
        public final ConnectionDetail detail;
        public final int type;
        public final boolean majorTask;

        @Override
        public final void run() {
            Iterator<ConnectionListener> iterator = listeners.iterator();

            while (true) {
                while (iterator.hasNext()) {
                    ConnectionListener listener = iterator.next();
                    // flagged events only reach KeepAliveAdapter listeners
                    if (!majorTask || listener instanceof KeepAliveAdapter) {
                        try {
                            // The posted code goes through IndexShuffler.toIndex first, so the
                            // case labels are mapped indexes, not the raw codes from
                            // ListenerForwarder; an index that matches no case notifies nothing.
                            switch (IndexShuffler.ordinal(type)) {
                                case 0:
                                    listener.onConnected();
                                    break;
                                case 1:
                                    listener.onDisconnectError(err);
                                    break;
                                case 2:
                                    listener.onDisconnected();
                                    break;
                                case 3:
                                    listener.onError(err);
                                    break;
                                case 4:
                                    listener.onAvailable();
                                    break;
                                case 5:
                                    listener.onAuthorized(detail);
                                    break;
                                case 6:
                                    listener.onConnecting();
                                    break;
                                case 7:
                                    listener.onRetry();
                                    break;
                                case 8:
                                    // onIdle exists only on ConnectionListenerAdapter, so plain
                                    // ConnectionListener implementations never receive this event.
                                    if (listener instanceof ConnectionListenerAdapter) {
                                        ((ConnectionListenerAdapter) listener).onIdle();
                                    }
                                    break;
                            }
                        } catch (Throwable ex) {
                            // An exception from one listener is logged and the loop goes on, so it
                            // does not stop delivery to the remaining listeners.
                            LwpLog.logErrorWithThrowable("[Tran] network listener notify err", ex);
                        }
                    }
                }

                // Runs after every listener has been called, so the IPC side learns of the event
                // only once local delivery has finished.
                if (!majorTask) {
                    BaseConnection.this.onMajorStatusReached(this.type, err, this.detail);
                }

                // The outer loop always exits here after a single pass over the listeners.
                return;
            }
        }

        public StateEvent(int eventType, ConnectionDetail connDetail, Exception error, boolean filter) {
            super("notify");
            this.err = error;
            this.detail = connDetail;
            this.type = eventType;
            this.majorTask = filter;
        }
    }

    // forwards the status change to the IPC channel when it is enabled
    private void onMajorStatusReached(int status, Exception e, ConnectionDetail connectionDetail) {
        // Does nothing unless the IPC manager is enabled. The status goes through the same
        // IndexShuffler.toIndex mapping as in StateEvent; an index outside 0 to 8 leaves head
        // null, and it is still sent.
        if (IpcManager.getInstance().enabled) {
            Action head = null;
            switch (IndexShuffler.ordinal(status)) {
                case 0:
                    head = Action.ACTION_CONNECTED;
                    break;
                case 1:
                    head = Action.ACTION_DISCONNECTED;
                    break;
                case 2:
                    head = Action.ACTION_UNAVAILABLE;
                    break;
                case 3:
                    head = Action.ACTION_CONNECT_FAIL;
                    break;
                case 4:
                    head = Action.ACTION_NET_CONNECTED;
                    break;
                case 5:
                    head = Action.ACTION_REQUEST;
                    break;
                case 6:
                    head = Action.ACTION_START;
                    break;
                case 7:
                    head = Action.ACTION_TOKEN_REQUIRED;
                    break;
                case 8:
                    head = Action.ACTION_AVAILABLE;
                    break;
            }
            Bundle bundle = null;
            // An exception takes precedence over the detail; if both are null, bundle stays null
            // and only the action is sent.
            if (e != null) {
                bundle = new Bundle();
                bundle.putString("type-ipc-msg", "type-e");
                bundle.putString("exp", e.getMessage());
            } else if (connectionDetail != null) {
                bundle = new Bundle();
                bundle.putString("type-ipc-msg", "type-t");
                bundle.putString("url", connectionDetail.address);
                bundle.putLong("req_len", connectionDetail.startTime);
                bundle.putLong("res_len", connectionDetail.durationMillis);
                bundle.putString("biz", connectionDetail.token);
            }
            IpcManager.getInstance().onNetChanged(head, bundle);
        }
    }

    public void close() {

    }

    public static final class ConnectionFactory {
        /**
         * Decides on each call: QuicConnection when FeatureGate.isReady() is true, otherwise
         * LwpTransportManager, and both get the same arguments.
         */
        public static BaseConnection create(TaskExecutor executor, ResolverConfig config, RouteScheduler outbox, Context launcher, PendingIntent session, PendingIntent observer) {
            return FeatureGate.isReady() ? new com.selrovel.protocol.android.lwp.QuicConnection(executor, config, outbox, launcher, session, observer) : new LwpTransportManager(executor, config, outbox, launcher, session, observer);
        }
    }
}
