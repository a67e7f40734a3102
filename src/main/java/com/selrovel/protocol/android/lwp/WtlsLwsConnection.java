/*
 * Layers an encrypted LWS session over a raw Connection and relays its events to
 * LwpConnectionListeners. When the inner connection starts, a hello is sent and a handshake timer
 * is armed. Incoming bytes are decoded through ClientContext and each decoded chunk is fanned out
 * to the listeners. Outgoing payloads go out only as encrypted Data frames (sendData) or control
 * frames (setKey), and the generic write paths are rejected. A protocol ping (sendPing) and a data
 * ping (getRequest) share pingPending under stateLock, so only one ping is outstanding, and a
 * shared heartbeat timer clears it and reports idle.
 */
package com.selrovel.protocol.android.lwp;

import android.os.SystemClock;

import app.attributes.AttributeMap;
import app.crypto.CipherSession;
import app.crypto.PublicKeyStore;
import app.lifecycle.Lifecycle;
import app.logging.LwpLog;
import app.scheduler.TaskExecutor;
import app.lwp.transport.FrameCodec;
import app.lwp.transport.TagHolder;

import com.selrovel.lws.client.ClientContext;
import com.selrovel.lws.client.ClientSideCodec;
import com.selrovel.lws.protocol.ControlRequest;
import com.selrovel.lws.protocol.Data;
import com.selrovel.lws.protocol.HelloRequest;
import com.selrovel.protocol.android.lwp.LwpConnection.LwpConnectionListener;
import com.selrovel.protocol.android.lws.LwsConnection;
import com.selrovel.protocol.core.Request;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * clientContext is assigned only in startHandshake, so dispatchReceived, sendData, setKey and
 * sendPing dereference null if they run before the inner connection's onStart.
 */
public final class WtlsLwsConnection extends AttributeMap implements CipherSession {
    /**
     * Copy-on-write lets listeners be added or removed while a dispatch loop iterates, because
     * each loop walks a snapshot; duplicates are kept, so a listener added twice is notified
     * twice.
     */
    public final CopyOnWriteArrayList<LwpConnectionListener> listeners = new CopyOnWriteArrayList<LwpConnectionListener>();

    public final Connection connection;

    public final ConnectionStats connectionStats;

    /**
     * Taken from sharedSession at construction only when sharing is enabled; its tag is compared
     * with the current SNI during startHandshake.
     */
    public TagHolder session;

    /**
     * Volatile so other threads see the value set after each hello is built.
     */
    public volatile boolean sessionReused = false;

    public ClientContext clientContext;

    public final String userAgentBase;

    public final TaskExecutor scheduler;

    public final HandshakeTimeoutTask handshakeTimer;

    public final HeartbeatTimeoutTask heartbeatTimer;

    public final FrameCodec requestCipher;

    /**
     * Written as 3 by onStop, 5 by onClosed and 1 by onError; onOpen and the heartbeat timeout
     * notify listeners only when it equals STATE_ACTIVE.
     */
    public volatile int state = NULL;

    private static final int NULL = 2;


    /**
     * Static, so every instance that enables sharing starts from the same holder value.
     */
    public static final AtomicReference<TagHolder> sharedSession = new AtomicReference<TagHolder>();

    //heart beat flag
    public boolean pingPending = false;

    public final Object stateLock = new Object();

    /**
     * Reused across reads and not synchronized, so dispatchReceived assumes one reader at a time.
     */
    public final ArrayList<byte[]> decodedData = new ArrayList<byte[]>();

    /**
     * Session events (handshake done, pings, pongs, failures) come back through ReadCallback.
     * With two decoded chunks and two listeners this makes four onMessage calls, ordered chunk by
     * chunk, with each listener seeing a chunk before the next chunk is delivered.
     */
    public void dispatchReceived(ByteBuffer byteBuffer) {
        long ts = SystemClock.elapsedRealtime();

        // Without the clear, chunks from the previous read would be delivered again.
        decodedData.clear();
        clientContext.onReadBytes(byteBuffer, decodedData, new ReadCallback(this));

        for (byte[] chunks : decodedData) {
            for (LwpConnectionListener l : listeners) {
                if (l != null) l.onMessage(this, ByteBuffer.wrap(chunks));
            }
        }
    }

    public void startHandshake(Connection connection) {
        try {
            connectionStats.wtlsTimer.start();
            // The SNI is taken from the first "sni=" pair in the query: "a=1&sni=edge1&b=2" yields
            // "edge1", and a missing or empty query keeps "default".
            String query = connection.getUri().getQuery();

            String sni = "default";
            if (query != null && query.length() > 0) {
                for (String nvp : query.split("&")) {
                    if (nvp.startsWith("sni=")) {
                        sni = nvp.substring(4);
                        break;
                    }
                }
            }

            String userAgent = userAgentBase + "/a5.0.8.56";

            // The certificate is looked up by the same SNI, so each SNI value gets its own
            // ClientContext setup.
            clientContext = new ClientContext(sni, PublicKeyStore.getPublicKey(sni), userAgent, null);

            LwpLog.logInfoFormatted(getLogger(), "[Wtls] %s lws handshake ua %s sni is %s", connection.toString(), userAgent, sni);

            // When the stored tag is null or equals the SNI and a session holder exists, the
            // context's session is set to null and the holder is retagged; a different tag leaves
            // both untouched.
            String oldSni = session == null ? null : session.getTag();
            if (oldSni == null || oldSni.equals(sni)) {
                if (session != null) {
                    clientContext.setSession(null);
                    session.setTag(sni);
                }
            }

            HelloRequest helloRequest = clientContext.helloRequest();
            // A session id in the hello means the server is asked to resume an earlier session.
            sessionReused = helloRequest.sessionId() != null;

            LwpLog.logWarnFormatted(getLogger(), "[Handshake] %s with reuse %s", connection.toString(), sessionReused);

            // The timer is scheduled after the hello is queued; the handshake reply (ReadCallback)
            // and onClosed cancel it.
            this.connection.send(ClientSideCodec.encode(helloRequest), true);
            scheduler.execute(handshakeTimer);
        } catch (Exception ex) {
            LwpLog.logErrorWithThrowable(getLogger(), "[Wtls] " + connection.toString() + " handshake error", ex);
            this.connection.close(ex);
        }
    }

    /**
     * Registering the inner listener here is what makes onStart trigger the handshake; without it,
     * no traffic would ever be decoded.
     */
    public WtlsLwsConnection(ConnectionStats connectionStats,
                             Connection connection,
                             TaskExecutor scheduler,
                             String protocolLabel,
                             boolean enableSharedSession,
                             FrameCodec requestCipher) {
        this.connectionStats = connectionStats;
        this.scheduler = scheduler;
        this.session = enableSharedSession ? sharedSession.get() : null;
        this.userAgentBase = protocolLabel;
        this.requestCipher = requestCipher;
        this.connection = connection;
        connection.addListener(new LwsConnectionListener());

        handshakeTimer = new HandshakeTimeoutTask();
        heartbeatTimer = new HeartbeatTimeoutTask();
    }

    @Override
    public void close() {
        connection.close();
    }

    /**
     * Clears the pending ping, stamps the ping end time and cancels the heartbeat timer before
     * reporting onPong, so a late timeout cannot also report idle.
     */
    @Override
    public void reset() {
        synchronized (stateLock) {
            pingPending = false;
        }
        connectionStats.pingTimer.endTime = SystemClock.elapsedRealtime();
        scheduler.cancel(heartbeatTimer);
        for (LwpConnection.LwpConnectionListener l : listeners) {
            if (l != null) l.onPong();
        }
    }

    @Override
    public void close(Throwable reason) {
        LwpLog.logErrorWithThrowable(getLogger(), "[LwsConn] close conn >> " + connection.toString(), reason);
        connection.close(reason);
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    @Override
    public void connect(URI uri) {
        LwpLog.logInfo(getLogger(), "[Wtls] start lws con 2.0");
        connection.connect(uri);
    }

    /**
     * Only LwpConnectionListener instances are accepted; any other type throws instead of being
     * silently ignored.
     */
    @Override
    public void addListener(Connection.ConnectionListener listener) {
        if (!(listener instanceof LwpConnectionListener)) {
            throw new RuntimeException("please use LwsListener");
        }
        listeners.add((LwpConnectionListener) listener);
    }

    @Override
    public void removeListener(Connection.ConnectionListener listener) {
        if (!(listener instanceof LwpConnectionListener)) {
            throw new RuntimeException("please use LwsListener");
        }
        listeners.remove(listener);
    }

    /**
     * Always null; any session state lives in clientContext, not here.
     */
    @Override
    public String getSessionId() {
        return null;
    }

    /**
     * The payload is one index byte followed by the key: index 3 with a 16-byte key yields 17
     * bytes starting 0x03. Indexes above 255 keep their low 8 bits, so 258 becomes 2. A null or
     * empty key is logged and nothing is sent, and errors are logged rather than thrown.
     */
    @Override
    public void setKey(int keyIndex, byte[] key) {
        try {
            if (key == null || key.length == 0) {
                LwpLog.logWarnFormatted(getLogger(), "[Wtls] %s lwsControl send error", connection.toString());
            }

            if (key == null || key.length == 0) {
                LwpLog.logWarnFormatted(getLogger(), "[Wtls] %s lwsControl send empty data", keyIndex);
                return;
            }

            LwpLog.logInfoFormatted(getLogger(), "[Wtls] %s lwsControl", connection.toString());

            ControlRequest controlRequest = new ControlRequest(clientContext.getCipher(), clientContext.version);
            ByteBuffer bb = ByteBuffer.allocate(key.length + 1);
            byte b = (byte) (keyIndex & 0xFF);
            bb.put(b);
            bb.put(key);
            bb.flip();

            // The buffer is sized exactly, so the whole backing array is the payload.
            controlRequest.putExtraData(bb.array());
            connection.write(ClientSideCodec.encode(controlRequest));
        } catch (Throwable ex) {
            LwpLog.logErrorWithThrowable(getLogger(), "[wtls] " + connection.toString() + " lws control extra error", ex);
        }
    }

    /**
     * Always 1, whatever index setKey last sent.
     */
    @Override
    public int getKeyIndex() {
        return 1;
    }

    /**
     * Unencrypted writes are refused so that every outgoing byte passes through sendData or
     * setKey.
     */
    @Override
    public void write(ByteBuffer message) {
        throw new RuntimeException("please call lwsControl | lws Data");
    }

    @Override
    public void send(ByteBuffer message, boolean uninterruptible) {
        throw new RuntimeException("please call lwsControl | lws Data");
    }

    /**
     * The whole backing array is handed to dataRequest, ignoring position and limit, so message
     * must be a heap buffer whose array holds exactly the payload. One call may produce several
     * Data frames, each written in order.
     */
    public void sendData(ByteBuffer message) {
        int length = message.remaining();
        ArrayList<Data> dataToSend = new ArrayList<Data>();
        clientContext.dataRequest(message.array(), dataToSend);

        for (Data d : dataToSend) {
            connection.write(ClientSideCodec.encode(d));
            long now = SystemClock.elapsedRealtime();
        }
    }

    /**
     * cmd is ignored; only data is sent.
     */
    @Override
    public void sendRaw(String cmd, ByteBuffer data) {
        sendData(data);
    }

    /**
     * Sends a "/!" request encoded by requestCipher as a data-level ping and arms the heartbeat
     * timer. It returns null if a ping is already pending, there is no requestCipher, or encoding
     * fails.
     */
    @Override
    public Request getRequest() {
        if (requestCipher == null) return null;

        synchronized (stateLock) {
            if (pingPending) return null;
            pingPending = true;
        }

        LwpLog.logInfoFormatted(getLogger(), "[Wtls] lws data ping %s", connection.getKey());
        connectionStats.pingTimer.startTime = SystemClock.elapsedRealtime();
        try {
            Request request = Request.create("/!");
            sendData(requestCipher.encode(request));
            scheduler.execute(heartbeatTimer);
            return request;
        } catch (IOException ex) {
            synchronized (stateLock) {
                pingPending = false;
            }
            LwpLog.logErrorWithThrowable(getLogger(), "[LwpConn] dataPing err", ex);
        }
        return null;
    }

    /**
     * timeout is ignored; the result says only whether a new ping was started.
     */
    @Override
    public boolean isIdle(long timeout) {
        return sendPing();
    }

    /**
     * Returns false without sending when a ping is already pending; otherwise it sends a protocol
     * ping, marked uninterruptible, and arms the heartbeat timer.
     */
    public boolean sendPing() {
        synchronized (stateLock) {
            if (pingPending) return false;
            pingPending = true;
        }

        LwpLog.logInfoFormatted(getLogger(), "[Wtls] lws h_b ping %s", connection.getKey());
        connectionStats.pingTimer.start();
        connection.send(ClientSideCodec.encode(clientContext.ping()), true);
        scheduler.execute(heartbeatTimer);
        return true;
    }

    @Override
    public Lifecycle.LogTag getLogger() {
        Connection ocnn = connection;
        // Null when the inner connection is not a Lifecycle, and the log calls then receive null.
        return ocnn instanceof Lifecycle ? ((Lifecycle)ocnn).getLogger() : null;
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
     * Shared by both ping paths; reset cancels it when a reply arrives, so run means none arrived
     * first.
     */
    public final class HeartbeatTimeoutTask extends TaskExecutor.Task {
        public HeartbeatTimeoutTask() {
            super("lws-hearbeat", 10000);
        }

        @Override
        public void run() {
            LwpLog.logInfoFormatted(getLogger(), "[Wtls] %s lws h_b timeout", connection.toString());
            synchronized (stateLock) {
                // Clearing the flag lets the next sendPing or getRequest proceed.
                pingPending = false;
            }
            scheduler.cancel(this);

            // Listeners hear onPingTimeout only in the active state; otherwise the timeout only
            // clears the flag.
            if (state == STATE_ACTIVE) {
                connectionStats.pingTimer.endTime = SystemClock.elapsedRealtime();
                for (LwpConnectionListener l : listeners) {
                    if (l != null) l.onPingTimeout();
                }
            }
        }
    }

    /**
     * Closes the inner connection with CONNECT, as LwsConnection's handshake timeout does, so
     * listeners receive onClosed with that reason.
     */
    public final class HandshakeTimeoutTask extends TaskExecutor.Task {
        public HandshakeTimeoutTask() {
            super("lws-handshake", 10000);
        }

        @Override
        public void run() {
            LwpLog.logInfoFormatted(getLogger(), "[Wtls] %s lws handshake timeout", connection.toString());
            connection.close(LwsConnection.CONNECT);
        }
    }

    private static final int STATE_ACTIVE = 4;

    public final class LwsConnectionListener implements Connection.ConnectionListener {
        @Override
        public void onOpen(Connection c) {
            // An open event is forwarded only in the active state and is otherwise dropped.
            if (state == STATE_ACTIVE) {
                for (LwpConnectionListener l : listeners) {
                    if (l != null) l.onOpen(WtlsLwsConnection.this);
                }
            }
        }

        @Override
        public void onMessage(Connection c, ByteBuffer msg) {
            dispatchReceived(msg);
        }

        @Override
        public void onStop(Connection c) {
            // Stop stamps the socket timer's start and onStart stamps its end, so the timer spans
            // the gap between the two events.
            state = 3;
            connectionStats.socketTimer.startTime = SystemClock.elapsedRealtime();
            for (LwpConnectionListener l : listeners) {
                if (l != null) l.onStop(WtlsLwsConnection.this);
            }
        }

        @Override
        public void onStart(Connection c) {
            connectionStats.socketTimer.endTime = SystemClock.elapsedRealtime();
            startHandshake(c);
        }

        @Override
        public void onClosed(Connection c, Throwable ex) {
            state = 5;
            // Cancelling both timers keeps a handshake timeout or idle report from firing after
            // close.
            scheduler.cancel(handshakeTimer);
            scheduler.cancel(heartbeatTimer);
            for (LwpConnectionListener l : listeners) {
                if (l != null) l.onClosed(WtlsLwsConnection.this, ex);
            }
        }

        @Override
        public void onError(Connection c, Throwable ex) {
            // Errors change state and notify listeners but leave the timers running.
            state = 1;
            for (LwpConnectionListener l : listeners) {
                if (l != null) l.onError(WtlsLwsConnection.this, ex);
            }
        }
    }

    /**
     * Has the link below report itself writable again (onOpen), so the client sends its next
     * queued message.
     */
    @Override
    public void flush() {
        if (connection instanceof NioConnection2) {
            ((NioConnection2) connection).triggerWrite();
        }
    }
}
