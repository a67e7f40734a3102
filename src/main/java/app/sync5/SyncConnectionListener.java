/*
 * Restarts the service's sync pool each time the connection comes up. The work goes to the shared
 * sync executor at immediate priority, so the connection callback thread is not held. Disconnect
 * errors are only logged.
 */
package app.sync5;

import com.alibaba.doraemon.Priority;
import com.alibaba.wukong.syncv2.SyncException;

import app.report.TraceHelper;
import app.config.ConfigStore;
import app.executor.TaskExecutor;
import connection.ConnectionListener;
import sync.SyncTasks;
import sync.SyncV2Monitor;

public final class SyncConnectionListener extends ConnectionListener.ConnectionListenerAdapter {
    public final SyncService2 service;

    public SyncConnectionListener(SyncService2 service) {
        this.service = service;
    }

    @Override
    public final void onConnected() {
            TaskExecutor executor = SyncTasks.SYNC_SDK_INIT;
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // A null pool, whether before init or after logout or fallback, leaves
                        // nothing to start.
                        if (null == service.manager) {
                            return;
                        }
                        // When the stored flag is set, a pool that was never opened is not
                        // started. When it is unset, startAll runs whatever the opened state. The
                        // success line below is logged on both paths.
                        if (ConfigStore.getInstance().getBoolean("pref_key_sync_not_open_fixed", false)
                                && !service.manager.opened) {
                            TraceHelper.logSyncV2("SyncServiceV2",
                                    "sync manager not open, ", service.manager);
                        } else {
                            boolean started = service.manager.startAll();
                            if (!started) {
                                throw new SyncException("run fail");
                            }
                        }
                        TraceHelper.logSyncV2("SyncServiceV2",
                                "reg success..., ", service.manager);
                    } catch (Throwable e) {
                        SyncV2Monitor.reportSyncLoadSdkFail(e);
                        TraceHelper.logSyncV2("SyncServiceV2",
                                "reg fail...,", service.manager);
                    }
                }
            };
            executor.execute(task, Priority.IMMEDIATE);
    }

    @Override
    public final void onDisconnectError(Exception cause) {
        TraceHelper.logSyncV2("SyncServiceV2", "onDisconnected, cause:", cause.getMessage());
    }
}
