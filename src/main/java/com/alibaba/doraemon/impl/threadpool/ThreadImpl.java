/*
 * Submits one task per instance to the shared runner from TaskRunnerFactory, and forwards cancel,
 * status and group control calls to that same runner. Each start overload records the submitted
 * Callable in mCallable and sets mStarted, so a later start goes to warnReuseThread instead of
 * submitting again. Runnables are wrapped in a BaseTaskRunner.RunnableAdapter so the runner always
 * receives a Callable. Group name and priority are read from fields at start time, so
 * addThread2Group and setPriority must be called before start to affect the task.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.BaseTaskRunner;
import com.alibaba.doraemon.threadpool.ProgressCallable;
import com.alibaba.doraemon.threadpool.Thread;

import java.util.concurrent.Callable;

public class ThreadImpl implements Thread {
    private final static String TRACE = "Trace";

    /**
     * Set only after a successful runTask call; it blocks a second submission and makes
     * addThread2Group and removeThreadFromGroup do nothing once the task is submitted.
     */
    private boolean mStarted = false;
    private String mGroupName = null;
    private Priority mPriority = Priority.NORMAL;
    private boolean mCancelOpt;

    /**
     * The exact object given to the runner; cancel and isCancelled look the task up by this
     * reference, so they pass null until one of the start methods has run.
     */
    private Callable<?> mCallable;

    @Override
    public void start(Callable<?> callable, Handler.Callback callback) {
        if (!mStarted) {
            mCallable = callable;
            TaskRunnerFactory.getRunner().runTask(getName(callable), callable, callback, mGroupName, mPriority);
            // Set after runTask returns, so if runTask throws the instance stays unstarted and may
            // be started again.
            mStarted = true;
        } else {
            warnReuseThread();
        }
    }

    @Override
    public void start(String name, Callable<?> callable, Handler.Callback callback) {
        if (!mStarted) {
            mCallable = callable;
            TaskRunnerFactory.getRunner().runTask(name, callable, callback, mGroupName, mPriority);
            mStarted = true;
        } else {
            warnReuseThread();
        }
    }

    @Override
    public void start(Runnable runnable) {
        if (!mStarted) {
            // The adapter, not the raw runnable, is stored so that cancel and isCancelled hand the
            // runner the same object it was given.
            mCallable = new BaseTaskRunner.RunnableAdapter<Void>(runnable, null);
            TaskRunnerFactory.getRunner().runTask(getName(runnable), mCallable, null, mGroupName, mPriority);
            mStarted = true;
        } else {
            warnReuseThread();
        }
    }

    @Override
    public void start(String name, Runnable runnable) {
        if (!mStarted) {
            mCallable = new BaseTaskRunner.RunnableAdapter<Void>(runnable, null);
            TaskRunnerFactory.getRunner().runTask(name, mCallable, null, mGroupName, mPriority);
            mStarted = true;

        } else {
            warnReuseThread();
        }
    }

    @Override
    public void start(ProgressCallable<?> callable) {
        if (!mStarted) {
            mCallable = callable;
            // The callable is also passed as the callback, and its class name becomes the task
            // name.
            TaskRunnerFactory.getRunner().runTask(callable.getClass().getName(), callable, callable, mGroupName,
                mPriority);
            mStarted = true;
        } else {
            warnReuseThread();
        }
    }

    @Override
    public void cancel(boolean cancelOpt) {
        TaskRunnerFactory.getRunner().cancelTask(mCallable, cancelOpt);
    }

    @Override
    public boolean isCancelled() {
        return TaskRunnerFactory.getRunner().isTaskCancelled(mCallable);
    }

    @Override
    public String dumpThreadStatus() {
        return TaskRunnerFactory.getRunner().dumpThreadInfo();
    }

    private String getName(Callable<?> callable) {
        String name = "";
        if (callable != null) {
            Class<?> type = callable.getClass();
            name = type.getName();
        }

        return name;
    }

    /**
     * Public because ThreadImplWrapper names its deferred entities with it; for an anonymous
     * runnable declared in Outer this gives a name such as Outer$1.
     */
    public String getName(Runnable runnable) {
        String name = "";
        if (runnable != null) {
            Class<?> type = runnable.getClass();
            name = type.getName();
        }

        return name;
    }

    @Override
    public void addThread2Group(String groupName) {
        // Group membership is fixed at submission; after start this call is ignored.
        if (!mStarted) {
            mGroupName = groupName;
        }
    }

    @Override
    public void removeThreadFromGroup(String groupName) {
        if (!mStarted) {
            mGroupName = null;
        }
    }

    @Override
    public String getGroupName() {
        return mGroupName;
    }

    @Override
    public void setGroupCancelOpt(boolean cancelOpt) {
        // Group operations act on every task in the runner group named by mGroupName, not only
        // this task; when no group was set, mGroupName is null and null is what the runner
        // receives.
        TaskRunnerFactory.getRunner().setGroupCancelOpt(mGroupName, cancelOpt);
    }

    @Override
    public void cancelGroupThread(boolean cancelOpt) {
        TaskRunnerFactory.getRunner().cancelGroup(mGroupName, cancelOpt);
    }

    @Override
    public void pauseGroupThread() {
        TaskRunnerFactory.getRunner().pauseGroup(mGroupName);
    }

    @Override
    public void resumeGroupThread() {
        TaskRunnerFactory.getRunner().resumeGroup(mGroupName);
    }

    @Override
    public int groupWaitingSize(String groupName) {
        // Unlike the other group methods, this one uses the argument rather than this thread's own
        // group.
        return TaskRunnerFactory.getRunner().groupWaitingSize(groupName);
    }

    @Override
    public void setGroupConcurrents(int concurrents) {
        TaskRunnerFactory.getRunner().setGroupConcurrents(mGroupName, concurrents);
    }

    private void warnReuseThread() {
        int runningMode = Doraemon.getRunningMode();
        // Reusing a started thread is only tolerated in running mode 4
        if (4 != runningMode) {
            throw new RuntimeException("Doraemon thread is reused error !!!");
        }
    }

    @Override
    public void setPriority(Priority priority) {
        // Only affects a later start; a task already submitted keeps the priority it was given.
        mPriority = priority;
    }

    @Override
    public void setLaunchFriendlyType(ThreadLaunchFriendlyType launchFriendlyType) {

    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }
}
