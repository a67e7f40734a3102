/*
 * A short-lived LWP client that carries one message over its own connection to a MASTER route URI.
 * BackupProxy creates one per send attempt and files it as a BackupCallback. sendNow queues the
 * message, remembers it in lastSent and opens the connection, and nextMessage releases it once the
 * connection is connected and authenticated. The first incoming message triggers the close: a
 * matching response first has its timeout cancelled, is tagged as backup traffic and is passed to
 * responseListener, then onError empties the queues and closes the transport.
 */
package app.backup;

import app.lifecycle.Lifecycle;
import app.headers.HeaderBuilder;
import app.logging.LwpLog;
import app.lwp.support.LwpFeatureConfig;
import app.net.Message2;
import app.net.PendingQueue;
import app.net.SequenceId;
import app.net.StatusCode;
import app.attributes.AttributeKeys;
import app.lwp.transport.ConnectionType;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import connection.ResolverConfig;

import com.selrovel.protocol.android.lwp.AbstractLwpClient;
import com.selrovel.protocol.android.lwp.Connection;
import com.selrovel.protocol.android.lwp.LwpConnection2;
import com.selrovel.protocol.android.lws.LwsConnection;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.IOException;
import java.net.URI;

public final class BackupConnection
        extends AbstractLwpClient
        implements BackupCallback {
    /**
     * Receives every Response after it is tagged; BackupProxy sets it before sending, and while it
     * is null responses are not forwarded.
     */
    public LwpConnection2.ConnectionListener responseListener;
    /**
     * Compared by mid string in onMessage to find which timeout task to cancel.
     */
    public Message2 lastSent;

    public BackupConnection(
            ResolverConfig connectionConfig,
            RouteScheduler connectionManager,
            TaskExecutor ioExecutor,
            TaskExecutor cbExecutor) {
        // The superclass takes its arguments in a different order: cbExecutor comes first and
        // ioExecutor last.
        super(
                cbExecutor,
                connectionManager,
                connectionConfig,
                ioExecutor);
    }

    @Override
    public final boolean isAppVisible() {
        return false;
    }

    @Override
    public final synchronized void sendMessage(Message2 request) {
        // Goes through sendNow, which calls super.sendMessage, so this override is not re-entered.
        sendNow(request);
    }

    @Override
    public final Lifecycle.LogTag getLogTag() {
        // Created on first use and cached in the inherited listener field, so later calls return
        // the same tag.
        if (this.logTag == null) {
            this.logTag = new Lifecycle.LogTag("[40982]");
        }
        return logTag;
    }

    @Override
    public final void onAuthed(LwpConnection2 connection) {
        LwpLog.logInfoFormatted(getLogTag(),
                "[master-b] account connected %s",
                connection.transport.toString());
        handleAuthed(connection);
    }

    @Override
    public final void onMessage(LwpConnection2 connection, Message2 message) {
        // Only Response messages are logged, tagged and forwarded; any other message goes straight
        // to the close below.
        if (message instanceof Response) {
            LwpLog.logInfoFormatted(getLogTag(),
                    "[master-b] rev resp %s",
                    message.getMidString());
            // remove send timeout task
            if (lastSent != null) {
                // Only a response whose mid matches the last sent message cancels that message's
                // timeout task.
                if (lastSent.getMidString().equals(message.getMidString())) {
                    LwpLog.logInfo(getLogTag(), "[master-b] rev resp remove timeout task");
                    TaskExecutor.Task timeoutTask = lastSent.slotFor(AttributeKeys.backupTaskTimeout).get();
                    if (timeoutTask != null) {
                        mainExecutor.cancel(timeoutTask);
                    }
                }
            }
            // The channel type is always set to 1 on this path.
            message.slotFor(BackupCallback.fromBackup).set(Boolean.TRUE);
            message.slotFor(BackupCallback.backupChanType).set(1);
            if (responseListener != null)
                responseListener.onMessage(connection, message);
        }
        // Runs after every incoming message, response or not, so each backup connection closes
        // after the first message it receives.
        onError(Connection.stopError);
    }

    @Override
    public final void onClosed(LwpConnection2 connection) {
        LwpLog.logWarnFormatted(getLogTag(),
                "[master-b] account inval %s",
                connection.transport.toString());
    }

    @Override
    public final void onPing(LwpConnection2 connection) {
        LwpLog.logInfoFormatted(getLogTag(),
                "[master-b] conn sick %s",
                connection.transport.toString());
        // The ping callback is answered by closing the transport with a PingTimeOutException.
        LwsConnection.PingTimeOutException exception = new LwsConnection.PingTimeOutException();
        connection.transport.close(exception);
    }

    @Override
    public final synchronized void onError(IOException exception) {
        // Queued messages and request records are dropped before closing, so nothing is sent
        // again. Without a connection, the clearing still happens and nothing is closed.
        PendingQueue queue = pendingQueue;
        queue.pollingQueue.clear();
        queue.pollingQueue.clear();
        requestMap.clear();
        if (!(super.connection != null)) {
            return;
        }
        LwpLog.logInfoFormatted(getLogTag(),
                "[master-b] close %s",
                super.connection.transport.toString());
        super.connection.transport.close(exception);
    }

    @Override
    public final synchronized void onError(final Connection conn, final Throwable throwable) {
        LwpLog.logErrorWithThrowable(getLogTag(), "[master-b] backup connect failed "
                + (conn != null ? conn.toString() : "conn is null"), throwable);
        // Dropping the connection lets a later scheduleReconnect or connectBackup open a new one,
        // since both return early while connection is set.
        state = ConnectionState2.DISCONNECTED;
        connection = null;
    }

    @Override
    public final void failRequest(Request request, final Connection conn, final StatusCode statusCode) {
        // Errors while reading or cancelling the timeout task are only logged, so the close below
        // always runs, even for a null request.
        if (request != null) {
            try {
                LwpLog.logInfoFormatted(getLogTag(), "[master-b] rev local resp %s", request.getMidString());
                TaskExecutor.Task timeoutTask = request.slotFor(AttributeKeys.backupTaskTimeout).get();
                if (timeoutTask != null) {
                    mainExecutor.cancel(timeoutTask);
                }
            } catch (Exception ex) {
                LwpLog.logErrorWithThrowable(getLogTag(), "[Request] local response error ", ex);
            }
        }
        onError(Connection.stopError);
    }

    @Override
    public final synchronized void onClosed(final Connection conn, final Throwable throwable) {
        LwpLog.logError(getLogTag(), "[master-b] backup disconnect "
                + (conn != null ? conn.toString() : "conn is null"));
        state = ConnectionState2.DISCONNECTED;
        connection = null;
    }

    @Override
    public final void onConnecting(LwpConnection2 connection) {

    }

    public final synchronized void sendNow(Message2 message) {
        if (message == null) {
            return;
        }
        LwpLog.logInfoFormatted(getLogTag(),
                "[master-b] send %s",
                message.getMidString());
        // The message is queued first and lastSent recorded before any connection is opened, so
        // the message is already waiting when nextMessage is first called.
        super.sendMessage(message);
        requestMap.clear();
        this.lastSent = message;
        this.scheduleReconnect();
        if (connection != null) {
            // connection is non-null here both when it existed before and when scheduleReconnect
            // just created it; it stays null only if no MASTER URI was available.
            connection.transport.flush();
        }
    }

    @Override
    public final Message2 nextMessage(LwpConnection2 connection) {
        Message2 message = null;
        try {
            message = pollBackup(connection);
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable(getLogTag(), "[master-b] poll message error", e);
        }

        if (null != message && message instanceof Request) {
            // With the transaction-id option on, each outgoing Request advances its SequenceId
            // before it is returned.
            if (LwpFeatureConfig.isTranIdOptEnabled()) {
                SequenceId id = message.getTransId();
                if (null != id) {
                    id.nextSequence();
                }
            }
        }

        return message;
    }

    public final Message2 pollBackup(LwpConnection2 connection) {
        // A message is released only when state is 4 and regState is 2 or 3; otherwise
        // null is returned and the message stays queued.
        if (connection.state != 4) {
            LwpLog.logInfoFormatted(getLogTag(),
                    "[master-b] poll backup not connected >> %s",
                    connection.transport.toString());
            return null;
        }
        int authState = connection.regState;
        if (authState != 2 && authState != 3) {
            LwpLog.logInfoFormatted(getLogTag(),
                    "[master-b] poll backup not auth >> %s",
                    connection.transport.toString());
            return null;
        }

        PendingQueue queue = super.pendingQueue;
        Message2 message = null;
        try {
            // A failing poll is ignored and gives null, the same as an empty queue.
            message = (Message2) queue.pollingQueue.poll();
        } catch (Exception ignore) {

        }
        if (message == null)
            return null;
        LwpLog.logInfoFormatted(getLogTag(),
                "[master-b] poll backup >> %s, send %s",
                connection.transport.toString(),
                message.payload);
        return message;
    }

    @Override
    public final synchronized void scheduleReconnect() {
        // At most one connection per client: nothing happens while one exists.
        if (connection != null)
            return;
        connectBackup(routeManager.selectUri(ConnectionType.MASTER));
    }

    public final synchronized void connectBackup(URI uri) {
        if (connection != null || uri == null)
            return;
        // Reuses 40982, the same value as in the log tag, and uses authProvider both for the
        // headers and directly.
        connection = new LwpConnection2(mainExecutor,
                new HeaderBuilder(authProvider),
                40982,
                true,
                false,
                true,
                false,
                authProvider, callbackExecutor
        );
        LwpLog.logInfoFormatted(getLogTag(),
                "[master-b] init backup conn to %s",
                connection.transport.toString());
        // The listener is set before connect so this connection's callbacks reach this client.
        connection.addListener(this);
        connection.connect(uri);
    }

    @Override
    public final boolean shouldCountFailure() {
        return false;
    }
}
