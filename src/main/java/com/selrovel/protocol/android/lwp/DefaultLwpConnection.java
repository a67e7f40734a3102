/*
 * Wraps a lower-level Connection into an LWP connection that runs a client heartbeat, answers
 * server pings, matches ping replies and relays connection events to LWP listeners. The
 * constructor registers a ConnectionEventListener on the wrapped connection, and its callbacks
 * update connState and fan out to the listeners list. isIdle sends a "/!" ping, records its id in
 * pendingPingIds and schedules HeartbeatTask as a timeout. A matching Response calls reset, which
 * clears the pending flag and cancels the timeout. If HeartbeatTask runs first, it clears the flag
 * and reports onPingTimeout. stateLock guards pingPending, which is shared between the sending
 * thread and the scheduler thread.
 */
package com.selrovel.protocol.android.lwp;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.net.StatusCode;
import app.deviceinfo.StringUtils2;
import app.lifecycle.Lifecycle;
import app.logging.ConnectionLogger;
import app.logging.LwpLog;
import app.lwp.transport.FrameCodec;
import app.lwp.transport.NoOpFrameCodec;
import app.net.Message2;
import app.quic.QuicChannel;
import app.quic.QuicConnectionImpl;
import app.scheduler.TaskExecutor;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听连接状态，心跳策略，消息发送，消息接收
 */
public final class DefaultLwpConnection implements LwpConnection {

    /**
     * Copy-on-write list, so the notification loops iterate a snapshot and a listener may add or
     * remove listeners during a callback without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<LwpConnection.LwpConnectionListener> listeners = new CopyOnWriteArrayList<LwpConnection.LwpConnectionListener>();

    /**
     * Encodes outgoing pings and pong replies; incoming frames are decoded by a per-tag codec held
     * in attachments.
     */
    public final FrameCodec codec;
    public final TaskExecutor taskScheduler;
    /**
     * Holds the ping round-trip timer (start when a ping is sent, end on pong or timeout) and the
     * socket timer (start on onStop, end on onStart).
     */
    public final ConnectionStats timings;
    /**
     * One reusable timeout task; it is cancelled and rescheduled rather than recreated for each
     * ping.
     */
    public final HeartbeatTask heartbeatTask;

    /* 用来检查锁定的状态变量 */
    public final Object stateLock = new Object();
    /* 心跳锁 - 是否处于锁定状态 */
    public boolean pingPending = false;
    /**
     * Message ids of pings sent by isIdle; a Response whose id is found here is treated as a pong
     * and is not passed to listeners.
     */
    public final ConcurrentLinkedQueue<String> pendingPingIds = new ConcurrentLinkedQueue<String>();

    /**
     * The wrapped transport; connect, disconnect, close, getUri, getHost and toString all delegate
     * to it.
     */
    public final Connection connection;

    /**
     * Lazily filled map from a tag to the NoOpFrameCodec used to decode that tag's frames.
     */
    public final HashMap<String, Object> attachments;

    /* 连接状态：1 出错，2 初始，3 建立中，4 已连接，5 已关闭 */
    public volatile int connState = 2;

    /**
     * After this constructor runs, the wrapped connector's events start driving connState and this
     * object's listeners.
     */
    public DefaultLwpConnection(final ConnectionStats stats, Connection connector, TaskExecutor taskScheduler, FrameCodec codec) {
        this.codec = codec;
        this.timings = stats;
        this.taskScheduler = taskScheduler;

        this.connection = connector;
        connection.addListener(new ConnectionEventListener());
        this.heartbeatTask = new HeartbeatTask();
        this.attachments = new HashMap<String, Object>(1);
    }

    @Override
    public void connect(URI uri) {
        this.connection.connect(uri);
    }

    @Override
    public void close() {
        this.connection.close();
    }

    /**
     * Calling isIdle(0) may send a heartbeat ping as a side effect, with the default 10 s timeout.
     */
    @Override
    public Request getRequest() {
        if (!isIdle(0)) {
            return null;
        }
        return null;
    }

    /**
     * Runs when a pong arrives. It clears the pending flag so the next isIdle can ping again,
     * stops the round-trip timer, cancels the timeout task and calls onPong on every listener.
     */
    @Override
    public final void reset() {
        synchronized (stateLock) {
            pingPending = false;
        }

        timings.pingTimer.endTime = SystemClock.elapsedRealtime();

        final Lifecycle.LogTag logTag = getLogger();

        if (!ConnectionLogger.isNullConnection(logTag)) {
            final String content = ConnectionLogger.connectionTag(logTag, "PONG");
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", content);
            }
            LwpLog.logDebug(content);
        }

        // Cancelling here keeps HeartbeatTask from also firing and reporting onPingTimeout for a
        // ping that was answered.
        taskScheduler.cancel(heartbeatTask);
        for (final LwpConnection.LwpConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onPong();
            }
        }
    }

    /**
     * Direct flushes are rejected on every call; outgoing data goes through sendRaw.
     */
    @Override
    public void send(ByteBuffer data, boolean heartBeat) {
        throw new RuntimeException("please call sendData");
    }

    @Override
    public void write(ByteBuffer data) {
        throw new RuntimeException("please call sendData");
    }

    /**
     * Sends a heartbeat ping unless one is still unanswered. It returns true only when the ping
     * was written and its timeout scheduled. A positive wait sets the timeout in milliseconds;
     * zero or negative restores 10 000 ms. For example, isIdle(3000) times out after 3 s, and a
     * later isIdle(0) resets the delay to 10 s.
     */
    @Override
    public final boolean isIdle(long wait) {
        boolean scheduled;
        synchronized (stateLock) {
            // Check and set happen under one lock, so two threads calling at once send only one
            // ping.
            if (pingPending) {
                return false;
            }
            pingPending = true;
        }

        if (connection == null) {
            LwpLog.logWarnWithTag(getLogger(), "[LwpInner] lws h_b ping exp");
            return false;
        }

        // The start is stamped before encoding, so the measured round trip includes encode and
        // flush time.
        timings.pingTimer.startTime = SystemClock.elapsedRealtime();

        try {
            // "/!" is the ping path; onMessage also treats incoming requests with this path as
            // server pings.
            Request ping = Request.create("/!");
            ConnectionLogger.logPing(getLogger(), ping);

            final ByteBuffer buffer = codec.encode(ping);
            connection.send(buffer, true);

            if (wait > 0) {
                heartbeatTask.delayMillis = wait;
            } else if (heartbeatTask.delayMillis != 10 * 1000L) {
                heartbeatTask.delayMillis = 10 * 1000L;
            }

            // The timeout is scheduled after the flush succeeds, so an IOException from encode or
            // flush leaves no timeout running.
            taskScheduler.execute(heartbeatTask);
            // The id is recorded after the flush, so a reply that arrives before this line runs is
            // not matched.
            pendingPingIds.add(ping.getMidString());
            scheduled = true;
        } catch (IOException e) {
            synchronized (stateLock) {
                pingPending = false;
            }
            LwpLog.logErrorWithThrowable(getLogger(), "[LwpConn] dataPing err", e);
            scheduled = false;
        }
        return scheduled;
    }

    /**
     * On a QuicChannel, a non-empty label routes the data through writeToLink with that label; a
     * null or empty label, or any other connection type, uses plain write.
     */
    @Override
    public void sendRaw(final String uriLabel, ByteBuffer src) {
        if (this.connection instanceof QuicChannel) {
            if (TextUtils.isEmpty(uriLabel)) {
                this.connection.write(src);
            } else {
                ((QuicChannel) this.connection).writeToLink(uriLabel, src);
            }
        } else {
            this.connection.write(src);
        }
    }

    /**
     * Only LwpConnectionListener instances are accepted; any other listener type gets a
     * RuntimeException, and removeListener applies the same rule.
     */
    @Override
    public void addListener(Connection.ConnectionListener l) {
        if (l instanceof LwpConnection.LwpConnectionListener) {
            this.listeners.add((LwpConnection.LwpConnectionListener) l);
        } else {
            throw new RuntimeException("please use LwsListener");
        }
    }

    @Override
    public void removeListener(Connection.ConnectionListener l) {
        if (l instanceof LwpConnection.LwpConnectionListener) {
            this.listeners.remove(l);
        } else {
            throw new RuntimeException("please use LwsListener");
        }
    }

    /**
     * Returns null when the wrapped connection does not implement Lifecycle; the logging helpers
     * check the tag with isNullConnection before they use it.
     */
    @Override
    public Lifecycle.LogTag getLogger() {
        return (this.connection instanceof Lifecycle) ? ((Lifecycle) this.connection).getLogTag() : null;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public URI getUri() {
        return connection.getUri();
    }

    @Override
    public String getKey() {
        return connection.getKey();
    }

    /**
     * Logs the cause, then delegates the close to the wrapped connection, whose onClosed callback
     * then moves connState to 5 and cancels the heartbeat.
     */
    @Override
    public void close(Throwable t) {
        final Lifecycle.LogTag logTag = getLogger();
        if (!ConnectionLogger.isNullConnection(logTag)) {
            final String content = ConnectionLogger.connectionTag(logTag, "close");
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", content, t);
            }
            // t.getMessage() is read whenever a log tag is present, so t must be non-null in that
            // case.
            LwpLog.logDebug(StringUtils2.concatenate(content, " ", t.getMessage()));
        }

        connection.close(t);
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    /**
     * Timeout for an outstanding ping; it runs only if no pong cancelled it within delayMillis (10
     * s unless isIdle was given a positive wait).
     */
    public final class HeartbeatTask extends TaskExecutor.Task {
        public HeartbeatTask() {
            super("lwp-hearbeat", 10 * 1000L);
        }

        @Override
        public void run() {
            final Lifecycle.LogTag tag = getLogger();

            if (!ConnectionLogger.isNullConnection(tag)) {
                final String content = ConnectionLogger.connectionTag(tag, "hbT");
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", content);
                }
                LwpLog.logDebug(content);
            }

            // Clears the flag so the next isIdle may ping again. The ping id stays in
            // pendingPingIds, so a late pong still matches and runs reset.
            synchronized (DefaultLwpConnection.this.stateLock) {
                pingPending = false;
            }

            taskScheduler.cancel(this);

            // 已连接时心跳超时
            if (connState == 4) {
                // Stops the round-trip timer at the timeout, so the recorded interval equals the
                // wait that expired.
                timings.pingTimer.endTime = SystemClock.elapsedRealtime();

                for (final LwpConnection.LwpConnectionListener listener : listeners) {
                    if (listener != null) {
                        listener.onPingTimeout();
                    }
                }
            }
        }
    }

    /**
     * Listener variant that also receives decoded messages; the other LwpConnectionListener
     * implementations get only lifecycle callbacks.
     */
    public interface ServerMessageListener extends LwpConnection.LwpConnectionListener {
        void onMessage(Connection connection, Message2 message);
    }

    /**
     * Bridges events from the wrapped connection into connState changes and calls to the LWP
     * listeners, passing this wrapper instead of the raw connection.
     */
    public final class ConnectionEventListener implements Connection.ConnectionListener {

        /**
         * Marks the link connected (4) and stops the socket timer. Each listener gets onStart
         * immediately followed by onOpen.
         */
        @Override
        public void onStart(Connection connection) {
            timings.socketTimer.endTime = SystemClock.elapsedRealtime();
            connState = 4;

            for (final LwpConnection.LwpConnectionListener l : listeners) {
                if (l != null) {
                    l.onStart(DefaultLwpConnection.this);
                    l.onOpen(DefaultLwpConnection.this);
                }
            }

        }

        /**
         * Decoding runs only when a non-empty tag selects a codec; the tag is the id of the link
         * the frame came on (its key), to which a push's reply is sent. A server ping is answered
         * and consumed, a Response matching a pending ping id runs reset and stops processing, and
         * every other message goes to the ServerMessageListeners.
         */
        @Override
        public void onMessage(Connection connection, ByteBuffer buffer) {
            FrameCodec codec = null;
            final String tag = connection.getKey();
            if (!TextUtils.isEmpty(tag)) {
                codec = (NoOpFrameCodec) attachments.get(tag);
                if (codec == null) {
                    codec = new NoOpFrameCodec();
                    attachments.put(tag, codec);
                }
            }

            if (codec != null) {
                final LinkedList<Message2> decoded = codec.decode(buffer);
                for (final Message2 message : decoded) {
                    if (message == null) {
                        continue;
                    }
                    if (message instanceof Request) {
                        final Request request = (Request) message;
                        // 服务端发起的心跳，直接回复
                        if ("/!".equals(request.payload)) {
                            // The pong copies the ping's headers and is sent with a null label, so
                            // on QUIC it takes the plain write path.
                            try {
                                final Response pong = new Response(Integer.valueOf(StatusCode.OK.code));
                                Response.HeaderCopier.copyHeaders(request, pong);
                                sendRaw(null, DefaultLwpConnection.this.codec.encode(pong));

                                final Lifecycle.LogTag connId = getLogger();

                                // Returning here only skips logging; the pong has already been
                                // sent.
                                if (ConnectionLogger.isNullConnection(connId)) {
                                    return;
                                }

                                final String sss = ConnectionLogger.connectionTag(connId, "serverPing");
                                if (ConnectionLogger.isDebugMode()) {
                                    Log.e("LWP_CON", sss);
                                }
                                LwpLog.logDebug(sss);
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            return;
                        }

                        if (!TextUtils.isEmpty(tag)) {
                            message.slotFor(QuicChannel.TAG).set(tag);
                        }
                    } else if (message instanceof Response) {
                        // remove both tests and consumes the id, so a duplicate reply with the
                        // same id is not treated as a pong again and goes to the listeners
                        // instead.
                        final boolean remove = pendingPingIds.remove(message.getMidString());
                        if (remove) {
                            reset();
                            return;
                        }
                    }

                    // Only ServerMessageListener instances receive messages; the instanceof test
                    // also skips null entries.
                    for (LwpConnection.LwpConnectionListener listener : listeners) {
                        if (listener instanceof ServerMessageListener) {
                            ((ServerMessageListener) listener).onMessage(DefaultLwpConnection.this, message);
                        }
                    }
                }
            }
        }

        /**
         * Sets state 1 before notifying, so a listener that reads connState inside onError sees
         * the error state.
         */
        @Override
        public void onError(Connection connection, Throwable throwable) {
            connState = 1;

            for (final LwpConnection.LwpConnectionListener l : listeners) {
                if (l != null) {
                    l.onError(DefaultLwpConnection.this, throwable);
                }
            }
        }

        /**
         * Sets state 3 and starts the socket timer, which onStart stops. The timer therefore
         * covers the interval from onStop to the next onStart.
         */
        @Override
        public void onStop(Connection connection) {
            connState = 3;
            timings.socketTimer.startTime = SystemClock.elapsedRealtime();
            for (final LwpConnection.LwpConnectionListener l : listeners) {
                if (l != null) {
                    l.onStop(DefaultLwpConnection.this);
                }
            }
        }

        /**
         * Cancels any pending heartbeat timeout, so a closed link never reports onPingTimeout for a
         * ping sent before the close.
         */
        @Override
        public void onClosed(Connection connection, Throwable throwable) {
            connState = 5;

            taskScheduler.cancel(heartbeatTask);
            for (final LwpConnection.LwpConnectionListener l : listeners) {
                if (l != null) {
                    l.onClosed(DefaultLwpConnection.this, throwable);
                }
            }
        }

        /**
         * Forwards onOpen only while connState is 4; in any other state the event is dropped.
         */
        @Override
        public void onOpen(Connection connection) {
            if (connState == 4) {
                for (final LwpConnection.LwpConnectionListener l : listeners) {
                    if (l != null) {
                        l.onOpen(DefaultLwpConnection.this);
                    }
                }
            }
        }

    }

    /**
     * Has the link below report itself writable again (onOpen), so the client sends its next
     * queued message.
     */
    @Override
    public void flush() {
        if (this.connection instanceof QuicConnectionImpl) {
            ((QuicConnectionImpl) this.connection).scheduleWrite();
        }
    }
}
