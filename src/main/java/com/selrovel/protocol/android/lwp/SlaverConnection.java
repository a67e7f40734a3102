/*
 * Runs a secondary client that opens its own LwpConnection2 on demand to a URI of type SLAVER and
 * sends queued requests over it. sendMessage queues a request, cancels any idle countdown and
 * makes sure a connection exists. nextMessage hands requests to the connection only once it is
 * connected and registered, and applies flow control on the way. When the queue empties, a
 * five-minute SlaverIdleTask closes the connection and releases this client back to
 * ConnectionPool2. The connection field is changed only in synchronized methods. idleTimerTask is
 * guarded separately by idleLock.
 */
package com.selrovel.protocol.android.lwp;

import app.flowcontrol.FlowControlManager;
import app.flowcontrol.FlowHandler;
import app.headers.HeaderBuilder;
import app.logging.LwpLog;
import app.lwp.transport.ConnectionPool2;
import app.lwp.transport.ConnectionType;
import app.net.Message2;
import app.net.StatusCode;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import connection.ResolverConfig;
import com.selrovel.protocol.android.lws.LwsConnection;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import netmonitor.NetworkState;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.locks.ReentrantLock;

public class SlaverConnection extends AbstractLwpClient {

    public final ConnectionPool2 idleListener;
    public final BaseConnection master;
    /**
     * The pending idle countdown, or null when there is none; it is read and written only while
     * holding idleLock.
     */
    public SlaverIdleTask idleTimerTask = null;
    public final ReentrantLock idleLock = new ReentrantLock();
    public int poolMode = 0;

    public SlaverConnection(ResolverConfig conf, RouteScheduler mgr, TaskExecutor exec, BaseConnection master,
                     ConnectionPool2 listener, TaskExecutor callbackExec) {
        super(exec, mgr, conf, callbackExec);
        this.master = master;
        this.idleListener = listener;
    }

    @Override
    public final boolean isAppVisible() {
        return false;
    }

    @Override
    public lifecycle.Lifecycle.LogTag getLogTag() {
        if (logTag == null) {
            logTag = new lifecycle.Lifecycle.LogTag("[40968-slaver] ");
        }
        return logTag;
    }

    /**
     * Drops every waiting, sending and awaited request without failing them, then closes the
     * transport with cause; the connection field itself is not cleared here.
     */
    public synchronized void closeConnection(IOException cause) {
        LwpLog.logInfo(getLogTag(), "[slaver] close");
        pendingQueue.pollingQueue.clear();
        pendingQueue.noAuthQueue.clear();
        requestMap.clear();
        if (connection != null) {
            LwpLog.logInfoFormatted(getLogTag(), "[slaver] conn close %s", connection.transport.getUri());
            connection.transport.close(cause);
        }
    }

    @Override
    public synchronized void scheduleReconnect() {
        if (connection != null) {
            return;
        }
        connection = new LwpConnection2(mainExecutor, new HeaderBuilder(authProvider), 40968,
                false, false, false, null, null, authProvider, callbackExecutor, null);
        LwpLog.logInfoFormatted(getLogTag(), "[slaver] init slaver conn to %s", connection.transport.toString());


        URI url = routeManager.selectUri(ConnectionType.SLAVER);
        connection.addListener(this);
        connection.connect(url);
    }

    @Override
    public final boolean shouldCountFailure() {
        return false;
    }

    @Override
    public final long getDefaultTimeout() {
        // 1000 * 10 = 10000.
        return 1000 * 10;
    }

    @Override
    public synchronized void onError(Connection conn, Throwable cause) {
        // Callbacks from a connection that is no longer current are ignored.
        if (conn != connection) {
            return;
        }
        String s = conn != null ? conn.toString(): "conn is null";
        LwpLog.logErrorWithThrowable(getLogTag(), "[slaver] slaver connect failed " + s, cause);
        handleDisconnect(conn, cause, false);
        // Clearing connection lets the next scheduleReconnect build a fresh one.
        connection = null;
    }

    @Override
    public final void onConnecting(LwpConnection2 conn) {

    }

    @Override
    public synchronized void onClosed(Connection conn, Throwable cause) {
        // When a stale connection closes, its unanswered requests are handed to retryNoResponse
        // and the current state is left untouched.
        if (conn != connection) {
            if (conn != null) {
                LwpLog.logErrorWithThrowable(getLogTag(), "[slaver] slaver disconnect & retrieve " + conn.toString(), cause);
                retryNoResponse((LwpConnection2) conn);
            }
            return;
        }
        String s = conn != null ? conn.toString(): "conn is null";
        LwpLog.logError(getLogTag(), "[slaver] slaver disconnect " + s);
        // End of stream always marks the URI failed in the routes; a ping timeout does so only
        // when the state was CONNECTED or AUTHED.
        boolean deepReschedule = this.state == ConnectionState2.AUTHED || this.state == ConnectionState2.CONNECTED;
        if (cause instanceof Connection.ReadDieException || (deepReschedule && cause instanceof LwsConnection.PingTimeOutException)) {
            URI url = null;
            if (conn != null) {
                url = conn.getUri();
            }
            LwpLog.logInfoFormatted(getLogTag(), "[slaver] slaver for schedule disconnect %s", url != null ? url.toString() : "");
            if (url != null) {
                routeManager.engine.markUriFailed(url, true, false);
            }
        }
        handleConnectError(conn, cause);

        // Both steps must run before any reconnect, because scheduleReconnect returns early while
        // connection is set.
        pendingQueue.authorized = false;
        connection = null;

        // Reconnects only when the master is enabled or authed and requests are still pending;
        // otherwise the slaver stays down until the next sendMessage.
        if (master.isEnabled() || master.getState() == ConnectionState2.AUTHED) {
            if (!isPendingEmpty()) {// messages still pending
                LwpLog.logInfo(getLogTag(), "[slaver] master authed, begin to slaver conn");
                scheduleReconnect();
                return;
            }
        }
        LwpLog.logInfo(getLogTag(), "[slaver] empty or master not auth, ignore slaver conn");
    }


    @Override
    public final void onPing(LwpConnection2 connection) {
        // The transport is closed with a PingTimeOutException, which onClosed counts as a route
        // failure when the state is CONNECTED or AUTHED.
        LwpLog.logInfoFormatted(getLogTag(), "[slaver] conn sick %s", connection.transport.toString());
        LwsConnection.PingTimeOutException cause = new LwsConnection.PingTimeOutException();
        connection.transport.close(cause);
    }

    @Override
    public void onAuthed(LwpConnection2 connection) {
        LwpLog.logInfoFormatted(getLogTag(), "[slaver] account connected %s", connection.transport.toString());
        handleAuthed(connection);
    }

    public synchronized void onNetworkChanged(NetworkState state) {
        // Repeated reports of an equal NetworkState are ignored. A change closes the current
        // transport with networkChangeCloseError, and this method does not reconnect.
        if (netStatus != null && netStatus.equals(state)) {
            return;
        }
        netStatus = state;
        if (connection != null) {
            LwpLog.logInfoFormatted(getLogTag(), "[slaver] network change, close %s %s", connection.transport.toString(), LwsConnection.NETWORK_CHANGE_CLOSE);
            connection.transport.close(LwsConnection.NETWORK_CHANGE_CLOSE);
        }
    }

    @Override
    public final void onMessage(final LwpConnection2 connection, final Message2 msg) {
        super.onMessage(connection, msg);
        if (msg instanceof Response) {
            // Any response other than status 102 that leaves the queue empty starts the idle
            // countdown; the null check under idleLock keeps it to one task.
            if (((Response) msg).payload.intValue() != StatusCode.PARTIAL.code && isPendingEmpty()) {
                idleLock.lock();
                try {
                    if (idleTimerTask == null) {
                        idleTimerTask = new SlaverIdleTask();
                        LwpLog.logInfo(getLogTag(), "[slaver] slave idle timer start");
                        mainExecutor.execute(idleTimerTask);
                    }
                } finally {
                    idleLock.unlock();
                }
            }
        }
    }

    @Override
    public final void onClosed(LwpConnection2 connection) {
        LwpLog.logWarnFormatted(getLogTag(),"[slaver] account inval %s", connection.transport.toString());
        super.onClosed(connection);
        throw null;
    }

    public final class SlaverIdleTask extends TaskExecutor.Task {

        public SlaverIdleTask() {
            // 1000 * 60 * 5 = 300000, five minutes in milliseconds; sendMessage cancels the task
            // when new work arrives.
            super("slaver-idle", 1000 * 60 * 5L);
        }

        @Override
        public final void run() {
            // If requests were queued in the meantime, the connection is kept and only a log line
            // is written.
            synchronized (SlaverConnection.this) {
                if (stopped) {
                    return;
                }
                if (!isPendingEmpty()) {
                    LwpLog.logInfo(getLogTag(), "[slaver] time up but slave waiting not empty");
                    return;
                }
                LwpLog.logInfo(getLogTag(), "[slaver] slaver idle time up");
                closeConnection(LwsConnection.IDLE_TIMEOUT);
            }
            // After closing, the client returns itself to the pool, outside this client's lock:
            // release may resume a parked LwpConnection whose lock is taken before this one.
            idleListener.release(SlaverConnection.this);
        }

    }

    @Override
    public final Message2 nextMessage(LwpConnection2 connection) {
        Message2 msg = null;
        try {
            msg = pollSlaverMessage(connection);
            if (msg instanceof Request) {
                Request request = (Request) msg;
                FlowHandler.Decision flowControl = FlowControlManager.getInstance().checkFlowControl(request);
                if (flowControl != null && flowControl.limited) {
                    pendingQueue.remove(request);
                    replyLocally(request, connection, StatusCode.TOO_MANY_REQUESTS, flowControl.body);
                    return nextMessage(connection);
                }
            }
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable(getLogTag(), "[slaver] poll message error", e);
        }
        return msg;

    }

    public final Message2 pollSlaverMessage(LwpConnection2 conn) {
        // Returns null unless the connection's state is 4 and its regState is 2 or 3, so nothing
        // leaves the queue before then.
        if (conn.state != 4) {
            LwpLog.logInfoFormatted(getLogTag(), "[slaver] poll slaver not connected >> %s", conn.transport.toString());
            return null;
        }
        if (conn.regState != 2 && conn.regState != 3) {
            LwpLog.logInfoFormatted(getLogTag(), "[slaver] poll slaver not auth >> %s", conn.transport.toString());
            return null;
        }
        Message2 msg = null;
        try {
            msg = (Message2) pendingQueue.pollingQueue.poll();
        } catch (Exception e) {
            // a failed poll is treated as an empty queue
        }
        if (msg == null) {
            return null;
        }
        LwpLog.logInfoFormatted(getLogTag(), "[slaver] poll slaver >> %s, send %s", conn.transport.getUri(), msg.payload);
        return msg;
    }


    @Override
    public final void failRequest(Request request, Connection conn, StatusCode status){
        // When failing a request leaves the queue empty, the same single idle countdown as in
        // onMessage starts.
        super.failRequest(request, conn, status);
        if (isPendingEmpty()) {
            idleLock.lock();
            try {
                if (idleTimerTask == null) {
                    idleTimerTask = new SlaverIdleTask();
                    LwpLog.logInfo(getLogTag(), "[slaver] slave idle timer start");
                    mainExecutor.execute(idleTimerTask);
                }
            } finally {
                idleLock.unlock();
            }
        }

    }

    @Override
    public final synchronized void sendMessage(Message2 message) {
        LwpLog.logInfoFormatted(getLogTag(), "[slaver] send %s", message.getMidString());
        super.sendMessage(message);
        try {
            idleLock.lock();
            if (idleTimerTask != null) {
                LwpLog.logInfo(getLogTag(), "[slaver] send again, remove idle timer");
                TaskExecutor.Task task = idleTimerTask;
                task.stopped = true;
                idleTimerTask = null;
                mainExecutor.cancel(task);
            }
        } finally {
            idleLock.unlock();
        }

        // The countdown is cancelled before this call, so a pending idle task cannot close the
        // connection that is about to carry the message.
        scheduleReconnect();
        if (connection != null) {
            connection.transport.flush();
        }
    }

    /**
     * True when no request waits for its reply and no message waits to be sent, before or after
     * auth.
     */
    public final boolean isPendingEmpty() {
        return requestMap.isEmpty() && pendingQueue.pollingQueue.isEmpty() && pendingQueue.noAuthQueue.isEmpty();
    }
}
