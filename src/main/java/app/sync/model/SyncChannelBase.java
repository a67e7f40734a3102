/*
 * Base of a sync channel: it holds the channel's cursor and builds, queues and ends the down-sync
 * tasks (SyncTask) that read it, one at a time unless a channel queues them otherwise. A task asks
 * acceptSyncInfo before it moves the cursor forward.
 */
package app.sync.model;

import com.alibaba.wukong.sync.SyncTask;

import java.util.concurrent.LinkedBlockingQueue;

import app.sync.base.SyncCursor;

public abstract class SyncChannelBase {
    private volatile SyncCursor cursor;
    private final LinkedBlockingQueue<SyncTask> slot = new LinkedBlockingQueue<>(1);

    public abstract SyncStrategy getStrategy();

    public abstract SyncTask createTask(SyncCursor cursor);

    public boolean offerTask(SyncTask task) {
        return slot.offer(task);
    }

    public String getName() {
        return getTopic();
    }

    public String getTopic() {
        return null;
    }

    public String getUnit() {
        return null;
    }

    public final String currentChannel() {
        return getName();
    }

    public final String currentUnit() {
        return getUnit();
    }

    public SyncCursor getCursor() {
        return cursor;
    }

    public void setCursor(SyncCursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Takes the cursor a task built from a package unless it is behind the one held.
     */
    public synchronized boolean acceptSyncInfo(SyncCursor info) {
        SyncCursor current = cursor;
        if (info == null || (current != null && info.seq < current.seq)) {
            return false;
        }
        cursor = info;
        return true;
    }

    public void pollTask() {
        slot.poll();
    }

    /**
     * Called when a task ends; frees the channel for the next task.
     */
    public void finish() {
        pollTask();
    }

    public void reset() {
        cursor = null;
        slot.clear();
    }
}
