/*
 * Tracks receipt and completion of SYNC pushes for two kinds of listener. Process listeners hear
 * about every received normal or tooLong2 push and every finished one, and state listeners hear
 * when offline sync starts and ends. notifySyncReceive sets inOfflineSync when a reconnect or
 * has-more push carries stream "3" data. registerSyncCallback attaches a SyncEndCallback to the
 * push's ack merger, so notifyEndSync runs on commit or abort and clears the flag once a push with
 * no more data finishes. Copy-on-write lists let the listener loops run while other threads change
 * the lists.
 */
package app.sync.model;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncExtensionModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sync.base.SyncAckMerger;
import app.report.TraceHelper;
import app.sync4.SyncPushUtils;
import util.IdParser;

public final class SyncStatusNotifier {
    /**
     * Volatile so the double-checked creation in getInstance and in SyncService2.startDownSync
     * publishes a fully built instance.
     */
    public static volatile SyncStatusNotifier instance;
    public final CopyOnWriteArrayList<SyncProcessListener> processListeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<SyncStateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Set by notifySyncReceive and cleared by notifyEndSync, which may run on different threads,
     * hence volatile.
     */
    public volatile boolean inOfflineSync;

    /**
     * Each process listener gets onSyncProcessed for every ended push, and a throwing listener is
     * logged without stopping the rest. Offline sync ends only when the flag is set and the push
     * had no more data. For example, hasMore true keeps the flag, while hasMore false clears it
     * and gives each state listener one onEndSync.
     */
    public static void notifyEndSync(final SyncStatusNotifier syncStatusNotifier, final SyncPushStatus syncPushStatus) {
        if (!syncStatusNotifier.processListeners.isEmpty()) {
            final Iterator<SyncProcessListener> iterator = syncStatusNotifier.processListeners.iterator();
            while (iterator.hasNext()) {
                try {
                    iterator.next().onSyncProcessed();
                } catch (Throwable t) {
                    TraceHelper.traceInfo(null, "onSyncProcessed exception" + t.getMessage(), "base");
                }
            }
        }
        if (syncStatusNotifier.inOfflineSync && !syncPushStatus.hasMore) {
            TraceHelper.traceInfo(null, "markOfflineSyncFinish isTooLong2" + syncPushStatus.tooLong2, "base");
            if (syncStatusNotifier.inOfflineSync) {
                // The flag is cleared before the listeners run, so a listener that reads it
                // already sees false.
                syncStatusNotifier.inOfflineSync = false;
                final Iterator<SyncStateListener> stateIterator = syncStatusNotifier.stateListeners.iterator();
                while (stateIterator.hasNext()) {
                    try {
                        stateIterator.next().onEndSync();
                    } catch (Throwable t) {
                        TraceHelper.traceInfo(null, "markOfflineSyncFinish onEndSync listener exception" + t.getMessage(), "base");
                    }
                }
            }
        }
    }

    /**
     * Builds the push's status from its extension and package, leaving defaults for a null push.
     * The merger's listener list is created lazily under the merger's own lock, so two
     * registrations cannot each create a list; the add itself happens outside the lock on the
     * thread-safe list.
     */
    public final void registerSyncCallback(final SyncAckMerger ackMerger, final SyncPushModel syncPushModel) {
        final SyncPushStatus status = new SyncPushStatus();
        if (syncPushModel != null) {
            status.tooLong2 = (SyncPushUtils.getExtraType(syncPushModel) == 2);
            final SyncExtensionModel syncExtension = syncPushModel.syncExtension;
            status.reconnect = (syncExtension != null && IdParser.parse(syncExtension.reconnectType) == 1);
            status.hasMore = SyncPushUtils.isHasMore(syncPushModel);
            int dataCount;
            if (syncPushModel.syncPushPackage == null || syncPushModel.syncPushPackage.data == null) {
                dataCount = 0;
            } else {
                dataCount = syncPushModel.syncPushPackage.data.size();
            }
            status.dataCount = dataCount;
        }
        status.tooLong2 = false;
        final SyncEndCallback syncEndCallback = new SyncEndCallback(this, status);
        synchronized (ackMerger) {
            if (ackMerger.listeners == null) {
                ackMerger.listeners = new CopyOnWriteArrayList<>();
            }
        }
        ackMerger.listeners.add(syncEndCallback);
    }

    /**
     * Handles only extra types 0 and 2, so tooLong (1) pushes neither notify process listeners nor
     * start offline sync.
     */
    public final void notifySyncReceive(final SyncPushModel syncPushModel) {
        if (syncPushModel == null) {
            return;
        }
        TraceHelper.logSyncV2("SyncStatusNotifier", new Object[]{"onSyncReceive..."});
        final int extraType = SyncPushUtils.getExtraType(syncPushModel);
        if (extraType == 0 || extraType == 2) {
            if (!this.processListeners.isEmpty()) {
                final SyncPushStatus status = new SyncPushStatus();
                status.tooLong2 = (SyncPushUtils.getExtraType(syncPushModel) == 2);
                final SyncExtensionModel syncExtension = syncPushModel.syncExtension;
                status.reconnect = (syncExtension != null && IdParser.parse(syncExtension.reconnectType) == 1);
                status.hasMore = SyncPushUtils.isHasMore(syncPushModel);
                int dataCount;
                if (syncPushModel.syncPushPackage == null || syncPushModel.syncPushPackage.data == null) {
                    dataCount = 0;
                } else {
                    dataCount = syncPushModel.syncPushPackage.data.size();
                }
                status.dataCount = dataCount;
                final Iterator<SyncProcessListener> iterator = this.processListeners.iterator();
                while (iterator.hasNext()) {
                    final SyncProcessListener listener = iterator.next();
                    final long startTime = SystemClock.elapsedRealtime();
                    try {
                        listener.onSyncReceive();
                    } catch (Throwable t) {
                        TraceHelper.traceInfo(null, "onSyncReceive exception" + t.getMessage(), "base");
                    }
                    // When Doraemon.getRunningMode() is 1, a listener that takes longer than 500
                    // ms makes this method throw and skip the remaining listeners. For example,
                    // 600 ms throws while exactly 500 ms continues; in other modes there is no
                    // limit.
                    if (Doraemon.getRunningMode() != Doraemon.MODE_DEBUG || SystemClock.elapsedRealtime() - startTime <= 500L) {
                        continue;
                    }
                    throw new RuntimeException("Forbidden to perform time-consuming operations in this callback");
                }
            }
            final SyncExtensionModel syncExtension = syncPushModel.syncExtension;
            // Offline detection needs reconnect type 1 or has-more. The first data item on stream
            // "3" sets the flag and calls onStartSync on every state listener; this happens on
            // each such push, even if the flag is already set.
            if ((syncExtension != null && IdParser.parse(syncExtension.reconnectType) == 1) || SyncPushUtils.isHasMore(syncPushModel)) {
                if (syncPushModel.syncPushPackage == null || syncPushModel.syncPushPackage.data == null) {
                    return;
                }
                final Iterator<SyncDataModel> dataIterator = syncPushModel.syncPushPackage.data.iterator();
                while (dataIterator.hasNext()) {
                    // stream "3" carries the im offline data
                    if (TextUtils.equals(dataIterator.next().streamId, "3")) {
                        TraceHelper.logSyncV2("SyncStatusNotifier", new Object[]{"onSyncReceive im stream offline data"});
                        TraceHelper.traceInfo(null, "markInOfflineSyncStatus isTooLong2" + (extraType == 2), "base");
                        this.inOfflineSync = true;
                        final Iterator<SyncStateListener> stateIterator = this.stateListeners.iterator();
                        while (stateIterator.hasNext()) {
                            try {
                                stateIterator.next().onStartSync();
                            } catch (Throwable t) {
                                TraceHelper.traceInfo(null, "markInOfflineSyncStatus onStartSync listener exception" + t.getMessage(), "base");
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Double-checked lazy creation; the volatile field makes the unlocked first read valid.
     */
    public static SyncStatusNotifier getInstance() {
        if (SyncStatusNotifier.instance == null) {
            synchronized (SyncStatusNotifier.class) {
                if (SyncStatusNotifier.instance == null) {
                    SyncStatusNotifier.instance = new SyncStatusNotifier();
                }
            }
        }
        return SyncStatusNotifier.instance;
    }
}
