/*
 * Layers the LWP message protocol over one lower transport: a QUIC connection, a newer LWS
 * connection or an older WTLS-based LWS connection, chosen once in the constructor. The
 * constructor builds the transport through createConnection and attaches a
 * ConnectionStateListener, which turns transport events into updates of the shared state and
 * regState fields and forwards them to the registered ConnectionListener objects. After the
 * handshake, scheduleAccountReg queues an AccountRegTask that sends a "/reg" request. Its reply is
 * matched by message id in onMessage and passed to the request's handler, while AuthTimeoutTask
 * fails the transport if no reply comes within 20 seconds. Outgoing messages pass through
 * sendMessage, which encodes them and records their ids so replies, pongs and server pushes can be
 * told apart. The static authToken is shared by every instance.
 */
package com.selrovel.protocol.android.lwp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.attributes.AttributeKey2;
import app.attributes.AttributeKeys;
import connection.ResolverConfig;
import connection.ResponseCallback;
import app.lifecycle.Lifecycle;
import app.crypto.CipherSession;
import app.crypto.SecureChannel;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.lwp.transport.FrameCodec;
import app.headers.HeaderBuilder;
import app.headers.ServerTime;
import app.headers.StatusCodes;
import net.peldefen.IpStackDetector;
import app.heartbeat.FirstPingTask;
import app.heartbeat.ForegroundHeartbeatManager;
import app.heartbeat.HeartbeatManager;
import app.heartbeat.HeartbeatManager2;
import app.logging.ConnectionLogger;
import app.logging.LwpLog;
import app.logging.StatsRecorder;
import com.alibaba.doraemon.log.FileLogger;
import app.net.Message2;
import app.net.SequenceId;
import app.net.StatusCode;
import netmonitor.NetworkType;
import codec.JsonCodec;
import app.quic.QuicChannel;
import app.quic.QuicConnectionImpl;
import app.scheduler.TaskExecutor;
import app.lwp.support.HeaderProvider;
import app.lwp.support.LogOptions;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.support.PlatformConstants;

import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.android.lws.LwsConnection;
import com.selrovel.protocol.config.DeliveryRegModel;
import com.selrovel.protocol.config.RpcRegModel;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * state moves through plain integers: 2 after construction, 3 in connect and onStop, 4 in onStart
 * and after a "/reg" reply of OK or UNAUTHORIZED, 6 when onHelloSent runs while it is 3, 5 in
 * onClosed and 1 in onError and onPubKeyMissing.
 */
public final class LwpConnection2 implements Connection, Lifecycle {

    /**
     * A delayed executor task that builds and sends one account registration request. It carries
     * the caller's callback into every retry, and the inherited delayMillis serves as the backoff
     * counter.
     */
    public final class AccountRegTask extends TaskExecutor.Task {
        public final ResponseCallback<Response> callback;

        @Override
        public final void run() {
            // Only one registration may be active. The task returns early while a request is in
            // flight (accountRegRequest set, or regState 3) and after a success (regState 2).
            // regState drops back to 0 on every failure path, which lets a later task go ahead.
            if (accountRegRequest != null || regState == 3) {
                LwpLog.logInfo(logTag(), "[LwpConn] conn authing");
                return;
            } else if (regState == 2) {
                LwpLog.logInfo(logTag(), "[LwpConn] conn authed");
                return;
            }

            Request regRequest = Request.create("/reg");
            // The token is read once and captured by the handler below. On a 401 reply, the
            // compareAndSet then clears only this exact token and leaves alone any newer token
            // stored in the meantime.
            final String token = authToken.get();
            regRequest.addHeader("token", token);

            // Without useToken, a token is required: an empty one resets regState, fails the
            // transport with LATER and answers the callback with a local 400 instead of sending.
            // With useToken, only the push subscription header depends on pushEnabled.
            if (!useToken) {
                if (TextUtils.isEmpty(token)) {
                    LwpLog.logWarnWithTag(logTag(), "[LwpConn] auth token is empty");
                    regState = 0;
                    transport.close(LwsConnection.LATER);
                    if (callback == null)
                        return;
                    callback.onResponse(new Response(Integer.valueOf(StatusCode.BAD_REQUEST.code)));
                    return;
                }
                regRequest.addHeader("subscribe", "false");
            } else if (!pushEnabled) {
                regRequest.addHeader("subscribe-server-push", "false");
            }
            // Adds the configured request headers and the app-stat foreground flag before the body
            // is built.
            addCommonHeaders(LwpConnection2.this, regRequest);
            ResolverConfig provider = LwpConnection2.this.regDataProvider;
            RpcRegModel model = new RpcRegModel();
            // A null or zero-length sync context leaves model.syncContext unset rather than
            // sending an empty array.
            byte[] syncContext = provider.getBody();
            if (syncContext != null && syncContext.length > 0) {
                model.syncContext = syncContext;
            }
            model.rv = 1;
            model.extras = new HashMap<>(4);
            provider.prepareRegData();
            String lastUid = DeviceInfo.getLastUid();
            boolean empty = TextUtils.isEmpty(lastUid);
            String cookie = null;
            if (!empty) {
                cookie = DeviceInfo.getPref("k_cookie_" + lastUid, null);
                LwpLog.logFormatted("get cookie, key=%s cookie=%s", new Object[]{"k_cookie_" + lastUid, cookie != null ? "***" : null});
            }
            model.cookie = cookie;
            // The cookie is masked as "***" in the log and only its presence is shown, while the
            // sync context is logged by its length.
            LwpLog.logFormatted(logTag(), "[LwpConn] reg data sync %d rv %s %s %s",
                    Integer.valueOf(syncContext == null ? 0 : syncContext.length), model.rv, model.extras,
                    model.cookie != null ? "***" : null);
            // An encoding failure is only logged, and the request is still sent below with
            // whatever body it already had.
            try {
                regRequest.body = JsonCodec.get("p").encode(model, false);
            } catch (Exception e) {
                LwpLog.logFormatted(logTag(), "syncContext cast exception", new Object[]{e.getMessage()});
            }
            // One timestamp serves as both the request's sentTime and regStartTime, so
            // applyRegConfig measures the round trip from the moment the request is built.
            long now = SystemClock.elapsedRealtime();
            // This handler is called from ConnectionStateListener.onMessage when a Response with
            // the same message id arrives. It is also called from sendMessage with a locally built
            // 1000 response when encoding or sending throws a RuntimeException.
            regRequest.handler = new ResponseCallback<Response>() {
                @Override
                public final void onResponse(Response response) {
                    try {
                        ConnectionLogger.logAccountRegResult(logTag(), response);
                        // The uid from the reply is stored in PlatformConstants.appKey and under
                        // the "l_u" pref only when it is non-empty. It is logged in either case.
                        if (useToken && response.hasHeader("reg-uid")) {
                            String uid = response.getHeader("reg-uid");
                            if (!TextUtils.isEmpty(uid)) {
                                PlatformConstants.appKey = uid;
                                DeviceInfo.savePref("l_u", uid);
                            }
                            LwpLog.logFormatted(logTag(), "[LwpConn] save uid %s", uid);
                        }
                        String realIp = response.getHeader("real-ip");
                        if (!TextUtils.isEmpty(realIp)) {
                            LwpLog.logFormatted(logTag(), "client ip is %s", realIp);
                        }
                        // Closes the register phase timer that was started just before the request
                        // was sent.
                        connStats.registerTimer.endTime = SystemClock.elapsedRealtime();
                        StatusCode resultCode = response.getStatus();
                        // On success, statistics are reported, the server config is applied with
                        // the last uid as the cookie key, both state fields move to authed, and
                        // each listener gets onAuthed.
                        if (resultCode == StatusCode.OK) {
                            LwpLog.logFormatted(logTag(), "[LwpConn] reg succ >> %s", transport.getKey());
                            connStats.report(true);
                            applyRegConfig(LwpConnection2.this, response, DeviceInfo.getLastUid());
                            state = 4;
                            regState = 2;
                            for (ConnectionListener listener : listeners) {
                                if (listener == null) {
                                    continue;
                                }
                                listener.onAuthed(LwpConnection2.this);
                            }
                        } else if (resultCode == StatusCode.UNAUTHORIZED) {
                            connStats.report(true);
                            state = 4;
                            regState = 0;
                            boolean notify = LwpConnection2.authToken.compareAndSet(token, null);
                            LwpLog.logFormatted(logTag(), "[LwpConn] reg inval >> %s, notify %s", transport.getKey(), (!notify ? "0" : "1"));
                            for (ConnectionListener listener : listeners) {
                                if (listener == null) {
                                    continue;
                                }
                                if (notify) listener.onClosed(LwpConnection2.this);
                            }
                        } else if (resultCode == StatusCode.TRY_LATER || resultCode == StatusCode.INTERNAL_SERVER_ERROR) {
                            connStats.report(true);
                            LwpLog.logInfo(logTag(), "[LwpConn] reg server resp try later");
                            regState = 0;
                            if (AccountRegTask.this.delayMillis > 30000L) {
                                transport.close(LwsConnection.LATER);
                                return;
                            }
                            AccountRegTask.this.delayMillis = AccountRegTask.this.delayMillis + 10000L;
                            scheduleAccountReg((int) AccountRegTask.this.delayMillis, callback);
                        } else if (resultCode.code == StatusCode.UNKNOWN.code) {
                            LwpLog.logWarnWithTag(logTag(), "[LwpConn] reg unknown err");
                            regState = 0;
                            executor.cancel(authTimeoutTask);
                            LwpConnection2.this.accountRegRequest = null;
                            cacheHeaderSet.compareAndSet(true, false);
                        } else {
                            // vipScheduleOpt is read from prefs only on its first use and then
                            // cached in a static Boolean; "1" turns it on.
                            if (resultCode == StatusCode.SCHEDULE_CHANGE) {
                                if (LwpFeatureConfig.vipScheduleOpt == null)
                                    LwpFeatureConfig.vipScheduleOpt = "1".equals(DeviceInfo.getPrefDirect("vip_schedule_opt", "0"));
                            }
                            // With the option on, a schedule-change reply tells listeners the link
                            // is down, and the transport is failed with LATER.
                            if (resultCode == StatusCode.SCHEDULE_CHANGE && LwpFeatureConfig.vipScheduleOpt.booleanValue()) {
                                LwpLog.logFormatted(logTag(), "[LwpConn] reg fail %d and reconn with next ip", Integer.valueOf(resultCode.code));
                                connStats.report(true);
                                regState = 0;
                                for (ConnectionListener listener : listeners) {
                                    if (listener == null) {
                                        continue;
                                    }
                                    listener.onDisconnected(LwpConnection2.this);
                                }
                                transport.close(LwsConnection.LATER);
                            } else if (resultCode.code < 400) {
                                regState = 0;
                            } else {
                                connStats.report(false);
                                regState = 0;
                                LwpLog.logInfo(logTag(), "[LwpConn] reg 400");
                                transport.close(LwsConnection.LATER);
                            }
                        }
                        try {
                            if (resultCode != StatusCode.OK) {
                                StatusCodes.nameOf(state);
                            }
                        } catch (Exception e) {
                            LwpLog.logInfo(logTag(), "[LwpConn] reg commit exp");
                        }
                    } finally {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                }
            };
            // A sentTime that is already positive is kept. Otherwise it is taken from the
            // timestamp captured above.
            if (regRequest.sentTime <= 0L) {
                regRequest.sentTime = now;
            }
            // The pending request and regState 3 are set, and the 20-second timeout is started,
            // before the request is sent. This way a reply that arrives quickly is still matched
            // in onMessage, and the timeout is in place to be cancelled.
            LwpConnection2.this.accountRegRequest = regRequest;
            regState = 3;
            executor.execute(authTimeoutTask);
            LwpConnection2.this.connStats.registerTimer.startTime = SystemClock.elapsedRealtime();
            LwpConnection2.this.regStartTime = now;
            LwpConnection2.this.sendMessage(regRequest);
            // Event pattern used throughout: when the tag is not a null connection, a formatted
            // line is printed to logcat under LWP_CON in debug mode and is always passed to
            // logEvent.
            LogTag tag = logTag();
            if (!ConnectionLogger.isNullConnection(tag)) {
                String s = ConnectionLogger.connectionTag(tag, "accountRegReq") + " id = " + regRequest.getMidString();
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", s);
                }
                LwpLog.logEvent(s);
            }
        }

        /**
         * delayMillis is the delay in milliseconds before the task runs, and it is also the
         * starting point for the backoff added in the handler.
         */
        public AccountRegTask(final int delayMillis, final ResponseCallback<Response> callback) {
            super("lwp-account-reg", (long) delayMillis);
            this.callback = callback;
        }
    }

    /**
     * Gives a label for the transport class. DefaultLwpConnection is the class createConnection
     * builds around the QUIC connection.
     */
    public static String connectionTypeName(LwpConnection lwpConnection) {
        if (lwpConnection instanceof DefaultLwpConnection) {
            return "quic";
        } else if (lwpConnection instanceof LwsConnection) {
            return "lws_3";
        } else if (lwpConnection instanceof WtlsLwsConnection) {
            return "lws_2";
        }
        return "unknown";
    }

    /**
     * Builds a prefix and a name from the parts. For example, id 3, type "nio" and tag "a" give
     * the name "nio_3_a" and the prefix "[nio_3_a] ".
     */
    public static LogTag buildLogContext(int connectionId, String type, String connTag) {
        String name = type + "_" + connectionId + "_" + connTag;
        LogTag logTag = new LogTag("[" + name + "] ");
        logTag.name = name;
        return logTag;
    }

    /**
     * Runs 20000 ms after being queued and fails the transport with AUTH_TIMEOUT. The reg and
     * device-reg reply paths in onMessage, the local 1000 reply and onClosed cancel it.
     */
    public final class AuthTimeoutTask extends TaskExecutor.Task {
        @Override
        public final void run() {
            LogTag tag = logTag();
            if (!ConnectionLogger.isNullConnection(tag)) {
                String s = ConnectionLogger.connectionTag(tag, "authT");
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", s);
                }
                LwpLog.logEvent(s);
            }
            transport.close(Connection.authTimeoutError);
        }

        public AuthTimeoutTask() {
            super("auth-timeout", 20000L);
        }
    }

    /**
     * Receives every transport event, keeps state in step with it, and republishes the event to
     * this object's listeners with this object as the source.
     */
    public final class ConnectionStateListener implements DefaultLwpConnection.ServerMessageListener {
        @Override
        public final void onStart(Connection connection) {
            // The HeartbeatManager is created on the first start only and reused on later
            // restarts. Exact alarms are requested only for QUIC.
            if (keepAliveEnabled) {
                boolean useListener = !quicEnabled;
                if (heartbeat == null) {
                    heartbeat = new HeartbeatManager(context, heartbeatIntent, transport, executor, reconnectIntent, useListener);
                    HeartbeatManager hbMgr = heartbeat;
                    hbMgr.exactAlarmRequested = quicEnabled;
                }
                LogTag tag = logTag();
                if (!ConnectionLogger.isNullConnection(tag)) {
                    String s = ConnectionLogger.connectionTag(tag, "strKeepAlive");
                    if (ConnectionLogger.isDebugMode()) {
                        Log.e("LWP_CON", s);
                    }
                    LwpLog.logEvent(s);
                }
                // On non-QUIC transports, an empty HeartbeatListener is installed, so the manager
                // has a listener object but receives no extra behaviour from it.
                if (useListener) {
                    heartbeat.listener = new HeartbeatManager.HeartbeatListener() {};
                }
                HeartbeatManager manager = heartbeat;
                // Start-up runs under the manager's lock, the same lock that onClosed, onMessage
                // and ping use. It marks the manager running, watches foreground changes and
                // refreshes the adaptive policy.
                synchronized (manager) {
                    LwpLog.logInfo("[heartbeat] start keepalive & ping");
                    manager.keepAlive = true;
                    Foreground.getInstance().addCallback(manager.foregroundListener);
                    HeartbeatManager.HeartbeatState scheduler = manager.state;
                    if (scheduler != null) {
                        ForegroundHeartbeatManager policy = scheduler.stats;
                        Context policyContext = policy.context;
                        if (policyContext != null) {
                            NetworkInfo activeNetworkInfo;
                            // Any failure while reading connectivity gives null network info,
                            // which is still passed to onNetworkChanged.
                            try {
                                ConnectivityManager connectivityManager = (ConnectivityManager) policyContext.getSystemService("connectivity");
                                if (connectivityManager != null) {
                                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                                } else {
                                    activeNetworkInfo = null;
                                }
                            } catch (Exception e) {
                                activeNetworkInfo = null;
                            }
                            try {
                                policy.onNetworkChanged(activeNetworkInfo);
                                // The network receiver object is created once per policy and
                                // registered again on every start. Registration errors are printed
                                // and do not stop the start.
                                if (policy.networkReceiver == null) {
                                    policy.networkReceiver = policy.new NetworkChangeReceiver();
                                }
                                policy.context.registerReceiver(policy.networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Each start resets the retry count and the interval: the interval comes
                        // from the configured mode, or is 210000 ms when there is no config.
                        policy.lastCount = 0;
                        HeartbeatManager2.HeartbeatState intervalConfig = policy.state;
                        if (intervalConfig != null) {
                            policy.currentInterval = HeartbeatManager2.getDefaultInterval(intervalConfig.network);
                        } else {
                            policy.currentInterval = 210000;
                        }
                        // The first heartbeat is started through a task on the manager's executor
                        // rather than inline.
                        manager.executor.execute(new FirstPingTask(scheduler));
                    }
                }
            }
            // state is set to 4 before listeners are told, so they already see the started state.
            state = 4;
            for (ConnectionListener connectionListener : listeners) {
                if (connectionListener == null) {
                    continue;
                }
                connectionListener.onStart(LwpConnection2.this);
            }
            // On a CipherSession with key index 2 or above, this method returns here, so
            // onHelloSent and registration are not started from onStart.
            if (transport instanceof CipherSession && (((CipherSession) transport).getKeyIndex() >= 2)) {
                return;
            }
            onHelloSent();
        }

        @Override
        public final void onHelloSent() { // the transport sent its hello: LWP starts before the handshake ends
            LogTag tag = logTag();
            int currentState = LwpConnection2.this.state;
            if (!ConnectionLogger.isNullConnection(tag)) {
                String s = ConnectionLogger.connectionTag(tag, "lwpHStr") + " isSupportProgressiveConnect = true,status = "
                        + StatusCodes.nameOf(currentState);
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", s);
                }
                LwpLog.logEvent(s);
            }
            // Only state 3 (connecting) moves to 6. Any other state is left unchanged.
            if (LwpConnection2.this.state == 3) {
                LwpConnection2.this.state = 6;
            }
            // When no token is stored, no registration is queued. The connection counts as
            // established: statistics are reported and each listener gets onConnected right away.
            // Otherwise onAuthed arrives later through the reg handler.
            if (!scheduleAccountReg(0, accountRegCallback)) {
                connStats.report(true);
                for (ConnectionListener connectionListener : listeners) {
                    if (connectionListener == null) {
                        continue;
                    }
                    connectionListener.onConnected(LwpConnection2.this);
                }
            }
        }

        @Override
        public final void onStop(Connection connection) {
            // Stop moves state back to 3 and only notifies listeners. The heartbeat is left
            // running.
            state = 3;
            for (ConnectionListener connectionListener : listeners) {
                if (connectionListener == null) {
                    continue;
                }
                connectionListener.onStop(LwpConnection2.this);
            }
        }

        @Override
        public final void onPubKeyInvalid(Connection connection) { // server key refused
            connStats.report(false);
            for (ConnectionListener connectionListener : listeners) {
                if (connectionListener == null) {
                    continue;
                }
                connectionListener.onPingFailed(LwpConnection2.this);
            }
        }

        @Override
        public final void onClosed(Connection connection, Throwable th) {
            // Closing cancels any pending auth timeout and stops the heartbeat under its lock.
            // running is cleared first so other holders of the lock see it stopped.
            state = 5;
            connStats.report(false);
            executor.cancel(authTimeoutTask);
            for (ConnectionListener connectionListener : listeners) {
                if (connectionListener == null) {
                    continue;
                }
                connectionListener.onClosed(LwpConnection2.this, th);
            }
            if (keepAliveEnabled) {
                HeartbeatManager manager = heartbeat;
                if (manager != null) {
                    synchronized (manager) {
                        manager.keepAlive = false;
                        manager.stop();
                    }
                }
            }
        }

        @Override
        public final void onError(Connection connection, Throwable th) {
            connStats.report(false);
            // Errors and disconnects both set state 1 and report the connection as failed.
            state = 1;
            for (ConnectionListener connectionListener : listeners) {
                if (connectionListener == null) {
                    continue;
                }
                connectionListener.onError(LwpConnection2.this, th);
            }
        }

        @Override
        public final void onPubKeyMissing(Connection connection) { // no usable server key for this address
            state = 1;
            connStats.report(false);
            for (ConnectionListener connectionListener : listeners) {
                if (connectionListener == null) {
                    continue;
                }
                connectionListener.onDisconnected(LwpConnection2.this);
            }
        }

        @Override
        public final void onPong() {
            LogTag tag = logTag();
            if (!ConnectionLogger.isNullConnection(tag)) {
                String s = ConnectionLogger.connectionTag(tag, "pingSuc");
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", s);
                }
                LwpLog.logEvent(s);
            }
            // Ping results count only in state 4. Each one queues a result task and records the
            // ping timer's elapsed time as an RTT sample.
            if (state == 4) {
                executor.execute(new PingSuccessTask(this));
                StatsRecorder.getInstance().addRttStat(LwpConnection2.this.connStats.pingTimer.elapsed());
            }
        }

        @Override
        public final void onPingTimeout() {
            LogTag tag = logTag();
            if (!ConnectionLogger.isNullConnection(tag)) {
                String s = ConnectionLogger.connectionTag(tag, "pingT");
                if (ConnectionLogger.isDebugMode()) {
                    Log.e("LWP_CON", s);
                }
                LwpLog.logEvent(s);
            }
            // A timeout in state 4 first tells listeners through onPing, then queues the failure
            // task.
            if (state == 4) {
                for (ConnectionListener connectionListener : listeners) {
                    if (connectionListener == null) {
                        continue;
                    }
                    connectionListener.onPing(LwpConnection2.this);
                }
                executor.execute(new PingFailTask(this));
                StatsRecorder.getInstance().addRttStat(LwpConnection2.this.connStats.pingTimer.elapsed());
            }
        }

        @Override
        public final void onMessage(final Connection connection, final Message2 message) {
            // Responses with status 102 are not logged as reads. Every other message is logged
            // with its id and a dump.
            if (!(message instanceof Response) || ((Response) message).payload.intValue() != StatusCode.PARTIAL.code) {
                LogTag tag = logTag();
                if (!ConnectionLogger.isNullConnection(tag)) {
                    String s = ConnectionLogger.connectionTag(tag, "read") + " id = " + message.getMidString() + " "
                            + ConnectionLogger.dumpMessage(message);
                    if (ConnectionLogger.isDebugMode()) {
                        Log.e("LWP_CON", s);
                    }
                    LwpLog.logEvent(s);
                }
            }
            // Any inbound message counts as activity for the heartbeat manager.
            if (keepAliveEnabled) {
                HeartbeatManager manager = heartbeat;
                if (manager != null) {
                    synchronized (manager) {
                        manager.lastForegroundPing = SystemClock.elapsedRealtime();
                    }
                }
            }
            String midString = message.getMidString();
            // Inbound messages are routed in a fixed order: the pending account reg reply, the
            // pending device reg reply, a data-ping pong, and otherwise the listeners.
            if (accountRegRequest != null && accountRegRequest.getMidString().equals(midString) && message instanceof Response) {
                LwpLog.logFormatted(logTag(), "[LwpConn] account reg resp >> %s", connection.toString());
                executor.cancel(authTimeoutTask);
                waitingIds.remove(midString);
                // The handler runs before the pending fields are cleared. A retry it queues keeps
                // its own callback, because the task carries the callback rather than reading
                // accountRegCallback.
                accountRegRequest.handler.onResponse((Response) message);
                accountRegRequest = null;
                accountRegCallback = null;
            } else if (deviceRegRequest != null && deviceRegRequest.getMidString().equals(midString) && message instanceof Response) {
                LwpLog.logFormatted(logTag(), "[LwpConn] device reg resp >> %s", connection.toString());
                executor.cancel(authTimeoutTask);
                deviceRegRequest.handler.onResponse((Response) message);
                deviceRegRequest = null;
            } else {
                // Every Response removes its id from waitingIds. Only a Response whose id was not
                // waiting but was recorded by ping() counts as a pong, for example a data ping
                // sent while the heartbeat is stopped. All other messages, including replies to
                // tracked requests, go to the listeners.
                if (message instanceof Response && !waitingIds.remove(message.getMidString()) && pingIds.remove(message.getMidString())) {
                    LwpLog.logFormatted(logTag(), "[LwpConn] server data pong >> %s", connection.toString());
                    transport.reset();
                } else {
                    for (ConnectionListener connectionListener : listeners) {
                        if (connectionListener == null) {
                            continue;
                        }
                        // Each listener is given its own task on readExecutor, so listener work
                        // runs off the thread that delivered the message.
                        readExecutor.execute(new TaskExecutor.Task("read-task") {
                            @Override
                            public final void run() {
                                connectionListener.onMessage(LwpConnection2.this, message);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public final void onOpen(Connection connection) {
            for (ConnectionListener connectionListener : listeners) {
                if (connectionListener == null) {
                    continue;
                }
                connectionListener.onOpen(LwpConnection2.this);
            }
        }

        @Override
        public final void onMessage(Connection connection, ByteBuffer byteBuffer) {
            // One buffer can decode into several messages. Each non-null message goes through the
            // routing above, in decode order.
            for (Message2 message : (LinkedList<Message2>) messageCodec.decode(byteBuffer)) {
                if (message == null) {
                    continue;
                }
                onMessage(connection, message);
            }
        }
    }

    /**
     * Listeners of this type never see raw buffers, because the ByteBuffer callback is a final
     * no-op. They receive decoded messages and the auth and connect events instead.
     */
    public abstract static class ConnectionListener implements Connection.ConnectionListener {
        public abstract void onDisconnected(Connection conn);

        @Override
        public final void onMessage(Connection conn, ByteBuffer buf) {}

        public abstract void onAuthed(LwpConnection2 conn);

        public abstract void onMessage(LwpConnection2 conn, Message2 msg);

        public abstract void onClosed(LwpConnection2 conn);

        public abstract void onConnected(LwpConnection2 conn);

        public abstract void onPingFailed(Connection conn);

        public abstract void onPing(LwpConnection2 conn);

        public abstract void onConnecting(LwpConnection2 conn);
    }

    /**
     * Shared by all instances and read both when registration is scheduled and again inside the
     * task. A 401 reply clears it with compareAndSet.
     */
    public static volatile AtomicReference<String> authToken = new AtomicReference<>();
    /**
     * Maps request paths to key ids. Requests whose path is present are marked noAck, and
     * sendMessage may hand their body to the cipher session instead of sending it.
     */
    public final HashMap cachedRequestIds;
    public final AuthTimeoutTask authTimeoutTask;
    /**
     * Passed to the first registration from onHelloSent and cleared once the reply to that
     * registration is handled.
     */
    public ResponseCallback<Response> accountRegCallback;
    public Request accountRegRequest;
    /**
     * Turns true on the first Request that sendMessage handles, which is when the cache headers
     * are attached. A local 1000 reg reply sets it back to false.
     */
    public final AtomicBoolean cacheHeaderSet;
    public final int connectionId;
    public final HeaderProvider config;
    public final PendingIntent heartbeatIntent;
    public final PendingIntent reconnectIntent;
    public final TaskExecutor executor;
    public Request deviceRegRequest;
    public final Context context;
    public final ConnectionStats connStats;
    public HeartbeatManager heartbeat;
    public final boolean useToken;
    public final boolean quicEnabled;
    public final CopyOnWriteArrayList<ConnectionListener> listeners;
    public final boolean keepAliveEnabled;
    public final ResolverConfig regDataProvider;
    public final FrameCodec messageCodec;
    /**
     * Ids of data pings sent by ping(). onMessage removes an id here to recognise a pong.
     */
    public final ConcurrentLinkedQueue pingIds;
    /**
     * Ids of every request sent. Any inbound Response with a matching id is removed here and goes
     * to the listeners, not the pong path.
     */
    public final ConcurrentLinkedQueue waitingIds;
    public final TaskExecutor readExecutor;
    /**
     * 0 idle or failed, 3 registration in flight, 2 registered. AccountRegTask reads it to refuse
     * duplicate registrations.
     */
    public int regState;
    public LwpConnection transport;
    public long regStartTime;
    public int state;
    public boolean pushEnabled;

    static {
        new AtomicReference<>();
    }

    public LwpConnection2(TaskExecutor executor, HeaderProvider config, int id, boolean sendToken, boolean aliveNotify, boolean ipStackConnect, Context context, PendingIntent appPingIntent, ResolverConfig regDataProvider, TaskExecutor dataExecutor, PendingIntent reconIntent) {
        this(executor, config, id, sendToken, aliveNotify, ipStackConnect, context, appPingIntent, regDataProvider, dataExecutor, reconIntent, false);
    }

    /**
     * Fields that createConnection reads (id, executor, codec, stats, quicEnabled) are assigned
     * before it runs, and the state listener is attached as soon as the transport exists. The
     * SecureChannel check selects between the two LWS variants when QUIC is off.
     */
    public LwpConnection2(TaskExecutor executor, HeaderProvider config, int id, boolean sendToken, boolean aliveNotify, boolean ipStackConnect, Context context, PendingIntent appPingIntent, ResolverConfig regDataProvider, TaskExecutor dataExecutor, PendingIntent reconIntent, boolean enableQuic) {
        this.cacheHeaderSet = new AtomicBoolean(false);
        this.listeners = new CopyOnWriteArrayList<>();
        this.state = 2;
        this.waitingIds = new ConcurrentLinkedQueue();
        this.pingIds = new ConcurrentLinkedQueue();
        this.pushEnabled = true;
        this.regState = 0;
        this.connectionId = id;
        this.executor = executor;
        this.readExecutor = dataExecutor;
        this.messageCodec = new FrameCodec(150, 1000, 1);
        this.config = config;
        ResolverConfig.getTypingPathMap();
        this.cachedRequestIds = ResolverConfig.getSendPathMap();
        this.connStats = new ConnectionStats(id);
        this.useToken = sendToken;
        this.regDataProvider = regDataProvider;
        this.quicEnabled = enableQuic;
        boolean nio = SecureChannel.isKaliumLoaded();
        createConnection(regDataProvider.getVhost(), nio, ipStackConnect);
        transport.addListener(new ConnectionStateListener());
        this.keepAliveEnabled = aliveNotify;
        this.context = context;
        this.heartbeatIntent = appPingIntent;
        this.reconnectIntent = reconIntent;
        this.authTimeoutTask = new AuthTimeoutTask();
        connectionTypeName(this.transport);
    }

    /**
     * Builds a connection without a context or pending intents, then overrides the default
     * pushEnabled of true, which decides the subscribe-server-push header on token registration.
     */
    public LwpConnection2(TaskExecutor executor, HeaderProvider config, int id, boolean sendToken, boolean aliveNotify, boolean ipStackConnect, boolean pushEnabled, ResolverConfig regDataProvider, TaskExecutor dataExecutor) {
        this(executor, config, id, sendToken, aliveNotify, ipStackConnect, null, null, regDataProvider, dataExecutor, null);
        this.pushEnabled = pushEnabled;
    }

    /**
     * Copies every configured header whose key and value are both non-empty. It adds app-stat only
     * when the request has none: "1" when the app is in the background, and "0" otherwise,
     * including when Foreground is null.
     */
    public static void addCommonHeaders(LwpConnection2 lwpConnection2, Request request) {
        Map<String, String> headers = ((HeaderBuilder) lwpConnection2.config).configBase.getCustomHeaders();
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (StringUtils2.isNotEmpty(key) && StringUtils2.isNotEmpty(value)) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        if (!request.hasHeader("app-stat")) {
            String appStat;
            if (Foreground.getInstance() != null && Foreground.getInstance().isInBackground()) {
                appStat = "1";
            } else {
                appStat = "0";
            }
            request.addHeader("app-stat", appStat);
        }
    }

    /**
     * With keepalive on and a manager that is not running, a data ping goes out and its id is kept
     * in pingIds. In every other case, including no manager yet, the transport's own ping is used
     * with the given timeout.
     */
    public final void ping(long timeout) {
        if (keepAliveEnabled) {
            HeartbeatManager manager = heartbeat;
            if (manager != null) {
                boolean running;
                synchronized (manager) {
                    running = manager.keepAlive;
                }
                // Without a running heartbeat the ping goes out as a data request whose id is tracked
                if (!running) {
                    Request request = transport.getRequest();
                    if (request != null) {
                        pingIds.add(request.getMidString());
                    }
                    return;
                }
            }
        }
        transport.isIdle(timeout);
    }

    /**
     * Applies the reg reply body: server time, region flag, unit name and cookie. A null response,
     * a null body or a body that decodes to null leaves everything unchanged.
     */
    public static void applyRegConfig(LwpConnection2 lwpConnection2, Response response, String uid) {
        if (response != null) {
            if (response.body != null) {
                JsonCodec parser = JsonCodec.get("p");
                try {
                    DeliveryRegModel deliveryRegModel = (DeliveryRegModel) parser.decode(response.body, DeliveryRegModel.class);
                    if (deliveryRegModel == null) {
                        return;
                    }
                    long nowTime;
                    if (deliveryRegModel.timestamp != null) {
                        long serverTime = StringUtils2.unboxOrZero(deliveryRegModel.timestamp);
                        long currentTimeMillis = System.currentTimeMillis();
                        // The elapsed time since the registration was sent decides whether the
                        // server time is fresh enough. With no start time recorded, Long.MAX_VALUE
                        // makes sure it is never saved.
                        if (lwpConnection2.regStartTime > 0) {
                            nowTime = SystemClock.elapsedRealtime() - lwpConnection2.regStartTime;
                        } else {
                            nowTime = Long.MAX_VALUE;
                        }
                        if (LwpFeatureConfig.serverTimeUpdateTimeoutOpt == null) {
                            LwpFeatureConfig.serverTimeUpdateTimeoutOpt = "1".equals(DeviceInfo.getPrefDirect("server_time_update_timeout_opt", "0"));
                        }
                        // The limit is 120000 ms when the pref option is "1" and 600000 ms
                        // otherwise. For example, a reply 5000 ms after sending is saved, while
                        // one 200000 ms after sending is saved only under the longer limit.
                        if (nowTime < (LwpFeatureConfig.serverTimeUpdateTimeoutOpt.booleanValue() ? 120000L : 600000L)) {
                            LwpLog.logFormatted(lwpConnection2.logTag(), "[proto_config] stime %s ltime %d", deliveryRegModel.timestamp, Long.valueOf(currentTimeMillis));
                            synchronized (ServerTime.class) {
                                ServerTime.saveServerTime(serverTime);
                            }
                        } else {
                            LwpLog.logFormatted(lwpConnection2.logTag(), "[proto_config] Ignore to save server stime %s ltime %d cause of cost %d", deliveryRegModel.timestamp, Long.valueOf(currentTimeMillis), Long.valueOf(nowTime));
                        }
                    }
                    LwpLog.logFormatted(lwpConnection2.logTag(), "[proto_config] from china %s unit name %s", deliveryRegModel.isFromChina, deliveryRegModel.unitName);
                    // The region flag is stored as "1" or "0" only when the server sent it.
                    if (deliveryRegModel.isFromChina != null) {
                        DeviceInfo.savePref("from_china", deliveryRegModel.isFromChina.booleanValue() ? "1" : "0");
                    }
                    String pref = DeviceInfo.getPref("unit_name", null);
                    // The unit name is written only when it differs from the stored value, and
                    // this includes the server sending null.
                    if (!TextUtils.equals(deliveryRegModel.unitName, pref)) {
                        DeviceInfo.savePref("unit_name", deliveryRegModel.unitName);
                    }
                    String cookie = deliveryRegModel.cookie;
                    // The cookie is stored under "k_cookie_" plus the uid only when the uid is
                    // non-empty. A null cookie is stored as well, replacing any earlier value.
                    if (!TextUtils.isEmpty(uid)) {
                        String cookieKey = "k_cookie_" + uid;
                        LwpLog.logFormatted("save cookie, key=%s cookie=%s", new Object[]{cookieKey, cookie != null ? "***" : null});
                        DeviceInfo.savePref(cookieKey, cookie);
                    }
                    LwpLog.logFormatted(lwpConnection2.logTag(), "[proto_config] cookie %s", cookie != null ? "***" : null);
                } catch (Exception e) {
                    LwpLog.logFormatted(lwpConnection2.logTag(), "[proto_config] parse failed", e);
                }
            }
        }
    }

    /**
     * Returns false, and queues nothing, when the shared token is empty. Otherwise it queues an
     * AccountRegTask delayed by delayMillis milliseconds and returns true.
     */
    public final boolean scheduleAccountReg(int delayMillis, ResponseCallback<Response> callback) {
        String token = authToken.get();
        LogTag tag = logTag();
        if (!ConnectionLogger.isNullConnection(tag)) {
            String s = ConnectionLogger.connectionTag(tag, "accountReg");
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", s);
            }
            LwpLog.logEvent(s);
        }
        if (StringUtils2.isEmpty(token)) {
            LwpLog.logInfo(logTag(), "[LwpConn] no auth token");
            return false;
        }
        executor.execute(new AccountRegTask(delayMillis, callback));
        return true;
    }

    @Override
    public final synchronized void connect(URI uri) {
        if (state != 3) {
            state = 3;
            FileLogger writer = null;
            NetworkType networkType = DeviceInfo.resolveNetworkStateFor(null, true, true).state;
            // With no usable network, statistics reporting is switched off for this connection.
            if (networkType == null || networkType == NetworkType.NONE) {
                connStats.reportEnabled = false;
            }
            ConnectionStats.PhaseTimer phaseTimer = connStats.totalTimer;
            phaseTimer.startTime = SystemClock.elapsedRealtime();
            transport.connect(uri);
            // With a null URI, the transport still connects, but the host, the log flush and the
            // IP stack type are not recorded.
            if (uri != null) {
                connStats.host = uri.getHost();
                try {
                    LogOptions options = LogOptions.getInstance();
                    if (LwpLog.sdkInitialized) {
                        writer = LwpLog.sdkLogger;
                    }
                    if (writer != null) {
                        writer.asyncforceFlush();
                    }
                } catch (Exception e) {
                }
                connStats.stackType = IpStackDetector.detectIpType();
            }
        }
    }

    /**
     * QUIC takes priority when enabled. Otherwise nio chooses between LwsConnection and
     * WtlsLwsConnection. Each underlying connection gets a log tag built from the id, a type label
     * and its own link id.
     */
    public final void createConnection(String host, boolean nio, boolean ipStackConnect) {
        if (quicEnabled) {
            QuicConnectionImpl quicConnection = new QuicConnectionImpl(connectionId, executor);
            LogTag logTag = buildLogContext(connectionId, "quic", quicConnection.getKey());
            quicConnection.logContext = logTag;
            transport = new DefaultLwpConnection(connStats, quicConnection, executor, messageCodec);
        } else if (nio) {
            NioConnection2 nioConnection2 = new NioConnection2(connectionId, executor);
            LogTag logTag = buildLogContext(connectionId, "nio", nioConnection2.id);
            nioConnection2.logger = logTag;
            transport = new LwsConnection(connStats, nioConnection2, executor, host, ipStackConnect, messageCodec);
        } else {
            NioConnection2 wtlsConnection = new NioConnection2(connectionId, executor);
            LogTag logTag = buildLogContext(connectionId, "nio-old", wtlsConnection.id);
            wtlsConnection.logger = logTag;
            transport = new WtlsLwsConnection(connStats, wtlsConnection, executor, host, ipStackConnect, messageCodec);
        }
    }

    @Override
    public final void addListener(Connection.ConnectionListener connectionListener) {
        if (connectionListener instanceof ConnectionListener) {
            this.listeners.add((ConnectionListener) connectionListener);
            return;
        }
        throw new RuntimeException("please use " + ConnectionListener.class.getName());
    }

    @Override
    public final void removeListener(Connection.ConnectionListener connectionListener) {
        if (connectionListener instanceof ConnectionListener) {
            this.listeners.remove(connectionListener);
            return;
        }
        throw new RuntimeException("please use " + ConnectionListener.class.getName());
    }

    @Override
    public final void close(Throwable th) {
        transport.close(th);
    }

    public final synchronized void reportEmptyCallback() {
        LwpLog.logFormatted(logTag(), "[LwpConn] callback empty");
        LwpLog.logFormatted(logTag(), "[LwpConn] token is null");
        new Response(Integer.valueOf(StatusCode.BAD_REQUEST.code));
    }

    /**
     * Builds a local 1000 reply that carries the request's headers and id and is marked fromLocal.
     * It delivers the reply to every listener directly on the calling thread.
     */
    public final void sendErrorResponse(Request request) {
        Response response = new Response(Integer.valueOf(StatusCode.UNKNOWN.code));
        Response.HeaderCopier.copyHeaders(request, response);
        response.slotFor(AttributeKeys.fromLocal).set(Boolean.TRUE);
        final SequenceId mid = request.getMid();
        // The id is assigned under the response's own lock.
        synchronized (response) {
            response.mid = mid;
        }
        LogTag tag = logTag();
        if (!ConnectionLogger.isNullConnection(tag)) {
            String s = ConnectionLogger.connectionTag(tag, "localResp") + " id = " + response.getMidString() + " "
                    + ConnectionLogger.dumpMessage(response);
            if (ConnectionLogger.isDebugMode()) {
                Log.e("LWP_CON", s);
            }
            LwpLog.logEvent(s);
        }
        for (ConnectionListener next : this.listeners) {
            if (next == null) {
                continue;
            }
            next.onMessage(this, response);
        }
    }

    /**
     * Synchronized, so sends are encoded and written one at a time. A message without an id is
     * logged and dropped, or throws NullPointerException in Doraemon mode.
     */
    public final synchronized void sendMessage(Message2 lwpObject) {
        ConnectionLogger.logSend(logTag(), lwpObject);
        if (lwpObject.getMidString() == null) {
            if (DeviceInfo.isDoraemonMode()) {
                throw new NullPointerException(lwpObject.dump());
            }
            LwpLog.logFormatted(logTag(), "Msg [%s] has no id", lwpObject.dump());
            return;
        }
        // A request's id is recorded before sending, so a reply that comes back quickly is seen as a
        // normal reply and not as a pong.
        if (lwpObject instanceof Request) {
            this.waitingIds.add(lwpObject.getMidString());
        }
        boolean isRequest = lwpObject instanceof Request;
        // Only the first Request after construction, or after a 1000 reg reset, receives the
        // cached headers. Keys the request already has are not overwritten.
        if (isRequest && this.cacheHeaderSet.compareAndSet(false, true)) {
            String cacheKeys = null;
            Map headers;
            if (this.config == null) {
                headers = null;
            } else if (this.quicEnabled) {
                HeaderBuilder headerBuilder = (HeaderBuilder) this.config;
                headers = headerBuilder.buildHeaders(headerBuilder.configBase.getExtensions());
            } else {
                headers = ((HeaderBuilder) this.config).getHeaders();
            }
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                    String key = (String) entry.getKey();
                    if (!lwpObject.hasHeader(key)) {
                        lwpObject.setHeader(key, (String) entry.getValue());
                    }
                }
                // Space-separated names of the cached headers
                Iterator iterator = headers.keySet().iterator();
                // With keys "a" and "b" the value is "a b". A single key gives "a", and null keys
                // are skipped.
                if (iterator != null) {
                    if (iterator.hasNext()) {
                        Object first = iterator.next();
                        if (iterator.hasNext()) {
                            StringBuilder builder = new StringBuilder(256);
                            if (first != null) {
                                builder.append(first);
                            }
                            while (iterator.hasNext()) {
                                builder.append(' ');
                                Object next = iterator.next();
                                if (next != null) {
                                    builder.append(next);
                                }
                            }
                            cacheKeys = builder.toString();
                        } else if (first != null) {
                            cacheKeys = first.toString();
                        } else {
                            cacheKeys = "";
                        }
                    } else {
                        cacheKeys = "";
                    }
                }
                lwpObject.setHeader("cache-header", cacheKeys);
                LwpLog.logInfo(logTag(), "[CACHE-HEADER] " + this.transport.toString() + " req " + lwpObject.payload);
            }
        }
        sending:
        {
            // A path listed in cachedRequestIds is always marked noAck. When the transport is a
            // CipherSession with key index below 2, the body goes to setKey and encoding and
            // sending are skipped. The message still reaches the local 200 reply below.
            if (this.cachedRequestIds != null && isRequest) {
                String path = ((Request) lwpObject).payload;
                if (this.cachedRequestIds.containsKey(path)) {
                    lwpObject.slotFor(AttributeKeys.noAck).set(Boolean.TRUE);
                    if ((transport instanceof CipherSession) && ((CipherSession) transport).getKeyIndex() < 2) {
                        int keyId = (Integer) this.cachedRequestIds.get(path);
                        ((CipherSession) transport).setKey(keyId, lwpObject.getBody());
                        break sending;
                    }
                }
            }
            try {
                // The QUIC tag attribute selects the send tag, and the tag is "" when the message
                // has none.
                ByteBuffer b = this.messageCodec.encode(lwpObject);
                AttributeKey2<String> tagKey = QuicChannel.TAG;
                String tag = lwpObject.contains(tagKey) ? lwpObject.slotFor(tagKey).get() : "";
                transport.sendRaw(tag, b);
            } catch (IOException e) {
                transport.close(e);
                return;
            } catch (RuntimeException e2) {
                LwpLog.logFormatted(logTag(), "[LwpConn] lwsData err " + lwpObject.getMidString(), e2);
                if (isRequest) {
                    Request request = (Request) lwpObject;
                    if ("/reg".equals(request.payload)) {
                        Response response = new Response(Integer.valueOf(StatusCode.UNKNOWN.code));
                        Response.HeaderCopier.copyHeaders(request, response);
                        response.slotFor(AttributeKeys.fromLocal).set(Boolean.TRUE);
                        response.setMid(request.getMid());
                        ResponseCallback<Response> handler = request.handler;
                        if (handler != null) {
                            handler.onResponse(response);
                        }
                        LwpLog.logInfo(logTag(), ConnectionLogger.dumpMessage(response));
                    }
                }
                return;
            } catch (OutOfMemoryError e3) {
                LwpLog.logFormatted(logTag(), "[LwpConn] encode send data oom " + lwpObject.getMidString(), e3);
                if (isRequest) {
                    sendErrorResponse((Request) lwpObject);
                }
                return;
            }
        }
        LwpLog.logInfo(logTag(), ConnectionLogger.dumpMessage(lwpObject));
        if (isRequest) {
            Request request = (Request) lwpObject;
            Boolean noAck = request.slotFor(AttributeKeys.noAck).get();
            // Requests that expect no ack are answered locally with a 200
            if (noAck != null && noAck.booleanValue()) {
                Response response = new Response(Integer.valueOf(StatusCode.OK.code));
                Response.HeaderCopier.copyHeaders(request, response);
                response.setMid(request.getMid());
                this.waitingIds.remove(request.getMidString());
                LwpLog.logInfo(logTag(), ConnectionLogger.dumpMessage(response));
                // Listeners are called on the sending thread while this object's lock is still
                // held.
                for (ConnectionListener next : this.listeners) {
                    if (next == null) {
                        continue;
                    }
                    next.onMessage(this, response);
                }
            }
        }
    }

    @Override
    public final LogTag getLogger() {
        return logTag();
    }

    public final LogTag logTag() {
        Lifecycle current = transport;
        if (current != null) {
            return current.getLogTag();
        }
        return null;
    }

    @Override
    public final URI getUri() {
        return transport.getUri();
    }

    @Override
    public final void close() {
        transport.close();
    }

    @Override
    public final String getKey() {
        return transport.getKey();
    }

    @Override
    public final String toString() {
        return transport.toString();
    }

    @Override
    public final void send(ByteBuffer byteBuffer, boolean binary) {
        throw new RuntimeException("please call send method");
    }

    @Override
    public final void write(ByteBuffer byteBuffer) {
        throw new RuntimeException("please call send method");
    }
}
