/*
 * Wraps a raw Connection in an encrypted session layer. The inner ConnectionListener is registered
 * in the constructor and drives the flow. When the socket starts, handshake builds a SecureChannel
 * and sends a hello frame. onMessage then decodes incoming packets from the channel's read buffer
 * and sends them to data delivery, ping/pong handling or handshake completion. Outgoing payloads
 * go through sendData, which wraps them in DataPacket frames and splits large ones into chunks.
 * Ping state is shared under stateLock, with the HeartbeatTask and HandshakeTimeoutTask scheduled
 * on the executor. Events are re-raised to the registered listeners with this object as the
 * source.
 */
package com.selrovel.protocol.android.lws;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.selrovel.protocol.android.lwp.Connection;
import com.selrovel.protocol.android.lwp.ConnectionStats;
import com.selrovel.protocol.android.lwp.LwpConnection;
import com.selrovel.protocol.android.lwp.NioConnection2;
import com.selrovel.protocol.android.lws.pack.DataPacket;
import com.selrovel.protocol.android.lws.pack.HelloRequestPacket;
import com.selrovel.protocol.android.lws.pack.HelloResponsePacket;
import com.selrovel.protocol.android.lws.pack.Packet;
import com.selrovel.protocol.android.lws.pack.PingPacket;
import com.selrovel.protocol.android.lws.pack.PongPacket;
import com.selrovel.protocol.android.lws.pack.StreamCipher;
import com.selrovel.protocol.core.Request;

import java.io.IOException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.attributes.AttributeMap;
import app.crypto.CipherSession;
import app.crypto.PublicKeyStore;
import app.crypto.SecureChannel;
import app.lifecycle.Lifecycle;
import app.logging.ConnectionLogger;
import app.logging.LwpLog;
import app.logging.UdpLogSender;
import app.scheduler.TaskExecutor;
import attribute.Attribute;
import app.lwp.transport.FrameCodec;
import util.Hex;
import app.deviceinfo.StringUtils2;

/**
 * Outbound calls are either delegated to the wrapped connection or re-encoded through the secure
 * channel. Inbound events are translated before they reach the listeners.
 */
public final class LwsConnection extends AttributeMap implements CipherSession
{
    /**
     * Null until handshake finds a public key. sendData silently drops payloads and sendHeartbeat
     * refuses while it is null.
     */
    public SecureChannel secureChannel;
    /**
     * The underlying transport. It carries raw encoded frames and reports socket events to
     * ConnectionListener.
     */
    public final Connection connection;
    public final TaskExecutor executor;
    /**
     * Encodes application Requests, such as the ping in ping(), before they are wrapped as
     * encrypted data.
     */
    public final FrameCodec frameCodec;
    public final String userAgent;
    public final ConnectionStats stats;
    /**
     * Returned as is by getSessionId. It is volatile so that reads from other threads see the
     * latest value.
     */
    public volatile String sessionId;
    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered
     * without disturbing the iteration in progress.
     */
    public final CopyOnWriteArrayList<LwpConnection.LwpConnectionListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public final void setKey(int keyIndex, byte key[])
    {
    }

    /**
     * Starts the secure handshake after the socket opens. It picks a server name and a public key,
     * creates the SecureChannel, sends the hello frame and schedules the handshake timeout. It
     * also runs again on a session refresh reply.
     */
    public final void handshake(final Connection conn)
    {
        try
        {
            // Records when the handshake phase began, in the stats object shared with the caller.
            stats.wtlsTimer.startTime = SystemClock.elapsedRealtime();
            // Used when the URI query has no sni parameter, and passed both to the key store
            // lookup and to the SecureChannel.
            String sni = "default";
            String query = conn.getUri().getQuery();
            if(query != null && query.length() > 0){
                // The first "sni=" parameter wins. For a query such as a=1&sni=x&sni=y, the value
                // is x.
                for(String param : query.split("&")){
                    if(param.startsWith("sni=")){
                        sni = param.substring(4);
                        break;
                    }
                }
            }
            // An optional hex-encoded key carried in the URI. It takes precedence over the stored
            // key for the chosen sni.
            String serverPubKey = null;
            if(query != null && query.length() > 0){
                for(String param : query.split("&")){
                    if(param.startsWith("pub-key=")){
                        // Takes the text after the 8-character "pub-key=" prefix.
                        serverPubKey = param.substring(8);
                        break;
                    }
                }
            }

            // The user agent sent in the hello is the configured agent plus a fixed suffix.
            String requestUserAgent = userAgent + "/a5.0.8.56";
            // Built from the wrapped connection's URI. java.net.URI reports -1 when no port is
            // given, so the result would then end in ":-1".
            String host = connection.getUri().getHost() + ":" + connection.getUri().getPort();
            synchronized(LwsLocks.class){}
            byte encPubKey[] = null;
            if(!TextUtils.isEmpty(serverPubKey))
                encPubKey = Hex.decodeHex(serverPubKey.toCharArray());
            // Falls back to the key store when the URI gave no key or the decoded key is null.
            if(encPubKey == null)
            {
                encPubKey = PublicKeyStore.getPublicKey(sni);
                // With no key from either source, no channel is created and the listeners get
                // onPubKeyMissing before returning, so later sendData calls are dropped.
                if(encPubKey == null)
                {
                    LwpLog.log(getLogTag(), "[Wtls] lws handshake pubkey empty >> " + conn.toString());
                    for(LwpConnection.LwpConnectionListener listener : listeners)
                    {
                        if(listener != null)
                            listener.onPubKeyMissing(this);
                    }
                    return;
                }
            }

            // Replaces any previous channel. A refresh handshake therefore starts with a fresh
            // channel object holding this sni, agent and host.
            secureChannel = new SecureChannel(encPubKey, sni, requestUserAgent, host);
            LwpLog.log(getLogTag(), "[Wtls] %s handshake ua %s sni is %s with reuse %s",
                conn.toString(), requestUserAgent, sni, Boolean.FALSE);
            SecureChannel channel = secureChannel;
            HelloRequestPacket helloRequest = channel.headerBuilder;
            // When the channel has no hello request, a null buffer is passed to send.
            ByteBuffer headerFrame = helloRequest != null ? channel.packer.encode(helloRequest) : null;
            // The hello goes straight to the transport with flush set, bypassing sendData because
            // it is not a DataPacket.
            connection.send(headerFrame, true);
            for(LwpConnection.LwpConnectionListener listener : listeners)
            {
                if(listener != null)
                    listener.onHelloSent();
            }

            // Arms the timeout task, which closes the connection with CONNECT unless it is
            // cancelled first. The 410 refresh branch and onClosed cancel it.
            executor.execute(handshakeTimeout);
        }
        catch(Exception e)
        {
            // Any failure while building or sending the hello closes the transport with that
            // exception. The close then reaches listeners through onClosed.
            LwpLog.log(getLogTag(), "[Wtls] " + conn.toString() + " handshake error", e);
            connection.close(e);
        }
    }

    /**
     * Connection phase code. The constructor sets 2, onError sets 1, onStop sets 3, and onClosed
     * and the handshake timeout set 5. onOpen and the heartbeat only notify listeners when it
     * equals 4.
     */
    public volatile int state;
    /**
     * A single reused task instance, so the executor can cancel it by identity.
     */
    public final HandshakeTimeoutTask handshakeTimeout;
    /**
     * A single reused task that acts as the ping deadline. ping and sendHeartbeat schedule it, and
     * onPong cancels it.
     */
    public final HeartbeatTask heartbeat;
    public final Object stateLock = new Object();
    /**
     * True while a ping is awaiting a pong or the heartbeat deadline. It is guarded by stateLock
     * so that only one ping is in flight.
     */
    public boolean pingPending;
    /**
     * Shared exception instances created in the static block with empty stack traces, so they can
     * be reused as close causes without capturing a trace each time.
     */
    public static final NetworkChangeCloseException NETWORK_CHANGE_CLOSE;
    public static final LaterException LATER;
    public static final ConnectException CONNECT;
    public static final IdleTimeOutException IDLE_TIMEOUT;

    /**
     * reuseSession is accepted but not read here. The logged reuse flag in handshake is always
     * false.
     */
    public LwsConnection(ConnectionStats stats, Connection connection, TaskExecutor executor, String userAgent, boolean reuseSession, FrameCodec frameCodec)
    {
        pingPending = false;
        state = 2;
        this.frameCodec = frameCodec;
        this.stats = stats;
        this.executor = executor;
        this.userAgent = userAgent;
        this.connection = connection;
        // Registers the translator before any connect call, so the socket start event always
        // triggers the handshake.
        connection.addListener(new ConnectionListener());
        handshakeTimeout = new HandshakeTimeoutTask();
        heartbeat = new HeartbeatTask();
    }

    /**
     * Raw frames are not allowed through this wrapper. Data must go through send or sendData so
     * that it is wrapped in encrypted packets.
     */
    @Override
    public final void send(ByteBuffer buffer, boolean flush) {
        throw new RuntimeException("please call lwsControl | lws Data");
    }

    @Override
    public final void sendRaw(String path, ByteBuffer buffer) {
        this.sendData(buffer);
    }

    @Override
    public final void write(ByteBuffer buffer) {
        throw new RuntimeException("please call lwsControl | lws Data");
    }

    @Override
    public final URI getUri() {
        return this.connection.getUri();
    }

    @Override
    public final Lifecycle.LogTag getLogTag() {
        // Null when the wrapped connection does not implement Lifecycle. The ConnectionLogger
        // calls receive that null as is.
        return this.connection instanceof Lifecycle ? ((Lifecycle) this.connection).getLogTag() : null;
    }

    @Override
    public final void connect(URI uri) {
        LwpLog.logInfo(this.getLogTag(), "[Wtls] start lws con 3.0");
        this.connection.connect(uri);
    }

    @Override
    public final void close() {
        this.connection.close();
    }

    /**
     * Logs the close with the cause's message unless logging is muted for this tag, then delegates
     * the close to the transport. Listeners hear about it through onClosed.
     */
    @Override
    public final void close(Throwable throwable) {
        Lifecycle.LogTag logTag = this.getLogTag();
        if (!ConnectionLogger.isNullConnection(logTag)) {
            String info = ConnectionLogger.connectionTag(logTag, "close");
            if (ConnectionLogger.isDebugMode()) {
                // The full stack trace goes to logcat only in verbose mode, while the short record
                // is always kept.
                Log.e("LWP_CON", info, throwable);
            }
            LwpLog.logDebug(StringUtils2.concat(info, " ", throwable.getMessage()));
        }
        this.connection.close(throwable);
    }

    /**
     * Only LwpConnectionListener instances are accepted, because events are re-raised through that
     * richer interface. Anything else throws.
     */
    @Override
    public final void addListener(Connection.ConnectionListener listener) {
        if (!(listener instanceof LwpConnection.LwpConnectionListener)) {
            throw new RuntimeException("please use LwsListener");
        }
        this.listeners.add((LwpConnection.LwpConnectionListener) listener);
    }

    @Override
    public final void removeListener(Connection.ConnectionListener listener) {
        if (!(listener instanceof LwpConnection.LwpConnectionListener)) {
            throw new RuntimeException("please use LwsListener");
        }
        // Removing a listener that was never added has no effect, as with
        // CopyOnWriteArrayList.remove.
        this.listeners.remove(listener);
    }

    @Override
    public final String getKey() {
        return this.connection.getKey();
    }

    /**
     * Handles a pong from either path: a PongPacket in onMessage or an external notifyPong. It
     * clears the pending flag so the next ping can go out, stamps the ping end time and cancels
     * the heartbeat deadline before notifying onPong.
     */
    public final void onPong() {
        synchronized (this.stateLock) {
            this.pingPending = false;
        }

        Lifecycle.LogTag logTag = this.getLogTag();
        if (!ConnectionLogger.isNullConnection(logTag)) {
            String info = ConnectionLogger.connectionTag(logTag, "PONG");
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", info);
            }
            LwpLog.logDebug(info);
        }

        this.stats.pingTimer.endTime = SystemClock.elapsedRealtime();
        // Without this cancel, the heartbeat would still fire after a successful pong and report
        // the connection idle.
        this.executor.cancel(this.heartbeat);
        for (LwpConnection.LwpConnectionListener listener : this.listeners) {
            if (listener != null) {
                listener.onPong();
            }
        }

    }

    @Override
    public final void reset() {
        this.onPong();
    }

    /**
     * Sends an application-level ping request through the encrypted data path. It returns null
     * when a ping is already pending or encoding fails.
     */
    @Override
    public final Request getRequest() {
        synchronized (this.stateLock) {
            // Test-and-set under the lock, so two concurrent callers cannot both send. The loser
            // gets null.
            if (this.pingPending) {
                return null;
            }

            this.pingPending = true;
        }

        this.stats.pingTimer.startTime = SystemClock.elapsedRealtime();

        try {
            // The ping is an ordinary Request to the path "/!". It is encoded by frameCodec, then
            // wrapped like any other payload by sendData.
            Request ping = Request.create("/!");
            ConnectionLogger.logPing(this.getLogTag(), ping);
            ByteBuffer protocolBuffer = this.frameCodec.encode(ping);
            this.sendData(protocolBuffer);
            // Starts the deadline. If no pong arrives in time, HeartbeatTask clears the pending
            // flag and may report idle.
            this.executor.execute(this.heartbeat);
            return ping;
        } catch (IOException e) {
            // This path schedules no heartbeat, so pingPending is cleared here to allow the next
            // ping.
            synchronized (this.stateLock) {
                this.pingPending = false;
            }
            LwpLog.log(this.getLogTag(), "[LwpConn] dataPing err", e);
            return null;
        }
    }

    /**
     * The ping deadline. Its delay starts at 10000 ms, and sendHeartbeat may change it.
     */
    public final class HeartbeatTask extends TaskExecutor.Task {
        public HeartbeatTask() {
            super("lws-hearbeat", 10000L);
        }

        /**
         * Fires when no pong arrived in time. It releases the pending flag so pings can resume,
         * cancels itself, and when state is 4 closes the ping timer and notifies onPingTimeout.
         */
        @Override
        public final void run() {
            Lifecycle.LogTag logTag = LwsConnection.this.getLogTag();
            if (!ConnectionLogger.isNullConnection(logTag)) {
                String info = ConnectionLogger.connectionTag(logTag, "hbT");
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", info);
                }

                LwpLog.logDebug(info);
            }

            synchronized (LwsConnection.this.stateLock) {
                LwsConnection.this.pingPending = false;
            }

            // Removes any remaining schedule of this same instance, so the deadline fires once per
            // ping.
            LwsConnection.this.executor.cancel(this);
            if (LwsConnection.this.state == 4) {
                LwsConnection.this.stats.pingTimer.endTime = SystemClock.elapsedRealtime();
                for (LwpConnection.LwpConnectionListener listener : LwsConnection.this.listeners) {
                    if (listener != null) {
                        listener.onPingTimeout();
                    }
                }
            }

        }
    }

    /**
     * Sends a protocol-level PingPacket rather than a data request. reTime overrides the deadline
     * delay when it is positive; otherwise the delay resets to 10000 ms. It returns false if a
     * ping is already pending or there is no channel.
     */
    @Override
    public final boolean isIdle(long reTime) {
        synchronized (this.stateLock) {
            // Shares the pending flag with ping(), so the two kinds of ping never overlap.
            if (this.pingPending) {
                return false;
            }

            this.pingPending = true;
        }

        if (this.secureChannel != null && this.connection != null) {
            ConnectionLogger.logPing(this.getLogTag(), null);
            this.stats.pingTimer.startTime = SystemClock.elapsedRealtime();
            // Control packets are encoded by the channel codec and written as frames with flush,
            // not through sendData chunking.
            this.connection.send(this.secureChannel.packer.encode(new PingPacket(2)), true);
            if (reTime > 0L) {
                // The new delay stays on the shared task, so it also applies to later ping() calls
                // until a call with reTime of zero or less resets it.
                this.heartbeat.delayMillis = reTime;
            } else {
                if (this.heartbeat.delayMillis != 10000L) {
                    this.heartbeat.delayMillis = 10000L;
                }
            }

            this.executor.execute(this.heartbeat);
            return true;
        } else {
            synchronized (this.stateLock) {
                this.pingPending = false;
            }
            LwpLog.logWarnWithTag(this.getLogTag(), "[Wtls] lws h_b ping exp");
            return false;
        }
    }

    @Override
    public final String getSessionId() {
        return this.sessionId;
    }

    /**
     * Wraps an outgoing payload in DataPacket frames encoded by the channel and writes them in
     * order. A null channel drops the payload without error.
     */
    public final void sendData(ByteBuffer msg) {
        SecureChannel channel = this.secureChannel;
        if (channel != null) {
            ByteBuffer blocks[];
            // Lws 3.0 chunk style: payloads over 4040 bytes go out as numbered chunks
            if (msg.remaining() > 4040) {
                int sequence = channel.counter.incrementAndGet() & 0xffff;
                // Records the full payload length, so the receiver can tell when all chunks have
                // arrived.
                DataPacket.Chunk chunkInfo = new DataPacket.Chunk(sequence, msg.remaining());
                // Rounds up. For 10000 bytes, (10000 + 4039) / 4040 = 3 chunks of 4040, 4040 and
                // 1920 bytes.
                int count = (msg.remaining() + 4039) / 4040;
                blocks = new ByteBuffer[count];
                for (int index = 0; index < count; index++) {
                    Packet packet = new DataPacket(2);
                    int chunkSequence = chunkInfo.id;
                    if (chunkSequence >= 0) {
                        // Attribute 0 carries the sequence and attribute 1 the total length. Every
                        // chunk repeats both.
                        packet.body.addAttribute(new Attribute(0, chunkSequence));
                    }
                    long totalLength = chunkInfo.length;
                    if (totalLength >= 0L) {
                        packet.body.addAttribute(new Attribute(1, totalLength));
                    }
                    // Each chunk is a read-only view starting at msg's current position. When more
                    // than 4040 bytes remain, the view is capped at 4040 and msg is advanced, so
                    // the next iteration starts at the following byte.
                    ByteBuffer block = msg.asReadOnlyBuffer();
                    if (block.remaining() > 4040) {
                        block.limit(block.position() + 4040);
                        msg.position(block.position() + 4040);
                    }
                    // The last chunk is not capped and does not advance msg, so its view runs to
                    // msg's limit.
                    packet.body.payload = block;
                    blocks[index] = channel.packer.encode(packet);
                }
            } else {
                // Small payloads get no chunk attributes and use msg directly, without a read-only
                // view.
                Packet packet = new DataPacket(2);
                packet.body.payload = msg;
                blocks = new ByteBuffer[]{channel.packer.encode(packet)};
            }
            for (ByteBuffer block : blocks) {
                // The wrapped connection's write receives each encoded block in sequence order.
                connection.write(block);
            }
        }
    }

    @Override
    public final int getKeyIndex() {
        return 2;
    }

    /**
     * Static accessors to the connection and channel, for code that holds only the LwsConnection.
     */
    public static Connection getConnection(LwsConnection lwsConn) {
        return lwsConn.connection;
    }

    public static SecureChannel getSecureChannel(LwsConnection lwsConn) {
        return lwsConn.secureChannel;
    }

    @Override
    public final String toString() {
        return this.connection.toString();
    }

    static {
        // Every exception created here gets an empty stack trace. Those not kept in fields are
        // created and trimmed but not stored.
        Throwable notYetConnected = new NotYetConnectedException();
        Throwable resetClose = new ResetCloseException();
        Throwable destroyClose = new DestroyCloseException();
        NETWORK_CHANGE_CLOSE = new NetworkChangeCloseException();
        LATER = new LaterException();
        CONNECT = new ConnectException();
        IDLE_TIMEOUT = new IdleTimeOutException();
        StackTraceElement[] emptyTrace = new StackTraceElement[0];
        notYetConnected.setStackTrace(emptyTrace);
        resetClose.setStackTrace(emptyTrace);
        NETWORK_CHANGE_CLOSE.setStackTrace(emptyTrace);
        LATER.setStackTrace(emptyTrace);
        CONNECT.setStackTrace(emptyTrace);
        destroyClose.setStackTrace(emptyTrace);
        IDLE_TIMEOUT.setStackTrace(emptyTrace);
    }

    public static class ConnectException extends IOException {
        public ConnectException() {
        }

        public ConnectException(String message) {
            super(message);
        }
    }

    public static class NetworkChangeCloseException extends IOException {
        public NetworkChangeCloseException() {
            super("NetworkChangeCloseException");
        }
    }

    /**
     * Guards the handshake. Unless cancelled by onClosed or the 410 refresh branch, it marks state
     * 5 and closes the transport with CONNECT after 10000 ms.
     */
    public final class HandshakeTimeoutTask extends TaskExecutor.Task {
        public HandshakeTimeoutTask() {
            super("lws-handshake", 10000L);
        }

        @Override
        public final void run() {
            Lifecycle.LogTag logTag = LwsConnection.this.getLogTag();
            if (!ConnectionLogger.isNullConnection(logTag)) {
                String info = ConnectionLogger.connectionTag(logTag, "hsT");
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", info);
                }
                LwpLog.logDebug(info);
            }

            LwsConnection.this.state = 5;
            // The close goes to the transport, so listeners receive the shared CONNECT instance
            // through onClosed.
            LwsConnection.this.connection.close(LwsConnection.CONNECT);
        }
    }

    public static class NotYetConnectedException extends IOException {
        public NotYetConnectedException() {
            super("NotYetConnectedException");
        }
    }

    public static class LaterException extends IOException {
        public LaterException() {
            super("LaterException");
        }
    }

    public static class DestroyCloseException extends IOException {
        public DestroyCloseException() {
            super("DestroyCloseException");
        }
    }

    public static class IdleTimeOutException extends IOException {
        public IdleTimeOutException() {
            super("IdleTimeOutException");
        }
    }

    public static class ResetCloseException extends IOException {
        public ResetCloseException() {
            super("ResetCloseException");
        }
    }

    public static class PingTimeOutException extends IOException {
        public PingTimeOutException() {
            super("PingTimeOutException");
        }
    }

    /**
     * Receives raw transport events and re-raises them to the LwpConnectionListeners with the
     * LwsConnection as the source. Along the way it updates state, timers and scheduled tasks.
     */
    public final class ConnectionListener implements Connection.ConnectionListener {
        @Override
        public final void onOpen(Connection connection) {
            // The open event is forwarded only when state is already 4 and is dropped otherwise.
            if (LwsConnection.this.state == 4) {
                for (LwpConnection.LwpConnectionListener listener : LwsConnection.this.listeners) {
                    if (listener != null) {
                        listener.onOpen(LwsConnection.this);
                    }
                }
            }
        }

        /**
         * The socket is up. It closes the socket timer and starts the secure handshake on this
         * same callback thread.
         */
        @Override
        public final void onStart(Connection connection) {
            LwsConnection.this.stats.socketTimer.endTime = SystemClock.elapsedRealtime();
            Lifecycle.LogTag logTag = LwsConnection.this.getLogTag();
            if (!ConnectionLogger.isNullConnection(logTag)) {
                String info = ConnectionLogger.connectionTag(logTag, "hsStr") + " s = 1";
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", info);
                }

                LwpLog.logDebug(info);
            }

            LwsConnection.this.handshake(connection);
        }

        /**
         * Marks state 3 and restarts the socket timer, so the next connect measures from this
         * point.
         */
        @Override
        public final void onStop(Connection connection) {
            LwsConnection.this.state = 3;
            LwsConnection.this.stats.socketTimer.startTime = SystemClock.elapsedRealtime();
            for (LwpConnection.LwpConnectionListener listener : LwsConnection.this.listeners) {
                if (listener != null) {
                    listener.onStop(LwsConnection.this);
                }
            }

        }

        /**
         * Both scheduled tasks are cancelled first, so neither a handshake timeout nor a heartbeat
         * fires on a closed connection.
         */
        @Override
        public final void onClosed(Connection connection, Throwable throwable) {
            LwsConnection.this.state = 5;
            LwsConnection.this.executor.cancel(LwsConnection.this.handshakeTimeout);
            LwsConnection.this.executor.cancel(LwsConnection.this.heartbeat);
            for (LwpConnection.LwpConnectionListener listener : LwsConnection.this.listeners) {
                if (listener != null) {
                    listener.onClosed(LwsConnection.this, throwable);
                }
            }

        }

        /**
         * Sets state 1 and only forwards the error. It does not close the transport.
         */
        @Override
        public final void onError(Connection connection, Throwable throwable) {
            LwsConnection.this.state = 1;
            for (LwpConnection.LwpConnectionListener listener : LwsConnection.this.listeners) {
                if (listener != null) {
                    listener.onError(LwsConnection.this, throwable);
                }
            }

        }

        /**
         * Appends the received bytes to the channel's read buffer and decodes complete packets in
         * a loop until the codec returns null. Leftover bytes are then compacted so the next read
         * appends after them. A partial packet is kept across calls.
         */
        @Override
        public final void onMessage(Connection conn, ByteBuffer buf) {
            SecureChannel channel = LwsConnection.this.secureChannel;
            LwsHandshakeHandler handler = new LwsHandshakeHandler(LwsConnection.this);
            // This callback requires secureChannel to be set, which handshake does before the
            // hello is sent.
            channel.buffer.put(buf);
            channel.buffer.flip();
            while (true) {
                Packet packet;
                try {
                    // A cipher failure is reported to the handler and treated as end of input, so
                    // the rest of the buffer waits for the next read.
                    packet = channel.packer.decode(channel.buffer);
                } catch (StreamCipher.CipherException e) {
                    handler.onError(e.getMessage());
                    packet = null;
                }
                if (packet == null) {
                    channel.buffer.compact();
                    return;
                }
                if (packet instanceof DataPacket) {
                    DataPacket dataPacket = (DataPacket) packet;
                    Buffer payload = dataPacket.body.payload;
                    // Empty data packets are skipped. readData may return null, for example while
                    // a payload is still incomplete, and nothing is delivered then.
                    if (payload != null && payload.remaining() > 0) {
                        try {
                            ByteBuffer data = channel.unpack(dataPacket);
                            if (data != null) {
                                for (LwpConnection.LwpConnectionListener listener : handler.connection.listeners) {
                                    if (listener != null) {
                                        listener.onMessage(handler.connection, data);
                                    }
                                }
                            }
                        } catch (SecureChannel.PackException e) {
                            // A decode failure on one packet is reported and the loop continues
                            // with the next packet.
                            handler.onError(e.getMessage());
                        }
                    }
                    continue;
                }
                if (packet instanceof PingPacket) {
                    Lifecycle.LogTag logTag = handler.connection.getLogTag();
                    if (!ConnectionLogger.isNullConnection(logTag)) {
                        String info = ConnectionLogger.connectionTag(logTag, "serverPing");
                        if (ConnectionLogger.isDebugMode()) {
                            Log.e("LWP_CON", info);
                        }

                        LwpLog.logDebug(info);
                    }

                    // Answers a server ping with a PongPacket over the same channel. If the
                    // channel is gone, the ping is ignored.
                    LwsConnection pinged = handler.connection;
                    if (pinged.secureChannel == null) {
                        continue;
                    }
                    LwpLog.logInfo(pinged.getLogTag(), "[Wtls] lws h_b pong");
                    pinged.connection.send(pinged.secureChannel.packer.encode(new PongPacket(2)), true);
                    continue;
                }
                if (packet instanceof PongPacket) {
                    handler.connection.onPong();
                    continue;
                }
                if (packet instanceof HelloResponsePacket) {
                    Packet response = packet;
                    // Attribute 130 holds the status. Status 403 means the key was rejected, 410
                    // means the session must be refreshed, 200 and 411 carry session data, and
                    // anything else fails the handshake.
                    int statusCode = (int) response.body.getNumericValue(130);
                    if (statusCode == 403) {
                        //KeyInvalid
                        Lifecycle.LogTag logTag = handler.connection.getLogTag();
                        if (!ConnectionLogger.isNullConnection(logTag)) {
                            String info = ConnectionLogger.connectionTag(logTag, "pubKeyInvalid");
                            if (ConnectionLogger.isDebugMode()) {
                                Log.e("LWP_CON", info);
                            }
                            LwpLog.logDebug(info);
                        }

                        for (LwpConnection.LwpConnectionListener listener : handler.connection.listeners) {
                            if (listener != null) {
                                // Listeners are asked to reconnect before the error is raised, and
                                // the failure is also reported over UDP so the stored key can be
                                // replaced.
                                listener.onPubKeyInvalid(handler.connection);
                            }
                        }
                        handler.onError("pubKey invalid");
                        //上报错误，需要更新pubKey
                        UdpLogSender.reportError("KeyInvalid", handler.connection.connection.getUri(), "Lws pub key invalid.");
                        continue;
                    }
                    if (statusCode == 410) {
                        //SessionRefresh
                        LwpLog.log(handler.connection.getLogTag(), "[Wtls] %s lws handshake session refresh", handler.connection.connection.toString());
                        // The old timeout is cancelled because handshake arms a new one. The
                        // channel session is reset before handshake builds a new channel and sends
                        // a fresh hello.
                        handler.connection.executor.cancel(handler.connection.handshakeTimeout);
                        handler.connection.secureChannel.resetSession();
                        synchronized (LwsLocks.class) {}
                        Lifecycle.LogTag logTag = handler.connection.getLogTag();
                        if (!ConnectionLogger.isNullConnection(logTag)) {
                            String info = ConnectionLogger.connectionTag(logTag, "hsStr") + " s = 0";
                            if (ConnectionLogger.isDebugMode()) {
                                Log.e("LWP_CON", info);
                            }
                            LwpLog.logDebug(info);
                        }
                        handler.connection.handshake(handler.connection.connection);
                        continue;
                    }
                    if (statusCode != 200 && statusCode != 411) {
                        String reason = "handShake failed, return code: " + statusCode;
                        handler.onError(reason);
                        continue;
                    }
                    byte sessionKey[] = null;
                    long cts = 0L;
                    byte ticket[] = null;
                    byte pongContent[] = null;
                    // Attribute 1 holds the session key. The cts value (attribute 129) and ticket
                    // (attribute 0) are read only when a key is present; otherwise they stay 0 and
                    // null.
                    Attribute sessionKeyAttribute = response.body.attributes.get(1);
                    if (sessionKeyAttribute != null && sessionKeyAttribute.value != null)
                        sessionKey = sessionKeyAttribute.value.getBytes();
                    if (sessionKey != null) {
                        cts = response.body.getNumericValue(129);
                        Attribute ticketAttribute = response.body.attributes.get(0);
                        if (ticketAttribute != null && ticketAttribute.value != null)
                            ticket = ticketAttribute.value.getBytes();
                    }
                    // Attribute 131 is read whether or not a session key came back.
                    Attribute pongAttribute = response.body.attributes.get(131);
                    if (pongAttribute != null && pongAttribute.value != null)
                        pongContent = pongAttribute.value.getBytes();
                    // Status 411 passes the same values to handler.onReAuth instead of completing
                    // the handshake. Only 200 reaches onHandshakeDone.
                    if (statusCode == 411) {
                        handler.onReAuth(sessionKey, cts, ticket, pongContent);
                        continue;
                    }
                    handler.onHandshakeDone(sessionKey, cts, ticket, pongContent);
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
        if (this.connection instanceof NioConnection2) {
            ((NioConnection2) this.connection).triggerWrite();
        }
    }
}
