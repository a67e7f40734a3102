/*
 * Runs the secondary client with a ConnectionBuilder that performs each connect attempt, instead of
 * building the LwpConnection2 directly. The connection field is set from the connector's
 * callbacks: onStart, onAuthed, or onError/onClosed when none is set yet. This lets the parent's
 * stale-connection checks accept it. Closing or a network change detaches and stops any connector
 * still connecting. A network change also reconnects at once when no connection is set.
 * lockCounter decides per attempt whether the connector uses a token.
 */
package com.selrovel.protocol.android.lwp;

import app.logging.LwpLog;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import app.lwp.transport.ConnectionPool2;
import connection.ResolverConfig;
import netmonitor.NetworkState;
import app.headers.HeaderBuilder;

import java.io.IOException;

public final class RetrySlaverConnection extends SlaverConnection {


    public RetrySlaverConnection(ResolverConfig conf, RouteScheduler mgr, TaskExecutor exec, BaseConnection master,
                     ConnectionPool2 listener, TaskExecutor callbackExec) {
        super(conf, mgr, exec, master, listener, callbackExec);
        // Consulted in scheduleReconnect to set useToken on each new connector.
        lockCounter = new ConnectionBuilder.ConnectorConfig(40968);
    }

    @Override
    public final lifecycle.Lifecycle.LogTag getLogTag() {
        if (logTag == null) {
            logTag = new lifecycle.Lifecycle.LogTag("[40968-slaverExt] ");
        }
        return logTag;
    }

    @Override
    public final synchronized void closeConnection(IOException cause) {
        super.closeConnection(cause);
        // The listener is cleared before cancelling, so a connect still in flight reports nothing
        // back to this client.
        if (connector != null && connector.building) {
            connector.callback = null;
            connector.cleanupLocked();
        }
    }

    @Override
    public final synchronized void scheduleReconnect() {
        if (connection != null) {
            LwpLog.logInfoFormatted(getLogTag(), "[slaver] slaver conn connected %s", connection.transport.toString());
            return;
        }
        // Only one connector runs at a time; a finished one is discarded and replaced.
        if (connector != null) {
            if (connector.building) {
                LwpLog.logInfo(getLogTag(), "[slaver] slaver conn already connecting");
                return;
            }
            connector = null;
        }

        boolean useToken = lockCounter != null && lockCounter.shouldRetreat();
        ConnectionBuilder newConnector = new ConnectionBuilder(40968);
        connector = newConnector;
        newConnector.resolverConfig = authProvider;
        newConnector.routeScheduler = routeManager;
        newConnector.taskExecutor = mainExecutor;
        newConnector.backupExecutor = this.callbackExecutor;
        newConnector.headerProvider = new HeaderBuilder(newConnector.resolverConfig);
        newConnector.callback = this;
        newConnector.serialBuild = useToken;
        newConnector.connect();
    }

    @Override
    public final synchronized void onNetworkChanged(NetworkState state) {
        // The parent closes the current transport first; a connector still connecting is then
        // detached and disconnected.
        super.onNetworkChanged(state);
        if (connector != null && connector.building) {
            connector.callback = null;
            connector.cleanup(true);
        }
        if (connection == null) {
            LwpLog.logInfo(getLogTag(), "Reconnect when network changed");
            scheduleReconnect();
        }
    }

    @Override
    public final synchronized void onAuthed(LwpConnection2 conn) {
        connection = conn;
        super.onAuthed(conn);
    }

    @Override
    public final synchronized void onError(Connection conn, Throwable cause) {
        // Adopting conn when none is set lets the parent's conn != connection check pass, so a
        // connector that fails before onStart is still handled.
        if (connection == null) {
            connection = (LwpConnection2) conn;
        }
        super.onError(conn, cause);
    }

    @Override
    public final synchronized void onClosed(Connection conn, Throwable cause) {
        if (connection == null) {
            connection = (LwpConnection2) conn;
        }
        super.onClosed(conn, cause);
    }

    @Override
    public final synchronized void onStart(Connection conn) {
        // onStart is where a connector's channel becomes the current connection.
        connection = (LwpConnection2) conn;
        super.onStart(conn);
    }

    /**
     * The current or last connector, accessed only from this object's synchronized methods.
     */
    public ConnectionBuilder connector;
}
