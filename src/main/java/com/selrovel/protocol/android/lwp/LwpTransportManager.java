/*
 * Owns the long-lived transports: a TCP master channel, a pool of slave connections and, when the
 * feature flag and the native library allow, a QUIC master channel. It fans network changes out to
 * each of them. applyTo routes each outgoing message either to a fresh pooled slave connection or
 * to the TCP channel. onPacketSent routes messages to QUIC. TCP lifecycle callbacks are turned
 * into numbered StateEvents run on the dispatcher. The ready and enabled flags set by those
 * callbacks and by EnableRestoreTask feed the status queries, and onReset lazily starts a
 * reconnect monitor suited to the channels that exist.
 */
package com.selrovel.protocol.android.lwp;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import app.attributes.AttributeKeys;
import app.deviceinfo.DeviceInfo;
import app.flowcontrol.FlowControlConfig;
import app.heartbeat.ConnectScheduler;
import app.heartbeat.SlaverKeepAliveConnection;
import app.logging.LwpLog;
import app.lwp.support.LogOptions;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.transport.ConnectionPool2;
import app.lwp.transport.ConnectionPoolHolder;
import app.net.Message2;
import app.net.PendingQueue;
import app.quic.MasterQuicConnection;
import app.quic.QuicNativeHolder;
import app.router.RouteScheduler;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import app.sync.RequestHeaderProvider;
import com.selrovel.protocol.android.lws.LwsLocks;
import com.selrovel.protocol.core.Request;
import connection.ConnectionListener;
import connection.ResolverConfig;
import netmonitor.ConnectivityMonitor;
import netmonitor.NetworkState;

import java.util.ArrayList;

public final class LwpTransportManager extends BaseConnection {

    /**
     * Returned by isAuthenticated; EnableRestoreTask sets it back to true.
     */
    public volatile boolean enabled = true;

    /**
     * TCP master channel created in initChannels; state queries and non-slave sends go through it,
     * and each one checks it for null first.
     */
    public ExtendedMasterConnectionManager tcpChannel;

    public final Context context;
    public final PendingIntent alarmIntent;
    public final PendingIntent heartbeatIntent;

    /**
     * Created at most once, by the first onReset call, and never replaced afterwards.
     */
    public ConnectScheduler reconnectMonitor;

    public ConnectivityMonitor networkMonitor;

    public ConnectionPool2 slavePool;
    public MasterQuicConnection quicChannel;

    /**
     * Builds each channel with its own pair of HandlerExecutors, one for connecting and one for
     * reading, so a slow read on one transport does not block connection work on another.
     */
    public final void initChannels(
            PendingIntent alarmIntent, PendingIntent heartbeatIntent, Context context,
            ResolverConfig resolverConfig, RouteScheduler routeScheduler) {
        HandlerExecutor connWorker = new HandlerExecutor("conn-worker");
        HandlerExecutor readWorker = new HandlerExecutor("read-worker");
        final ExtendedMasterConnectionManager tcp = new ExtendedMasterConnectionManager(
                resolverConfig, routeScheduler, connWorker, context, alarmIntent, readWorker, heartbeatIntent
        );
        this.tcpChannel = tcp;

        // Slaver连接池
        HandlerExecutor slaveConnWorker = new HandlerExecutor("slave-conn-worker");
        HandlerExecutor slaveReadWorker = new HandlerExecutor("slave-read-worker");
        final ConnectionPool2 pool = new ConnectionPool2(
                resolverConfig, routeScheduler, slaveConnWorker, this, slaveReadWorker
        );

        this.slavePool = pool;

        // long quic link
        if (LwpFeatureConfig.isQuicLongLinkOptEnabled()) {
            // QUIC is created only when the feature flag is on, the native library is loaded and
            // routeScheduler.createCopy() returns non-null. QUIC uses that copied scheduler, so
            // its route state is kept apart from the TCP and slave channels.
            HandlerExecutor quicConnWorker = new HandlerExecutor("quic-conn-worker");
            HandlerExecutor quicReadWorker = new HandlerExecutor("quic-read-worker");
            RouteScheduler scheduler = routeScheduler.createCopy();
            MasterQuicConnection quicConnection = null;
            if (QuicNativeHolder.isLoaded() && scheduler != null) {
                quicConnection = new MasterQuicConnection(
                        resolverConfig, scheduler, quicConnWorker, context,
                        alarmIntent, quicReadWorker, heartbeatIntent
                );
            }
            this.quicChannel = quicConnection;

            if (quicConnection != null) {
                // The forwarder is attached only when QUIC exists; with the flag on but QUIC
                // unavailable, quicChannel is set to null.
                quicConnection.connListener = new ListenerForwarder();
            }
        }
    }

    public LwpTransportManager(
            TaskExecutor taskScheduler, ResolverConfig resolverConfig, RouteScheduler routeScheduler,
            Context context, PendingIntent alarmIntent, PendingIntent heartbeatIntent) {

        super(taskScheduler, resolverConfig, routeScheduler, context, alarmIntent, heartbeatIntent);
        this.context = context;
        this.alarmIntent = alarmIntent;

        // Unlocks the LWS locks before any channel is built.
        LwsLocks.unlock();

        // resolverConfig must also implement RequestHeaderProvider, otherwise the cast throws
        // ClassCastException; the same object is then passed to initChannels.
        final RequestHeaderProvider headerProvider = (RequestHeaderProvider) resolverConfig;
        PendingQueue.addWhitelist(headerProvider.getExcludedPaths());

        this.heartbeatIntent = heartbeatIntent;

        this.initChannels(alarmIntent, heartbeatIntent, context, headerProvider, routeScheduler);

        // ConnectStateListener is registered only on TCP, so only TCP lifecycle events produce
        // StateEvents and update ready.
        AbstractLwpClient tcp = this.tcpChannel;
        if (tcp != null) {
            tcp.connListener = new ConnectStateListener();
        }

        // Publishing the pool through the shared holder lets the slave path of applyTo reach it.
        // The connectivity monitor is created only in this branch, which changes how isClosed
        // answers.
        ConnectionPool2 connectionPool = this.slavePool;
        if (connectionPool != null) {
            ConnectionPoolHolder.INSTANCE.setPool(connectionPool);
            this.networkMonitor = new ConnectivityMonitor(context, headerProvider, routeScheduler, taskScheduler);
        }

        // A route failure is reported to every state listener as onAuthorized, with a detail whose
        // address is the failed URL.
        if (routeScheduler != null) {
            routeScheduler.addListener(new RouteScheduler.EmptyListener(){

                @Override
                public void onFailure(String url) {
                    final ConnectionListener.ConnectionDetail detail = new ConnectionListener.ConnectionDetail();
                    detail.address = url;
                    for (ConnectionListener listener : listeners) {
                        listener.onAuthorized(detail);
                    }
                }
            });
        }

        // 使能恢复任务
        this.dispatcher.submit(this.new EnableRestoreTask());
    }

    /**
     * Asks TCP and every slave connection to reconnect. QUIC reconnects too, unless the call is
     * not immediate, its connector config is active and its last attempt was under 60 s ago. For
     * example, with lastSeen 30 000 ms ago the attempt is skipped and logged, while 90 000 ms ago
     * it reconnects and restamps lastSeen.
     */
    @Override
    public void onNetworkChanged(boolean immediately) {
        LwpLog.logInfo("[Tran] touch");

        final ExtendedMasterConnectionManager tcp = this.tcpChannel;
        if (tcp != null) {
            tcp.scheduleReconnect();
        }

        final ConnectionPool2 slavePool = this.slavePool;
        if (slavePool != null) {
            final ArrayList<SlaverConnection> connection = ConnectionPool2.allConnections(slavePool.connectionsByType);

            if (connection != null && !connection.isEmpty()) {
                LwpLog.logInfo("[slaverPool] connect");
                for (SlaverConnection conn : connection) {
                    conn.scheduleReconnect();
                }
            }
        }

        final MasterQuicConnection quic = this.quicChannel;
        if (quic != null) {
            // Locking on the QUIC object makes the lastSeen check and update atomic against other
            // callers that lock on it, so two concurrent calls cannot both pass the 60 s window.
            synchronized (quic) {
                ConnectionBuilder.ConnectorConfig cfg;
                long eti;
                // 非立即重连且处于重连退避中, 一分钟内不重复建连
                if (!immediately && (cfg = quic.lockCounter) != null && cfg.shouldRetreat()
                        && quic.lastSeen > 0L
                        && (eti = SystemClock.elapsedRealtime() - quic.lastSeen) < 60000L) {
                    LwpLog.logInfoFormatted(quic.getLogger(), "Conn build cancel with %d in conn-retreating", Long.valueOf(eti));
                } else {
                    quic.lastSeen = SystemClock.elapsedRealtime();
                    quic.scheduleReconnect();
                }
            }
        }
    }

    /**
     * Records a call stack for flow-limited paths, then hands the send to the dispatcher.
     * Slave-marked messages go through a new pooled connection; the rest go to TCP and are dropped
     * if TCP is absent.
     */
    @Override
    public void applyTo(final Message2 e) {
        // Messages that carry the remote attribute skip the flow-control capture and are only
        // sent.
        if (e instanceof Request && !e.getBoolean(AttributeKeys.remote)) {
            final String payload = ((Request) e).payload;
            if (FlowControlConfig.enabled) {
                if (!TextUtils.isEmpty(payload)) {
                    // Removing the path from limitedUrls means the stack is captured only once per
                    // path until the path is added back.
                    if (FlowControlConfig.limitedUrls.remove(payload)) {
                        String stacks = null;
                        if (TextUtils.isEmpty(stacks)) {
                            Throwable trace = new Throwable().fillInStackTrace();
                            StringBuffer buffer = new StringBuffer();
                            try {
                                StackTraceElement[] elements = trace.getStackTrace();
                                if (elements != null && elements.length > 0) {
                                    boolean afterProxy = false;
                                    // Lines are kept from the first frame whose text starts with
                                    // "$Proxy" to the end. If no such frame exists, the buffer
                                    // stays empty and nothing is stored in urlValues.
                                    for (int index = 0; index < elements.length; index++) {
                                        String line = elements[index].toString();
                                        // 只保留动态代理调用及其之后的调用栈
                                        if (line.startsWith("$Proxy")) {
                                            afterProxy = true;
                                        }
                                        if (afterProxy) {
                                            buffer.append(line).append("\n");
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            stacks = buffer.toString();
                        }
                        if (!TextUtils.isEmpty(stacks)) {
                            FlowControlConfig.urlValues.put(payload, stacks);
                        }
                    }
                }
            }
        }

        // The send runs on the dispatcher rather than the caller's thread.
        this.dispatcher.execute(new TaskExecutor.Task("send-msg-task") {
            @Override
            public void run() {
                // Slave sends disable retry, and the message must be a Request because it is cast
                // before sendWithCallback.
                boolean slaver = e.getBoolean(AttributeKeys.slaver);
                if (slaver) {
                    e.slotFor(AttributeKeys.retry).set(Boolean.FALSE);

                    // A new pooled connection is built for every slave message from the pool
                    // published in the constructor, with silent replies and a null callback, so no
                    // response is delivered back here.
                    final app.lwp.transport.LwpConnection connection = new app.lwp.transport.LwpConnection(ConnectionPoolHolder.INSTANCE.pool, 1);
                    connection.silentReply = true;
                    // connect is called while holding the connection's monitor, so it runs under
                    // the same lock as any other code that synchronizes on that connection.
                    synchronized (connection) {
                        connection.connect();
                    }

                    connection.sendWithCallback((Request) e, null);
                } else {
                    final MasterConnectionManager channel = tcpChannel;
                    if (channel != null) {
                        channel.sendMessage(e);
                    }
                }
            }
        });
    }

    /**
     * Installs cb as the QUIC response listener before sending, replacing any earlier one.
     * Slave-marked messages are not sent, and nothing is sent when QUIC is absent.
     */
    @Override
    public void onPacketSent(final Message2 e, LwpConnection2.ConnectionListener cb) {
        MasterQuicConnection channel = this.quicChannel;
        if (channel instanceof MasterQuicConnection) {
            channel.responseListener = cb;
        }

        // A call from the main thread is moved onto the dispatcher; other threads send directly.
        if (DeviceInfo.isMainThread()) {
            this.dispatcher.execute(new TaskExecutor.Task("quic-send-task") {
                @Override
                public void run() {
                    if (!e.getBoolean(AttributeKeys.slaver)) {
                        final MasterQuicConnection channel = quicChannel;
                        if (channel != null) {
                            channel.sendMessage(e);
                        }
                    }
                }
            });

            return;
        }

        if (!e.getBoolean(AttributeKeys.slaver)) {
            final MasterQuicConnection quic = this.quicChannel;
            if (quic != null) {
                quic.sendMessage(e);
            }
        }
    }

    /**
     * Reports the enabled flag; isEnabled below reports ready instead.
     */
    @Override
    public boolean isAuthenticated() {
        return enabled;
    }

    /**
     * ready is set true by onConnected and false by onDisconnected and onDisconnectError of the TCP
     * listener.
     */
    @Override
    public boolean isEnabled() {
        return this.ready;
    }

    /**
     * The monitor type is chosen from the channels present when it is first created: the slave
     * keep-alive variant when there is neither TCP nor QUIC, otherwise ConnectScheduler. Later
     * calls do nothing.
     */
    @Override
    public void onReset() {
        if (this.reconnectMonitor == null) {
            if (this.tcpChannel == null && this.quicChannel == null) {
                this.reconnectMonitor = new SlaverKeepAliveConnection(this,
                        this.context, this.alarmIntent, this.heartbeatIntent);
            } else {
                this.reconnectMonitor = new ConnectScheduler(this,
                        this.context, this.alarmIntent, this.heartbeatIntent);
            }
            this.reconnectMonitor.start();
        }
    }

    /**
     * Closing runs the same path as a non-immediate network change, so every channel is asked to
     * reconnect, subject to the QUIC 60 s window.
     */
    @Override
    public void close() {
        onNetworkChanged(false);
    }

    /**
     * Passes the new network state to TCP, every pooled slave connection and QUIC, skipping any
     * channel that is absent.
     */
    @Override
    public void onEvent(NetworkState state) {
        LwpLog.logInfo("[Tran] network change");

        final ExtendedMasterConnectionManager tcp = tcpChannel;
        if (tcp != null) {
            tcp.onNetworkChanged(state);
        }

        final ConnectionPool2 connectionPool = slavePool;
        if (connectionPool != null) {
            final ArrayList<SlaverConnection> connections = ConnectionPool2.allConnections(connectionPool.connectionsByType);
            if (connections != null && !connections.isEmpty()) {
                LwpLog.logInfo("[slaverPool] network changed");
                for (SlaverConnection conn : connections) {
                    conn.onNetworkChanged(state);
                }
            }
        }

        final MasterQuicConnection quic = quicChannel;
        if (quic != null) {
            quic.onNetworkChanged(state);
        }
    }

    /**
     * Returns only the TCP state; it is null when there is no TCP channel.
     */
    @Override
    public final AbstractLwpClient.ConnectionState2 getState() {
        final AbstractLwpClient channel = this.tcpChannel;
        if (channel != null) {
            return channel.state;
        }
        return null;
    }

    /**
     * Returns the monitor's connected flag. Without a monitor, which happens when there is no
     * slave pool, it falls back to the device-level network check.
     */
    @Override
    public boolean isClosed() {
        final ConnectivityMonitor monitor = this.networkMonitor;
        if (monitor != null) {
            return monitor.connected;
        }

        return DeviceInfo.isNetworkConnected((Context)null);
    }

    /**
     * True when TCP is DISCONNECTED, or, with the QUIC flag on, when QUIC is. For example, TCP
     * connected and QUIC DISCONNECTED gives true. With no TCP the state is null, so the TCP part
     * counts as false.
     */
    @Override
    public boolean isBusy() {
        final AbstractLwpClient.ConnectionState2 state = getState();
        boolean disconnect = state == AbstractLwpClient.ConnectionState2.DISCONNECTED;
        if (LwpFeatureConfig.isQuicLongLinkOptEnabled()) {
            final MasterQuicConnection quicConnection = quicChannel;
            if (quicConnection != null) {
                AbstractLwpClient.ConnectionState2 qs = quicConnection.state;
                final boolean quicIdle = qs == AbstractLwpClient.ConnectionState2.DISCONNECTED;
                disconnect = disconnect || quicIdle;
            }
        }
        return disconnect;
    }

    /**
     * Requires every channel that exists to qualify: TCP connected and all slaves idle when both
     * exist, otherwise the single one present. With neither it returns false.
     */
    @Override
    public boolean isIdle() {
        boolean rr;
        final AbstractLwpClient tcp = tcpChannel;

        if (tcp != null && slavePool != null) {
            final boolean idle = tcp.isIdle() && slavePool.allIdle();
            rr = idle;
        } else if (tcp != null) {
            rr = tcp.isIdle();
        } else if (slavePool != null) {
            rr = slavePool.allIdle();
        } else {
            rr = false;
        }
        return rr;
    }

    /**
     * True only when the QUIC flag is on, a QUIC channel exists and the inherited connected flag
     * is set.
     */
    @Override
    public boolean isRecovering() {
        boolean ooo = false;
        if (LwpFeatureConfig.isQuicLongLinkOptEnabled()) {
            ooo = quicChannel != null && connected;
        }
        return ooo;
    }

    /**
     * Turns TCP lifecycle callbacks into StateEvents run on the dispatcher, with codes: connecting
     * 5, retry 8, idle 9, connected 1, authorized 6, disconnected 3, error 4, disconnect error 2,
     * available 7.
     */
    public final class ConnectStateListener extends ConnectionListener.ConnectionListenerAdapter {

        @Override
        public void onConnecting() {
            dispatcher.execute(new StateEvent(
                    5, null, null, false
            ));
        }

        @Override
        public void onRetry() {
            dispatcher.execute(new StateEvent(
                    8, null, null, false
            ));
        }

        @Override
        public void onIdle() {
            dispatcher.execute(new StateEvent(
                    9, null, null, false));
        }

        /**
         * ready is set before the event is queued, so isEnabled is already true when the event
         * handler runs.
         */
        @Override
        public void onConnected() {
            ready = true;
            // 连接上主动尝试连接Slaver角色
            final ConnectionPool2 pool = slavePool;
            // A TCP connect also asks every pooled slave connection to reconnect.
            if (pool != null) {
                final ArrayList<SlaverConnection> connections = ConnectionPool2.allConnections(pool.connectionsByType);
                if (connections != null && !connections.isEmpty()) {
                    LwpLog.logInfo("[slaverPool] connect");
                    for (SlaverConnection conn : connections) {
                        conn.scheduleReconnect();
                    }
                }
            }
            dispatcher.execute(new StateEvent(
                 1, null, null, false));
        }

        @Override
        public void onAuthorized(ConnectionListener.ConnectionDetail detail) {
            dispatcher.execute(new StateEvent(
                    6, detail, null, false
            ));
        }

        @Override
        public void onDisconnected() {
            ready = false;
            dispatcher.execute(new StateEvent(
                    3, null, null, false
            ));
        }

        @Override
        public void onError(Exception e) {
            dispatcher.execute(new StateEvent(
                    4, null, e, false
            ));
        }

        /**
         * Clears ready before the event is queued, so isEnabled reads false from this point on.
         */
        @Override
        public void onDisconnectError(Exception e) {
            ready = false;

            dispatcher.execute(new StateEvent(
                    2, null, e, false
            ));
        }

        @Override
        public void onAvailable() {
            dispatcher.execute(new StateEvent(
                    7, null, null, false
            ));
        }
    }

    /**
     * Task with a 60 s delay that restores the enabled flag.
     */
    public final class EnableRestoreTask extends TaskExecutor.Task {

        public EnableRestoreTask() {
            super("connect-enable-task", 60 * 1000L);
        }

        /**
         * Sets enabled back to true, then calls onReset on the connection held by LogOptions,
         * which starts that connection's reconnect monitor if none is running yet.
         */
        @Override
        public void run() {
            enabled = true;
            final BaseConnection con = LogOptions.getInstance().getConnection();
            if (con != null) {
                con.onReset();
            }
            LwpLog.logInfo("Connect enable restore");
        }
    }
}
