/*
 * Holds the per-process sync state: the SyncManagerPool, the gray switch read from cloud config,
 * and the filters and listeners waiting for a pool. SyncInitTask builds and starts the pool,
 * SyncLogoutTask clears it, and initSyncV1 drops it and falls back to the older handlers. Code
 * outside the monitor may see the pool change, so methods copy manager into a local before use.
 */
package app.sync5;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.idl.sync.models.SyncContextModel;
import com.alibaba.wukong.sync.SyncDataHandler;
import com.alibaba.wukong.syncv2.SyncException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.report.TraceHelper;
import app.sync.AuthSyncListener;
import app.sync.BaseSyncManager;
import app.sync.HulkPushReceiver;
import app.sync.SessionMap;
import app.sync.SyncManagerPool;
import app.sync.base.ParaHandler;
import app.sync.base.SyncHandler;
import app.sync.base.SyncAHandler;
import app.sync.base.SyncBHandler;
import app.sync.base.SyncUnitFoHandler;
import app.sync.failover.FailOverSyncHandler;
import app.sync.legacy.LegacyHandler;
import app.config.CloudConfigCache;
import app.topic.TopicRouter;
import sync.SyncUtils;

public final class SyncService2 {
    /**
     * SyncInitTask flips this once, so the connection listener is attached a single time.
     */
    public final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Read by registerCachedStreams. As a CopyOnWriteArrayList it is iterated over a snapshot, so
     * filters added during replay cause no ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<SyncDataHandler.TypeFilter> pendingFilters = new CopyOnWriteArrayList<SyncDataHandler.TypeFilter>();

    public SyncSession session;
    public SyncManagerPool manager;
    /**
     * Volatile because it is read on other threads without holding the monitor.
     */
    public volatile boolean grayEnabled;

    /**
     * The holder class is initialised on first access to instance, and JVM class initialisation
     * makes that construction happen only once even under concurrent first calls.
     */
    public static final class SingletonHolder {
        public static final SyncService2 instance = new SyncService2();
    }

    public static final class SyncSession {
        public final long openId;
        public long updatedAt;
        public SyncContextModel contextModel;

        public SyncSession(long openId) {
            this.openId = openId;
        }
    }

    private SyncService2() {
        loadSyncEnabled();
    }

    public void loadSyncEnabled() {
        grayEnabled = CloudConfigCache.getSyncEnabled();
    }

    /**
     * Registers the filter on every manager of the current pool and ignores a null filter. With no
     * pool, the filter is not stored here; it is only logged, and only when the switch is on.
     */
    public void registerStreamInner(SyncDataHandler.TypeFilter filter) {
        SyncManagerPool pool = manager;
        if (null != pool) {
            if (null != filter) {
                for (BaseSyncManager m : pool.managers) {
                    m.registerStream(filter);
                }
            }
            return;
        }
        if (grayEnabled) {
            TraceHelper.logSyncV2("SyncServiceV2",
                    "registerStreamInner sync manager is null, id:",
                    Long.valueOf(0L));
        }
    }

    /**
     * Called right after the pool starts. Filters stay in the list after being replayed.
     */
    public void registerCachedStreams() {
        TraceHelper.logSyncV2("SyncServiceV2",
                "init registerStream, cache size:",
                Integer.valueOf(pendingFilters.size()));
        for (SyncDataHandler.TypeFilter f : pendingFilters) {
            registerStreamInner(f);
        }
    }

    public void addStreamEventListeners() {
        // Sessions added after this copy are not dispatched. manager is re-read on each pass, so a
        // pool cleared mid-loop stops further dispatches.
        ArrayList<AuthSyncListener> listeners = new ArrayList<>(SessionMap.sessions.values());
        TraceHelper.logSyncV2("SyncServiceV2", "init addStreamEventListener, size:",
                listeners.size());
        for (AuthSyncListener listener : listeners) {
            SyncManagerPool pool = manager;
            if (null != pool) {
                pool.dispatch(listener);
            } else {
                if (grayEnabled) {
                    TraceHelper.logSyncV2("SyncServiceV2",
                            "addStreamEventListener sync manager is null, id:",
                            Long.valueOf(0L));
                }
            }
        }
    }

    /**
     * The handler objects are created and not kept, so any effect comes from their constructors.
     */
    public synchronized void initSyncV1() {
        TraceHelper.logSyncV2("SyncServiceV2", "initSyncV1......");
        SyncUtils.downgradeToV1();
        new SyncHandler();
        new ParaHandler();
        new SyncUnitFoHandler();
        new SyncAHandler();
        new SyncBHandler();
        new FailOverSyncHandler();
        new LegacyHandler();
        new HulkPushReceiver();
        Map map = null;
        // Clearing manager makes registerStreamInner, addStreamEventListeners and the connection
        // listener treat the newer stack as absent.
        this.manager = null;
        // the topic router keeps its subscriptions in the field "handlers"
        try {
            // The reflected Field is cached in SyncUtils and reused on later calls.
            if (SyncUtils.cachedField == null) {
                (SyncUtils.cachedField = TopicRouter.class.getDeclaredField("handlers")).setAccessible(true);
            }
            map = (Map) SyncUtils.cachedField.get(TopicRouter.INSTANCE);
        } catch (Exception e) {
            TraceHelper.logSyncV2("SyncUtils", "unsubscribe error: ", e.getMessage());
        }
        // If reflection failed, map stays null and the removal is skipped, so the fallback still
        // completes.
        if (map != null) {
            map.remove("feynman");
        }
    }

    /**
     * Runs only outside the main process. It closes any existing managers, reuses the pool or
     * creates SyncManagerPool(true), and opens it without starting it. Failures are only logged.
     * The session is created once with openId 0 and kept across calls.
     */
    public void initSyncV2Ext() {
        if (Doraemon.isMainProcess()) {
            return;
        } else {
            long openId = 0L;
            TraceHelper.logSyncV2(
                    "SyncServiceV2", "init ext, openId:", Long.valueOf(openId));
            synchronized (this) {
                if(manager!=null){
                    for (BaseSyncManager m : manager.managers) {
                        m.close();
                    }
                    manager.opened = false;
                    manager.started = false;
                }
                TraceHelper.logSyncV2("SyncServiceV2",
                        "initSyncV2Ext...... last use v2 ? " + CloudConfigCache.isLastUseV2(), ", openId:",
                        Long.valueOf(openId));
                try {
                    if (null == manager) {
                        manager = new SyncManagerPool(true);
                        TraceHelper.logSyncV2("SyncServiceV2",
                                "create manager pool, ", manager);
                    }
                    SyncManagerPool pool = manager;
                    TraceHelper.logSyncV2("SyncServiceV2",
                            "open manager,", pool);
                    boolean opened = pool.openAll();
                    if (!opened) {
                        throw new SyncException("open fail");
                    }
                }  catch (Throwable e) {
                    TraceHelper.logSyncV2("SyncServiceV2", "initSyncV2Ext fail:",
                            e.getMessage());
                }
                if (null == session) {
                    session = new SyncSession(openId);
                }
            }
        }
    }
}
