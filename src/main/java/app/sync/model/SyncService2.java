/*
 * Routes incoming sync pushes to a down-sync task. startSync first chooses where the push goes: a
 * push that names no unit goes to the shared SYNC or SYNC_A channel, and a push that names a unit
 * goes to a per-topic, per-unit SyncUnit that SyncManagerRegistry looks up or creates.
 * startDownSync reads that channel's cursor, builds a task from it and branches on the push's
 * extra type. Types 1 and 2 call AckNotifier at once and run the task without the push body; other
 * pushes are handed over with a SyncAckMerger. updateSyncInfo and updateSyncAInfo supply the
 * cursors the shared channels need, and startDeviceSync is a separate path that uses no cursor.
 */
package app.sync.model;

import android.text.TextUtils;

import com.alibaba.doraemon.Priority;
import com.alibaba.wukong.idl.log.models.AlarmModel;
import com.alibaba.wukong.idl.sync.models.BizContext;
import com.alibaba.wukong.idl.sync.models.SyncExtensionModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncTopicModel;
import com.alibaba.wukong.sync.SyncType;
import com.alibaba.wukong.sync.SyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.topic.ReceiverMessageHandler.Responder;
import app.sync.AuthService;
import app.sync.IntHolder;
import app.sync.base.SyncAckMerger;
import app.sync.base.SyncChannel;
import app.sync.base.SyncCursor;
import app.sync.core2.SyncUnit;
import app.sync.exec.AckNotifier;
import app.sync.factory.SyncTaskFactory;
import util.IdParser;
import app.sync.manager.SyncManagerRegistry;
import app.sync.manager.SyncTopicMapper;
import app.sync.manager.SyncUnitManagerFactory;
import app.report.SdkHolder;
import app.report.StatPayload;
import app.report.TraceHelper;
import app.report.TraceScope;
import app.report.WkStatReporter;
import app.sync4.SyncMonitor;
import app.sync4.SyncReportTask;
import sync.SyncUtils;

public final class SyncService2 {
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static SyncService2 instance;
    /**
     * The two shared channels for pushes that name no unit: syncAChannel serves SYNC_A and
     * syncChannel serves SYNC, each holding the cursor last set by updateSyncAInfo or
     * updateSyncInfo.
     */
    public final SyncAChannel syncAChannel;
    public final SyncChannel syncChannel;
    /**
     * Used only by startDeviceSync, which creates its tasks with a null cursor.
     */
    public final SyncTaskFactory taskFactory;

    /**
     * Builds a stat payload with key "sync", code 501 and the cursor's text under "syncInfo", then
     * copies its fields into an AlarmModel. startDownSync calls this for a tooLong2 push whose
     * cursor already shows progress.
     */
    public static void reportSyncAlarm(final SyncCursor cursor) {
        final StatPayload statPayload = new StatPayload();
        statPayload.key = "sync";
        final HashMap params = new HashMap();
        params.put("syncInfo", cursor.toString());
        statPayload.params = params;
        statPayload.code = 501;
        statPayload.message = "\u53d1\u751fTooLong2";
        final SdkHolder instance;
        // SdkHolder.INSTANCE is read under the class lock. If its core is null, the
        // NullPointerException propagates; when called from startDownSync it lands in that
        // method's catch-all handler, which reports an internal error.
        synchronized (SdkHolder.class) {
            instance = SdkHolder.INSTANCE;
        }
        if (instance.core == null) {
            throw new NullPointerException("mAnalyticsServiceListener is null.");
        }
        final AlarmModel alarmModel = new AlarmModel();
        alarmModel.moduleName = statPayload.key;
        alarmModel.reason = statPayload.params;
        alarmModel.subtype = statPayload.code;
        alarmModel.subtypeDesc = statPayload.message;
        AuthService.Holder.instance.getClass();
    }

    /**
     * Creates both shared channels and the device task factory; getInstance is the path that keeps
     * one shared set of them.
     */
    public SyncService2() {
        this.syncChannel = new SyncChannel();
        this.syncAChannel = new SyncAChannel();
        this.taskFactory = new SyncTaskFactory();
    }

    /**
     * Logs the push through SyncMonitor at IMMEDIATE priority before anything else. It then wraps
     * the responder in one PushAckCallback, which every later path uses to fail, reject or
     * acknowledge the push.
     */
    public final void startSync(final SyncType syncType, final SyncPushModel syncPushModel, final Responder responder) {
        final SyncMonitor monitor = SyncMonitor.SyncMonitorHolder.instance;
        final String name = syncType.name();
        monitor.logger.execute(new SyncReportTask(monitor, name, syncPushModel), Priority.IMMEDIATE);
        final PushAckCallback pushAckCallback = new PushAckCallback(name, syncPushModel, responder);
        // A null push, or one whose extension has no unit, takes the shared-channel path;
        // startDownSync then fails a null push.
        if (syncPushModel == null || syncPushModel.syncExtension == null || TextUtils.isEmpty(syncPushModel.syncExtension.unit)) {
            SyncChannelBase syncChannelBase;
            if (SyncType.SYNC_A == syncType) {
                syncChannelBase = this.syncAChannel;
            }
            else {
                // Any sync type other than SYNC and SYNC_A returns here with no further call on
                // the callback.
                if (SyncType.SYNC != syncType) {
                    return;
                }
                syncChannelBase = this.syncChannel;
            }
            startDownSync(syncChannelBase, syncPushModel, pushAckCallback, syncType);
            return;
        }
        final String unit = syncPushModel.syncExtension.unit;
        SyncTopicMapper.toTopic(syncType);
        int extraType;
        // A missing extra type counts as 0; only 2 (tooLong2) may register a new unit below.
        if (syncPushModel.syncExtraType == null) {
            extraType = 0;
        }
        else {
            extraType = IdParser.parse(syncPushModel.syncExtraType.type);
        }
        final SyncManagerRegistry registry = SyncManagerRegistry.SyncTopicStoreHolder.instance;
        SyncUnit manager;
        // Lookup, store update and manager creation all run under the registry lock, so concurrent
        // pushes for the same new unit end up sharing one SyncUnit.
        synchronized (registry) {
            final String topic = SyncTopicMapper.toTopic(syncType);
            // A sync type that maps to no topic gets no manager, and the push is rejected below.
            if (TextUtils.isEmpty(topic)) {
                manager = null;
            }
            else {
                registry.init();
                final boolean hasUnit = registry.store.hasUnit(topic, unit);
                // an unknown unit is only registered by a tooLong2 push
                if (!hasUnit && extraType != 2) {
                    manager = null;
                }
                else {
                    // Example: for an unknown unit "u1", a push with extra type 2 adds "u1" to the
                    // store and creates its manager, while a push with type 0 yields null and is
                    // rejected.
                    if (!hasUnit) {
                        registry.store.addUnit(topic, unit);
                    }
                    Map<String, SyncUnit> unitManagers;
                    if ((unitManagers = registry.managers.get(topic)) == null) {
                        unitManagers = new ConcurrentHashMap<String, SyncUnit>();
                        registry.managers.put(topic, unitManagers);
                    }
                    // A null result from SyncUnitManagerFactory.create is not cached, so the next
                    // push for the same unit tries creation again.
                    if ((manager = unitManagers.get(unit)) == null) {
                        manager = SyncUnitManagerFactory.create(SyncTopicMapper.toTopic(syncType), unit);
                        if (manager != null) {
                            unitManagers.put(unit, manager);
                        }
                    }
                }
            }
        }
        // With no manager, the push is rejected through rejectSync instead of being failed.
        if (manager == null) {
            TraceHelper.logSyncV2("SyncService", new Object[] { "startUnitSyncDown manager is null!!!" });
            pushAckCallback.rejectSync();
            return;
        }
        TraceHelper.logSyncV2("SyncService", new Object[] { "startUnitSyncDown, topic:", manager.topic, ", unit:", manager.unit, ", mid:", pushAckCallback.getTopic() });
        startDownSync(manager, syncPushModel, pushAckCallback, syncType);
    }

    /**
     * Static so that it serves any SyncChannelBase, whether a shared channel or a SyncUnit. A null
     * push and a missing cursor are both failed on the callback and reported to SyncMonitor with
     * the push's message id. The trace scope opened here always ends in the finally block.
     */
    public static void startDownSync(final SyncChannelBase syncChannelBase, final SyncPushModel syncPushModel, final PushAckCallback pushAckCallback, final SyncType syncType) {
        final TraceScope trace = TraceHelper.startTrace("[TAG] Sync down", "base");
        try {
            if (syncPushModel == null) {
                trace.error("[SYNC] SyncPushModel null");
                pushAckCallback.fail("model is null");
                final SyncMonitor monitor = SyncMonitor.SyncMonitorHolder.instance;
                final String ackTopic = pushAckCallback.getTopic();
                monitor.getClass();
                SyncMonitor.reportInternalError(syncType, ackTopic, "SyncPushModel null");
                return;
            }
            final SyncExtensionModel syncExtension = syncPushModel.syncExtension;
            // Extension fields are copied into SyncExtensionParams, which only the tooLong2 branch
            // uses. A null failOver becomes false, and pushType stays null when there is no biz
            // context; the params are null when the push has no extension.
            IntHolder pushType = null;
            SyncExtensionParams syncExtensionParams;
            if (syncExtension == null) {
                syncExtensionParams = null;
            }
            else {
                syncExtensionParams = new SyncExtensionParams();
                IdParser.parse(syncExtension.reconnectType);
                IdParser.parse(syncExtension.xpnState);
                syncExtensionParams.unit = syncExtension.unit;
                Boolean failOver;
                if ((failOver = syncExtension.failOver) == null) {
                    failOver = false;
                }
                syncExtensionParams.failOver = failOver;
                syncExtensionParams.tooLong2ObjectType = syncExtension.tooLong2ObjectType;
                final BizContext bizContext = syncExtension.bizContext;
                if (bizContext != null) {
                    pushType = new IntHolder();
                    pushType.value = IdParser.parse(bizContext.pushType);
                }
                syncExtensionParams.pushType = pushType;
            }
            int extraType;
            // Same extra type as in startSync: 0 when absent, and per the trace texts below, 1 is
            // tooLong and 2 is tooLong2.
            if (syncPushModel.syncExtraType == null) {
                extraType = 0;
            }
            else {
                extraType = IdParser.parse(syncPushModel.syncExtraType.type);
            }
            final SyncCursor cursor = syncChannelBase.getCursor();
            // Without a cursor no task can be built, so the push is failed and reported as an
            // internal error.
            if (cursor == null) {
                trace.error("[SYNC] syncInfo null, mid:" + pushAckCallback.getTopic());
                pushAckCallback.fail("syncInfo is null");
                final SyncMonitor monitor = SyncMonitor.SyncMonitorHolder.instance;
                final String ackTopic = pushAckCallback.getTopic();
                monitor.getClass();
                SyncMonitor.reportInternalError(syncType, ackTopic, "syncInfo is null");
                return;
            }
            // Only SYNC pushes reach the status notifier, which may flag offline sync. The
            // notifier is created here with the same double-checked locking that
            // SyncStatusNotifier.getInstance uses.
            if (syncType == SyncType.SYNC) {
                if (SyncStatusNotifier.instance == null) {
                    synchronized (SyncStatusNotifier.class) {
                        if (SyncStatusNotifier.instance == null) {
                            SyncStatusNotifier.instance = new SyncStatusNotifier();
                        }
                    }
                }
                SyncStatusNotifier.instance.notifySyncReceive(syncPushModel);
            }
            final SyncTask task = syncChannelBase.createTask(cursor);
            // Ordinary pushes (not 1 or 2) need a package; without one, processing ends after a
            // trace, with no call on the callback.
            if (extraType != 1 && extraType != 2) {
                if (syncPushModel.syncPushPackage == null) {
                    TraceHelper.traceInfo("SyncService", "startDownSync packageModel null", "base");
                    return;
                }
                final long startSeq = IdParser.parse(syncPushModel.syncPushPackage.startSeq);
                final long endSeq = IdParser.parse(syncPushModel.syncPushPackage.endSeq);
                // a push without any sequence info is handled without queueing the task
                if (startSeq == 0L && endSeq == 0L && IdParser.parse(syncPushModel.syncPushPackage.maxPts) == 0L && IdParser.parse(syncPushModel.syncPushPackage.maxHighPts) == 0L) {
                    trace.info("[SYNC] sync unreliable");
                    task.startTimeout();
                    final SyncAckMerger ackMerger = new SyncAckMerger(pushAckCallback);
                    ackMerger.syncType = syncType;
                    // Only SYNC pushes register the end-of-sync listener, which pairs with the
                    // notifySyncReceive call above.
                    if (syncType == SyncType.SYNC) {
                        SyncStatusNotifier.getInstance().registerSyncCallback(ackMerger, syncPushModel);
                    }
                    task.handlePush(syncPushModel, ackMerger);
                    return;
                }
            }
            // If the channel refuses the task, the push is only traced as running, and the
            // callback is not called.
            if (syncChannelBase.offerTask(task)) {
                task.startTimeout();
                // For tooLong, AckNotifier is called before the task runs, the push data is not
                // handed to the task, and a TooLong count event is committed.
                if (extraType == 1) {
                    AckNotifier.notifyAck(pushAckCallback, false);
                    WkStatReporter.commitCountEvent("Sync", "TooLong", 1.0);
                    trace.error("[SYNC] sync tooLong");
                    task.getDiff(task.getSyncInfo(), 0);
                }
                else if (extraType == 2) {
                    AckNotifier.notifyAck(pushAckCallback, false);
                    WkStatReporter.commitCountEvent("Sync", "TooLong2", 1.0);
                    // Example: a fresh cursor with seq, pts and highPts all 0 sends no alarm; any
                    // nonzero value, say pts 42, calls reportSyncAlarm.
                    if (cursor.highPts != 0L || cursor.pts != 0L || cursor.seq != 0L) {
                        reportSyncAlarm(cursor);
                    }
                    trace.error("[SYNC] sync tooLong2");
                    // The extension params, which may be null, drive this task in place of the
                    // push package.
                    task.getState(syncExtensionParams, syncType);
                }
                else {
                    // For a normal push, the SyncAckMerger wraps the callback so the answer
                    // follows the task; for SYNC it also carries the end-of-sync listener.
                    final SyncAckMerger ackMerger = new SyncAckMerger(pushAckCallback);
                    ackMerger.syncType = syncType;
                    if (syncType == SyncType.SYNC) {
                        SyncStatusNotifier.getInstance().registerSyncCallback(ackMerger, syncPushModel);
                    }
                    task.handlePush(syncPushModel, ackMerger);
                }
            }
            else {
                trace.error("[SYNC] sync is running");
            }
        }
        catch (Throwable t) {
            trace.error("[SYNC] exec startDownSync exception =" + t.getMessage());
            final SyncMonitor monitor = SyncMonitor.SyncMonitorHolder.instance;
            final String ackTopic = pushAckCallback.getTopic();
            final StringBuilder sb = new StringBuilder();
            sb.append("exec startDownSync exception =");
            sb.append(t.getMessage());
            final String reason = sb.toString();
            monitor.getClass();
            SyncMonitor.reportInternalError(syncType, ackTopic, reason);
        }
        finally {
            trace.end();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized SyncService2 getInstance() {
        if (SyncService2.instance == null) {
            SyncService2.instance = new SyncService2();
        }
        return SyncService2.instance;
    }

    /**
     * Reads the "synca" entry of the topic map into a cursor. When the map is null or yields no
     * cursor, it falls back to SyncUtils.createEmptyTopic, so syncAChannel receives that empty
     * cursor in place of a null one.
     */
    public final void updateSyncAInfo(final Map<String, SyncTopicModel> map) {
        SyncCursor syncCursor;
        if (map == null) {
            syncCursor = null;
        }
        else {
            syncCursor = SyncCursor.fromInfoModel(SyncTopicModel.toInfoModel(map.get("synca"), "synca"));
        }
        if (syncCursor == null) {
            syncCursor = SyncUtils.createEmptyTopic("synca");
        }
        TraceHelper.logSyncV2("SyncService", new Object[] { "updateSyncAInfo:", syncCursor });
        this.syncAChannel.setCursor(syncCursor);
    }

    /**
     * Same as updateSyncAInfo, but reads the "sync" entry and sets syncChannel's cursor.
     */
    public final void updateSyncInfo(final Map<String, SyncTopicModel> map) {
        SyncCursor syncCursor;
        if (map == null) {
            syncCursor = null;
        }
        else {
            syncCursor = SyncCursor.fromInfoModel(SyncTopicModel.toInfoModel(map.get("sync"), "sync"));
        }
        if (syncCursor == null) {
            syncCursor = SyncUtils.createEmptyTopic("sync");
        }
        TraceHelper.logSyncV2("SyncService", new Object[] { "updateSyncInfo:", syncCursor });
        this.syncChannel.setCursor(syncCursor);
    }

    /**
     * SYNC_DEVICE pushes bypass channels and cursors: the task comes from taskFactory with a null
     * cursor. Every push that has a package is handed to it directly with a SyncAckMerger, and no
     * status notifier is involved. There is no catch block here, so exceptions propagate after the
     * trace ends.
     */
    public final void startDeviceSync(final SyncPushModel syncPushModel, final Responder responder) {
        final SyncTaskFactory taskFactory = this.taskFactory;
        final SyncMonitor monitor = SyncMonitor.SyncMonitorHolder.instance;
        final SyncType syncDevice = SyncType.SYNC_DEVICE;
        monitor.logger.execute(new SyncReportTask(monitor, "SYNC_DEVICE", syncPushModel), Priority.IMMEDIATE);
        final PushAckCallback pushAckCallback = new PushAckCallback("SYNC_DEVICE", syncPushModel, responder);
        final TraceScope trace = TraceHelper.startTrace("[TAG] SyncDevice down", "base");
        try {
            if (syncPushModel == null) {
                trace.error("[SYNCDevice] SyncDevice PushModel null");
                pushAckCallback.fail("model is null");
                return;
            }
            final SyncTask task = taskFactory.createTask(null);
            // A missing package ends processing after a trace without calling the callback,
            // whereas a null push is failed above.
            if (syncPushModel.syncPushPackage == null) {
                trace.error("[SYNCDevice] SyncDevice PushModel packageModel null");
                return;
            }
            trace.info("[SYNCDevice] syncDevice unreliable");
            task.startTimeout();
            final SyncAckMerger ackMerger = new SyncAckMerger(pushAckCallback);
            // ackEnabled is set on the merger only on this device path.
            ackMerger.ackEnabled = true;
            ackMerger.syncType = syncDevice;
            task.handlePush(syncPushModel, ackMerger);
        }
        finally {
            trace.end();
        }
    }
}
