/*
 * Drives one QUIC long link as a Connection: connect builds a host, port and channel configuration
 * for the long link, writes go straight to it, and the long link reports failures back through
 * onError because this object is its delegate. Listener callbacks run on taskExecutor, while the
 * write notification, the close and the reset run on the per-instance dispatcher. The volatile
 * status gates everything: connect only starts from 2 or 1, writes and close(Throwable) do nothing at 5,
 * onError sets 1, and the write task only notifies at 4. After an error, a QuicResetTask resets
 * the long link and clears the dispatcher.
 */
package app.quic;

import android.text.TextUtils;

import com.dingtalk.quic.longlink.ErrorResultOpen;
import com.dingtalk.quic.longlink.MultiChannelTypeOpen;
import com.dingtalk.quic.longlink.QuicLongLinkConfigurationOpen;
import com.dingtalk.quic.longlink.QuicLongLinkDelegateOpen;
import com.dingtalk.quic.longlink.QuicLongLinkOpen;
import com.dingtalk.quic.longlink.RequestPriorityOpen;
import com.selrovel.protocol.android.lwp.BaseConnection;
import com.selrovel.protocol.android.lwp.Connection;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.deviceinfo.StringUtils2;
import app.headers.StatusCodes;
import app.lifecycle.Lifecycle;
import app.logging.ConnectionLogger;
import app.logging.LwpLog;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import app.lwp.support.LogOptions;

public final class QuicConnectionImpl implements QuicChannel, QuicLongLinkDelegateOpen, Lifecycle {
    /**
     * Iteration works on a snapshot, so adding or removing a listener during a notification loop
     * raises no ConcurrentModificationException; every loop skips null entries.
     */
    public final CopyOnWriteArrayList<ConnectionListener> listeners;
    public final TaskExecutor taskExecutor;
    /**
     * Obtained from QuicLongLinkOpen.getQuicLongLink and given this object as delegate, so the
     * long link's callbacks, onError among them, arrive here.
     */
    public final QuicLongLinkOpen longLink;
    public final HandlerExecutor dispatcher;
    public final WriteTask writeTask;
    public final TimeoutTask timeoutTask;
    public URI uri;
    /**
     * Volatile so that a value set in the constructor or in onError is seen by the executor
     * threads that read it in write, connect and WriteTask.
     */
    public volatile int status;
    /**
     * Set by close(Throwable) and reported by onError in place of a message built from the error result.
     */
    public Throwable lastError;
    public Lifecycle.LogTag logContext;

    public QuicConnectionImpl(int channelType, TaskExecutor taskExecutor) {
        this.listeners = new CopyOnWriteArrayList<ConnectionListener>();
        this.taskExecutor = taskExecutor;
        this.dispatcher = new HandlerExecutor("quic-manager" + channelType);
        this.timeoutTask = new TimeoutTask();
        this.writeTask = new WriteTask();
        this.longLink = QuicLongLinkOpen.getQuicLongLink();
        this.longLink.setDelegate(this);

        try {
            // Starts as a relative URI so that getUri returns a value before the first connect.
            this.uri = new URI("null");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Initial status 2 is one of the two values connect accepts.
        this.status = 2;
    }

    @Override
    public final void connect(URI uri) {
        // Only starts from status 2 (set by the constructor) or 1 (set by onError), so a repeat
        // call while any other status holds does nothing.
        if (this.status != 2 && this.status != 1) {
            return;
        }

        if (uri == null) {
            return;
        }

        // Without transmission settings connect returns after a warning, leaving status unchanged
        // and notifying no listener.
        if (LogOptions.getInstance().getConnection() == null) {
            LwpLog.logWarnWithTag(this.logContext, "[quic] transmission is null and return");
            return;
        }

        // When connecting is disabled, listeners get stopError later on taskExecutor and the
        // timeout task is queued; it calls close(Throwable) with connectTimeoutError unless onError cancels it
        // first.
        if (!LogOptions.getInstance().<BaseConnection>getConnection().isAuthenticated()) {
            LwpLog.logWarnWithTag(this.logContext, "[quic] connect req disabled and return");
            this.taskExecutor.execute(new TaskExecutor.Task("quic-connect-pause") {
                @Override
                public final void run() {
                    Iterator it = QuicConnectionImpl.this.listeners.iterator();

                    while (true) {
                        ConnectionListener listener;
                        do {
                            if (!it.hasNext()) {
                                return;
                            }

                            listener = (ConnectionListener) it.next();
                        } while (listener == null);

                        listener.onError(QuicConnectionImpl.this, Connection.stopError);
                    }
                }
            });
            this.timeoutTask.resetDelay();
            this.taskExecutor.execute(this.timeoutTask);
            return;
        }

        // uri is recorded only after every check passes, so getUri keeps the previous target on
        // any early return.
        this.uri = uri;
        QuicLongLinkConfigurationOpen configuration = QuicLongLinkConfigurationOpen.getQuicLongLinkConfiguration();
        String host = uri.getHost();
        // IPv6 literal hosts come wrapped in brackets
        if (host != null && host.length() > 2 && host.startsWith("[") && host.endsWith("]")) {
            // For example "[::1]" becomes "::1"; the length > 2 check stops "[]" from turning into
            // an empty host.
            host = host.substring(1, host.length() - 1);
        }

        configuration.setHost(host);
        // URI.getPort returns -1 when the URI has no port, and that value goes to the
        // configuration unchanged.
        configuration.setPort(uri.getPort());
        configuration.setChannelType(MultiChannelTypeOpen.KMULTICHANNELDEFAULT);
        ConnectionLogger.logConnect(this.logContext, uri);

        try {
            // A throw here is turned into an asynchronous onError on taskExecutor, so listeners
            // are never called from inside connect.
            this.longLink.connect(configuration);
        } catch (Throwable e) {
            LwpLog.logInfoFormatted(this.logContext, "Connect exp: %s", new Object[]{e.getMessage()});
            this.taskExecutor.execute(new TaskExecutor.Task("quic-connect-exp") {
                @Override
                public final void run() {
                    ErrorResultOpen errorResultOpen = new ErrorResultOpen();
                    errorResultOpen.reason = "Long link connectNative exception";
                    QuicConnectionImpl.this.onError(errorResultOpen);
                }
            });
        }
    }

    @Override
    public final void write(ByteBuffer data) {
        this.send(data, false);
    }

    @Override
    public final void writeToLink(String linkId, ByteBuffer data) {
        // Ignores null data and status 5; an empty linkId falls back to a normal-priority request,
        // and any other linkId sends the data as an ack on that link.
        if (data != null && this.status != 5) {
            LwpLog.logInfoFormatted(this.logContext, "[quic] write data to %s", new Object[]{linkId});
            if (TextUtils.isEmpty(linkId)) {
                this.send(data, false);
            } else {
                // Passes the whole backing array with remaining() as the length, so the buffer
                // must be array-backed and its data must start at array index 0.
                this.longLink.writeAck(linkId, data.array(), data.remaining());
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        // When the object is collected, any tasks still queued on the dispatcher are dropped.
        LwpLog.logInfo(this.logContext, "[quic] conn finalize");
        if (this.dispatcher != null) {
            this.dispatcher.clear();
        }

        super.finalize();
    }

    /**
     * Marks status 1 and cancels the pending timeout. It reports lastError if close(Throwable) stored one,
     * otherwise a new Throwable carrying the result's reason, then queues a reset after every
     * listener has been told.
     */
    public final void onError(ErrorResultOpen errorResult) {
        this.status = 1;
        ConnectionLogger.logConnect(this.logContext, this, errorResult);
        this.taskExecutor.cancel(this.timeoutTask);
        Throwable e = this.lastError;
        this.lastError = null;
        if (e == null) {
            String reason = errorResult.getReason();
            if (TextUtils.isEmpty(reason)) {
                // With an empty reason, status 7 and code "E1" give the message "Connect fail
                // 7,E1".
                reason = StringUtils2.concatenate("Connect fail ", String.valueOf(errorResult.getStatus()), ",", errorResult.getCode());
            }

            e = new Throwable(reason);
        }

        Iterator it = this.listeners.iterator();

        while (true) {
            ConnectionListener listener;
            do {
                if (!it.hasNext()) {
                    // The reset is queued only after all listeners return, so each sees the error
                    // before the long link is reset.
                    if (this.dispatcher != null) {
                        this.dispatcher.execute(new QuicResetTask(this));
                    }

                    return;
                }

                listener = (ConnectionListener) it.next();
            } while (listener == null);

            listener.onError(this, e);
        }
    }

    public final void scheduleWrite() {
        this.dispatcher.cancel(this.writeTask);
        this.dispatcher.execute(this.writeTask);
    }

    @Override
    public final void addListener(ConnectionListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void send(ByteBuffer data, boolean auth) {
        if (data != null && this.status != 5) {
            LwpLog.logInfo(this.logContext, "[quic] write data " + auth);
            this.longLink.writeRequest1(data.array(), data.remaining(), auth ? RequestPriorityOpen.KPRIORITYIMMEDIATE : RequestPriorityOpen.KPRIORITYNORMAL);
        }
    }

    /**
     * Static accessors through which QuicResetTask reaches the long link and the dispatcher.
     */
    public static QuicLongLinkOpen getLongLink(QuicConnectionImpl connection) {
        return connection.longLink;
    }

    public static HandlerExecutor getDispatcher(QuicConnectionImpl connection) {
        return connection.dispatcher;
    }

    @Override
    public final void removeListener(ConnectionListener listener) {
        if (listener == null) {
            return;
        }

        this.listeners.remove(listener);
    }

    /**
     * A plain close is a stop: listeners see stopError.
     */
    @Override
    public final void close() {
        close(Connection.stopError);
    }

    @Override
    public final void close(Throwable t) {
        // Ignored at status 5; otherwise the error is stored before the close is queued, so an
        // onError that follows reports it.
        if (this.status == 5) {
            return;
        } else {
            this.lastError = t;
            // The long link is closed on the dispatcher rather than on the caller's thread.
            this.dispatcher.execute(new TaskExecutor.Task("quic-close") {
                @Override
                public final void run() {
                    if (QuicConnectionImpl.this.longLink != null) {
                        QuicConnectionImpl.this.longLink.close();
                    }

                }
            });
        }
    }

    @Override
    public final String getKey() {
        return this.longLink != null ? this.longLink.linkId() : null;
    }

    @Override
    public final Lifecycle.LogTag getLogTag() {
        return this.logContext;
    }

    @Override
    public final URI getUri() {
        return this.uri;
    }

    @Override
    public final String toString() {
        // Produces "[<linkId> mStatus:<status name> <linkInfo>]", and linkInfo is left out when
        // there is no long link.
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.getKey()).append(" mStatus:");
        sb.append(StatusCodes.nameOf(this.status)).append(" ");
        if (this.longLink != null) {
            sb.append(this.longLink.linkInfo());
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Queued by connect when connecting is disabled; onError cancels it, and if it runs it closes
     * the connection with connectTimeoutError.
     */
    public final class TimeoutTask extends TaskExecutor.Task {
        public TimeoutTask() {
            // 15000L is handed to the Task constructor together with the name.
            super("quic-conn-timeout", 15000L);
        }

        @Override
        public final void run() {
            QuicConnectionImpl.this.close(Connection.connectTimeoutError);
        }
    }

    /**
     * Run through scheduleWrite; it calls onOpen on each non-null listener, but only while status
     * is 4.
     */
    public final class WriteTask extends TaskExecutor.Task {
        public WriteTask() {
            super("quic-conn-write");
        }

        @Override
        public final void run() {
            if (QuicConnectionImpl.this.status != 4) {
                return;
            }
            Iterator it = QuicConnectionImpl.this.listeners.iterator();

            while (true) {
                ConnectionListener connectionListener;
                do {
                    if (!it.hasNext()) {
                        return;
                    }

                    connectionListener = (ConnectionListener) it.next();
                } while (connectionListener == null);

                connectionListener.onOpen(QuicConnectionImpl.this);
            }
        }
    }
}
