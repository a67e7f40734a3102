/*
 * Adds launch-aware scheduling in front of ThreadImpl for Runnable tasks, and passes every other
 * call straight to the wrapped instance. A Runnable start builds a ThreadRunnableEntity, which
 * runs now, is parked in EventHub's queue until that queue is dispatched, or goes to EventHub's
 * listeners (the deferred tasks), depending on mLaunchFriendlyType. When the entity later runs, it calls
 * ThreadImpl.start(name, runnable), so the real submission and its single-use check happen at that
 * point. cancel and cancelGroupThread forward to ThreadImpl and then also remove entries still
 * waiting in both EventHub queues. Because of this, setLaunchFriendlyType must precede start to
 * choose the path.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.os.Handler;
import android.text.TextUtils;

import event.CallbackQueue;
import event.EventHub;
import event.GroupTask;
import event.Priority2;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ProgressCallable;
import com.alibaba.doraemon.threadpool.Thread;

import java.util.Iterator;
import java.util.concurrent.Callable;

public class ThreadImplWrapper implements Thread {

    /**
     * The entity from the most recent Runnable start; cancel uses this reference to remove that
     * entry from the queues while it is still waiting.
     */
    private ThreadRunnableEntity mThreadRunnableEntity;

    private final ThreadImpl mOriginThreadImpl;

    /**
     * Read on each Runnable start; setLaunchFriendlyType changes it.
     */
    private Priority2 mLaunchFriendlyType = Priority2.LAUNCH_FRIENDLY;

    public ThreadImplWrapper(ThreadImpl originThreadImpl) {
        mOriginThreadImpl = originThreadImpl;
    }

    @Override
    public void start(Callable<?> callable, Handler.Callback callback) {
        mOriginThreadImpl.start(callable, callback);
    }

    @Override
    public void start(String name, Callable<?> callable, Handler.Callback callback) {
        mOriginThreadImpl.start(name, callable, callback);
    }

    @Override
    public void start(final Runnable runnable) {
        // The task name comes from the runnable's class name, using the same rule as ThreadImpl.
        mThreadRunnableEntity = new ThreadRunnableEntity(mOriginThreadImpl, mOriginThreadImpl.getName(runnable),
                runnable);

        EventHub eventHub = EventHub.getInstance();
        GroupTask task = mThreadRunnableEntity;
        // The choice follows the enum's declaration order: the first declared Priority2 constant
        // waits on the callback queue, the second goes to the deferred queue, and any later
        // constant runs the entity at once.
        int ordinal = mLaunchFriendlyType.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                task.run();
            } else {
                eventHub.listeners.add(task);
            }
        } else {
            CallbackQueue queue = eventHub.queue;
            // This unlocked read lets the common ready case skip the lock.
            if (queue.dispatched) {
                task.run();
            } else {
                // Re-check under the lock; keep the task pending until the queue is ready
                synchronized (queue.lock) {
                    if (queue.dispatched) {
                        task.run();
                    } else {
                        queue.pending.add(task);
                    }
                }
            }
        }
    }

    @Override
    public void start(final String name, final Runnable runnable) {
        // The dispatch is the same as in start(Runnable), except that the caller supplies the
        // name.
        mThreadRunnableEntity = new ThreadRunnableEntity(mOriginThreadImpl, name, runnable);

        EventHub eventHub = EventHub.getInstance();
        GroupTask task = mThreadRunnableEntity;
        int ordinal = mLaunchFriendlyType.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                task.run();
            } else {
                eventHub.listeners.add(task);
            }
        } else {
            CallbackQueue queue = eventHub.queue;
            if (queue.dispatched) {
                task.run();
            } else {
                // Re-check under the lock; keep the task pending until the queue is ready
                synchronized (queue.lock) {
                    if (queue.dispatched) {
                        task.run();
                    } else {
                        queue.pending.add(task);
                    }
                }
            }
        }
    }

    @Override
    public void start(ProgressCallable<?> callable) {
        mOriginThreadImpl.start(callable);
    }

    @Override
    public void cancel(boolean cancelOpt) {
        // The wrapped cancel only reaches tasks already given to the runner; an entity still
        // waiting in a queue is never submitted, so it must also be removed from both queues
        // below.
        mOriginThreadImpl.cancel(cancelOpt);

        if (mThreadRunnableEntity != null) {
            EventHub eventHub = EventHub.getInstance();
            ThreadRunnableEntity entity = mThreadRunnableEntity;
            CallbackQueue queue = eventHub.queue;
            synchronized (queue.lock) {
                Iterator<?> iterator = queue.pending.iterator();
                while (iterator.hasNext()) {
                    GroupTask task = (GroupTask) iterator.next();
                    // Matching is by reference, so only this wrapper's entity is removed; another
                    // wrapper's entity for the same runnable stays queued.
                    if (task != null && task == entity) {
                        iterator.remove();
                    }
                }
            }
            eventHub.listeners.remove(entity);
        }
    }

    @Override
    public boolean isCancelled() {
        return mOriginThreadImpl.isCancelled();
    }

    @Override
    public String dumpThreadStatus() {
        return mOriginThreadImpl.dumpThreadStatus();
    }

    @Override
    public void addThread2Group(String groupName) {
        mOriginThreadImpl.addThread2Group(groupName);
    }

    @Override
    public void removeThreadFromGroup(String groupName) {
        mOriginThreadImpl.removeThreadFromGroup(groupName);
    }

    @Override
    public String getGroupName() {
        return mOriginThreadImpl.getGroupName();
    }

    @Override
    public void setGroupCancelOpt(boolean cancelOpt) {
        mOriginThreadImpl.setGroupCancelOpt(cancelOpt);
    }

    @Override
    public void cancelGroupThread(boolean cancelOpt) {
        // All waiting entities whose current group equals this thread's group are dropped,
        // including those of other wrappers. TextUtils.equals treats two nulls as equal, so with
        // no group set every ungrouped waiting entity is removed.
        mOriginThreadImpl.cancelGroupThread(cancelOpt);

        EventHub eventHub = EventHub.getInstance();
        String groupName = getGroupName();
        CallbackQueue queue = eventHub.queue;
        synchronized (queue.lock) {
            Iterator<?> iterator = queue.pending.iterator();
            while (iterator.hasNext()) {
                GroupTask task = (GroupTask) iterator.next();
                if (task != null && TextUtils.equals(task.groupName(), groupName)) {
                    iterator.remove();
                }
            }
        }
        eventHub.listeners.removeGroup(groupName);

    }

    @Override
    public void pauseGroupThread() {
        mOriginThreadImpl.pauseGroupThread();
    }

    @Override
    public void resumeGroupThread() {
        mOriginThreadImpl.resumeGroupThread();
    }

    @Override
    public void setGroupConcurrents(int concurrents) {
        mOriginThreadImpl.setGroupConcurrents(concurrents);
    }

    @Override
    public int groupWaitingSize(String groupName) {
        return mOriginThreadImpl.groupWaitingSize(groupName);
    }

    @Override
    public void setPriority(Priority priority) {
        mOriginThreadImpl.setPriority(priority);
    }

    @Override
    public Priority getPriority() {
        return mOriginThreadImpl.getPriority();
    }

    @Override
    public void setLaunchFriendlyType(ThreadLaunchFriendlyType launchFriendlyType) {
        if (launchFriendlyType == null) {
            return;
        }

        // A null argument is ignored and the previous type is kept.
        mLaunchFriendlyType = convertToLaunchFriendlyTypeForStartup(launchFriendlyType);

    }

    private Priority2 convertToLaunchFriendlyTypeForStartup(ThreadLaunchFriendlyType launchFriendlyType) {
        Priority2 friendlyType = Priority2.LAUNCH_FRIENDLY;
        // APPLICATION_FRIENDLY and NONE map to the same-named Priority2 constants; any other value
        // falls back to LAUNCH_FRIENDLY.
        switch (launchFriendlyType) {

            case APPLICATION_FRIENDLY:
                friendlyType = Priority2.APPLICATION_FRIENDLY;
                break;
            case NONE:
                friendlyType = Priority2.NONE;
                break;
            default:
                break;
        }

        return friendlyType;
    }

    public static class ThreadRunnableEntity implements GroupTask {

        private final ThreadImpl mOriginThreadImpl;
        private final String mName;
        private final Runnable mRunnable;

        public ThreadRunnableEntity(ThreadImpl originThreadImpl, String name, Runnable runnable) {
            mOriginThreadImpl = originThreadImpl;
            mName = name;
            mRunnable = runnable;
        }

        public String name() {
            return mName;
        }

        @Override
        public void run() {
            // Runs on whichever thread drains the queue; if the wrapped ThreadImpl was already
            // started, this goes through its reuse check rather than submitting again.
            mOriginThreadImpl.start(mName, mRunnable);
        }

        @Override
        public String groupName() {
            // Read live from the wrapped instance, so cancelGroupThread matches the group as it is
            // at cancel time.
            return mOriginThreadImpl.getGroupName();
        }
    }

}
