/*
 * The channel of SYNC_DEVICE pushes: they carry no sequence, so its tasks have no cursor, hand the
 * package to its handlers and end without moving any cursor.
 */
package app.sync.factory;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncTask;

import java.util.concurrent.Executor;

import app.executor.TaskExecutor;
import app.sync.base.SyncAckMerger;
import app.sync.base.SyncCursor;
import app.sync.model.SyncChannelBase;
import app.sync.model.SyncStrategy;

public final class SyncTaskFactory extends SyncChannelBase {
    /**
     * One executor is shared by every DeviceSyncTask, and its group runs at most two tasks at
     * once.
     */
    private static final TaskExecutor executor = new TaskExecutor("sync-device-task", 2);

    @Override
    public final SyncStrategy getStrategy() {
        return null;
    }

    @Override
    public final SyncTask createTask(SyncCursor cursor) {
        // Builds a task even for a null cursor, since these pushes carry no sequence to track.
        return new DeviceSyncTask(this, cursor);
    }

    @Override
    public final boolean offerTask(SyncTask task) {
        // Accepts every task without putting it in the base class's one-task slot, so that slot is
        // never filled and any number of device tasks are taken.
        return true;
    }

    @Override
    public final String getName() {
        return "syncDev";
    }

    static final class DeviceSyncTask extends SyncTask {
        DeviceSyncTask(SyncChannelBase channel, SyncCursor cursor) {
            super(channel, cursor);
        }

        @Override
        protected Executor getExecutor() {
            return executor;
        }

        @Override
        public void handlePush(SyncPushModel pushModel, SyncAckMerger ack) {
            // The checker is added to the merger before dispatchData, so it is in place before the
            // handlers get the package.
            ack.addAckChecker(new SyncAckMerger.AckChecker() {
                @Override
                public boolean isReady() {
                    // Both hooks cancel the task's timeout, and isReady answers true at once, so
                    // this checker never holds back the merged ack.
                    cancelTimeout();
                    return true;
                }

                @Override
                public void prepare() {
                    cancelTimeout();
                }
            });
            dispatchData(pushModel.syncPushPackage, null, ack, 0, 0);
        }
    }
}
