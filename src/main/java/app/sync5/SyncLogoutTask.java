/*
 * Tears down the sync pool at logout by closing every manager and clearing the pool's opened and
 * started flags. The service then drops its reference, so the next SyncInitTask builds a fresh
 * pool.
 */
package app.sync5;

import app.report.TraceHelper;
import app.sync.BaseSyncManager;
import app.sync.SyncManagerPool;

public final class SyncLogoutTask implements Runnable {
    public final SyncService2 service;

    public SyncLogoutTask(SyncService2 service) {
        this.service = service;
    }

    @Override
    public final void run() {
        SyncManagerPool pool = service.manager;
        if (null == pool) {
            return;
        }
        for (BaseSyncManager m : pool.managers) {
            m.close();
        }
        pool.opened = false;
        pool.started = false;
        service.manager = null;
        TraceHelper.logSyncV2("SyncServiceV2", "logout manager close!!!!!!");
    }
}
