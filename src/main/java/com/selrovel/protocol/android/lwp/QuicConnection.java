/*
 * Uses a LongLinkManager as this connection's transport and turns its state callbacks into
 * StateEvents posted to the inherited dispatcher. The constructor registers the resolver, builds
 * the transport through start with a copy of the router, and installs the listener that suits
 * keep-alive mode. It also registers a Foreground callback that passes app foreground and
 * background changes to the transport. ready records whether the transport has connected and backs
 * isEnabled.
 */
package com.selrovel.protocol.android.lwp;

import android.app.PendingIntent;
import android.content.Context;

import app.lwp.support.LwpFeatureConfig;
import app.lwp.support.RequestInterceptor;
import app.net.Message2;
import app.net.RouteTables;
import app.net2.GaeaManager;
import app.net2.TokenService;
import app.quic.MasterQuicConnection;
import app.quic.QuicNativeHolder;
import app.router.RouteScheduler;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import app.sync.AuthService;
import com.selrovel.protocol.android.Foreground;
import connection.ConnectionListener;
import connection.ResolverConfig;

public final class QuicConnection extends BaseConnection implements LongLinkConnection {
    /**
     * When the QUIC long-link option is on, a MasterQuicConnection with its own connection and
     * read workers is built only if the native QUIC library is loaded and a router is given; it
     * then gets a ListenerForwarder as its connection listener.
     */
    public final void start(TaskExecutor scheduler, ResolverConfig resolver, RouteScheduler router, Context context, PendingIntent heart, PendingIntent retry) {
        this.connection = new lwp.LwpConnection(scheduler, context, resolver, heart, retry);
        if (LwpFeatureConfig.isQuicLongLinkOptEnabled()) {
            HandlerExecutor connWorker = new HandlerExecutor("quic-conn-worker");
            HandlerExecutor readWorker = new HandlerExecutor("quic-read-worker");
            AbstractLwpClient client;
            if (QuicNativeHolder.isLoaded() && router != null) {
                client = new MasterQuicConnection(resolver, router, connWorker, context, heart, readWorker, retry);
            } else {
                client = null;
            }
            if (client != null) {
                client.connListener = new BaseConnection.ListenerForwarder();
            }
        }
    }

    @Override
    public final void applyTo(Message2 message) {
        this.connection.send(message);
    }

    public QuicConnection(TaskExecutor scheduler, ResolverConfig resolver, RouteScheduler router, Context context, PendingIntent heart, PendingIntent retry) {
        super(scheduler, resolver, router, context, heart, retry);
        RouteTables.init(resolver);
        // router must be non-null here because createCopy is called on it; start gets the copy,
        // not the caller's instance.
        start(scheduler, resolver, router.createCopy(), context, heart, retry);
        if (this.connection != null) {
            // Keep-alive transports get QuicStateListener, which reports every state change;
            // others get PacketListener, which reports only authorization.
            this.connection.setListeners(this.connection.isKeepAlive() ?
                    new QuicStateListener() : new PacketListener(), new ConnectionSink());
        }
        Foreground.Callback foregroundListener = new Foreground.Callback() {
            @Override
            public final void onForeground() {
                if (connection != null) {
                    connection.setAppStatus(true);
                }
            }

            @Override
            public final void onBackground() {
                if (connection != null) {
                    connection.setAppStatus(false);
                }
            }
        };
        // Each instance adds its own anonymous callback, so the duplicate check in addCallback
        // never merges the callbacks of two connections.
        Foreground.getInstance().addCallback(foregroundListener);
    }

    public lwp.LwpConnection connection;
    public final class ConnectionSink implements RequestInterceptor {
    }

    @Override
    public final boolean isEnabled() {
        // QuicStateListener sets ready true on connect and false on a disconnect error.
        return ready;
    }

    @Override
    public final boolean isIdle() {
        return this.connection.isIdle();
    }

    @Override
    public final void onReset() {
        this.connection.disconnect();
    }

    public class PacketListener extends ConnectionListener.ConnectionListenerAdapter {
        @Override
        public final void onAuthorized(ConnectionListener.ConnectionDetail connectionDetail) {
            dispatcher.submit(new StateEvent(6, connectionDetail, null, false));
        }
    }

    public final class QuicStateListener extends PacketListener {
        @Override
        public final void onConnected() {
            // Set before the event is posted, so whatever handles it already sees isEnabled as
            // true.
            ready = true;

            if (connection != null) {
                TokenService tokenService = GaeaManager.getInstance().tokenDelegate;
                if (tokenService != null && tokenService.source != null) {
                    // Any exception here is caught and ignored, so the connected event below is
                    // still posted.
                    try {
                        AuthService.Holder.instance.ensureInit();
                        throw null;
                    } catch (Exception ignore) {
                    }
                }
            }

            dispatcher.submit(new StateEvent(1, null, null, false));
        }

        @Override
        public final void onDisconnected() {
            dispatcher.submit(new StateEvent(3, null, null, false));
        }

        @Override
        public final void onError(Exception exception) {
            dispatcher.submit(new StateEvent(4, null, exception, false));
        }

        @Override
        public final void onDisconnectError(Exception exception) {
            // Cleared before posting, so handlers of the disconnect-error event see the connection
            // as not enabled.
            ready = false;

            dispatcher.submit(new StateEvent(2, null, exception, false));
        }

        @Override
        public final void onAvailable() {
            dispatcher.submit(new StateEvent(5, null, null, false));
        }

        @Override
        public final void onIdle() {
            dispatcher.submit(new StateEvent(9, null, null, false));
        }

        @Override
        public final void onRetry() {
            dispatcher.submit(new StateEvent(8, null, null, false));
        }

        @Override
        public final void onConnecting() {
            dispatcher.submit(new StateEvent(7, null, null, false));
        }
    }
}
