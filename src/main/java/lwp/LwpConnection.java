/*
 * Bridges the app's message layer to the Gaea LWP instance held by GaeaManager. Construction
 * registers this object as Gaea's callback, reads readiness flags, registers no-ack push topics
 * and, in backup mode, starts at once. send rewrites rpc and stream headers, converts the message
 * with RequestConverter and passes it to Gaea. start() starts Gaea only after app info is pushed,
 * either directly or after RetryUpdateTask finishes its retries, with retryCount shared between
 * this class and that task.
 */
package lwp;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import app.attributes.AttributeKeys;
import app.backup.BackupCallback;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.headers.HeaderBuilder;
import app.heartbeat.HeartbeatAlarm;
import app.lifecycle.Lifecycle;
import app.logging.ConnectionLogger;
import app.logging.LwpLog;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.support.RequestInterceptor;
import app.net.Message2;
import app.net.RouteTables;
import app.net.SequenceId;
import app.net2.GaeaManager;
import app.scheduler.TaskExecutor;

import com.dingtalk.gaea.GaeaLwp;
import com.dingtalk.gaea.jni.ConfigInitFlag;
import com.dingtalk.gaea.jni.GaeaAppInfo;
import com.dingtalk.gaea.jni.GaeaLwpCallback;
import com.dingtalk.gaea.jni.GaeaRequest;
import com.selrovel.protocol.android.lwp.QuicConnection;
import com.selrovel.protocol.core.Request;

import connection.ConnectionListener;
import connection.ResolverConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public final class LwpConnection implements BackupCallback, GaeaLwpCallback {
    /**
     * Fixed at construction; selects the backup path in send and stops onError from disconnecting.
     */
    public final boolean backupMode;
    public final GaeaLwp gaea;
    /**
     * Starts from GaeaManager.isEnabled(); once true, start() starts Gaea without pushing app info.
     * Set by markAppInfoUpdated when a retry sequence ends, whether it succeeded or failed.
     */
    public boolean appInfoUpdated;
    public Lifecycle.LogTag logger;
    /**
     * Read once from GaeaManager.isReady() in the constructor and not updated by this class
     * afterwards.
     */
    public boolean keepAlive = false;
    /**
     * Reset to 0 by retryUpdateAppInfo and incremented by RetryUpdateTask on the scheduler thread;
     * volatile so each thread sees the latest count.
     */
    public volatile int retryCount = 0;
    /**
     * Set only by the five-argument constructor; while null, a failed app info update is not
     * retried.
     */
    public TaskExecutor scheduler;
    /**
     * Supplies the did and app-key headers read by updateAppInfo; set only by the five-argument
     * constructor.
     */
    public HeaderBuilder appInfoStore;
    public ConnectionListener listener;
    public RequestInterceptor responseListener;

    /**
     * In backup mode GaeaManager is initialised with the backup flag before the Gaea instance is
     * fetched, and the callback and no-ack topics are set before start() runs.
     */
    public LwpConnection(ResolverConfig config, boolean backupMode) {
        this.backupMode = backupMode;
        if (backupMode) {
            GaeaManager.getInstance().init(config, ConfigInitFlag.FLAG_INIT_BACKUP);
        }
        this.gaea = GaeaManager.getInstance().getGaeaLwp();
        this.gaea.setCallback(this);
        this.keepAlive = GaeaManager.getInstance().isReady();
        this.appInfoUpdated = GaeaManager.getInstance().isEnabled();
        addNoAckTopics();
        if (backupMode) {
            start();
        }
    }

    public LwpConnection(TaskExecutor scheduler, Context context, ResolverConfig config,
                         PendingIntent processServerLostIntent, PendingIntent processPingReqIntent) {
        // Delegates with backupMode false, so nothing is started here; scheduler and appInfoStore
        // are assigned after the delegate returns, and the HeartbeatAlarm is not stored.
        this(config, false);
        this.scheduler = scheduler;
        this.appInfoStore = new HeaderBuilder(config, true);
        new HeartbeatAlarm(context, processServerLostIntent, processPingReqIntent);
    }

    /**
     * Called from the anonymous UpdateCallback in start() once retries finish.
     */
    public static void markAppInfoUpdated(LwpConnection connection) {
        connection.appInfoUpdated = true;
    }

    public static GaeaLwp getGaea(LwpConnection connection) {
        return connection.gaea;
    }

    /**
     * Null packets, or no Gaea instance, are ignored. The backup path sends without a callback;
     * the other path only handles Request instances, so other Message2 types are dropped.
     */
    public void send(Message2 packet) {
        if (packet == null || this.gaea == null) {
            return;
        }
        ConnectionLogger.logSend(getLogger(), packet);
        LwpSendCallback callback = null;
        if (this.backupMode) {
            // Must come before conversion: buildBackupAttr reads this attribute when filling
            // ATTR_BACKUP_REQ.
            packet.slotFor(AttributeKeys.backupRequest).set(true);
            GaeaRequest request = RequestConverter.toGaeaRequest(packet);
            if (request == null) {
                return;
            }
            int len = request.payload != null ? request.payload.length : 0;
            LwpLog.logInfoFormatted(getLogger(), "send [%d]: %s", len, request.toString());
            this.gaea.send(request);
        } else if (packet instanceof Request) {
            SystemClock.elapsedRealtime();
            callback = new LwpSendCallback();
            // The stream header takes precedence; rpc-msg is checked only when stream is empty.
            String streamProtocol = packet.getHeader("stream");
            if (StringUtils2.isEmpty(streamProtocol)) {
                streamProtocol = packet.getHeader("rpc-msg");
                if (!StringUtils2.isEmpty(streamProtocol)) {
                    // An rpc cancel is not sent as a request: it cancels the earlier message whose
                    // id string is in rpc-msg-id, then returns.
                    if ("cancel".equals(streamProtocol)) {
                        String preSeqId = packet.getHeader("rpc-msg-id");
                        if (StringUtils2.isEmpty(preSeqId)) {
                            LwpLog.logInfo(getLogger(), "Rpc cancel, but id empty, request " + packet.getPayload());
                            return;
                        }
                        LwpLog.logInfoFormatted(getLogger(), "Rpc cancel req %s %s", packet.getPayload(), preSeqId);
                        this.gaea.cancel(RequestConverter.toMessageId(SequenceId.parse(preSeqId)));
                        return;
                    } else if ("new".equals(streamProtocol) && !packet.hasHeader("rpc-msg-id")) {
                        packet.addHeader("rpc-msg-id", packet.getMidString());
                    }
                }
            } else if ("new".equals(streamProtocol)) {
                // A new stream without a stream-id is tagged with the mid string.
                if (!packet.hasHeader("stream-id")) {
                    packet.addHeader("stream-id", packet.getMidString());
                }
            } else if ("cancel".equals(streamProtocol)) {
                    // Unlike an rpc cancel, a stream cancel is sent as an ordinary request; it
                    // needs a stream-id, and unless that feature flag is on it goes out with a
                    // null callback.
                    if (StringUtils2.isEmpty(packet.getHeader("stream-id"))) {
                        LwpLog.logInfo(getLogger(), "Stream cancel, but stream id empty, request " + packet.getPayload());
                        return;
                    } else if (!LwpFeatureConfig.isStreamRpcCancelLeakFixEnabled()) {
                        callback = null;
                    }
            }
            // Reached for plain requests, new rpcs, new streams and stream cancels; packet is a
            // Request here, so conversion yields a request.
            GaeaRequest request = RequestConverter.toGaeaRequest(packet);
            if (request == null) {
                return;
            }
            int len = request.payload != null ? request.payload.length : 0;
            LwpLog.logInfoFormatted(getLogger(), "send [%d]: %s", len, request.toString());
            this.gaea.send(request, callback);
        }
    }

    /**
     * The QuicConnection types are stored in fields typed ConnectionListener and
     * RequestInterceptor, so they must be assignable to those types.
     */
    public void setListeners(QuicConnection.PacketListener listener, QuicConnection.ConnectionSink responseListener) {
        this.listener = listener;
        this.responseListener = responseListener;
    }

    @Override
    public void onError(IOException exception) {
        // Only the non-backup connection disconnects on error; the backup connection leaves its
        // Gaea instance as is.
        if ((!this.backupMode) && (this.gaea != null)) {
            disconnect();
            LwpLog.logInfo(getLogger(), "[master] close over");
        }
    }

    public void setAppStatus(boolean background) {
        if (this.gaea == null) {
            return;
        }
        this.gaea.updateAppStatus(background);
    }

    /**
     * Tries once on the calling thread and returns that result. On failure with a scheduler it
     * resets retryCount and queues RetryUpdateTask to run after 1000 ms; the callback is invoked
     * only by that task, never on immediate success or when scheduler is null.
     */
    public boolean retryUpdateAppInfo(UpdateCallback callback) {
        boolean success = updateAppInfo();
        if ((!success) && (this.scheduler != null)) {
            long startTime = SystemClock.elapsedRealtime();
            retryCount = 0;
            StringUtils2.concatenate("retry", "-", Integer.valueOf(retryCount));
            this.scheduler.execute(new RetryUpdateTask(this, startTime, callback));
        }
        return success;
    }

    public void disconnect() {
        if (this.gaea == null) {
            return;
        }
        String payload = "";
        this.gaea.disconnect(payload);
    }

    /**
     * registers the no-ack push topics with the Gaea connection
     */
    public void addNoAckTopics() {
        if (gaea == null) {
            return;
        }
        // Null or empty topic sets register nothing, and empty topic strings inside the set are
        // skipped.
        HashSet<String> noAckTopics = RouteTables.valuesSet();
        if (noAckTopics != null && !noAckTopics.isEmpty()) {
            for (String topic : noAckTopics) {
                if (TextUtils.isEmpty(topic)) {
                    continue;
                }
                gaea.addNoAckPushTopic(topic);
            }
        }
    }

    public boolean isIdle() {
        // With no Gaea instance the connection is reported as not idle.
        if (this.gaea == null) {
            return false;
        }
        return this.gaea.isIdle();
    }

    public boolean isKeepAlive() {
        return this.keepAlive;
    }

    /**
     * Starts Gaea at once if appInfoUpdated is true or the immediate update succeeds; the
     * short-circuit skips the update when already marked. Otherwise start is deferred to the
     * callback, which marks app info updated and, after failed retries, sets app info from
     * DeviceInfo.getDeviceId() with an empty key before starting. Example: update fails twice,
     * callback gets false, setAppInfo(id, "") then start. If the update fails with no scheduler,
     * Gaea is not started here.
     */
    public void start() {
        if (this.gaea == null) {
            return;
        }
        if (this.appInfoUpdated || retryUpdateAppInfo(new UpdateCallback() {
            public void onUpdateResult(boolean success) {
                markAppInfoUpdated(LwpConnection.this);
                if ((!success) && (getGaea(LwpConnection.this) != null)) {
                    String id = DeviceInfo.getDeviceId();
                    LwpLog.logInfoFormatted(LwpConnection.this.getLogger(), "Update app info fail, then generate a new did=%s", id);
                    getGaea(LwpConnection.this).setAppInfo(new GaeaAppInfo(id, ""));
                }
                if (getGaea(LwpConnection.this) != null) {
                    getGaea(LwpConnection.this).start();
                }
            }
        })) {
            this.gaea.start();
        }
    }

    /**
     * Succeeds only when Gaea exists, the headers contain did, and DeviceInfo does not treat that
     * did as empty or placeholder; an absent app-key yields a null key rather than failure.
     */
    public boolean updateAppInfo() {
        if (this.gaea == null || this.appInfoStore == null) {
            return false;
        }
        HashMap headers = this.appInfoStore.getHeaders();
        if (!headers.containsKey("did")) {
            return false;
        }
        String id = (String) headers.get("did");
        String key = (String) headers.get("app-key");
        if (DeviceInfo.isEmptyOrPlaceholder(id)) {
            return false;
        }
        GaeaAppInfo info = new GaeaAppInfo(id, key);
        LwpLog.logInfo(getLogger(), StringUtils2.concatenate("Update app info: ", info.toString()));
        this.gaea.setAppInfo(info);
        return true;
    }

    /**
     * Receives the final outcome of a retry sequence from RetryUpdateTask.
     */
    public interface UpdateCallback {
        void onUpdateResult(boolean result);
    }

    @Override
    public Lifecycle.LogTag getLogger() {
        // Created on the first call and reused afterwards, so every log line shares one tag.
        if (this.logger == null) {
            this.logger = new Lifecycle.LogTag("[GAEA-LWP] ");
        }
        return this.logger;
    }
}
