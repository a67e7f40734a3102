/*
 * Resends a request over backup channels when no answer arrives in time, and closes those channels
 * once the request finishes. A RequestTimeoutTask that finds its request still in pendingRequests
 * sends it again through QUIC senders or a batch of BackupConnection clients. It then bumps the
 * count in sendCounts and asks scheduleRetry to run the same task again. Every sender or
 * connection is filed in pendingCallbacks under the request's mid prefix. onFinish removes the
 * pending entry, cancels the retry task, forgets the count and queues a BackupCloseTask to close
 * them all.
 */
package app.backup;

import android.net.Network;
import android.text.TextUtils;

import app.backupstats.BackupRecordStore;
import app.lifecycle.Lifecycle;
import app.config3.RetryConfig;
import app.deviceinfo.DeviceInfo;
import app.lwp.support.LogOptions;
import app.lwp.support.LwpFeatureConfig;
import app.logging.LwpLog;
import app.net.Message2;
import app.net.SequenceId;
import app.quic.QuicNativeHolder;
import app.router.RouteScheduler;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import app.lwp.transport.ConnectionType;
import connection.ResolverConfig;
import lwp.LwpConnection;

import com.selrovel.protocol.android.lwp.BaseConnection;
import com.selrovel.protocol.android.lwp.LwpConnection2;
import com.selrovel.protocol.core.Request;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupProxy
        implements BackupCallback {

    public final ResolverConfig connectionConfig;

    public final RouteScheduler connectionManager;

    public final HandlerExecutor ioExecutor;

    public final HandlerExecutor proxyExecutor;

    public final TaskExecutor retryScheduler;

    public final TaskExecutor sendScheduler;

    /**
     * sendScheduler is the scheduler handed to every sender and connection. The per-API retry
     * options and the QUIC long-link flag are read once here and never re-read.
     */
    public BackupProxy(ResolverConfig connectionConfig, RouteScheduler connectionManager, TaskExecutor retryScheduler, TaskExecutor sendScheduler) {
        this.retryScheduler = retryScheduler;
        this.sendScheduler = sendScheduler;
        this.connectionConfig = connectionConfig;
        this.connectionManager = connectionManager;
        this.ioExecutor = new HandlerExecutor("backup-io-proxy");
        this.proxyExecutor = new HandlerExecutor("backup-manager-proxy");
        this.rpcOptions = LwpFeatureConfig.getBackupSvrConfig();
        this.quicLongLink = LwpFeatureConfig.isGaeaLwpReqOptEnabled();
    }

    /**
     * Always true, so every !enabled guard below passes and the counting and retry-config paths
     * always run.
     */
    public final boolean enabled = true;

    /**
     * Guards pendingRequests, sendCounts and the creation of pendingCallbacks and its lists.
     */
    public final Object lock = new Object();

    /**
     * Requests still awaiting an answer, keyed by SequenceId.prefix; a timeout acts only while its
     * request is here, and onFinish removes it.
     */
    public HashMap pendingRequests;

    public final boolean quicLongLink;

    public BackupRecordStore monitor;

    public volatile Network network;

    /**
     * Retry rules per API name, used by sendQuic, sendLwp and scheduleRetry. When null the
     * defaults apply: one QUIC send, four LWP connections, and retries after 4000 ms while the
     * count is 1 or 2.
     */
    public final Map<String, RetryConfig> rpcOptions;

    /**
     * Network type code from the previous timeout run that reached the network check.
     */
    public int lastNetworkType;

    /**
     * Mid prefix to the list of senders and connections opened for that request; BackupCloseTask
     * drains it.
     */
    public ConcurrentHashMap pendingCallbacks;

    /**
     * Mid prefix to the number of send rounds so far. startRetry sets it to 1, each timeout resend
     * adds 1 and clearRetry removes it; the map itself is null whenever it is empty.
     */
    public HashMap sendCounts;

    public Lifecycle.LogTag logTag;

    /**
     * Given to each BackupConnection as responseListener and to the recovering connection in
     * isQuicSendable, so backup responses reach it.
     */
    public LwpConnection2.ConnectionListener connListener;

    public LwpConnection statsReporter;

    @Override
    public final void onError(IOException exception) {

    }

    public final class RequestTimeoutTask
            extends TaskExecutor.Task {

        public final Message2 request;

        /**
         * Scheduled 4000 ms out by default. The task stores itself on the request so onFinish can
         * find and cancel it through backupTaskRetry.
         */
        public RequestTimeoutTask(Request request) {
            super("backup-timeout-" + request.getMidString(),
                    4000L);
            this.request = request;
            request.slotFor(BackupCallback.backupTaskRetry).set(this);
        }

        @Override
        public final void run() {
            Message2 request = this.request;
            SequenceId sequenceId = request.getMid();
            if (sequenceId == null) {
                return;
            }
            String sId = sequenceId.prefix;
            Message2 message = null;
            synchronized (lock) {
                // A request that onFinish has already removed is not found here, so a late timeout
                // ends without sending.
                message = (Message2) pendingRequests.get(sId);
            }
            if (message == null) {
                return;
            }
            LwpLog.logInfoFormatted(getLogTag(),
                    "[proxy] req %s timeout",
                    sequenceId.toString());

            Network network = BackupProxy.this.network;
            int curNetwork = DeviceInfo.getNetworkTypeCode(network);

            // 网络没有发送任务，等之后有网络再说
            if (curNetwork == 4) {
                LwpLog.logInfo(getLogTag(), "[proxy] retry network is none");
            } else {
                // Example: code 3 after a previous 1 goes to sendQuic. Code 3 right after 2, or
                // any other code, tries isQuicSendable first and falls back to sendLwp.
                if (curNetwork == 3 && lastNetworkType != 2) {
                    sendQuic(message);
                } else {
                    if (!isQuicSendable(BackupProxy.this, message)) {
                        sendLwp(message);
                    }
                }

                // The count is bumped after the resend, so scheduleRetry sees the number of rounds
                // including this one.
                incrementRetry(sId);
                if (!enabled ||
                        !(request instanceof Request) ||
                        !scheduleRetry(((Request) request).payload, sId, this)) {
                    // When no further retry is scheduled the attribute is cleared, leaving
                    // onFinish no task to cancel.
                    message.slotFor(BackupCallback.backupTaskRetry).set(null);
                }
            }

            // Updated after both the no-network branch and the send branch, but not when the task
            // returned early above.
            lastNetworkType = curNetwork;
        }

    }

    /**
     * Static and takes the proxy explicitly. Returns true only when the API is enabled in the QUIC
     * long-link options and a recovering BaseConnection took the packet; any exception while
     * reading the options gives false.
     */
    public static boolean isQuicSendable(BackupProxy quicProxy, Message2 message) {
        if (message instanceof Request) {

            Request request = (Request) message;

            String apiName = request.payload;

            if (!TextUtils.isEmpty(apiName)) {
                try {
                    // lazily parse the QUIC long link rpc options
                    if (LwpFeatureConfig.quicRpcOptions == null) {
                        // Parsed once and cached process-wide in LwpFeatureConfig.quicRpcOptions.
                        // An empty config leaves the cache null, so it is read again next call. A
                        // JSONException still caches whatever entries were parsed before it,
                        // possibly none, and the string is then never re-read.
                        String json = DeviceInfo.getPrefDirect("lwp_quic_long_link_rpc_opt", "");
                        if (!TextUtils.isEmpty(json)) {
                            HashMap options = null;
                            try {
                                options = new HashMap();
                                JSONObject object = new JSONObject(json);
                                Iterator<String> keys = object.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    JSONObject item = object.optJSONObject(key);
                                    // Keys whose value is not a JSON object are skipped.
                                    if (item != null) {
                                        options.put(key, RetryConfig.RetryRules.parse(item));
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            LwpFeatureConfig.quicRpcOptions = options;
                        }
                    }
                    HashMap options = LwpFeatureConfig.quicRpcOptions;
                    if (options == null) {
                        return false;
                    }
                    if (!RetryConfig.RetryRules.isEnabledFor(apiName, options)) {
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }

                if (quicProxy.monitor != null) {
                    // Recorded before the hand-off, so it is logged even when no recovering
                    // connection takes the packet.
                    quicProxy.monitor.record(5,
                            message.getMidString());
                }

                BaseConnection base = LogOptions.getInstance().getConnection();
                if (base != null && base.isRecovering()) {
                    base.onPacketSent(message,
                            quicProxy.connListener);
                    return true;
                }
            }
        }

        return false;
    }

    public final void sendQuic(Message2 message) {

        // Without the native QUIC library loaded, the message goes over LWP instead.
        boolean loaded = QuicNativeHolder.isLoaded();
        if (!loaded) {
            sendLwp(message);
            return;
        }
        if (monitor != null) {
            monitor.record(3,
                    message.getMidString());
        }

        String sId = message.getMid().prefix;

        // One QUIC send by default. The value becomes -1 when the API name or prefix is empty, and
        // then the loop below sends nothing.
        int times = 1;

        if (enabled && (message instanceof Request)) {
            String apiId = null;

            apiId = ((Request) message).payload;
            do {
                if (TextUtils.isEmpty(apiId) ||
                        TextUtils.isEmpty(sId)) {
                    times = -1;
                    break;
                }

                if (rpcOptions == null) {
                    break;
                }

                RetryConfig config;
                config = RetryConfig.RetryRules.findConfig(apiId, rpcOptions);

                if (config == null) {
                    break;
                }

                int retryTimes = getRetryTimes(sId);

                if (retryTimes < 1) {
                    break;
                }

                // The strategy index is the send count minus one. Example: with count 2, strategy
                // 1 is used; a send.quic of 12 is capped to 8 senders, and 0 or less means one.
                RetryConfig.RetryStrategy strategy = RetryConfig.RetryRules.getStrategy(config,
                        retryTimes - 1);
                RetryConfig.SendConfig sendCfg = null;
                if (strategy != null) {
                    sendCfg = strategy.send;
                }

                if (sendCfg != null) {

                    times = sendCfg.quic;
                    if (times > 0) {
                        times = Math.min(times,
                                8);
                    } else {
                        times = 1;
                    }
                }

            } while (false);
            LwpLog.logInfoFormatted(getLogTag(),
                    "quic send times %d %s",
                    times,
                    sId);
        }

        for (int i = 0; i < times; i++) {
            // Each sender is filed under the prefix before it sends, so a later BackupCloseTask
            // closes it with the rest; unlike sendLwp, this loop runs on the calling thread.
            LwpConnection sender = new LwpConnection(
                    connectionConfig,
                    true
            );
            addCallback(sId, sender);
            sender.send(message);
        }

    }

    public final void sendLwp(final Message2 message) {
        if (monitor != null) {
            monitor.record(1,
                    message.getMidString());
        }
        // Four LWP connections by default, kept for non-Request messages and whenever no config
        // applies. The value becomes -1 when the API name or prefix is empty, and proxy then
        // returns without sending.
        int times = 4;

        if (enabled && message instanceof Request) {
            String sId = message.getMid().prefix;

            do {
                String apiId = null;
                apiId = ((Request) message).payload;
                if (TextUtils.isEmpty(apiId) || TextUtils.isEmpty(sId)) {
                    times = -1;
                    break;
                }

                if (rpcOptions == null) {
                    break;
                }

                RetryConfig config;
                config = RetryConfig.RetryRules.findConfig(apiId, rpcOptions);

                if (config == null) {
                    break;
                }

                int retryTimes = getRetryTimes(sId);

                if (retryTimes < 1) {
                    break;
                }

                RetryConfig.RetryStrategy strategy = RetryConfig.RetryRules.getStrategy(config,
                        retryTimes - 1);
                RetryConfig.SendConfig sendCfg = null;
                if (strategy != null) {
                    sendCfg = strategy.send;
                }

                // Example: a send.lwp of 10 becomes 8, and 0 or a negative value falls back to 4.
                if (sendCfg != null) {
                    times = sendCfg.lwp;
                    if (times > 0) {
                        times = Math.min(times,
                                8);
                    } else {
                        times = 4;
                    }
                }

                break;
            } while (false);
            LwpLog.logInfoFormatted(getLogTag(),
                    "lwp send times %d  %s",
                    times,
                    sId);
        }
        final int count = times;
        // The connections are built on proxyExecutor, the same executor onFinish uses for
        // BackupCloseTask.
        proxyExecutor.execute(new TaskExecutor.Task("backup-send") {
            @Override
            public void run() {
                proxy(message, count);
            }
        });
    }

    private void proxy(Message2 message, int count) {
        if (message == null || count < 0) {
            return;
        }

        List<URI> backupUris = null;
        RouteScheduler cm = connectionManager;
        if (cm != null) {
            backupUris = cm.getUris(ConnectionType.MASTER);
        }
        String sId = message.getMid().prefix;
        BackupConnection connection = null;
        URI uri = null;

        for (int i = 0; i < count; i++) {

            // Argument order maps sendScheduler to the connection's I/O executor and this proxy's
            // ioExecutor to its callback executor.
            connection = new BackupConnection(
                    connectionConfig,
                    connectionManager,
                    sendScheduler,
                    ioExecutor
            );
            connection.responseListener = connListener;

            // Filed before connecting, so even a connection that never comes up is closed by
            // BackupCloseTask.
            addCallback(sId, connection);

            if (backupUris != null) {
                // Connections are spread round-robin over the MASTER URIs: four connections over
                // three URIs use indexes 0, 1, 2, 0.
                int index = i % backupUris.size();
                uri = backupUris.get(index);
            } else {
                uri = null;
            }
            // Without a URI, sendNow's scheduleReconnect picks a MASTER URI itself. Connecting
            // first means sendNow finds the connection already set and does not open a second one.
            if (uri != null) {
                connection.connectBackup(uri);
            }
            synchronized (connection) {
                connection.sendNow(message);
            }

        }
    }

    /**
     * Reschedules the same task object with a new delay, and returns true only when a positive
     * delay was found.
     */
    public final boolean scheduleRetry(String api, String sId, TaskExecutor.Task task) {
        boolean retried = false;
        if (TextUtils.isEmpty(api) || TextUtils.isEmpty(sId) || task == null) {
            return retried;
        }
        int times;
        long delay = -1;
        do {
            if (rpcOptions != null) {
                RetryConfig config = RetryConfig.RetryRules.findConfig(api, rpcOptions);

                if (config != null) {
                    times = getRetryTimes(sId);
                    int max = -1;
                    if (config.retry != null) {
                        max = config.retry.times;
                    }
                    // Configured retry limit: 0 or unset means 2, and anything above 3 is cut to
                    // 3.
                    if (max <= 0) {
                        max = 2;
                    }

                    max = Math.min(max, 3);

                    // Past the limit the loop exits without reaching the default rule below, so no
                    // retry is scheduled.
                    if (times > max) {
                        LwpLog.logInfoFormatted(getLogTag(),
                                "retry reach max times %d > %d",
                                times, max);
                        break;
                    }

                    if (times >= 1) {
                        long configDelay = -1;
                        int index = times - 1;
                        // The first retry never consults the configured delays: count 1 gives
                        // index 0 and the 4000 ms default. Count 2 asks getDelay for index 1 and
                        // still uses 4000 ms if the result is negative.
                        if (index > 0) {
                            configDelay = RetryConfig.RetryRules.getDelay(config, index);
                        }
                        if (configDelay < 0) {
                            configDelay = 4000L;
                        }
                        // A configured delay of exactly 0 does not break out, so the default rule
                        // below decides instead.
                        if (configDelay > 0) {
                            delay = configDelay;
                            break;
                        }
                    }
                }
            }

            // no usable retry config: fall back to the default retry
            times = getRetryTimes(sId);
            int max = Math.min(2, 3);

            // Without usable config, a retry is scheduled only while the count is 1 or 2; an id
            // with no count (-1) gets none.
            if (times >= 1 && times <= max) {
                delay = 4000L;
            }
        } while (false);

        if (delay > 0) {
            retried = true;
            LwpLog.logInfoFormatted(getLogTag(),
                    "next retry %d  %s",
                    delay, sId);
            task.delayMillis = delay;
            retryScheduler.execute(task);
        }
        return retried;
    }

    public final int getRetryTimes(String sId) {
        if (!enabled || TextUtils.isEmpty(sId)) {
            return -1;
        }
        // -1 means no count: counting was never started, was already cleared, or the prefix is
        // empty.
        int times = -1;
        synchronized (lock) {
            if (sendCounts != null) {
                Integer count = (Integer) sendCounts.get(sId);
                if (count != null) {
                    times = count;
                }
            }
        }
        return times;
    }

    public final void addCallback(String sId, BackupCallback callback) {
        List<BackupCallback> callbacks = null;
        synchronized (lock) {
            if (pendingCallbacks == null) {
                pendingCallbacks = new ConcurrentHashMap();
            }
            callbacks = (List) pendingCallbacks.get(sId);
            if (callbacks == null) {
                callbacks = new ArrayList<BackupCallback>();
                pendingCallbacks.put(sId, callbacks);
            }
        }
        callbacks.add(callback);
    }

    public final void incrementRetry(String sId) {
        if (!enabled || TextUtils.isEmpty(sId)) {
            return;
        }
        synchronized (lock) {
            if (sendCounts != null) {
                // Only ids started with startRetry are counted; others stay absent and keep
                // reading as -1.
                Integer times = (Integer) sendCounts.get(sId);
                if (times != null) {
                    sendCounts.put(sId, times + 1);
                }
            }
        }
    }

    public final void startRetry(String sId) {
        if (!enabled || TextUtils.isEmpty(sId)) {
            return;
        }
        synchronized (lock) {
            if (sendCounts == null) {
                sendCounts = new HashMap();
            }
            // Overwrites any existing count, restarting it at 1.
            sendCounts.put(sId, 1);
        }
    }

    public final void clearRetry(String sId) {
        if (!enabled || TextUtils.isEmpty(sId)) {
            return;
        }
        synchronized (lock) {
            if (sendCounts == null) {
                return;
            }
            sendCounts.remove(sId);
            // Dropping the empty map makes getRetryTimes and incrementRetry treat every id as
            // unknown.
            if (sendCounts.isEmpty()) {
                sendCounts = null;
            }
        }
    }

    public final void onFinish(Message2 request) {
        if (request == null) {
            return;
        }
        LwpLog.logInfoFormatted(getLogTag(),
                "[proxy] req %s finish",
                request.getMidString());
        SequenceId sequenceId = request.getMid();
        if (sequenceId == null) {
            return;
        }

        Message2 message = null;
        // Removing the pending entry first makes any timeout task that still fires find nothing
        // and return.
        synchronized (lock) {
            if (pendingRequests != null) {
                message = (Message2) pendingRequests.remove(sequenceId.prefix);
            }
        }

        if (message != null) {
            TaskExecutor.Task task = message.slotFor(BackupCallback.backupTaskRetry).get();
            if (task != null) {
                retryScheduler.cancel(task);
            }
        }

        clearRetry(sequenceId.prefix);

        // The opened senders and connections are closed on proxyExecutor rather than on the
        // caller's thread.
        proxyExecutor.execute(new BackupCloseTask(this, sequenceId.prefix));
    }

    @Override
    public final Lifecycle.LogTag getLogTag() {
        if (logTag == null) {
            logTag = new Lifecycle.LogTag("[40982-PROXY] ");
        }
        return logTag;
    }
}
