/*
 * A sync channel named "sync" that builds a SyncDownTask for each cursor and tracks pending tasks
 * in a queue that holds one task. offerTask succeeds only while that slot is empty, pollTask frees
 * it, and reset clears it after the base reset.
 */
package app.sync.base;

import com.alibaba.wukong.sync.SyncTask;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import app.sync.AuthService;
import app.sync.model.SyncChannelBase;
import app.sync.model.SyncStrategy;

/**
 * Desc 同步队列
 */
public final class SyncChannel extends SyncChannelBase {

    /**
     * The queue is static, so the single slot is shared by every SyncChannel instance, not kept
     * per channel.
     */
    private final static LinkedBlockingQueue pendingTasks = new LinkedBlockingQueue(1);

    static {
        new CopyOnWriteArrayList<>();
    }

    @Override
    public final SyncStrategy getStrategy() {
        AuthService.getInstance().getClass();
        return null;
    }

    @Override
    public final SyncTask createTask(SyncCursor cursor) {
        // A null cursor gives no task at all, never a task without a position.
        if (cursor == null) {
            return null;
        }
        return new SyncDownTask(this, cursor);
    }

    // At most one task may be pending at a time
    @Override
    public final boolean offerTask(SyncTask task) {
        return pendingTasks.offer(task);
    }

    @Override
    public final String getName() {
        return "sync";
    }

    @Override
    public final void pollTask() {
        // Removes whatever task is pending, so the next offerTask can succeed.
        pendingTasks.poll();
    }

    @Override
    public final void reset() {
        super.reset();
        pendingTasks.clear();
    }

}
