/*
 * Keeps one long-lived link to the server and tracks every outgoing request from send to reply,
 * timeout or local failure. sendMessage registers a request in requestMap under its mid string,
 * queues it in pendingQueue, which holds messages back until auth, and arms a RequestTimeoutTask
 * and, when enabled, a BackupTimeoutTask. Connection callbacks move the volatile state through
 * DISCONNECTED, CONNECTING, CONNECTED and AUTHED, and report route success or failure to the route
 * scheduler. onMessage matches server responses back to requests and hands inbound pushes to
 * PushDispatcher. Whichever path first removes the mid from requestMap (response, timeout or local
 * reply) owns completing the request, so the other paths find nothing and return. Subclasses
 * supply the next message to send, the reconnect policy, the failure-counting rule and app
 * visibility.
 */
package com.selrovel.protocol.android.lwp;

import android.net.Network;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import app.attributes.AttributeKey2;
import app.attributes.AttributeKeys;
import app.attributes.AttributeMap;
import app.attributes.Slot;
import app.backup.BackupCallback;
import app.backup.BackupProxy;
import app.backupstats.BackupRecordStore;
import app.report.TraceHelper;
import app.config3.ConfManager;
import app.config3.ConfNotifyTask;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.NetworkRequester;
import app.deviceinfo.StringUtils2;
import app.flowcontrol.FlowControlManager;
import app.flowcontrol.FlowHandler;
import app.heartbeat.HeartbeatManager;
import app.heartbeat.WakeLockHolder;
import app.lifecycle.Lifecycle;
import app.logging.LwpLog;
import app.logging.TraceFields;
import app.logging.UdpLogSender;
import app.lwp.support.ConfigValueMatcher;
import app.lwp.support.LogOptions;
import app.lwp.support.LwpFeatureConfig;
import app.monitor.Monitors;
import app.monitor.RpcMonitor;
import app.net.Message2;
import app.net.PendingQueue;
import app.net.SequenceId;
import app.net.StatusCode;
import app.net.TransId;
import netmonitor.NetworkState;
import netmonitor.NetworkType;
import push.PushDispatcher;
import app.quic.QuicChannel;
import app.router.RouteScheduler;
import app.rpc.RpcKeys;
import app.scheduler.TaskExecutor;
import app.sync.AuthService;
import com.alibaba.dingtalk.platformagent.honor.LinkTurboConstant;
import com.alibaba.dingtalk.platformagent.honor.LinkTurboKitProxy;
import com.alibaba.doraemon.utils.CommonUtils;
import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection.ConnectionListener;
import connection.ResolverConfig;
import connection.ResponseCallback;
import connection.SharedInstance;
import net.jallevan.IpcKeys;
import net.jallevan.IpcManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 链接管理
 */
public abstract class AbstractLwpClient extends LwpConnection2.ConnectionListener implements Lifecycle {
    public Lifecycle.LogTag logTag;
    /**
     * Elapsed-realtime stamp written at the end of every onMessage. Zero means no message has
     * arrived yet, which isIdle treats as idle. onMessage also uses it to decide whether an
     * inbound push needs the wake lock.
     */
    public long lastActivityTime;
    /**
     * Held briefly around push handling while the app is visible, and released by the push reply
     * callback.
     */
    public WakeLockHolder wakeLock;
    public ConnectionListener connListener;
    public volatile Network network;
    public lwp.LwpConnection wifiBackupSender;
    public BackupProxy backupProxy;
    /**
     * Counts retryable connect and disconnect failures while shouldCountFailure() is true. It is
     * reset to zero in onConnected, and every change is made under its own monitor.
     */
    public ConnectionBuilder.ConnectorConfig lockCounter;
    /**
     * Every outgoing message passes through this queue. Messages sent before auth wait in its
     * pendingBeforeAuth list until handleAuthed moves them into the live queue.
     */
    public final PendingQueue pendingQueue = new PendingQueue();
    /**
     * Maps mid string to a request that still awaits a reply. Presence means the request is live;
     * removal is the single ownership check between a response, a timeout and a local reply.
     */
    public final Map requestMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Read here only to fetch the transport session id that is attached to responses and monitor
     * calls.
     */
    public volatile LwpConnection2 connection = null;
    /**
     * Entries are removed in step with requestMap whenever a request completes, times out or is
     * retried.
     */
    public final CopyOnWriteArrayList<Request> pendingRequests = new CopyOnWriteArrayList<>();
    /**
     * Set to true in the constructor and final, so BackupTimeoutTask always takes the BackupProxy
     * path.
     */
    public final boolean retryEnabled;
    /**
     * Set by handleDisconnect and cleared by onConnected, or by the first response that arrives
     * while the master-status config flag is on.
     */
    public boolean authFailed;
    public final TaskExecutor mainExecutor;
    public final TaskExecutor callbackExecutor;
    public final RouteScheduler routeManager;
    public final ResolverConfig authProvider;
    /**
     * Volatile because connection callbacks, timeout tasks and senders read and write it on
     * different threads.
     */
    public volatile ConnectionState2 state;
    /**
     * Cached network snapshot. It is refreshed whenever it is missing, its type is NONE or it
     * reports not connected at connect time.
     */
    public volatile NetworkState netStatus;
    /**
     * Per-mid records of backup-request stages. BackupProxy also receives it as its monitor, so
     * both sides update the same records.
     */
    public final BackupRecordStore backupStore;

    /**
     * Starts DISCONNECTED with a fresh network snapshot. The backup record store shares the main
     * executor.
     */
    public AbstractLwpClient(TaskExecutor mainExecutor, RouteScheduler routeManager, ResolverConfig authProvider, TaskExecutor callbackExecutor) {
        this.retryEnabled = true;
        this.authFailed = false;
        this.mainExecutor = mainExecutor;
        this.callbackExecutor = callbackExecutor;
        this.routeManager = routeManager;
        this.authProvider = authProvider;
        this.state = ConnectionState2.DISCONNECTED;
        this.netStatus = DeviceInfo.getNetworkStateLite();
        this.backupStore = new BackupRecordStore(mainExecutor);
    }

    /**
     * Called by RequestTimeoutTask to nudge the connection that carried the request. A request
     * whose timeout is at least the default asks for a 5000 ms keep-alive. For example, with a
     * 20000 default and a 30000 timeout it calls keepAlive, while with a 10000 timeout it takes
     * the heartbeat branch. In that branch a connection whose heartbeat is not already in
     * keep-alive mode polls a ping request from the transport and records its mid in pingIds.
     * Every other case reschedules the transport with zero delay.
     */
    public static void checkRequestTimeout(AbstractLwpClient client, Request request, long defaultTimeout) {
        if (request != null) {
            // sendBy is set in onOpen when the request is actually written, so an unsent request
            // skips the connection nudge entirely.
            LwpConnection2 conn = (LwpConnection2) request.slotFor(AttributeKeys.sendBy).get();
            if (conn != null) {
                if (request.timeout >= defaultTimeout) {
                    conn.ping(5000L);
                } else if (conn.keepAliveEnabled) {
                    HeartbeatManager heartbeat = conn.heartbeat;
                    if (heartbeat != null) {
                        boolean keepAlive;
                        synchronized (heartbeat) {
                            // The heartbeat flag is read under the heartbeat's own monitor, so a
                            // concurrent writer's update is seen.
                            keepAlive = heartbeat.keepAlive;
                        }
                        if (!keepAlive) {
                            Request pingRequest = conn.transport.getRequest();
                            if (pingRequest != null) {
                                conn.pingIds.add(pingRequest.getMidString());
                            }
                        } else {
                            conn.transport.isIdle(0L);
                        }
                    } else {
                        conn.transport.isIdle(0L);
                    }
                } else {
                    conn.transport.isIdle(0L);
                }
            }
            // A pendable request that times out while the state is CONNECTED (linked but not yet
            // authed) records an auth trace and calls AuthService.ensureInit.
            if (PendingQueue.isPendable(request) && client.state == ConnectionState2.CONNECTED) {
                TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token require", "auth");
                AuthService.ensureInit();
                throw null;
            }
        }
    }

    @Override
    public void onClosed(LwpConnection2 connection) {
        TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token invalid", "auth");
        AuthService.ensureInit();
        throw null;
    }

    @Override
    public final void onConnected(LwpConnection2 connection) {
        TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token require", "auth");
        AuthService.ensureInit();
        throw null;
    }

    @Override
    public final void onPingFailed(Connection c) {
        this.state = ConnectionState2.DISCONNECTED;
        RouteScheduler scheduler = this.routeManager;
        scheduler.engine.clear();
        scheduler.engine.requestLookup(true);
    }

    /**
     * Moves the client to AUTHED, releases the messages held before auth, refreshes network state,
     * notifies the listener, flushes the transport and reports the URI as a successful route. Its
     * caller is onAuthed.
     */
    public final void handleAuthed(LwpConnection2 connection) {
        // The config flag is a static Boolean loaded lazily: null means not read yet, and after
        // the first read the cached value is reused.
        if (LwpFeatureConfig.masterStatusFixEnabled == null) {
            LwpFeatureConfig.masterStatusFixEnabled = ConfigValueMatcher.isConfigValueEqual("master_status_exp_fix_enable", "0", "1");
        }
        // With the flag on, an auth that completes after the link was already marked DISCONNECTED
        // is ignored, so a dead connection does not report itself as authed.
        if (LwpFeatureConfig.masterStatusFixEnabled && this.state == ConnectionState2.DISCONNECTED) {
            LwpLog.logInfo(this.getLogTag(), "Now status is DISCONNECTED");
            return;
        }
        this.state = ConnectionState2.AUTHED;
        PendingQueue queue = this.pendingQueue;
        try {
            // queue.authorized and the list swap happen under the queue lock, so a concurrent enqueue
            // cannot put a message into the old pre-auth list after it has been drained.
            queue.lock.lock();
            queue.authorized = true;
            // messages held back before auth move into the send queue
            ArrayList pending = queue.noAuthQueue;
            // The list is replaced rather than cleared, so the loop below walks a list that no
            // other writer can see.
            queue.noAuthQueue = new ArrayList<>();
            Iterator iterator = pending.iterator();
            while (iterator.hasNext()) {
                Message2 message = (Message2) iterator.next();
                LwpLog.logFormatted("[Pending] authed put polling %s %s %s", message.payload, message.getMidString(),
                        message.getTransId() != null ? message.getTransId().toString() : null);
                queue.enqueue(message);
            }
        } finally {
            queue.lock.unlock();
        }

        NetworkType networkType = null;
        if (this.netStatus != null) {
            networkType = this.netStatus.state;
            // A successful auth resets the network retry counter to zero.
            this.netStatus.retryCount.set(0);
        }

        LwpLog.logInfoFormatted(this.getLogTag(), "[lwp] network connected %s", connection.toString());
        // The short-circuit on networkType == null also protects the netStatus.connected read when
        // netStatus itself is null.
        if (networkType == null || networkType == NetworkType.NONE || !this.netStatus.connected) {
            this.netStatus = DeviceInfo.getNetworkStateLite();
        }

        ConnectionListener listener = this.connListener;
        if (listener != null) {
            listener.onConnected();
        }

        // Flushing after the drain pushes the just-released messages onto the wire instead of
        // waiting for the next write.
        connection.transport.flush();

        RouteScheduler scheduler = this.routeManager;
        URI uri = connection.transport.getUri();
        boolean background = !this.isAppVisible();
        // The background flag lets the route scheduler keep separate route results for foreground
        // and background.
        scheduler.engine.markUriSuccess(uri, background);
    }

    /**
     * Recovers requests that went out on a connection that dropped without replying. For each id
     * in conn.waitingIds that is still in requestMap, the request is removed. A request with the
     * retry attribute is re-registered under its current mid string and re-queued, provided its
     * mid's nextSequence() is at most 5. All others are failed locally with NETWORK_BROKEN. For
     * example, a retry-flagged request whose nextSequence() returns 6 is logged and failed. It is
     * synchronized, so two disconnect callbacks cannot process the same waiting ids at once.
     */
    public synchronized void retryNoResponse(LwpConnection2 conn) {
        if (conn == null) {
            LwpLog.logWarnWithTag(this.getLogTag(), "[Request] conn is null when retrieve");
            return;
        }
        try {
            if (!conn.waitingIds.iterator().hasNext()) {
                LwpLog.logWarnWithTag(this.getLogTag(), "[Request] sending buffer is null when retrieve");
                return;
            }
            // Iterating a ConcurrentLinkedQueue is weakly consistent, so ids added during the loop
            // do not cause a ConcurrentModificationException.
            for (String id : (ConcurrentLinkedQueue<String>) conn.waitingIds) {
                if (!this.requestMap.isEmpty() && this.requestMap.containsKey(id)) {
                    Request annotatedRequest = (Request) this.requestMap.remove(id);
                    LwpLog.logInfoFormatted(this.getLogTag(), "[Request] retry none response request %s %s", id, conn.transport.toString());
                    if (annotatedRequest.getBoolean(AttributeKeys.retry)) {
                        if (annotatedRequest.getMid().nextSequence() <= 5) {
                            // With the trans-id option on, each resend bumps the TransId, so the
                            // server can tell a retry apart from the first attempt.
                            if (LwpFeatureConfig.isTranIdOptEnabled()) {
                                annotatedRequest.getTransId().nextSequence();
                            }
                            this.requestMap.put(annotatedRequest.getMidString(), annotatedRequest);
                            this.pendingQueue.enqueue(annotatedRequest);
                            continue;
                        }
                        LwpLog.logError(this.getLogTag(), "[Request] retry than 5 times , ignore");
                    }
                    this.pendingRequests.remove(annotatedRequest);
                    this.failRequest(annotatedRequest, conn, StatusCode.NETWORK_BROKEN);
                }
            }
            // The waiting ids are cleared after the loop, whether each id was retried, failed or
            // no longer tracked. A Throwable in the loop skips this clear and is only logged.
            conn.waitingIds.clear();
        } catch (Throwable t) {
            LwpLog.logErrorWithThrowable(this.getLogTag(), "[Retrieve] error", t);
        }
    }

    /**
     * Idle means both the pre-auth list and the live queue are empty, and the last inbound message
     * is at least 10000 ms old or none has arrived. For example, lastActivityTime 100000 and now
     * 105000 gives 5000, so the client is not idle yet.
     */
    public final boolean isIdle() {
        PendingQueue queue = this.pendingQueue;
        boolean queuesEmpty = queue.noAuthQueue.isEmpty() && queue.pollingQueue.isEmpty();
        long last = this.lastActivityTime;
        boolean connectionTimeout = last == 0L || last > 0L && SystemClock.elapsedRealtime() - this.lastActivityTime >= 10000L;
        return queuesEmpty && connectionTimeout;
    }

    @Override
    public final void onOpen(Connection c) {
        LwpConnection2 conn = (LwpConnection2) c;
        Message2 message = this.nextMessage(conn);
        if (message != null) {
            conn.sendMessage(message);
            if (message instanceof Request) {
                ((Request) message).receivedTime = SystemClock.elapsedRealtime();
                message.slotFor(AttributeKeys.sendBy).set(conn);
            }
            conn.transport.flush();
        }
        // After sending a reply (a Response), flushPending runs, as it does after other completed
        // exchanges.
        if (message instanceof Response) {
            flushPending();
        }
    }

    @Override
    public void onStart(Connection c) {
        this.state = ConnectionState2.CONNECTED;
        this.authFailed = false;
        NetworkType networkType;
        if (this.netStatus != null) {
            networkType = this.netStatus.state;
            this.netStatus.retryCount.set(0);
        } else {
            networkType = null;
        }
        LwpLog.logInfoFormatted(this.getLogTag(), "[lwp] network connected %s", c.toString());
        if (networkType == null || networkType == NetworkType.NONE || !this.netStatus.connected) {
            this.netStatus = DeviceInfo.getNetworkStateLite();
        }
        ConnectionListener listener = this.connListener;
        if (listener != null) {
            // A ConnectionListenerAdapter listener gets onIdle before the general
            // onAvailable call.
            if (listener instanceof ConnectionListener.ConnectionListenerAdapter) {
                ((ConnectionListener.ConnectionListenerAdapter) listener).onIdle();
            }
            this.connListener.onAvailable();
        }
        // A successful connect resets the failure counter that handleConnectError and
        // handleDisconnect increment.
        ConnectionBuilder.ConnectorConfig counter = this.lockCounter;
        if (counter != null) {
            synchronized (counter) {
                counter.failures = 0;
            }
        }
    }

    /**
     * Completes a request on the client side with a made-up response instead of a server reply. It
     * drops the request from tracking and cancels both its timeout tasks, so they cannot fire
     * afterwards. When visible with backup v2, it marks the backup record as local and tells the
     * backup proxy. It then builds a Response carrying the status code, the request's headers and
     * the fromLocal flag, plus the body when one is given. Any exception is logged and swallowed,
     * so callers such as failRequest always carry on.
     */
    public final void replyLocally(Request request, Connection c, StatusCode status, byte[] responseBody) {
        try {
            LwpLog.logInfoFormatted(this.getLogTag(), "[lwp] rev local resp %s", request.getMidString());
            String mid = request.getMidString();
            this.requestMap.remove(mid);
            this.pendingRequests.remove(request);
            TaskExecutor.Task task = request.slotFor(AttributeKeys.taskTimeout).get();
            if (task != null) {
                this.mainExecutor.cancel(task);
            }

            TaskExecutor.Task backupTimeoutTask = request.slotFor(AttributeKeys.backupTaskTimeout).get();
            if (backupTimeoutTask != null) {
                this.mainExecutor.cancel(backupTimeoutTask);
            }

            if (this.isAppVisible() && LwpFeatureConfig.isBackupRequestV2Enabled()) {
                this.backupStore.markLocal(mid);
                if (this.retryEnabled) {
                    BackupProxy proxy = this.backupProxy;
                    if (proxy != null) {
                        proxy.onFinish(request);
                    }
                }
            }

            Response response = new Response(Integer.valueOf(status.code));
            Response.HeaderCopier.copyHeaders(request, response);
            response.slotFor(AttributeKeys.fromLocal).set(Boolean.TRUE);
            if (responseBody != null) {
                response.body = responseBody;
            }

            // Local replies use deliverResponse, which skips the flow-control handlers that
            // dispatchResponse runs for server replies.
            this.deliverResponse(request, response);
            this.recordAccess(request, response, c);
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable(this.getLogTag(), "[Request] local response error ", e);
        }
    }

    /**
     * Handles a connection that closed or failed. Only a failure during CONNECTING counts against
     * the URI: retryable errors mark it retryably failed and, when shouldCountFailure() is true,
     * increment lockCounter, while other errors mark it non-retryably failed. Afterwards the state
     * is always DISCONNECTED and unanswered requests on that connection are retried or failed.
     */
    public final void handleConnectError(Connection connection, Throwable e) {
        if (this.state == ConnectionState2.CONNECTING) {
            URI uri;
            if (connection != null) {
                uri = connection.getUri();
            } else {
                uri = null;
            }

            if (ConnectionBuilder.FailurePolicy.isRetryable(e, true)) {
                this.markUriFailed(uri, true);
                if (this.shouldCountFailure()) {
                    ConnectionBuilder.ConnectorConfig counter = this.lockCounter;
                    if (counter != null) {
                        synchronized (counter) {
                            counter.failures++;
                        }
                    }
                }
            } else {
                this.markUriFailed(uri, false);
            }
        }
        this.state = ConnectionState2.DISCONNECTED;
        // The cast may yield null when the callback had no connection; retryNoResponse logs that
        // case and returns.
        this.retryNoResponse((LwpConnection2) connection);
        if (this.connListener != null) {
            // A non-Exception Throwable is wrapped, because the listener only accepts Exception.
            Exception ex = e instanceof Exception ? (Exception) e : new Exception(e);
            this.connListener.onDisconnectError(ex);
        }
    }

    /**
     * Logs an access line and reports traffic for a finished exchange. For backup replies the
     * request header size comes from backupHeaderSize, since the resend carried different headers.
     * For example, request header 100 and body 400 with response header 80 and body 1200 give
     * requestSize 500, totalSize 1780, sendBytes 500 and receiveBytes 1280. Cost is lastActive
     * minus sentTime, both elapsed-realtime stamps.
     */
    public final void recordAccess(Request request, Response response, Connection connection) {
        if (request != null && response != null) {
            AttributeKey2<Integer> headerSizeKey = AttributeKeys.headerSize;
            int requestHeaderSize = request.getInt(headerSizeKey);
            if (response.getBoolean(BackupCallback.fromBackup)) {
                requestHeaderSize = request.getInt(AttributeKeys.backupHeaderSize);
            }
            AttributeKey2<Integer> bodySizeKey = AttributeKeys.bodySize;
            int requestBodySize = request.getInt(bodySizeKey);
            int responseHeaderSize = response.getInt(headerSizeKey);
            int responseBodySize = response.getInt(bodySizeKey);
            AttributeKey2<String> bizTagKey = AttributeKeys.bizTag;
            if (request.contains(bizTagKey)) {
                Slot slot = request.slotFor(bizTagKey);
                if (slot.get() != null) {
                    String bizTag = (String) slot.get();
                }
            }
            request.getInt(AttributeKeys.sendCount);
            long cost = request.lastActive - request.sentTime;
            int requestSize = requestBodySize + requestHeaderSize;
            int totalSize = requestSize + responseBodySize + responseHeaderSize;
            if (this.isAppVisible()) {
                String traceId = request.slotFor(AttributeKeys.traceId).get();
                BaseConnection service = LogOptions.getInstance().getConnection();
                if (service != null) {
                    service.refresh();
                }
                response.getStatus();
                String sessionId = null;
                // A failure to read the session id leaves it null and does not stop the monitor
                // call.
                try {
                    if (this.connection != null) {
                        sessionId = this.connection.transport.getSessionId();
                    }
                } catch (Exception e) {
                }
                // Monitor failures are caught and logged, so a faulty monitor cannot break
                // response handling.
                try {
                    RpcMonitor monitor = Monitors.current;
                    if (monitor != null) {
                        monitor.onRpcResponse(sessionId, request, response);
                    }
                } catch (Throwable e) {
                    LwpLog.logFormatted("RPC response callback exp: ", e);
                }
                AttributeKey2<Boolean> fromLocalKey = AttributeKeys.fromLocal;
                if (response.contains(fromLocalKey)) {
                    response.getBoolean(fromLocalKey);
                }
            }
            // A null connection, as with local replies, is logged with the channel name "none".
            String channel = connection != null ? connection.getKey() : "none";
            LwpLog.logInfoFormatted(this.getLogTag(), "[Access] %s %s %s %s %d %d (%d %d %d %d)", channel, request.payload,
                    request.getMidString(), response.payload, cost, totalSize, requestHeaderSize, requestBodySize,
                    responseHeaderSize, responseBodySize);
            if (this.connListener != null) {
                ConnectionListener.TrafficStats stats = new ConnectionListener.TrafficStats();
                stats.uri = request.payload;
                stats.sendBytes = requestSize;
                stats.receiveBytes = responseHeaderSize + responseBodySize;
                stats.tag = request.slotFor(AttributeKeys.statsTag).get();
                this.connListener.onTraffic(stats);
            }
        }
    }

    /**
     * Logs the URI and, when it is non-null, tells the route scheduler that connecting to it
     * failed, tagged with foreground or background and with whether a retry is worthwhile.
     */
    private void markUriFailed(URI uri, boolean retryable) {
        LwpLog.logInfoFormatted(this.getLogTag(), "[lwp] mk_uri_fail %s", uri);
        boolean background = !this.isAppVisible();
        if (uri != null) {
            this.routeManager.engine.markUriFailed(uri, background, retryable);
        }
    }

    /**
     * Handles an error on an established link. It marks the client DISCONNECTED and stores the
     * authFailed flag that onMessage later uses to recover state. Unlike handleConnectError it
     * does not check for CONNECTING and does not retry waiting requests.
     */
    public final void handleDisconnect(Connection connection, Throwable e, boolean authFailed) {
        this.state = ConnectionState2.DISCONNECTED;
        this.authFailed = authFailed;
        URI uri;
        if (connection != null) {
            uri = connection.getUri();
        } else {
            uri = null;
        }

        // A fresh network read is taken here so that failures while offline, in the background or
        // invisible are not sent as UDP reports.
        NetworkType networkType = DeviceInfo.resolveNetworkStateFor(null, true, true).state;
        if (e != null && networkType != NetworkType.NONE && this.isAppVisible() && Foreground.getInstance().isForeground) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            UdpLogSender.reportError("ConnectFailed", uri, writer.toString());
        }

        // Only retryable errors mark the URI failed here; other errors leave the route scores
        // untouched.
        if (ConnectionBuilder.FailurePolicy.isRetryable(e, false)) {
            this.markUriFailed(uri, true);
            if (this.shouldCountFailure()) {
                ConnectionBuilder.ConnectorConfig counter = this.lockCounter;
                if (counter != null) {
                    synchronized (counter) {
                        counter.failures++;
                    }
                }
            }
        }

        if (this.connListener != null) {
            Exception ex = e instanceof Exception ? (Exception) e : new Exception(e);
            this.connListener.onError(ex);
        }
    }

    /**
     * Hands a locally made response to its requester. A request from another process (the remote
     * attribute) goes back through IpcManager with the session id (an empty string when none) and
     * the request's sentTime and receivedTime as timing attributes. A local request is skipped
     * when it cancels a stream or has no callback.
     */
    public void deliverResponse(Request request, final Response response) {
        request.lastActive = SystemClock.elapsedRealtime();
        if (request.getBoolean(AttributeKeys.remote)) {
            String sessionId = null;
            try {
                if (this.connection != null) {
                    sessionId = this.connection.transport.getSessionId();
                }
            } catch (Exception e) {
            }

            response.slotFor(AttributeKeys.sessionId).set(TextUtils.isEmpty(sessionId) ? "" : sessionId);
            response.slotFor(AttributeKeys.serverPendingTime).set(request.sentTime);
            response.slotFor(AttributeKeys.serverSendTime).set(request.receivedTime);
            IpcManager.getInstance().onResponse(response);
            SystemClock.elapsedRealtime();
        } else {
            boolean cancelled = "cancel".equals(request.getHeader("stream"));
            if (!cancelled && request.handler != null) {
                // When the current thread holds this client's monitor, for example from
                // retryNoResponse, the callback runs on callbackExecutor, so caller code does not
                // run under the client lock.
                if (this.callbackExecutor != null && Thread.holdsLock(this)) {
                    final ResponseCallback<Response> callback = request.handler;
                    this.callbackExecutor.execute(new TaskExecutor.Task("local-read-task") {
                        @Override
                        public final void run() {
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                        }
                    });
                } else {
                    request.handler.onResponse(response);
                }
                SystemClock.elapsedRealtime();
            } else {
                LwpLog.logInfoFormatted(this.getLogTag(), "cancel stream %s or reply is null", cancelled ? "1" : "0");
            }
        }
    }

    @Override
    public void onMessage(LwpConnection2 conn, Message2 message) {
        final boolean visible = this.isAppVisible();
        if (visible) {
            // The config version and URL headers travel as a pair, and the flow-control index data
            // is added when present. Any one of them creates the map.
            String indexVersion = message.getHeader("cs-idx-ver");
            HashMap map;
            if (!TextUtils.isEmpty(indexVersion)) {
                String indexUrl = message.getHeader("cs-idx-url");
                map = new HashMap<>();
                map.put("cs-idx-ver", indexVersion);
                map.put("cs-idx-url", indexUrl);
            } else {
                map = null;
            }
            String fcIndexData = message.getHeader("fc-v2-idx-data");
            if (!TextUtils.isEmpty(fcIndexData)) {
                if (map == null) {
                    map = new HashMap<>();
                }
                map.put("fc-v2-idx-data", fcIndexData);
            }
            if (map != null) {
                ConfManager.getInstance();
                boolean notEmpty = !map.isEmpty();
                boolean ipcConnected = IpcManager.getInstance().enabled;
                if (notEmpty && ipcConnected) {
                    IpcManager.getInstance();
                }
                // The notify task is posted to ConfManager's executor only when IpcManager reports
                // not connected.
                if (!notEmpty || !ipcConnected) {
                    ConfManager confManager = ConfManager.getInstance();
                    if (!map.isEmpty()) {
                        LwpLog.logInfo("[Conf] notify conf change");
                        confManager.dispatcher.execute(new ConfNotifyTask(confManager, map));
                    }
                }
            }
        }
        if (message instanceof Response) {
            Response response = (Response) message;
            String mid = message.getMidString();
            boolean fromBackup;
            // With backup v2 on, the record shows which channel answered: 1 for the primary link,
            // or the message's channel attribute for a backup reply. The proxy is told, so it can
            // stop its pending resends for this mid.
            if (visible && LwpFeatureConfig.isBackupRequestV2Enabled()) {
                fromBackup = message.getBoolean(BackupCallback.fromBackup);
                int channel = fromBackup ? message.getInt(BackupCallback.backupChanType) : 1;
                this.backupStore.markResponse(mid, channel, fromBackup, response.getStatus().code);
                if (this.retryEnabled) {
                    BackupProxy proxy = this.backupProxy;
                    if (proxy != null) {
                        proxy.onFinish(message);
                    }
                }
            } else {
                fromBackup = false;
            }
            LwpLog.logInfoFormatted(this.getLogTag(), "[lwp] rev resp %s, backup %s", mid, fromBackup ? "1" : "0");
            StatusCode partial = StatusCode.PARTIAL;
            // a partial response keeps the request registered for the parts still to come
            Request request = (Request) (partial == response.getStatus() ? this.requestMap.get(mid) : this.requestMap.remove(mid));
            // A missing entry means the timeout, a local reply or an earlier backup response
            // already completed the request, so this late reply is dropped.
            if (request == null) {
                LwpLog.logWarnFormatted(this.getLogTag(), "[lwp] Receive response after timeout %s %s or deal by backup request", response.payload, mid);
                return;
            }
            this.pendingRequests.remove(request);
            // Both timers are cancelled even for partial replies; the partial case arms a new
            // timeout just below.
            TaskExecutor.Task task = request.slotFor(AttributeKeys.taskTimeout).get();
            if (task != null) {
                this.mainExecutor.cancel(task);
            }
            TaskExecutor.Task backupTimeoutTask = request.slotFor(AttributeKeys.backupTaskTimeout).get();
            if (backupTimeoutTask != null) {
                this.mainExecutor.cancel(backupTimeoutTask);
            }
            if (partial == response.getStatus()) {
                // The new task's constructor overwrites the taskTimeout attribute, so the next
                // part's arrival cancels this fresh timer instead of the old one.
                this.mainExecutor.execute(new RequestTimeoutTask(request, this.getDefaultTimeout()));
            }
            this.dispatchResponse(conn, request, response);
            this.recordAccess(request, response, conn);
            // Status 102 leaves the pending flush for a later, final reply.
            if (response.payload.intValue() != StatusCode.PARTIAL.code) {
                flushPending();
            }
            // Both branches below do the same recovery: a reply to a pendable request while
            // DISCONNECTED proves the link works, so the state goes back to AUTHED and the
            // listener hears onConnected. With the config flag on, authFailed is also cleared
            // first.
            if (LwpFeatureConfig.masterStatusFixEnabled == null) {
                LwpFeatureConfig.masterStatusFixEnabled = ConfigValueMatcher.isConfigValueEqual("master_status_exp_fix_enable", "0", "1");
            }
            ConnectionListener listener;
            if (LwpFeatureConfig.masterStatusFixEnabled && this.authFailed) {
                this.authFailed = false;
                if (this.state == ConnectionState2.DISCONNECTED) {
                    if (PendingQueue.isPendable(request)) {
                        this.state = ConnectionState2.AUTHED;
                        listener = this.connListener;
                        if (listener != null) {
                            listener.onConnected();
                        }
                    }
                }
            } else if (this.state == ConnectionState2.DISCONNECTED) {
                if (PendingQueue.isPendable(request)) {
                    this.state = ConnectionState2.AUTHED;
                    listener = this.connListener;
                    if (listener != null) {
                        listener.onConnected();
                    }
                }
            }
        } else {
            // When more than 210000 ms have passed since the last inbound message, the CPU may be
            // sleeping. The holder is released if held, then re-acquired with a 500 ms timeout,
            // and a release task is posted 500 ms later as a second guard. For example, a push at
            // 400000 with last activity at 150000 gives 250000, so the lock is taken.
            if (visible && this.wakeLock != null && SystemClock.elapsedRealtime() - this.lastActivityTime >= 210000) {
                WakeLockHolder holder = this.wakeLock;
                try {
                    if (holder.wakeLock.isHeld()) {
                        holder.release();
                    }
                    holder.wakeLock.acquire(500L);
                    Handler handler = holder.handler;
                    if (handler != null) {
                        Runnable releaseTask = holder.releaseTask;
                        if (releaseTask != null) {
                            handler.postDelayed(releaseTask, 500L);
                        }
                    }
                } catch (Exception e) {
                    LwpLog.logFormatted("Acquire lock exp ", new Object[]{e});
                }
                LwpLog.logInfo(this.getLogTag(), StringUtils2.concat("[push] Msg locker: ", Long.valueOf(500L)));
            }
            synchronized (SharedInstance.getInstance()) {
            }
            final Request pushRequest = (Request) message;
            // Sizes are captured now for the reply callback, which adds them to the reply sizes
            // for traffic accounting.
            final int headerSize = pushRequest.slotFor(AttributeKeys.headerSize).get();
            final int bodySize = pushRequest.slotFor(AttributeKeys.bodySize).get();
            final long receivedAt = SystemClock.elapsedRealtime();
            LwpLog.logInfoFormatted(this.getLogTag(), "[push] receive %s %s size %s %s", pushRequest.payload, pushRequest.getMidString(), headerSize, bodySize);
            TraceFields.newTraceId();
            // Runs when a handler answers the push. Ack-only pushes send no reply and just trigger
            // flushPending. Otherwise the push's own bytes go out as sendBytes and the reply's as
            // receiveBytes, and the reply is sent through sendMessage. For example, push header 50
            // and body 300 with reply header 40 and body 10 give sendBytes 350, receiveBytes 50
            // and totalSize 400.
            pushRequest.handler = new ResponseCallback<Response>() {
                @Override
                public final void onResponse(Response pushResponse) {
                    Boolean ackOnly = pushRequest.slotFor(AttributeKeys.ackOnly).get();
                    int responseHeaderSize = pushResponse.getInt(AttributeKeys.headerSize);
                    int responseSize = pushResponse.getInt(AttributeKeys.bodySize) + responseHeaderSize;
                    int totalSize = headerSize + responseSize + bodySize;
                    if (ackOnly != null && ackOnly) {
                        flushPending();
                    } else {
                        if (AbstractLwpClient.this.connListener != null) {
                            ConnectionListener.TrafficStats stats = new ConnectionListener.TrafficStats();
                            stats.uri = pushRequest.payload;
                            stats.sendBytes = headerSize + bodySize;
                            stats.receiveBytes = responseSize;
                            stats.tag = pushRequest.slotFor(AttributeKeys.statsTag).get();
                            AbstractLwpClient.this.connListener.onTraffic(stats);
                        }
                        AttributeKey2<String> contextKey = RpcKeys.context;
                        String context = pushRequest.slotFor(contextKey).get();
                        // The push's RPC context is copied onto the reply unless the handler set
                        // its own, so the server can relate the two.
                        if (!pushResponse.contains(contextKey) && !TextUtils.isEmpty(context)) {
                            pushResponse.slotFor(contextKey).set(context);
                        }
                        AbstractLwpClient.this.sendMessage(pushResponse);
                    }
                    // The wake lock is released only when it may have been taken, which requires
                    // the app to have been visible on arrival.
                    if (visible) {
                        WakeLockHolder holder = AbstractLwpClient.this.wakeLock;
                        if (holder != null) {
                            holder.release();
                        }
                    }
                    AbstractLwpClient client = AbstractLwpClient.this;
                    long total = totalSize;
                    if (pushRequest != null) {
                        long cost = SystemClock.elapsedRealtime() - receivedAt;
                        if (client.isAppVisible() || client.shouldCountFailure()) {
                            Integer status = pushResponse.payload;
                            AttributeKey2<String> contextKey = RpcKeys.context;
                            TextUtils.isEmpty(pushResponse.contains(contextKey) ? pushResponse.slotFor(contextKey).get() : "");
                            pushResponse.getBoolean(AttributeKeys.remote);
                            pushRequest.getBoolean(IpcKeys.fromRemote);
                            pushResponse.getBoolean(AttributeKeys.fromLocal);
                            if (status != null) {
                                status.intValue();
                            }
                        }
                        LwpLog.logInfoFormatted(client.getLogTag(), "[push] callback %s %s %s %d %d %d %d", pushRequest.payload,
                                pushRequest.getMidString(), pushResponse.payload, Long.valueOf(cost), Long.valueOf(0L),
                                Long.valueOf(0L), Long.valueOf(total));
                    }
                }
            };
            PushDispatcher.dispatch(pushRequest);
        }
        // Every message, response or push, refreshes the activity stamp that isIdle and the
        // wake-lock check read.
        this.lastActivityTime = SystemClock.elapsedRealtime();
    }

    /**
     * Delivers a server response to its requester. Every registered FlowHandler sees the pair
     * first, so flow-control state follows real server replies. Delivery then follows the same
     * remote-or-local rules as deliverResponse, including handing off to callbackExecutor when
     * this client's monitor is held.
     */
    public void dispatchResponse(LwpConnection2 conn, Request request, final Response response) {
        request.lastActive = SystemClock.elapsedRealtime();
        FlowControlManager flowControlManager = FlowControlManager.getInstance();
        if (response != null) {
            for (FlowHandler handler : flowControlManager.handlers) {
                handler.onResponse(request, response);
            }
        }
        if (request.getBoolean(AttributeKeys.remote)) {
            String sessionId = null;
            try {
                if (this.connection != null) {
                    sessionId = this.connection.transport.getSessionId();
                }
            } catch (Exception e) {
            }
            response.slotFor(AttributeKeys.sessionId).set(TextUtils.isEmpty(sessionId) ? "" : sessionId);
            response.slotFor(AttributeKeys.serverPendingTime).set(request.sentTime);
            response.slotFor(AttributeKeys.serverSendTime).set(request.receivedTime);
            IpcManager.getInstance().onResponse(response);
            SystemClock.elapsedRealtime();
        } else {
            boolean cancelled = "cancel".equals(request.getHeader("stream"));
            if (!cancelled && request.handler != null) {
                if (this.callbackExecutor != null && Thread.holdsLock(this)) {
                    final ResponseCallback<Response> callback = request.handler;
                    this.callbackExecutor.execute(new TaskExecutor.Task("local-read-task") {
                        @Override
                        public final void run() {
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                        }
                    });
                } else {
                    request.handler.onResponse(response);
                }
                SystemClock.elapsedRealtime();
            } else {
                LwpLog.logInfoFormatted(this.getLogTag(), "[Request] %s: reply is null or cancel stream %s", request.payload, cancelled ? "1" : "0");
            }
        }
    }

    @Override
    public final void onDisconnected(Connection c) {
        this.state = ConnectionState2.DISCONNECTED;
        RouteScheduler scheduler = this.routeManager;
        URI uri = ((LwpConnection2) c).transport.getUri();
        boolean background = !this.isAppVisible();
        if (uri != null) {
            scheduler.engine.markUriFailed(uri, background, false);
        }
        if (!this.routeManager.engine.isAvailable()) {
            this.scheduleReconnect();
        }
    }

    /**
     * Entry point for outgoing requests and for replies to pushes. A request gets a mid if it has
     * none (set under the request's monitor), a random TransId with counter 0 when the option is
     * on, and an app-status header (1 in background, 0 otherwise) unless the caller set one. It
     * then goes through stream and rpc cancel handling, receives a sentTime and a trace id, and is
     * registered in requestMap. Every message not failed or cancelled above is then enqueued, and
     * requests get a timeout task and possibly a backup task.
     */
    public void sendMessage(Message2 message) {
        boolean isRequest = message instanceof Request;
        if (isRequest) {
            LwpLog.logInfo(this.getLogTag(), "[lwp] send request");
            Request request = (Request) message;
            if (request.getMid() == null) {
                SequenceId sequenceId = SequenceId.create();
                synchronized (request) {
                    request.mid = sequenceId;
                }
            }

            if (LwpFeatureConfig.isTranIdOptEnabled() && request.getTransId() == null) {
                request.setTransId(new TransId(UUID.randomUUID().toString(), 0));
            }

            Foreground foreground = Foreground.getInstance();
            String value = foreground != null && foreground.isInBackground() ? "1" : "0";
            if (!request.hasHeader("app-status")) {
                request.setHeader("app-status", value);
            }

            String streamType = request.getHeader("stream");
            if (!StringUtils2.isEmpty(streamType)) {
                // A new stream uses its own mid as stream-id unless the caller set one. A later
                // cancel refers to it by that id.
                if ("new".equals(streamType)) {
                    if (!request.hasHeader("stream-id")) {
                        request.setHeader("stream-id", request.getMidString());
                    }
                } else if ("cancel".equals(streamType)) {
                    String streamId = request.getHeader("stream-id");
                    if (StringUtils2.isEmpty(streamId)) {
                        LwpLog.logInfo(this.getLogTag(), "[lwp] stream cancel, but stream id empty, request " + request.payload);
                        return;
                    }
                    this.requestMap.remove(streamId);
                }
            } else {
                String rpc = request.getHeader("rpc-msg");
                if (!StringUtils2.isEmpty(rpc)) {
                    if ("new".equals(rpc)) {
                        if (!request.hasHeader("rpc-msg-id")) {
                            request.setHeader("rpc-msg-id", request.getMidString());
                        }
                    } else if ("cancel".equals(rpc)) {
                        String rpcId = request.getHeader("rpc-msg-id");
                        if (!StringUtils2.isEmpty(rpcId)) {
                            LwpLog.logInfoFormatted(this.getLogTag(), "[lwp] rpc cancel req %s %s", request.payload, rpcId);
                            this.pendingQueue.removeByMid(rpcId);
                        } else {
                            LwpLog.logInfo(this.getLogTag(), "[lwp] rpc cancel, but id empty, request " + request.payload);
                        }
                        return;
                    }
                }
            }

            long now = SystemClock.elapsedRealtime();
            // sentTime is stamped only once, so a re-sent request keeps its first stamp and the
            // access cost covers all attempts.
            if (request.sentTime <= 0L) {
                request.sentTime = now;
            }

            AttributeKey2<String> traceIdKey = AttributeKeys.traceId;
            if (!request.contains(traceIdKey)) {
                request.slotFor(traceIdKey).set(TraceFields.newTraceId());
            }

            String mid = request.getMidString();
            this.requestMap.put(mid, request);
            // A wifi-only request on a known non-WiFi network is failed locally with
            // REQUEST_CANCELLED.
            if (request.getBoolean(AttributeKeys.wifiOnly) && this.netStatus != null && this.netStatus.state != NetworkType.WIFI) {
                this.failRequest(request, null, StatusCode.REQUEST_CANCELLED);
                return;
            }
        }

        this.pendingQueue.enqueue(message);
        if (isRequest) {
            Request request = (Request) message;
            // The timeout task is queued on mainExecutor with its delay. Its constructor registers
            // it on the request, so a reply can cancel it.
            RequestTimeoutTask timeoutTask = new RequestTimeoutTask(request, this.getDefaultTimeout());
            this.mainExecutor.execute(timeoutTask);
            String uri = request.payload;
            // A backup timer is armed only when the app is visible, backup v2 is on, the request
            // asks for backup and its path is in the backup server config. Stage s_1 is recorded
            // in a record created on first use per mid.
            if (this.isAppVisible() && LwpFeatureConfig.isBackupRequestV2Enabled() && message.getBoolean(AttributeKeys.backupRequest) && LwpFeatureConfig.isInBackupSvrConfig(uri)) {
                LwpLog.logInfoFormatted(this.getLogTag(), "[backup] req %s will for backup req", message.getMidString());
                BackupRecordStore store = this.backupStore;
                String mid = message.getMidString();
                if (!TextUtils.isEmpty(mid)) {
                    BackupRecordStore.Record record = store.records.get(mid);
                    if (record == null) {
                        record = new BackupRecordStore.Record(uri);
                        store.records.put(mid, record);
                    }
                    record.addStage("s_1");
                }
                BackupTimeoutTask backupTimeoutTask = new BackupTimeoutTask(request);
                this.mainExecutor.execute(backupTimeoutTask);
            }

            SharedInstance.getInstance().reset();
        }
    }

    public static BackupRecordStore getBackupStore(AbstractLwpClient client) {
        return client.backupStore;
    }

    public static boolean isRetryEnabled(AbstractLwpClient client) {
        return client.retryEnabled;
    }

    /**
     * Called after a reply is consumed or a request fails. It acts only when LogOptions has a
     * service and that service reports idle.
     */
    public static void flushPending() {
        BaseConnection service = LogOptions.getInstance().getConnection();
        if (service != null && service.isIdle()) {
            synchronized (SharedInstance.getInstance()) {
            }
        }
    }

    @Override
    public void onError(Connection c, Throwable e) {
        this.handleDisconnect(c, e, false);
    }

    @Override
    public void onAuthed(LwpConnection2 connection) {
        this.handleAuthed(connection);
    }

    public final void setConnListener(ConnectionListener connListener) {
        this.connListener = connListener;
    }

    /**
     * Completes a request locally with the given status and no body, then runs the pending flush.
     * Timeout and disconnect handling use it.
     */
    public void failRequest(Request request, Connection c, StatusCode status) {
        this.replyLocally(request, c, status, null);
        flushPending();
    }

    /**
     * Does nothing here. BackupTimeoutTask calls it with false before resending.
     */
    public void setPaused(boolean paused) {
    }

    @Override
    public void onClosed(Connection connection, Throwable e) {
        this.handleConnectError(connection, e);
    }

    @Override
    public final void onStop(Connection connection) {
        this.state = ConnectionState2.CONNECTING;
        ConnectionListener listener = this.connListener;
        if (listener != null) {
            listener.onConnecting();
        }
    }

    /**
     * Supplies the one message to send when a connection opens; null sends nothing.
     */
    public abstract Message2 nextMessage(LwpConnection2 connection);

    @Override
    public Lifecycle.LogTag getLogTag() {
        return null;
    }

    /**
     * Called from onDisconnected when the route scheduler has no available route left.
     */
    public abstract void scheduleReconnect();

    /**
     * Gates the lockCounter increments on failure and the extra metrics reads in the push
     * callback.
     */
    public abstract boolean shouldCountFailure();

    /**
     * Gates config forwarding, backup requests, the monitor callbacks, push wake locks and the UDP
     * failure reports.
     */
    public abstract boolean isAppVisible();

    public long getDefaultTimeout() {
        // Caps the first timeout wait. A longer request timeout is split into a first wait of this
        // length and a second wait for the rest.
        return 20000L;
    }

    public final ConnectionState2 getState() {
        // Reads the volatile state without locking, so the value can change right after it is
        // returned.
        return this.state;
    }

    /**
     * Fires after the per-path backup delay and resends a slow request over another channel. It
     * acts only when the request is still unanswered and either the client is not AUTHED or the
     * request was already written. An AUTHED client holding an unsent request just marks the
     * record done. A request that was never written is first checked against flow control, and a
     * limited request is marked done instead of resent. The record is marked timed out and the
     * task detaches itself from the request, so replyLocally does not cancel a finished task.
     */
    public final class BackupTimeoutTask extends TaskExecutor.Task {
        public final Request request;

        @Override
        public final void run() {
            String mid = this.request.getMidString();
            AttributeMap pending = (Request) AbstractLwpClient.this.requestMap.get(mid);
            if (pending != null && (AbstractLwpClient.this.getState() != ConnectionState2.AUTHED || pending.contains(AttributeKeys.sendBy))) {
                if (!pending.contains(AttributeKeys.sendBy)) {
                    FlowHandler.Decision checked = FlowControlManager.getInstance().checkFlowControl(this.request);
                    if (checked != null && checked.limited) {
                        LwpLog.logWarnWithTag(AbstractLwpClient.this.getLogTag(), "[backup] req flow control and return");
                        getBackupStore(AbstractLwpClient.this).markDone(mid);
                        return;
                    }
                }
                if (LwpFeatureConfig.isHonorLinkTurboSupported()) {
                    int linkTurboUid = CommonUtils.getApplicationUid(DeviceInfo.getContext());
                    LinkTurboConstant.QoeInfo networkQoEInfo = LinkTurboKitProxy.getInstance().getNetworkQoEInfo(linkTurboUid);
                    if (networkQoEInfo != null) {
                        LwpLog.logInfoFormatted(AbstractLwpClient.this.getLogTag(), "[Net] Current network qoe: %s", networkQoEInfo.toString());
                    }
                }
                getBackupStore(AbstractLwpClient.this).markTimeout(mid);
                this.request.slotFor(AttributeKeys.backupTaskTimeout).set(null);
                LwpLog.logInfoFormatted(AbstractLwpClient.this.getLogTag(), "[backup] req %s timeout", mid);
                AbstractLwpClient client = AbstractLwpClient.this;
                boolean isWifi = false;
                client.setPaused(false);
                boolean retry = isRetryEnabled(AbstractLwpClient.this);
                int reason = 2;
                if (retry) {
                    Request backupRequest = this.request;
                    // Network type code 4 fails the backup with reason 1. For other codes a
                    // BackupProxy is built once, with this client as its listener and the shared
                    // backupStore as its monitor, and takes over the resend.
                    int networkType = DeviceInfo.getNetworkTypeCode(AbstractLwpClient.this.network);
                    if (networkType != 4) {
                        boolean useQuic = networkType == 3;
                        if (client.backupProxy == null) {
                            client.backupProxy = new BackupProxy(client.authProvider, client.routeManager, client.mainExecutor, client.callbackExecutor);
                            BackupProxy proxy = AbstractLwpClient.this.backupProxy;
                            proxy.connListener = AbstractLwpClient.this;
                            proxy.monitor = AbstractLwpClient.this.backupStore;
                        }
                        LwpLog.logInfoFormatted(AbstractLwpClient.this.getLogTag(), "[backup] req %s send by backup proxy", mid);
                        AbstractLwpClient.this.backupStore.markBackup(mid);
                        AbstractLwpClient.this.backupProxy.network = AbstractLwpClient.this.network;
                        BackupProxy proxy = AbstractLwpClient.this.backupProxy;
                        proxy.lastNetworkType = networkType;
                        if (backupRequest != null) {
                            LwpLog.logInfoFormatted(proxy.getLogTag(), "[proxy] req %s send by %s", backupRequest.getMidString(),
                                    proxy.quicLongLink ? "gaea" : useQuic ? "quic" : "lwp");
                            SequenceId sequenceId = backupRequest.getMid();
                            if (sequenceId != null) {
                                String key = sequenceId.prefix;
                                synchronized (proxy.lock) {
                                    if (proxy.pendingRequests == null) {
                                        proxy.pendingRequests = new HashMap<>();
                                    }
                                    proxy.pendingRequests.put(key, backupRequest);
                                }
                                // A proxy on the quic long link sends a copy through its
                                // Gaea backup connection (lwp.LwpConnection) and records channel 6. Otherwise the proxy starts
                                // retry tracking for the mid prefix, sends over QUIC when the type
                                // code is 3 and over LWP for other codes, counts the attempt and
                                // schedules further retries.
                                if (proxy.quicLongLink) {
                                    BackupRecordStore monitor = proxy.monitor;
                                    if (monitor != null) {
                                        monitor.markChannel(6, backupRequest.getMidString());
                                    }
                                    if (proxy.statsReporter == null) {
                                        proxy.statsReporter = new lwp.LwpConnection(proxy.connectionConfig, true);
                                    }
                                    proxy.statsReporter.send(backupRequest.copy());
                                } else {
                                    proxy.startRetry(key);
                                    if (useQuic) {
                                        proxy.sendQuic(backupRequest);
                                    } else {
                                        proxy.sendLwp(backupRequest);
                                    }
                                    proxy.incrementRetry(key);
                                    if (proxy.enabled) {
                                        proxy.scheduleRetry(backupRequest.payload, key, proxy.new RequestTimeoutTask(backupRequest));
                                    } else {
                                        proxy.retryScheduler.submit(proxy.new RequestTimeoutTask(backupRequest));
                                    }
                                }
                            }
                        }
                    } else {
                        AbstractLwpClient.this.backupStore.markFailed(1, mid);
                        LwpLog.logError(AbstractLwpClient.this.getLogTag(), "[backup] req has none network");
                    }
                } else {
                    // Without proxy retries, the request is resent over WiFi only when WiFi is the
                    // current type and the bound network is available. Otherwise a reason code is
                    // recorded: 1 with no network, 3 on WiFi with no bound network, 4 on WiFi with
                    // a bound but unavailable network, and 2 in every other case.
                    Request backupRequest = this.request;
                    NetworkState networkState = DeviceInfo.resolveNetworkStateFor(null, true, true);
                    if (networkState.state == NetworkType.WIFI) {
                        isWifi = true;
                    }
                    boolean isAvailable = NetworkRequester.isNetworkAvailable(AbstractLwpClient.this.network);
                    if (isWifi && isAvailable) {
                        if (client.wifiBackupSender == null) {
                            client.wifiBackupSender = new lwp.LwpConnection(client.authProvider, true);
                        }
                        LwpLog.logInfoFormatted(AbstractLwpClient.this.getLogTag(), "[backup] req %s send by %s", mid, AbstractLwpClient.this.network);
                        AbstractLwpClient.this.backupStore.markBackup(mid);
                        AbstractLwpClient.this.wifiBackupSender.send(backupRequest);
                    } else {
                        if (networkState.state == NetworkType.NONE) {
                            reason = 1;
                        } else if (isWifi) {
                            if (AbstractLwpClient.this.network == null) {
                                reason = 3;
                            } else {
                                reason = 4;
                            }
                        }
                        AbstractLwpClient.this.backupStore.markFailed(reason, mid);
                        LwpLog.logError(AbstractLwpClient.this.getLogTag(), "[backup] req has invalid network" + reason);
                    }
                }
                return;
            }
            // Reached when a reply already removed the request, or when an AUTHED client has not
            // written it yet; the record is simply closed.
            getBackupStore(AbstractLwpClient.this).markDone(mid);
        }

        public BackupTimeoutTask(Request request) {
            // The delay comes from the backup server config for the request path. Registering the
            // task on the request lets replies and local replies cancel it.
            super("timeout-" + request.getMidString(), LwpFeatureConfig.getBackupSvrTimeout(request.getTarget()));
            this.request = request;
            request.slotFor(AttributeKeys.backupTaskTimeout).set(this);
        }
    }

    public enum ConnectionState2 {
        /**
         * Values run from -1 upward in connection order. AUTHED is entered only through
         * handleAuthed or through a recovering response in onMessage.
         */
        DISCONNECTED(-1),
        CONNECTING(0),
        CONNECTED(1),
        AUTHED(2);

        public final int value;

        ConnectionState2(int value) {
            this.value = value;
        }
    }

    /**
     * 请求超时
     */
    public final class RequestTimeoutTask extends TaskExecutor.Task {
        /**
         * True when the request's own timeout is longer than the default, so the task must fire
         * twice: once at the default to nudge the connection, and again at the request's full
         * timeout.
         */
        public boolean extended;
        /**
         * Limits the re-arm to one, so an extended request gets exactly one nudge before it fails.
         */
        public int retryCount;
        public final Request request;
        public final long defaultTimeout;

        @Override
        public final void run() {
            if (this.extended && this.retryCount < 1) {
                String mid = this.request.getMidString();
                // A reply that arrived before the first fire has removed the entry, so the task
                // stops without re-arming.
                if ((Request) AbstractLwpClient.this.requestMap.get(mid) == null) {
                    return;
                }
                LwpLog.logInfoFormatted(AbstractLwpClient.this.getLogTag(), "[lwp] req %s timeout %d", this.request.getMidString(), Long.valueOf(this.request.timeout));
                AbstractLwpClient.checkRequestTimeout(AbstractLwpClient.this, this.request, this.defaultTimeout);
                this.retryCount++;
                // delayMillis is the executor delay reused when this same task is queued again. It
                // is clamped at zero, although extended guarantees a positive remainder.
                this.delayMillis = Math.max(0L, this.request.timeout - this.defaultTimeout);
                AbstractLwpClient.this.mainExecutor.execute(this);
            } else {
                String mid = this.request.getMidString();
                // Removing the entry claims ownership of the request. A null result means a reply
                // or local failure has already completed it.
                Request removed = (Request) AbstractLwpClient.this.requestMap.remove(mid);
                AbstractLwpClient.this.pendingRequests.remove(this.request);
                if (removed == null) {
                    return;
                }
                LwpLog.logInfoFormatted(AbstractLwpClient.this.getLogTag(), "[lwp] req %s timeout %d", this.request.getMidString(), Long.valueOf(this.request.timeout));
                // A successful removal from the queue means the request was never written before
                // it timed out.
                if (AbstractLwpClient.this.pendingQueue.remove(this.request)) {
                    LwpLog.logWarnFormatted(AbstractLwpClient.this.getLogTag(), "[Request] not send and timeout %s %s", new Object[]{this.request.payload, this.request.getMidString()});
                }
                // The attribute is cleared before failRequest, so replyLocally does not try to
                // cancel this running task.
                this.request.slotFor(AttributeKeys.taskTimeout).set(null);
                Connection c = this.request.slotFor(AttributeKeys.sendBy).get();
                AbstractLwpClient.this.failRequest(this.request, c, StatusCode.REQUEST_TIMEOUT);
                // After the request has failed, the connection is still nudged so a stalled link
                // is probed.
                AbstractLwpClient.checkRequestTimeout(AbstractLwpClient.this, this.request, this.defaultTimeout);
            }
        }

        public RequestTimeoutTask(Request request, long defaultTimeout) {
            // The first wait is the smaller of the request timeout and the default. For example,
            // min(50000, 20000) gives 20000.
            super("timeout-" + request.getMidString(), Math.min(request.getTimeout(), defaultTimeout));
            this.extended = false;
            this.retryCount = 0;
            this.request = request;
            this.defaultTimeout = defaultTimeout;
            if (request.getTimeout() > defaultTimeout) {
                this.extended = true;
            }
            request.slotFor(AttributeKeys.taskTimeout).set(this);
        }
    }
}
