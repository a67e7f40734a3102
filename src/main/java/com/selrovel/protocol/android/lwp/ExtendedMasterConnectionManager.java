/*
 * Opens master connections through a ConnectionBuilder instead of building LwpConnection2 directly,
 * while reusing the superclass queueing and cleanup. connectWith runs at most one connector at a
 * time and passes it either this manager, for a normal reconnect, or a new BackupListener, when
 * the master looks sick or the network changes. The master field is filled only from callbacks:
 * onStart and onAuthed set it, and onClosed and onError adopt the reporting connection when none
 * is recorded. This lets the superclass treat that connection as the current master. Network
 * changes mark all routes failed and then either start a reconnect or close everything.
 */
package com.selrovel.protocol.android.lwp;

import android.app.PendingIntent;
import android.content.Context;

import app.sync.AuthService;
import connection.ResolverConfig;
import app.headers.HeaderBuilder;
import app.lifecycle.Lifecycle;
import app.logging.LwpLog;
import app.net.Message2;
import netmonitor.NetworkState;
import app.report.TraceHelper;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import com.selrovel.protocol.android.lws.LwsConnection;

import java.io.IOException;
import java.net.URI;

public class ExtendedMasterConnectionManager extends MasterConnectionManager {

    /**
     * The connector started most recently by connectWith; it is replaced once it is no longer
     * connecting.
     */
    public ConnectionBuilder connector;

    /**
     * Used for the connector, its header builder, the lockCounter config and the log tag.
     */
    public int getPort() {
        return 40961;
    }

    @Override
    public Lifecycle.LogTag getLogger() {
        if (logTag == null) {
            logTag = new Lifecycle.LogTag("[" + getPort() + "-masterExt] ");
        }
        return logTag;
    }

    public ExtendedMasterConnectionManager(ResolverConfig connectConfig, RouteScheduler routeManager, TaskExecutor mainExecutor,
                                           Context context, PendingIntent pushIntent, TaskExecutor callbackExecutor,
                                           PendingIntent pushRetryIntent) {
        super(connectConfig, routeManager, mainExecutor, context, pushIntent, callbackExecutor, pushRetryIntent);

        // lockCounter is built per port here, and connectWith reads isEnabled from it for each new
        // connector.
        lockCounter = new ConnectionBuilder.ConnectorConfig(getPort());
    }

    @Override
    public final synchronized void onClosed(Connection conn, Throwable throwable) {
        // With no master recorded, the closing connection is adopted so the superclass runs its
        // current-master cleanup for it.
        if (this.connection == null) {
            this.connection = ((LwpConnection2) conn);
        }
        super.onClosed(conn, throwable);
    }

    @Override
    public final synchronized void onError(Connection conn, Throwable throwable) {
        // Same adoption as in onClosed, so the failure is counted as a failure of the current
        // master.
        if (this.connection == null) {
            this.connection = ((LwpConnection2) conn);
        }
        super.onError(conn, throwable);
    }

    @Override
    public final synchronized void onAuthed(LwpConnection2 conn) {
        // Any connection that authenticates with this manager as listener becomes master,
        // replacing whatever was recorded.
        this.connection = conn;
        super.onAuthed(conn);
    }

    @Override
    public final synchronized void onStart(Connection conn) {
        // A connection that starts with this manager as listener is recorded as master before the
        // superclass handles it.
        this.connection = ((LwpConnection2) conn);
        super.onStart(conn);
    }

    @Override
    public final synchronized void onError(IOException e) {
        // After the superclass closes the master, a connector still in flight is cancelled so it
        // cannot produce a new master.
        super.onError(e);
        if (null != connector) {
            if (connector.building) {
                connector.cleanupLocked();
            }
        }

        LwpLog.logInfo(getLogger(), "[master] close over");
    }

    @Override
    public final void onPing(LwpConnection2 connection) {
        LwpLog.logWarnFormatted(getLogger(), "[master] conn sick %s", connection.transport.toString());
        // The backup attempt goes through connectWith, so it is skipped while a connector is still
        // connecting; backupConnection is never used here.
        connectWith(new BackupListener());
    }

    public final synchronized void onNetworkChanged(NetworkState networkState) {
        // Repeated notifications of an equal network state are ignored.
        if (netStatus != null && netStatus.equals(networkState)) {
            return;
        }
        LwpLog.logInfoFormatted(getLogger(), "[master] network changed %s -> %s", netStatus, networkState);
        routeManager.engine.onNetworkChanged();
        netStatus = networkState;
        // Every real change passes through setPaused(true) before reconnection is decided.
        setPaused(true);
        if (networkState.connected) {
            // A backup is started only when a master exists and its state is not 3.
            // scheduleReconnect does nothing while a master is recorded, so it connects only when
            // there is none.
            if (connection != null && connection.state != 3) {
                connectWith(new BackupListener());
            }
            scheduleReconnect();
        } else {
            // Losing connectivity closes the master with networkChangeCloseError, releases the
            // cellular request and cancels any connector.
            onError(LwsConnection.NETWORK_CHANGE_CLOSE);
        }
    }

    @Override
    public final synchronized void scheduleReconnect() {
        if (connection != null) {
            LwpLog.logInfoFormatted(getLogger(), "[master] master connection connected %s", connection.transport.toString());
            return;
        }
        connectWith(this);
    }

    public final synchronized void connectWith(LwpConnection2.ConnectionListener listener) {
        // A connector still connecting blocks a new attempt, whatever listener the caller passes;
        // a finished one is discarded.
        if (connector != null) {
            if (connector.building) {
                LwpLog.logInfo(getLogger(), "[master] master conn is connecting");
                return;
            } else {
                connector = null;
            }
        }

        // Whether the new connector may use the lock counter is fixed at creation from
        // lockCounter's current setting.
        boolean counterAvailable = lockCounter != null
                && lockCounter.shouldRetreat();
        int connectPort = getPort();
        connector = new ConnectionBuilder(context, connectPort);
        connector.resolverConfig = authProvider;
        connector.routeScheduler = routeManager;
        connector.taskExecutor = mainExecutor;
        connector.backupExecutor = callbackExecutor;
        connector.heartbeatIntent = pushIntent;
        connector.reconnectIntent = pushRetryIntent;
        // The header builder here also gets the port, unlike the superclass, which passes only
        // authProvider.
        connector.headerProvider = new HeaderBuilder(authProvider, connectPort);
        connector.callback = listener;
        connector.serialBuild = counterAvailable;
        connector.connect();
    }

    // specially designed for backupConnection
    public final class BackupListener extends LwpConnection2.ConnectionListener {

        @Override
        public final void onStart(Connection conn) {
            // A null connection is logged and otherwise ignored, here and in the other callbacks
            // of this listener.
            LwpLog.logInfoFormatted(getLogger(), "[backup] connect connected %s", conn != null ? conn.toString() : "");
            if (conn != null) {
                promoteToMaster(conn);
                ExtendedMasterConnectionManager.super.onStart(conn);
            }
        }

        @Override
        public final void onConnecting(LwpConnection2 conn) {
        }

        @Override
        public final void onAuthed(LwpConnection2 connection) {
            LwpLog.logInfoFormatted(getLogger(), "[backup] account connected %s", connection != null ? connection.transport.toString() : "");
            if (connection != null) {
                // Promotion comes before auth handling, so the connection is master when
                // handleAuthed runs.
                promoteToMaster(connection);
                handleAuthed(connection);
            }
        }

        @Override
        public final void onClosed(LwpConnection2 connection) {
            LwpLog.logWarnFormatted(getLogger(), "[backup] account inval %s", connection != null ? connection.transport.toString() : "");
            TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token invalid", "auth");
            AuthService.ensureInit();
            throw null;
        }

        @Override
        public final void onConnected(LwpConnection2 connection) {
            LwpLog.logInfoFormatted(getLogger(), "[backup] account token required %s", connection != null ? connection.transport.toString() : "");
            TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token require", "auth");
            AuthService.ensureInit();
            throw null;
        }

        @Override
        public final void onPing(LwpConnection2 conn) {
        }

        @Override
        public final void onPingFailed(Connection conn) {
            // A failed ping on the backup discards all cached routes and marks the network as
            // failed.
            routeManager.engine.clear();
            routeManager.engine.requestLookup(true);
        }

        @Override
        public final void onMessage(LwpConnection2 conn, Message2 msg) {
            ExtendedMasterConnectionManager.this.onMessage(conn, msg);
        }

        @Override
        public final void onOpen(Connection connection) {
        }

        @Override
        public final void onStop(Connection conn) {
            if (connListener != null) {
                connListener.onConnecting();
            }
        }

        @Override
        public final void onError(Connection conn, Throwable throwable) {
            LwpLog.logErrorWithThrowable(getLogger(),
                    "[backup] connect fail " + (null != conn ? conn.toString() : ""), throwable);
            synchronized (ExtendedMasterConnectionManager.this) {
                // No backup field is cleared here; the next attempt depends only on the connector
                // check in connectWith.
                handleDisconnect(conn, throwable, true);
            }
        }

        @Override
        public final void onClosed(Connection conn, Throwable throwable) {
            LwpLog.logError(getLogger(), "[master] backup disconnect & retrieve " + (null != conn ? conn.toString() : ""));
            synchronized (ExtendedMasterConnectionManager.this) {
                retryNoResponse(((LwpConnection2) conn));
                // Every backup close goes to handleConnectError, not only connect timeouts as in
                // the superclass listener.
                handleConnectError(conn, throwable);
            }
        }

        @Override
        public final void onDisconnected(Connection connection) {
            URI uri = ((LwpConnection2) connection).transport.getUri();
            if (uri != null) {
                // The URI this connection used is marked failed in the routes.
                routeManager.engine.markUriFailed(uri, false, false);
            }
        }

        /**
         * Same swap as in the superclass listener, without a backupConnection to clear; the old
         * master is closed only after connection already points to the new one.
         */
        public final void promoteToMaster(Connection conn) {
            synchronized (ExtendedMasterConnectionManager.this) {
                LwpConnection2 cb = (LwpConnection2) conn;
                cb.addListener(ExtendedMasterConnectionManager.this);
                cb.removeListener(this);
                if (ExtendedMasterConnectionManager.this.connection != null) {
                    LwpConnection2 ca = ExtendedMasterConnectionManager.this.connection;
                    ExtendedMasterConnectionManager.this.connection = cb;
                    LwpLog.logInfoFormatted(getLogger(), "[backup] close old master %s", ca.transport.toString());
                    LwpLog.logInfoFormatted(getLogger(), "[backup] new master %s", ExtendedMasterConnectionManager.this.connection.transport.toString());
                    ca.transport.close(Connection.dieError);
                } else {
                    ExtendedMasterConnectionManager.this.connection = cb;
                    LwpLog.logInfoFormatted(getLogger(), "[backup] new master %s", ExtendedMasterConnectionManager.this.connection.transport.toString());
                }
            }
        }
    }

}
