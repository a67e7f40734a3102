/*
 * Implements a connection over a blocking socket that does its work on three HandlerExecutors. The
 * connect executor opens the socket, closes it and runs the write trigger. The write executor
 * sends outgoing bytes and runs the connect timeout. The read executor runs the receive loop.
 * connect posts a task that opens the socket, then starts a BioReadTask and posts the write
 * trigger. A timeout task scheduled at the same time closes the connection unless it is cancelled
 * first. The volatile state is read and written from all three threads and is checked at each
 * step, so work queued after close does nothing.
 */
package com.selrovel.protocol.android.lwp;

import android.net.TrafficStats;
import android.text.TextUtils;

import app.lifecycle.Lifecycle;
import app.logging.LwpLog;
import app.scheduler.RepeatingTaskRunner;
import app.scheduler.HandlerExecutor;
import app.scheduler.LoopingTaskRunner;
import app.scheduler.TaskExecutor;
import app.headers.StatusCodes;
import app.lwp.support.LogOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BlockingIO的连接实现
 */
public final class BioConnection implements Connection, Lifecycle {
    /**
     * Listeners are iterated on several executor threads while others may add or remove them, so
     * the copy-on-write list lets each loop walk a snapshot without locking. addListener accepts
     * null, which is why every loop skips null entries.
     */
    public final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    /**
     * Random hex id from generateId, shown in logs and in toString.
     */
    public final String id;
    public final HandlerExecutor readExecutor;
    public final HandlerExecutor writeExecutor;
    public final HandlerExecutor connectExecutor;

    // 1: connect failed, 2: inited, 3: connecting, 4: connected, 5: closed
    public volatile int state;
    /**
     * Rebuilt from the URI host and port on each connect attempt.
     */
    public InetSocketAddress remoteAddress;
    /**
     * Holds the URI parsed from "null" until a connect task with a non-null url replaces it;
     * getUri returns this field.
     */
    public URI uri;
    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public Lifecycle.LogTag logger;
    /**
     * Always overwritten by the constructor argument; when it is not -1 the connect task applies
     * it with TrafficStats.setThreadStatsTag.
     */
    public int trafficTag = -1;
    /**
     * One instance is reused for every attempt: connect rewrites its delayMillis before each post,
     * and the connect task cancels it once socket.connect returns.
     */
    public final BioConnectTimeoutTask connectTimeoutTask;
    public final BioWriteTriggerTask writeTriggerTask;

    /**
     * The same int is passed to each executor factory call and stored as the traffic tag; state
     * starts at 2 so the first connect is accepted.
     */
    public BioConnection(int logPriority) {
        this.id = generateId();
        this.trafficTag = logPriority;
        this.state = 2;
        this.connectExecutor = new HandlerExecutor("tcp_bio-manager" + logPriority);
        this.readExecutor = new HandlerExecutor("tcp_bio-read" + logPriority);
        this.writeExecutor = new HandlerExecutor("tcp_bio-write" + logPriority);
        this.connectTimeoutTask = new BioConnectTimeoutTask();
        this.writeTriggerTask = new BioWriteTriggerTask();

        // URI's constructor throws a checked exception, so it has to be caught even for this
        // constant string.
        try {
            this.uri = new URI("null");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addListener(ConnectionListener l) {
        listeners.add(l);
    }

    @Override
    public final void connect(final URI url) {
        // Only the initial state (2) or a failed attempt (1) may start connecting, so the same
        // object can retry after a failure; connecting, connected or closed objects ignore the
        // call.
        if (state != 2 && state != 1) {
            return;
        }
        // Returns without any listener callback and without scheduling the timeout.
        if (LogOptions.getInstance().getConnection() == null) {
            LwpLog.logWarnWithTag(logger, "[io] transmission is null and return");
            return;
        }
        // When transmission is disabled, listeners get stopError on the connect thread, and
        // the timeout is still posted with a 2000 ms delay; nothing cancels it on this path, so it
        // later calls close with connectTimeoutError.
        if (!LogOptions.getInstance().<BaseConnection>getConnection().isAuthenticated()) {
            LwpLog.logWarnWithTag(logger, "bio connect req disabled and return");
            connectExecutor.submit(new TaskExecutor.Task("tcp-bio-connect-pause") {
                @Override
                public void run() {
                    for (ConnectionListener listener : listeners) {
                        if (listener == null) {
                            continue;
                        }
                        listener.onError(BioConnection.this, Connection.stopError);
                    }
                }
            });
            connectTimeoutTask.delayMillis = 2000L;
            writeExecutor.submit(connectTimeoutTask);
            return;
        }
        connectExecutor.submit(new TaskExecutor.Task("tcp_bio_connect") {
            @Override
            public void run() {
                // Rechecked on the connect thread because a close or another connect task may have
                // run between posting and running.
                if (state != 2 && state != 1) {
                    return;
                }
                LwpLog.logInfoFormatted(logger, "T_B Con start : %s", BioConnection.this.toString());
                // State is left unchanged here, so the timeout posted by connect will still close
                // the connection.
                if (url == null) {
                    for (ConnectionListener listener : listeners) {
                        if (listener != null) {
                            listener.onError(BioConnection.this, new SocketException("url is null"));
                        }
                    }
                    return;
                }
                uri = url;
                // Set before onStop is dispatched, so listeners observe the connecting state.
                state = 3;
                for (ConnectionListener listener : listeners) {
                    if (listener != null) {
                        listener.onStop(BioConnection.this);
                    }
                }
                // The tag covers sockets created on this thread afterwards, so it must be set
                // before new Socket().
                if (trafficTag != -1) {
                    TrafficStats.setThreadStatsTag(trafficTag);
                }
                try {
                    remoteAddress = new InetSocketAddress(url.getHost(), url.getPort());
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    // These sizes are set before connecting; setFeatures replaces them with 64 KB
                    // once the socket is connected.
                    socket.setReceiveBufferSize(1024 * 1024);
                    socket.setSendBufferSize(1024 * 1024);
                    // IPv6 hosts get a shorter connect timeout
                    int connectionTime = 15000;
                    // A colon in the host means an IPv6 literal: for a host of "::1" the limit
                    // becomes 2000 ms, and a plain host name keeps 15000 ms.
                    if (url != null && !TextUtils.isEmpty(url.getHost()) && url.getHost().contains(":")) {
                        connectionTime = 2000;
                    }
                    // Blocks the connect thread for up to connectionTime ms and throws on timeout
                    // or refusal; the catch below handles both.
                    socket.connect(remoteAddress, connectionTime);
                    // Cancelling right after a successful connect stops the timeout from closing a
                    // live connection; if the timeout already fired, close has been queued on this
                    // executor.
                    writeExecutor.cancel(connectTimeoutTask);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    setFeatures(socket);
                    // Set before onStart; the state != 5 check inside the loop skips the remaining
                    // listeners if a close lands during dispatch.
                    state = 4;
                    LwpLog.logInfoFormatted(logger, "T_B Con suc >> %s", BioConnection.this.toString());
                    for (ConnectionListener listener : listeners) {
                        if (listener != null) {
                            if (state != 5) {
                                listener.onStart(BioConnection.this);
                            }
                        }
                    }

                    // The read loop starts first, then the write trigger is queued behind this
                    // task on the connect executor and fires onOpen.
                    BioConnection.this.startRead();
                    BioConnection.this.connectExecutor.submit(writeTriggerTask);
                } catch (Exception e) {
                    LwpLog.logErrorWithThrowable(logger, "T_B Con err", e);
                    writeExecutor.cancel(connectTimeoutTask);
                    // State 1 lets a later connect call try again on the same object.
                    state = 1;
                    for (ConnectionListener listener : listeners) {
                        if (listener != null) {
                            listener.onError(BioConnection.this, e);
                        }
                    }
                }
            }
        });
        // Mirrors the socket timeout: 2000 ms for a host containing ':', otherwise 15000 ms,
        // including when url is null.
        long timeout = 15000L;
        if (url != null && !TextUtils.isEmpty(url.getHost()) && url.getHost().contains(":")) {
            timeout = 2000L;
        }
        connectTimeoutTask.delayMillis = timeout;
        writeExecutor.submit(connectTimeoutTask);
    }

    /**
     * Applied after connect: a 600000 ms read timeout makes a blocking read throw after ten idle
     * minutes, which the read task turns into close; linger of 4 s lets close wait up to 4 seconds
     * for unsent data.
     */
    private void setFeatures(Socket socket) throws SocketException {
        socket.setSoTimeout(10 * 60 * 1000);
        socket.setSoLinger(true, 4);
        socket.setReuseAddress(false);
        socket.setKeepAlive(false);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(64 * 1024);
        socket.setSendBufferSize(64 * 1024);
    }

    @Override
    public void removeListener(ConnectionListener l) {
        listeners.remove(l);
    }

    /**
     * Posts the read task as a delayed or immediate runner, depending on the task's
     * intervalMillis.
     */
    private void startRead() {
        LwpLog.logInfoFormatted(logger, "[io] T_B start RW %s", BioConnection.this);
        TaskExecutor.Task readTask = new BioReadTask(this);
        long interval = readTask.periodMillis;
        if (interval > 0L) {
            readExecutor.executeDelayed(new RepeatingTaskRunner(readExecutor, readTask), interval);
        } else {
            readExecutor.execute(new LoopingTaskRunner(readExecutor, readTask));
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
    public final void close(final Throwable throwable) {
        // This early check only avoids posting work; the task repeats it because two close calls
        // can both pass here before either runs.
        if (state == 5) {
            return;
        }
        connectExecutor.submit(new TaskExecutor.Task("tcp-bio-close") {

            @Override
            public void run() {
                if (state == 5) {
                    return;
                }
                // Set first so that the read and write tasks stop and callbacks arriving during
                // shutdown are ignored.
                state = 5;
                LwpLog.logInfoFormatted(logger, "[io] T_B close >> %s", BioConnection.this.toString());
                // Closing the socket unblocks a read waiting on the read thread, which then sees
                // state 5 and stops.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                for (ConnectionListener listener : listeners) {
                    if (listener != null) {
                        listener.onClosed(BioConnection.this, throwable);
                    }
                }
                // Executors are released only after listeners hear onClosed, from inside a task
                // running on the connect executor itself.
                if (connectExecutor != null) {
                    connectExecutor.release();
                }
                if (writeExecutor != null) {
                    writeExecutor.release();
                }
                if (readExecutor != null) {
                    readExecutor.release();
                }
            }
        });
    }

    @Override
    public final void finalize() throws Throwable {
        if (writeExecutor != null) {
            writeExecutor.release();
        }
        if (readExecutor != null) {
            readExecutor.release();
        }
        if (connectExecutor != null) {
            connectExecutor.release();
        }
        super.finalize();
    }

    /**
     * 监听写
     */
    public final void triggerWrite() {
        // Cancelling before posting keeps at most one pending trigger, so a burst of calls
        // produces a single onOpen round.
        connectExecutor.cancel(writeTriggerTask);
        connectExecutor.submit(writeTriggerTask);
    }

    @Override
    public final void write(final ByteBuffer data) {
        send(data, false);
    }

    @Override
    public void send(final ByteBuffer data, boolean first) {
        // The first flag has no effect here: the write executor runs every write in posting order.
        if (state == 5) {
            return;
        }
        writeExecutor.submit(new TaskExecutor.Task("tcp-bio-write", 0L) {
            @Override
            public void run() {
                try {
                    if (state == 5) {
                        return;
                    }
                    LwpLog.logInfoFormatted(logger, "[io] T_B write run >> %s", id);
                    // Reads from the buffer's backing array, so data must be array-backed; the
                    // buffer's position is not advanced.
                    outputStream.write(data.array(), data.position(), data.remaining());
                } catch (IOException e) {
                    LwpLog.logErrorWithThrowable(logger, "[io] T_B write err >> " + BioConnection.this.toString(), e);
                    // A failed write closes the whole connection, with the IOException passed to
                    // onClosed as the cause.
                    close(e);
                }

            }
        });
    }

    @Override
    public final String getKey() {
        return id;
    }

    /**
     * Its 15000 ms default is replaced by connect before every post; when it runs, close ignores
     * it if the connection is already closed.
     */
    public final class BioConnectTimeoutTask extends TaskExecutor.Task {
        public BioConnectTimeoutTask() {
            super("tcp_bio_connect_timeout", 15000L);
        }

        @Override
        public void run() {
            BioConnection.this.close(Connection.connectTimeoutError);
        }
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
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        if (id != null) {
            builder.append(id).append(" ");
        }
        builder.append("status:").append(StatusCodes.nameOf(state)).append(" ");
        try {
            if (socket != null) {
                builder.append(socket.getLocalSocketAddress()).append(" >>> ");
                builder.append(socket.getRemoteSocketAddress());
            }
        } catch (Throwable t) {
            // ignore
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * 查询写队列是否有消息，并调用写方法
     */
    public final class BioWriteTriggerTask extends TaskExecutor.Task {
        public BioWriteTriggerTask() {
            super("tcp-bio-trg");
        }

        @Override
        public void run() {
            LwpLog.logInfoFormatted(logger, "[io] T_B trg write >> %s", id);
            // onOpen reaches listeners only while connected; triggers queued before connect
            // completes or after close do nothing.
            if (state == 4) {
                for (ConnectionListener listener : listeners) {
                    if (listener != null) {
                        listener.onOpen(BioConnection.this);
                    }
                }
            }

        }
    }

    /**
     * 生成TCP连接的id
     */
    public static String generateId() {
        // Sixteen random bytes are hashed by UUID.nameUUIDFromBytes, and only the high 64 bits are
        // kept. They are printed as unsigned hex without leading zeros, so an id has at most 16
        // characters.
        Random generator = new Random();
        byte uuidBytes[] = new byte[16];
        generator.nextBytes(uuidBytes);
        UUID ranUUID = UUID.nameUUIDFromBytes(uuidBytes);
        return Long.toHexString(ranUUID.getMostSignificantBits());
    }
}
