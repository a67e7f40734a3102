/*
 * The shared "synca" channel: like SyncChannel, with SyncATask tasks.
 */
package app.sync.model;

import com.alibaba.wukong.sync.SyncTask;

import app.sync.base.SyncATask;
import app.sync.base.SyncCursor;

public final class SyncAChannel extends SyncChannelBase {
    @Override
    public final SyncStrategy getStrategy() {
        return null;
    }

    @Override
    public final SyncTask createTask(SyncCursor cursor) {
        // A null cursor gives no task; otherwise the base class's one-task slot still limits this
        // channel to one queued task.
        return cursor == null ? null : new SyncATask(this, cursor);
    }

    @Override
    public final String getName() {
        return "synca";
    }
}
