/*
 * Runs the login-time start of the newer sync stack for SyncService2, and falls back to initSyncV1
 * when the gray switch is off or any step fails. On the first run that sees the switch on, it
 * attaches a SyncConnectionListener so later connections restart the pool. Then, holding the
 * service's monitor, it builds a SyncManagerPool, opens and starts it, and replays cached stream
 * filters and session listeners into it. initSyncV1 and initSyncV2Ext synchronize on the same
 * monitor, so concurrent runs never build two pools at once.
 */
package app.sync5;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.wukong.syncv2.SyncException;
import com.selrovel.protocol.android.lwp.BaseConnection;

import java.util.concurrent.locks.ReentrantLock;

import app.config.CloudConfigCache;
import app.config.ConfigStore;
import app.report.TraceHelper;
import app.sync.SyncManagerPool;
import connection.RequestDispatcher;
import connection2.ConnectionHolder;
import sync.SyncV2Monitor;

public final class SyncInitTask implements Runnable {
    public final SyncService2 service;
    public final long openId;

    public SyncInitTask(SyncService2 service, long openId) {
        this.service = service;
        this.openId = openId;
    }

    @Override
    public final void run() {
        // An existing pool ends the run early only when openId is 0. Any other openId re-reads the
        // switch, and the null check under the monitor still prevents a second pool.
        if (null != service.manager
                && 0L == openId) {
            TraceHelper.logSyncV2("SyncServiceV2", "login success, hasInit, openId:",
                    Long.valueOf(openId));
            return;
        }
        TraceHelper.logSyncV2("SyncServiceV2", "login success, reInit, openId:",
                Long.valueOf(openId));
        service.loadSyncEnabled();
        TraceHelper.logSyncV2("SyncServiceV2",
                "init, openId:", Long.valueOf(0L),
                ",gray switch:", service.grayEnabled);
        if (service.grayEnabled) {
            // The compare-and-set lets only the first run attach a listener, so connection
            // handling is never registered twice for this service.
            if (service.initStarted.compareAndSet(false, true)) {
                SyncConnectionListener listener = new SyncConnectionListener(service);
                boolean queued = false;
                // The unlocked check avoids the lock in the common case. The recheck under the
                // lock catches a delegate set in between, and then the listener goes to its
                // connection instead of the pending list.
                if (RequestDispatcher.channel == null) {
                    ReentrantLock lock = RequestDispatcher.pendingLock;
                    lock.lock();
                    try {
                        // no connection holder yet: keep the listener until there is one
                        if (RequestDispatcher.channel == null) {
                            RequestDispatcher.handlers.add(listener);
                            queued = true;
                        }
                    } finally {
                        lock.unlock();
                    }
                }
                if (!queued) {
                    BaseConnection connection = (BaseConnection) ((ConnectionHolder) RequestDispatcher.channel).connection;
                    if (connection != null) {
                        connection.listeners.add(listener);
                    }
                }
            }
            synchronized (service) {
                if (null != service.manager) {
                    TraceHelper.logSyncV2("SyncServiceV2", "initSyncV2...... has init......");
                    return;
                }
                TraceHelper.logSyncV2("SyncServiceV2",
                        "initSyncV2...... last use v2 ? " + CloudConfigCache.isLastUseV2(), ", openId:",
                        Long.valueOf(0L));
                try {
                    // The pool is stored before it is opened. If opening or starting fails,
                    // initSyncV1 in the catch block sets manager back to null, so no half-opened
                    // pool stays on the service.
                    service.manager = new SyncManagerPool();
                    TraceHelper.logSyncV2("SyncServiceV2", "create manager pool, ",
                            service.manager);
                    // This flag is written before opening and the failure path does not clear it;
                    // only the multi flag is reset there.
                    ConfigStore.getInstance().putBoolean("enabled_last_time_sync_v2", true);
                    if (CloudConfigCache.isMultiEnabled()) {
                        ConfigStore.getInstance().putBoolean("enabled_sync_v2_multi", true);
                    }

                    {
                        SyncManagerPool pool = service.manager;
                        TraceHelper.logSyncV2("SyncServiceV2", "open manager,",
                                pool);
                        // openAll must succeed before startAll. Each false result becomes a
                        // SyncException, so both failures reach the same fallback.
                        boolean opened = pool.openAll();
                        if (!opened) {
                            throw new SyncException("open fail");
                        }
                        TraceHelper.logSyncV2("SyncServiceV2", "execute run......");
                        boolean started = service.manager.startAll();
                        if (!started) {
                            throw new SyncException("run fail");
                        }
                    }

                    // Filters and session listeners gathered before the pool existed are replayed
                    // only after it has started.
                    service.registerCachedStreams();
                    service.addStreamEventListeners();
                    Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
                    if (statistics != null) {
                        statistics.commitRateSuccess("WK", "load_rate");
                    }
                } catch (Throwable e) {
                    TraceHelper.logSyncV2("SyncServiceV2", "init sync v2 fail:",
                            e.getMessage());
                    CloudConfigCache.switchCache.put("enabled_sync_v2", Boolean.FALSE);
                    if (CloudConfigCache.isMultiEnabled()) {
                        ConfigStore.getInstance().putBoolean("enabled_sync_v2_multi", false);
                    }
                    service.loadSyncEnabled();
                    service.initSyncV1();
                    SyncV2Monitor.reportSyncLoadSdkFail(e);
                }
            }
        } else {
            service.initSyncV1();
        }
    }
}
