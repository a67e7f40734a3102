/*
 * Merges the acks of several sync steps into a single reply to the push responder. Callers
 * register each expected SyncAck with addPendingAck and report results through onAck or
 * onAckFailed. When the last pending ack arrives, the AckCheckers decide whether the responder is
 * told of success or failure, and the SyncListeners get onCommit or onAbort. finish then runs the
 * EndListeners and clears the lists. A TimeoutTask posted on the main looper at construction turns
 * a missing ack into onAckFailed("408", true), and acks reported after finish are ignored.
 */
package app.sync.base;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncType;
import com.selrovel.protocol.android.Foreground;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.report.TraceHelper;
import app.report.TraceScope;
import app.report.WkStatReporter;
import app.sync.AppStatusMonitor;
import app.sync.model.PushAckCallback;
import app.sync4.SyncMonitor;
import app.sync4.SyncPushUtils;
import app.topic.ReceiverMessageHandler;
import app.config.CloudConfigCache;
import app.sync.exec.AckNotifier;

/**
 * 合并应答处理</br>
 */
public final class SyncAckMerger {

    /**
     * A single main-looper handler shared by all mergers; it runs each merger's timeout task.
     */
    public final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used as a concurrent set: the keys are the acks still outstanding and every value is TRUE.
     */
    private final ConcurrentHashMap pendingAcks = new ConcurrentHashMap();

    /**
     * Created on the first addAckChecker call; while it is null, checkAckers treats the merge as
     * ready.
     */
    private CopyOnWriteArrayList ackCheckers = null;

    public CopyOnWriteArrayList listeners = null;

    public CopyOnWriteArrayList endListeners = null;

    public final ReceiverMessageHandler.Responder callback;

    /**
     * Captured once at construction. The timeout report sends it as isDispatchBackground next to a
     * fresh reading taken when the timeout fires.
     */
    private final boolean inBackground;
    /**
     * Read from CloudConfigCache at construction. When set, a timeout leaves the merger
     * unfinished, so a late onAck can still empty the pending set and report success.
     */
    private final boolean ackWithoutWait;
    /**
     * Volatile so that onAck and onAckFailed on other threads see finish at once; once it is true,
     * both return early.
     */
    private volatile boolean finished = false;
    /**
     * Defaults to 20 s and becomes 60 s when the background flag is set. It is read only by the
     * single post in the constructor.
     */
    public long timeoutMs = 20 * 1000;
    /**
     * Passed to AckNotifier when the merge succeeds.
     */
    public boolean ackEnabled = false;
    public SyncType syncType;

    /**
     * The timeout is posted right away, so the clock starts at construction, not at the first
     * addPendingAck. timeoutTask is already set by then, because field initializers run before the
     * constructor body.
     */
    public SyncAckMerger(ReceiverMessageHandler.Responder callback) {
        this.callback = callback;
        this.inBackground = Foreground.getInstance().isInBackground();
        if (inBackground) {
            timeoutMs = 60 * 1000;
        }
        mainHandler.postDelayed(timeoutTask, this.timeoutMs);

        this.ackWithoutWait = CloudConfigCache.isAckWithoutWait();
    }

    /**
     * Synchronized so that clearing the lists cannot overlap with addAckChecker creating its list.
     * The EndListeners are cleared after being called, so a second finish does not call them
     * again.
     */
    public synchronized void finish() {
        TraceHelper.logSyncV2("SyncMergeAck", "finish...:" + this);
        finished = true;
        if (ackCheckers != null) {
            ackCheckers.clear();
        }
        if (listeners != null) {
            listeners.clear();
        }
        if (endListeners != null) {
            for (Object listener : endListeners) {
                if (listener != null) {
                    ((EndListener) listener).end();
                }
            }
            endListeners.clear();
        }
    }

    /**
     * Adding an ack equal to one already pending keeps a single entry, so one onAck clears it.
     */
    public void addPendingAck(SyncAck ack) {
        pendingAcks.put(ack, Boolean.TRUE);
    }

    /**
     * Holds this merger so that the timeout can call back into onAckFailed.
     */
    public final TimeoutTask timeoutTask = new TimeoutTask(this);

    /**
     * Only the lazy creation of the list is locked; the add relies on CopyOnWriteArrayList being
     * thread-safe.
     */
    public void addAckChecker(AckChecker checker) {
        synchronized (this) {
            if (ackCheckers == null) {
                ackCheckers = new CopyOnWriteArrayList();
            }
        }
        ackCheckers.add(checker);
    }

    /**
     * With two acks pending, the first onAck leaves one and returns; the second empties the set,
     * cancels the timeout and completes the merge. An unmatched ack is only logged. A null ack
     * removes nothing but still runs the empty check.
     */
    public synchronized void onAck(SyncAck ack) {
        TraceScope traceScope = TraceHelper.startTrace("[TAG] Sync ack", "base");
        try {
            String ackMesg = (ack == null) ? null : ack.message;
            traceScope.info("[SYNC] ack succ " + ackMesg + " remain " + pendingAcks.size());
            if (finished) {
                return;
            }
            if (ack != null && pendingAcks.remove(ack) == null) {
                traceScope.error("[SYNC] ack not match " + ackMesg);
            }
            if (pendingAcks.isEmpty()) {
                mainHandler.removeCallbacks(timeoutTask);
                // If any checker is not ready, the responder is failed with "beforeProcess failed"
                // and the listeners abort. Either way, finish closes the merger.
                if (checkAckers(true)) {
                    TraceHelper.logSyncV2("SyncMergeAck", "merge ack success, id:", ackMesg);
                    AckNotifier.notifyAck(callback, ackEnabled);
                    dispatch(true);
                } else {
                    TraceHelper.logSyncV2("SyncMergeAck", "merge ack fail, id:", ackMesg);
                    if (callback != null) {
                        callback.fail("beforeProcess failed");
                    }
                    dispatch(false);
                }
                finish();
            }

        } finally {
            traceScope.end();
        }
    }

    /**
     * Ignored once the merger is finished. On every path the timeout is cancelled, the checkers
     * are told to prepare and the listeners abort. The responder gets fail(error) only when the
     * failure is not a timeout.
     */
    public synchronized void onAckFailed(String error, boolean timeout) {
        TraceHelper.logSyncV2("SyncMergeAck", "[SYNC] ack failed " + ("remain: " + pendingAcks.keySet()) + ", msg:" + error + ", isBackground:" + Foreground.getInstance().isInBackground());
        if (finished) {
            return;
        }
        if (timeout) {
            TraceHelper.logSyncV2("SyncMergeAck", "[SYNC] ack timeout " + pendingAcks.keySet());
            HashMap<String, String> tags = new HashMap<>();
            tags.put("desc", "sync handler ack timeout");
            tags.put("objectType", pendingAcks.keySet().toString());
            tags.put("isDispatchBackground", String.valueOf(inBackground));
            tags.put("isTimeoutBackground", String.valueOf(Foreground.getInstance().isInBackground()));
            // report the timeout to monitoring
            if (callback instanceof PushAckCallback) {
                PushAckCallback ackCallback = (PushAckCallback) callback;
                Set timeoutAcks = pendingAcks.keySet();
                String topic = ackCallback.topic;
                SyncPushModel pushModel = ackCallback.pushModel;
                boolean dispatchBackground = ackCallback.dispatchBackground;
                // Errors while building or sending the report are caught and logged, so they
                // cannot stop the failure handling below.
                try {
                    JSONObject object = new JSONObject();
                    object.put("topic", topic);
                    object.put("isTooLong2", SyncPushUtils.getExtraType(pushModel) == 2);
                    object.put("timeout", timeoutAcks.toString());
                    object.put("isDispatchBackground", dispatchBackground);
                    object.put("isTimeoutBackground", AppStatusMonitor.getInstance().isBackground());
                    WkStatReporter.commitCountEvent("timeout", object.toString(), 1.0);
                    String arg = SyncMonitor.buildReportJson(topic, null, 0L, 20000L, dispatchBackground);
                    String errorCode = String.valueOf(-3);
                    Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
                    if (statistics != null) {
                        statistics.commitRateFail("WK", "sync", arg, errorCode, "timeout");
                    }
                } catch (Exception e) {
                    TraceHelper.traceError("[TAG] Sync Monitor", "error:" + e.getMessage(), "base");
                }
            }
        }
        mainHandler.removeCallbacks(timeoutTask);
        // With false, checkAckers calls prepare on each checker instead of testing whether it is
        // ready, and the result is not used here.
        checkAckers(false);
        if (!timeout && callback != null) {
            callback.fail(error);
        }
        dispatch(false);
        // finish is skipped only for a timeout when ackWithoutWait is set.
        if (timeout && ackWithoutWait) {
            // don't finish
        } else {
            finish();
        }
    }

    /**
     * when true callback success
     * when false callback fail
     */
    public void dispatch(boolean onCommit) {
        // When there are no listeners, nothing is sent; null entries in the list are skipped.
        if (listeners == null) {
            return;
        }
        if (onCommit) {
            for (Object listener : listeners) {
                if (listener != null) {
                    ((SyncListener) listener).onCommit();
                }
            }
        } else {
            for (Object listener : listeners) {
                if (listener != null) {
                    ((SyncListener) listener).onAbort();
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no responder.
     */
    public String getTag() {
        if (callback != null) {
            return callback.getTopic();
        }
        return "";
    }

    /**
     * With check set, returns false at the first checker that is not ready and true otherwise.
     * Without it, calls prepare on every checker and returns true. Having no checkers counts as
     * ready.
     */
    public boolean checkAckers(boolean check) {
        if (ackCheckers == null) {
            return true;
        }
        if (check) {
            for (Object checker : ackCheckers) {
                if ((checker != null) && !((AckChecker) checker).isReady()) {
                    return false;
                }
            }
        } else {
            for (Object checker : ackCheckers) {
                if (checker != null) {
                    ((AckChecker) checker).prepare();
                }
            }
        }
        return true;
    }

    /**
     * Told whether the merged acks committed or aborted.
     */
    public static interface SyncListener {

        void onCommit();

        void onAbort();
    }

    /**
     * isReady decides whether onAck reports success; prepare is called from onAckFailed.
     */
    public static interface AckChecker {

        boolean isReady();

        void prepare();
    }

    /**
     * Called by finish, which then clears the list.
     */
    public static interface EndListener {

        void end();
    }
}
