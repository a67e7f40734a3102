/*
 * Keeps one master LwpConnection2 and at most one backup, feeds the master from the shared pending
 * queue, and cleans up when a connection closes or fails. sendMessage enqueues through the
 * superclass and calls scheduleReconnect when no master exists. The connection later pulls work
 * through nextMessage, which applies flow control before handing a message over. When a master is
 * reported sick through onPing, connectBackup opens a second connection whose BackupListener
 * promotes it to master on start or auth and closes the old one. The connection, backupConnection
 * and netRegistered fields are shared by these callbacks, so most mutators lock on this manager
 * instance.
 */
package com.selrovel.protocol.android.lwp;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.attributes.AttributeKeys;
import app.sync.AuthService;
import connection.ResolverConfig;
import app.deviceinfo.NetworkRequester;
import app.flowcontrol.FlowControlManager;
import app.flowcontrol.FlowHandler;
import app.headers.HeaderBuilder;
import app.heartbeat.WakeLockHolder;
import app.lifecycle.Lifecycle;
import app.logging.LwpLog;
import app.logging.UdpLogSender;
import app.net.Message2;
import app.net.PendingQueue;
import app.net.StatusCode;
import app.quic.MasterQuicConnection;
import app.report.TraceHelper;
import app.router.RouteScheduler;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.transport.ConnectionType;
import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.android.lws.LwsConnection;
import com.selrovel.protocol.core.Request;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class MasterConnectionManager extends AbstractLwpClient {

    public final Context context;
    public final PendingIntent pushIntent;
    public final PendingIntent pushRetryIntent;
    /**
     * Set only by connectBackup and cleared by promotion, error or close in BackupListener; while
     * it is non-null, both scheduleReconnect and a second connectBackup return without creating
     * anything.
     */
    public volatile LwpConnection2 backupConnection;
    /**
     * Whether a cellular network request is outstanding: set by setPaused and cleared by
     * onError(IOException) after it unregisters the request.
     */
    public boolean netRegistered;

    public MasterConnectionManager(ResolverConfig connectConfig, RouteScheduler routeManager, TaskExecutor mainExecutor,
                                   Context context, PendingIntent pushIntent,
                                   TaskExecutor callbackExecutor, PendingIntent pushRetryIntent) {
        super(mainExecutor, routeManager, connectConfig, callbackExecutor);
        this.context = context;
        this.pushIntent = pushIntent;
        this.pushRetryIntent = pushRetryIntent;
        wakeLock = WakeLockHolder.create(context);
    }

    @Override
    public final void setPaused(boolean paused) {
        // Cellular registration is managed only when the backup-request v2 feature is on;
        // otherwise this method does nothing.
        if (!LwpFeatureConfig.isBackupRequestV2Enabled()) {
            return;
        }
        // Proceeds only when paused is true with a registration already in place, or false with
        // none; the other two combinations are logged and ignored.
        if ((paused && !netRegistered) || (!paused && netRegistered)) {
            LwpLog.logInfoFormatted(getLogger(), "[master] register net return %b %b", paused, netRegistered);
            return;
        }
        NetworkRequester.requestCellularNetwork(context);
        netRegistered = true;
    }

    @Override
    public final void onClosed(LwpConnection2 conn) {
        LwpLog.logWarnFormatted(getLogger(), "[master] account inval %s", conn.transport.toString());
        pendingQueue.authorized = false;
        super.onClosed(conn);
        throw null;
    }

    @Override
    public void onAuthed(LwpConnection2 conn) {
        LwpLog.logInfoFormatted(getLogger(), "[master] account connected %s", conn.transport.toString());
        handleAuthed(conn);
        try {
            AuthService.ensureInit();
            throw null;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onPing(LwpConnection2 connection) {
        LwpLog.logWarnFormatted(getLogger(), "[master] conn sick %s", connection.transport.toString());
        connectBackup();
    }

    @Override
    public boolean isAppVisible() {
        // Reports not visible only when this manager is itself a MasterQuicConnection; every other
        // instance answers true.
        if (MasterQuicConnection.class.isInstance(this)) {
            return false;
        }
        return true;
    }

    /**
     * Closes the current master's transport with the given cause. Under the v2 feature it then
     * drops the cellular request and clears the network held by this manager and its backupProxy,
     * so later connections stop using that network.
     */
    public synchronized void onError(IOException e) {
        LwpLog.logInfo(getLogger(), "[master] close");
        if (null != this.connection) {
            this.connection.transport.close(e);
        }
        if (!LwpFeatureConfig.isBackupRequestV2Enabled()) {
            return;
        }
        if (netRegistered) {
            NetworkRequester.unregisterCellularNetwork(context);
            network = null;
            if (backupProxy != null) {
                backupProxy.network = null;
            }
            netRegistered = false;
        }
    }

    @Override
    public final void onConnecting(LwpConnection2 connection) {
        if (authProvider != null) {
            authProvider.onPause();
        }
        // Only a HandlerExecutor keeps a queue that can be re-posted; other executors are left
        // untouched.
        TaskExecutor executor = mainExecutor;
        if (executor instanceof HandlerExecutor) {
            HandlerExecutor handlerExecutor = (HandlerExecutor) executor;
            // tasks already due are posted now; once the head is in the future, all remaining tasks are re-posted
            while (true) {
                PriorityBlockingQueue<HandlerExecutor.TimedTask> queue = handlerExecutor.timedTasks;
                if (queue == null || handlerExecutor.handler == null) {
                    return;
                }
                HandlerExecutor.TimedTask head = queue.peek();
                if (head == null) {
                    return;
                }
                // Wall-clock runAt is converted to the handler's uptime base, so a task due in
                // 5000 ms is posted at uptimeMillis() + 5000. These future tasks stay in the
                // queue; only their handler posts are replaced, keyed by token so no duplicate
                // post remains.
                if (head.runAtMillis > System.currentTimeMillis()) {
                    PriorityBlockingQueue<HandlerExecutor.TimedTask> tasks = handlerExecutor.timedTasks;
                    for (HandlerExecutor.TimedTask task : tasks.toArray(new HandlerExecutor.TimedTask[tasks.size()])) {
                        if (task != null) {
                            handlerExecutor.handler.removeCallbacksAndMessages(task.tag);
                            handlerExecutor.handler.postAtTime(task, task.tag,
                                    SystemClock.uptimeMillis() + task.runAtMillis - System.currentTimeMillis());
                        }
                    }
                    return;
                }
                LwpLog.logFormatted("(%s) task has correct to run (%d) now (%d)", head.tag, head.runAtMillis,
                        System.currentTimeMillis());
                // A due task leaves the queue before it is posted for immediate execution, so the
                // next loop pass sees a new head.
                handlerExecutor.timedTasks.poll();
                handlerExecutor.handler.removeCallbacksAndMessages(head.tag);
                handlerExecutor.handler.postAtTime(head, head.tag, SystemClock.uptimeMillis());
            }
        }
    }

    @Override
    public Message2 nextMessage(LwpConnection2 connection) {
        Message2 m = null;
        try {
            m = pollSendableMessage(connection);
            if (m instanceof Request) {
                FlowHandler.Decision d = FlowControlManager.getInstance().checkFlowControl(((Request) m));
                if (d != null && d.limited) {
                    pendingQueue.remove(((Request) m));
                    replyLocally(((Request) m), connection, StatusCode.TOO_MANY_REQUESTS, d.body);
                    return nextMessage(connection);
                }
            }
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable(getLogger(), "[master] poll message error", e);
        }
        return m;
    }

    /**
     * Polls one message and hands it out only if the connection's state is 4 and, for pendable
     * messages, its registeredState is 2. Otherwise the message goes back through enqueue and null
     * is returned, so nothing is lost while the connection is not ready.
     */
    public final Message2 pollSendableMessage(LwpConnection2 connection) {
        Message2 pong = null;
        try {
            pong = (Message2) pendingQueue.pollingQueue.poll();
        } catch (Exception e) {
            // a failed poll is treated as an empty queue
        }
        if (pong == null) {
            return null;
        }
        if (connection.state != 4) {
            LwpLog.logInfoFormatted(getLogger(), "[master] poll master %s %s", connection.transport.toString(), pong.payload);
            pendingQueue.enqueue(pong);
            return null;
        }
        if (connection.regState != 2
                && PendingQueue.isPendable(pong)) {
            LwpLog.logInfoFormatted(getLogger(), "[master] %s, NotAuth yet %s", connection.transport.toString(), pong.payload);
            pendingQueue.enqueue(pong);
            return null;
        }
        LwpLog.logInfoFormatted(getLogger(), "[master] %s, send message %s", connection.transport.getKey(), pong.payload);
        return pong;
    }

    @Override
    public final boolean shouldCountFailure() {
        return true;
    }

    @Override
    public synchronized void onClosed(Connection conn, Throwable throwable) {
        if (this.connection == conn) {
            handleConnectError(conn, throwable);
            pendingQueue.authorized = false;
            this.connection = null;
            LwpLog.logError(getLogger(), "[master] master disconnect " + (null != conn ? conn.toString() : "conn is null"));

            // Requests in pendingRequests, which only ever holds those sent with
            // abandonNetworkFailed, are dropped rather than retried: each leaves requestMap and
            // has its timeout task cancelled.
            Iterator<Request> it = pendingRequests.iterator();
            while (it.hasNext()) {
                Request m = it.next();
                String mid = m.getMidString();
                requestMap.remove(mid);
                TaskExecutor.Task task = m.slotFor(AttributeKeys.taskTimeout).get();
                if (task != null) {
                    mainExecutor.cancel(task);
                }
                it.remove();
            }
        } else if (conn != null) {
            LwpLog.logErrorWithThrowable(getLogger(), "[master] master disconnect & retrieve " + conn.toString(), throwable);
            conn.removeListener(this);
            retryNoResponse(((LwpConnection2) conn));
        }

        // Only unexpected closes while the app is in the foreground are reported. Idle timeouts,
        // DieException instances and NORMAL_CLOSE are excluded, as is any close while the app is
        // in the background.
        if (throwable != null && throwable != LwsConnection.IDLE_TIMEOUT &&
                !(throwable instanceof Connection.DieException) && throwable != Connection.stopError &&
                Foreground.getInstance().isForeground) {
            URI uri = (conn != null) ? conn.getUri() : null;
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            UdpLogSender.reportError("Disconnect", uri, writer.toString());
        }
    }

    @Override
    public synchronized void onError(Connection conn, Throwable throwable) {
        if (conn == connection) {
            handleDisconnect(conn, throwable, false);
            connection = null;
            // retryCount rises on each failure of the current master. The connect-failed callback
            // fires once the count passes 3, which means on the fourth failure and on every later
            // one while the count keeps rising.
            if (netStatus != null && netStatus.retryCount.incrementAndGet() > 3) {
                if (connListener != null) {
                    connListener.onConnectFailed();
                }
            }
            LwpLog.logErrorWithThrowable(getLogger(),
                    "[master] connect failed " + (null != conn ? conn.toString() : "conn is null"), throwable);
        }
    }

    @Override
    public Lifecycle.LogTag getLogger() {
        // The log tag is created lazily and cached in logTag; the subclass overrides this method
        // to use its own tag.
        if (logTag == null) {
            logTag = new Lifecycle.LogTag("[40961] ");
        }
        return logTag;
    }

    @Override
    public synchronized void sendMessage(Message2 message) {
        LwpLog.logInfoFormatted(getLogger(), "[master] master send %s", message.getMidString());

        super.sendMessage(message);

        // Requests marked abandonNetworkFailed are recorded once each, so onClosed can drop them
        // if the master goes away.
        if (message instanceof Request) {
            if (message.contains(AttributeKeys.abandonNetworkFailed) &&
                    !pendingRequests.contains(message)) {
                pendingRequests.add(((Request) message));
            }
        }

        // With no master, scheduleReconnect may create one right here, so the second check sees it
        // and flushes at once.
        if (connection == null) {
            scheduleReconnect();
        }
        if (connection != null) {
            connection.transport.flush();
        }
    }

    @Override
    public synchronized void scheduleReconnect() {
        // Creates nothing while a master or a backup connection exists; a pending backup becomes
        // master through promotion instead.
        if (connection != null) {
            LwpLog.logInfoFormatted(getLogger(), "[master] master connection already init %s", connection.transport.toString());
            return;
        }
        if (backupConnection != null) {
            LwpLog.logInfoFormatted(getLogger(), "[master] backup connection already init %s", backupConnection.transport.toString());
            return;
        }

        // The new connection is built with the same arguments as in connectBackup, gets this
        // manager as listener and a MASTER route from routeManager, and is stored as master right
        // away.
        LwpConnection2 c = new LwpConnection2(mainExecutor, new HeaderBuilder(authProvider),
                40961, true, true, true, context, pushIntent,
                authProvider, callbackExecutor, pushRetryIntent);
        URI uri = routeManager.selectUri(ConnectionType.MASTER);
        c.addListener(this);
        c.connect(uri);
        connection = c;
        LwpLog.logInfoFormatted(getLogger(), "[master] init connection master to %s", connection.transport.toString());
    }

    public final synchronized void connectBackup() {
        LwpLog.logInfo(getLogger(), "[master] connect backup");
        if (backupConnection != null) {
            LwpLog.logInfoFormatted(getLogger(), "[master] backup connection already init %s", backupConnection.transport.toString());
            return;
        }

        // Opens a second connection to a MASTER route without touching the current master; its
        // BackupListener decides when it replaces the master.
        BackupListener bl = new BackupListener();
        LwpConnection2 c = new LwpConnection2(mainExecutor, new HeaderBuilder(authProvider),
                40961, true, true, true, context, pushIntent,
                authProvider, callbackExecutor, pushRetryIntent);
        URI uri = routeManager.selectUri(ConnectionType.MASTER);
        c.addListener(bl);
        c.connect(uri);
        backupConnection = c;
    }

    // specially designed for backupConnection
    public final class BackupListener extends LwpConnection2.ConnectionListener {

        @Override
        public final void onStart(Connection conn) {
            // The superclass start handling runs after promotion, so by then the connection is
            // already master.
            promoteToMaster(conn);
            MasterConnectionManager.super.onStart(conn);
        }

        @Override
        public final void onConnecting(LwpConnection2 conn) {
        }

        @Override
        public final void onAuthed(LwpConnection2 connection) {
            LwpLog.logInfoFormatted(getLogger(), "[backup] account connected %s", connection.transport.toString());
            // Authentication is likewise handled only after the backup has become master.
            promoteToMaster(connection);
            handleAuthed(connection);
        }

        @Override
        public final void onClosed(LwpConnection2 connection) {
            LwpLog.logWarnFormatted(getLogger(), "[backup] account inval %s", connection.transport.toString());
            TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token invalid", "auth");
            AuthService.ensureInit();
            throw null;
        }

        @Override
        public final void onConnected(LwpConnection2 connection) {
            LwpLog.logInfoFormatted(getLogger(), "[backup] account token required %s", connection.transport.toString());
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
            LwpLog.logInfoFormatted(getLogger(), "[backup] onRead %s", conn.transport.toString());
            // Messages read on the backup are handled by the manager exactly as master messages
            // are.
            MasterConnectionManager.this.onMessage(conn, msg);
        }

        @Override
        public final void onDisconnected(Connection connection) {
            URI uri = ((LwpConnection2) connection).transport.getUri();
            if (uri != null) {
                // The URI this connection used is marked failed in the routes.
                routeManager.engine.markUriFailed(uri, false, false);
            }
        }

        @Override
        public final void onOpen(Connection connection) {
        }

        @Override
        public final void onStop(Connection conn) {
            if (connListener != null) {
                // Stopping the backup is reported to connListener as a connecting state.
                connListener.onConnecting();
            }
        }

        @Override
        public final void onError(Connection conn, Throwable throwable) {
            synchronized (MasterConnectionManager.this) {
                LwpLog.logErrorWithThrowable(getLogger(),
                        "[backup] connect fail " + conn.toString(), throwable);
                // Clearing backupConnection lets a later connectBackup or scheduleReconnect create
                // a new connection.
                backupConnection = null;
                handleDisconnect(conn, throwable, true);
            }
        }

        @Override
        public final void onClosed(Connection conn, Throwable throwable) {
            LwpLog.logError(getLogger(), "[backup] disconnect & retrieve " + conn.toString());
            synchronized (MasterConnectionManager.this) {
                // Unanswered requests sent on the backup are retried, and only a connect timeout
                // is also passed to handleConnectError.
                retryNoResponse(((LwpConnection2) conn));
                backupConnection = null;
                if (throwable instanceof Connection.ConnectTimeoutException) {
                    handleConnectError(conn, throwable);
                }
            }
        }

        /**
         * Moves the connection from this listener to the manager, makes it master and clears
         * backupConnection. The old master is closed with dieError only after connection has
         * been reassigned, so its close callback takes onClosed's non-master branch and retries
         * its requests instead of clearing the new master.
         */
        public final void promoteToMaster(Connection conn) {
            synchronized (MasterConnectionManager.this) {
                LwpConnection2 cb = (LwpConnection2) conn;
                cb.addListener(MasterConnectionManager.this);
                cb.removeListener(this);
                if (MasterConnectionManager.this.connection != null) {
                    LwpConnection2 ca = MasterConnectionManager.this.connection;
                    MasterConnectionManager.this.connection = cb;
                    LwpLog.logInfoFormatted(getLogger(), "[backup] close old master %s", ca.transport.toString());
                    LwpLog.logInfoFormatted(getLogger(), "[backup] new master %s", MasterConnectionManager.this.connection.transport.toString());
                    backupConnection = null;
                    ca.transport.close(Connection.dieError);
                } else {
                    MasterConnectionManager.this.connection = cb;
                    backupConnection = null;
                    LwpLog.logInfoFormatted(getLogger(), "[backup] new master %s", MasterConnectionManager.this.connection.transport.toString());
                }
            }
        }
    }
}
