/*
 * Implements a non-blocking connection that shares a NioSelectorLoop with other connections.
 * connect adds this object to the loop's connections and starts the loop's listen task once.
 * doConnect opens a non-blocking channel and registers it for OP_CONNECT, with this object
 * attached. The lifecycle callbacks update the volatile state and forward each event to this
 * object's own listeners. Outgoing buffers go into a deque that writeBuffer drains. triggerWrite
 * asks the loop to set write interest on the key, and the timeout and write-trigger tasks run on
 * the supplied TaskExecutor.
 */
package com.selrovel.protocol.android.lwp;

import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Log;

import app.deviceinfo.DeviceInfo;
import app.lifecycle.Lifecycle;
import app.logging.ConnectionLogger;
import app.logging.LwpLog;
import app.scheduler.RepeatingTaskRunner;
import app.scheduler.HandlerExecutor;
import app.scheduler.LoopingTaskRunner;
import app.scheduler.TaskExecutor;
import app.headers.StatusCodes;
import app.lwp.support.LogOptions;
import util.Ordinals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Nio connection
 */
public final class NioConnection2 implements NioConnection, Lifecycle {

    public SocketChannel channel;
    /**
     * The boolean passed to getInstance is true only when tag is 40961.
     */
    public final NioSelectorLoop selectorManager;
    public final TaskExecutor executor;
    public final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    public final NioConnectTimeoutTask connectTimeoutTask;
    public final NioWriteTriggerTask writeTriggerTask;
    public final NioSelectWriteTask selectWriteTask;
    // 1: connect failed, 2: inited, 3: connecting, 4: connected, 5: closed
    public volatile int state;
    /**
     * Saved by doConnect; onClosed cancels it, and write-interest updates pass it to the selector
     * loop.
     */
    public SelectionKey selectionKey;
    public URI uri;
    public Lifecycle.LogTag logger;
    /**
     * Applied with TrafficStats in doConnect when it is not -1, and also used to pick the selector
     * loop.
     */
    public int tag = -1;

    /**
     * A single 4 KB buffer handed out by readBuffer() on every call; nothing in this class clears
     * or flips it.
     */
    public final ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 4);
    /**
     * A thread-safe deque lets enqueueWrite run on any thread while writeBuffer polls it from
     * another; writes with first = true go to the head.
     */
    public final LinkedBlockingDeque<ByteBuffer> writeQueue = new LinkedBlockingDeque<ByteBuffer>();
    public final String id;


    public NioConnection2(int tag, TaskExecutor executor) {
        this.id = DeviceInfo.randomId();
        this.tag = tag;
        this.selectorManager = NioSelectorLoop.getInstance(tag == 40961);
        this.executor = executor;
        this.connectTimeoutTask = new NioConnectTimeoutTask();
        this.writeTriggerTask = new NioWriteTriggerTask();
        this.selectWriteTask = new NioSelectWriteTask();
        this.state = 2;
        try {
            this.uri = new URI("null");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void addListener(ConnectionListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(ConnectionListener l) {
        if (l == null) {
            return;
        }
        this.listeners.remove(l);
    }

    public void triggerWrite() {
        executor.submit(selectWriteTask);
    }

    @Override
    public void write(ByteBuffer data) {
        send(data, false);
    }

    @Override
    public void send(ByteBuffer data, boolean first) {
        if (state == 5) {
            return;
        }
        // For example, a queue holding [A, B] becomes [C, A, B] after a first write of C, and [A,
        // B, C] otherwise.
        if (first) {
            writeQueue.addFirst(data);
        } else {
            writeQueue.add(data);
        }
        triggerWrite();
    }

    @Override
    public ByteBuffer writeBuffer() {
        // Returns null when the queue is empty.
        return writeQueue.poll();
    }

    @Override
    public ByteBuffer readBuffer() {
        return readBuffer;
    }

    @Override
    public void connect(URI uri) {
        // Same gate as BioConnection: only the initial (2) or failed (1) state may start
        // connecting.
        if (state != 2 && state != 1) {
            return;
        }
        if (LogOptions.getInstance().getConnection() == null) {
            LwpLog.logWarnWithTag(logger, "Nio transmission is null and return");
            return;
        }
        // When transmission is disabled, listeners get stopError and the 2000 ms timeout is
        // still posted, so the connection ends up closed with connectTimeoutError.
        if (!LogOptions.getInstance().<BaseConnection>getConnection().isAuthenticated()) {
            LwpLog.logWarnWithTag(logger, "Nio connect req disabled and return");
            executor.submit(new TaskExecutor.Task("tcp-nio-connect-pause") {
                @Override
                public void run() {
                    for (ConnectionListener listener : listeners) {
                        if (listener == null) {
                            continue;
                        }
                        listener.onError(NioConnection2.this, Connection.stopError);
                    }
                }
            });
            connectTimeoutTask.delayMillis = 2000L;
            executor.submit(connectTimeoutTask);
            return;
        }
        // State is not changed here; doConnect does nothing until state is 3, and only onStop sets
        // 3 in this class.
        this.uri = uri;
        // 2000 ms when the host contains ':' (an IPv6 literal), otherwise 15000 ms.
        long timeout = 15000L;
        if (uri != null && !TextUtils.isEmpty(uri.getHost()) && uri.getHost().contains(":")) {
            timeout = 2000L;
        }
        connectTimeoutTask.delayMillis = timeout;
        executor.submit(connectTimeoutTask);
        ConnectionLogger.logConnect(logger, uri);
        // register with the shared selector loop and start its listen task once
        NioSelectorLoop selectorLoop = selectorManager;
        // The add happens outside the lock; the lock only guards the listening flag, so the listen
        // task is started once across all connections sharing this loop.
        selectorLoop.pendingTasks.add(this);
        synchronized (selectorLoop) {
            if (!selectorLoop.started) {
                Selector selector;
                try {
                    selector = selectorLoop.getSelector();
                } catch (Throwable e) {
                    LwpLog.logThrowable("[tcp] nio get selector err", e);
                    selector = null;
                }
                // If no selector can be obtained, listening stays false and the next connect call
                // tries again.
                if (selector != null) {
                    selectorLoop.started = true;
                    LwpLog.logInfo("[tcp] nio start listen");
                    HandlerExecutor loopExecutor = selectorLoop.task;
                    TaskExecutor.Task listenTask = selectorLoop.loopTask;
                    long interval = listenTask.periodMillis;
                    if (interval > 0L) {
                        loopExecutor.executeDelayed(new RepeatingTaskRunner(loopExecutor, listenTask), interval);
                    } else {
                        loopExecutor.execute(new LoopingTaskRunner(loopExecutor, listenTask));
                    }
                }
            }
        }
        // Waking the selector makes a blocked select return, so the loop picks up the newly added
        // connection.
        Selector currentSelector = selectorLoop.selector;
        if (currentSelector != null && currentSelector.isOpen()) {
            try {
                selectorLoop.selector.wakeup();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void doConnect() throws IOException {
        // Exceptions from opening, configuring or registering the channel propagate to the caller.
        if (state != 3) {
            return;
        }
        if (tag != -1) {
            TrafficStats.setThreadStatsTag(tag);
        }
        InetSocketAddress server = new InetSocketAddress(this.uri.getHost(), this.uri.getPort());
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        channel.socket().setTcpNoDelay(true);
        // Uses 512 KB buffers when DeviceInfo.isDisabled() is true, otherwise 1 MB.
        if (DeviceInfo.isDisabled()) {
            channel.socket().setReceiveBufferSize(512 * 1024);
            channel.socket().setSendBufferSize(512 * 1024);
        } else {
            channel.socket().setReceiveBufferSize(1024 * 1024);
            channel.socket().setSendBufferSize(1024 * 1024);
        }
        SelectableChannel registeringChannel = channel;
        SelectionKey key;
        if (registeringChannel != null) {
            LwpLog.logInfo("[tcp] nio reg selector " + id);
            // Attaching this object to the key lets selector events be routed back to this
            // connection.
            key = registeringChannel.register(selectorManager.getSelector(), SelectionKey.OP_CONNECT, this);
        } else {
            key = null;
        }
        selectionKey = key;
        // On a non-blocking channel this returns at once; completion is reported through the
        // OP_CONNECT key.
        channel.connect(server);
    }

    @Override
    public void onStart(Connection connection) {
        // Cancels the connect timeout; the per-listener state check skips the remaining listeners
        // if a close lands during dispatch.
        state = 4;
        if (!ConnectionLogger.isNullConnection(logger)) {
            String message = ConnectionLogger.connectionTag(logger, "conSuc") + " " + toString();
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", message);
            }
            LwpLog.logEvent(message);
        }
        executor.cancel(connectTimeoutTask);
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                if (state != 5) {
                    listener.onStart(this);
                }
            }
        }
    }

    @Override
    public void onStop(Connection connection) {
        // Ignored after close, so a late connecting event cannot bring a closed connection back.
        if (state == 5) {
            return;
        }
        state = 3;
        if (!ConnectionLogger.isNullConnection(logger)) {
            String message = ConnectionLogger.connectionTag(logger, "conStr");
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", message);
            }
            LwpLog.logEvent(message);
        }
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onStop(this);
            }
        }
    }

    @Override
    public void onError(Connection connection, Throwable e) {
        // State 1 allows a later connect on the same object; the connect timeout is cancelled so
        // it will not also close the connection.
        state = 1;
        if (!ConnectionLogger.isNullConnection(logger)) {
            String message = ConnectionLogger.connectionTag(logger, "conFail") + " " + toString();
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", message, e);
            }
            if (Ordinals.of(LwpLog.level) <= 1) {
                LwpLog.logWarn(LwpLog.formatLine(2, message, e));
            }
        }
        executor.cancel(connectTimeoutTask);
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onError(this, e);
            }
        }
    }

    @Override
    public void onClosed(Connection connection, Throwable e) {
        // This state check lets close be called more than once, from any thread, with only the
        // first call acting.
        synchronized (this) {
            if (state == 5) {
                return;
            }
            state = 5;
        }
        ConnectionLogger.logDisconnect(logger, writeQueue, e);
        // The key is cancelled while holding its monitor, before the channel is closed.
        if (selectionKey != null) {
            synchronized (selectionKey) {
                selectionKey.cancel();
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onClosed(this, e);
            }
        }
    }

    /**
     * A plain close is a stop: listeners see stopError.
     */
    @Override
    public final void close() {
        close(Connection.stopError);
    }

    @Override
    public void close(Throwable e) {
        if (state == 5) {
            return;
        }
        // Runs on the caller's thread, so listeners receive onClosed before this call returns.
        onClosed(this, e);
    }

    @Override
    public void onOpen(Connection connection) {
        // Cancelling before posting keeps at most one pending trigger.
        executor.cancel(writeTriggerTask);
        executor.submit(writeTriggerTask);
    }

    @Override
    public void onMessage(Connection connection, ByteBuffer byteBuffer) {
        if (state == 5) {
            return;
        }
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onMessage(this, byteBuffer);
            }
        }
    }

    @Override
    public final String getKey() {
        return id;
    }

    @Override
    public final Lifecycle.LogTag getLogger() {
        return logger;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    /**
     * Socket address lookups are wrapped so that building a log line can never throw.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[status:")
                .append(StatusCodes.nameOf(state))
                .append(" ");
        builder.append(id)
                .append(" ");
        try {
            if (channel != null) {
                Socket socket = channel.socket();
                if (socket != null) {
                    builder.append(socket.getLocalSocketAddress())
                            .append(" >> ").append(socket.getRemoteSocketAddress());
                }
            }
        } catch(Throwable t) {
            // ignore
        }
        builder.append("]");
        return builder.toString();
    }

    public final class NioConnectTimeoutTask extends TaskExecutor.Task {
        public NioConnectTimeoutTask() {
            // Its 15000 ms default is replaced by connect before every post; when it runs, close
            // ignores the call if the connection is already closed.
            super("tcp-nio-connect-timeout", 15000L);
        }

        @Override
        public void run() {
            NioConnection2.this.close(Connection.connectTimeoutError);
        }
    }

    public final class NioWriteTriggerTask extends TaskExecutor.Task {

        public NioWriteTriggerTask() {
            super("tcp-nio-write");
        }

        @Override
        public void run() {
            // Only forwards onOpen while connected; triggers queued before the connection starts
            // or after it closes do nothing.
            if (state != 4) {
                return;
            }
            for (ConnectionListener listener : listeners) {
                if (listener != null) {
                    listener.onOpen(NioConnection2.this);
                }
            }
        }
    }

    public final class NioSelectWriteTask extends TaskExecutor.Task {

        public NioSelectWriteTask() {
            super("tcp-nio-select-write");
        }

        @Override
        public void run() {
            if (selectorManager != null) {
                // selectionKey is null until doConnect has registered the channel.
                selectorManager.updateWriteInterest(selectionKey, true);
            }
        }
    }
}
