/*
 * Runs submitted callables on a shared scheduled thread pool and delivers each result to a
 * Handler.Callback on the main thread. Tasks belong to named groups that each have a concurrency
 * limit and a pause flag; tasks that exceed the limit, or arrive while the group is paused, wait
 * in a priority queue. A worker posts a completion message to the main looper. handleMessage then
 * looks the task up in mAllTasks, forwards its result, removes it from its group and promotes
 * waiting tasks in every group. Registered ThreadMonitorTask objects are told when a task is
 * submitted, starts, finishes or is cancelled, and group and task state is changed under the
 * instance lock.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.BaseTaskRunner;
import com.alibaba.doraemon.threadpool.ThreadMonitorTask;
import com.alibaba.doraemon.threadpool.ThreadTaskInfo;
import com.alibaba.doraemon.utils.CPUUtil;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.LruCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TaskRunner implements BaseTaskRunner, Handler.Callback {

    private static final char LOG_ITEM_SEPARATOR = ':';
    // Key under which tasks with a null or empty group name are kept. Such tasks skip the limit
    // and pause checks in runTask and always start at once.
    private static final String DEFAULT_GROUP = "NonGroup";
    private static final String LOG_TAG = "TaskRunner";
    // Lazily created by getInstance. The constructor is public, so other instances can still exist
    // alongside it.
    private static TaskRunner sTaskHolder;

    // Group name to GroupInfo, created with room for 1000 entries. Groups are created on demand by
    // runTask, pauseGroup and setGroupConcurrents, and removed only by cancelGroup.
    private LruCache<String, GroupInfo> mGroupConcurrents;
    // Reassigned after every put or remove on mGroupConcurrents. handleMessage walks this map, not
    // mGroupConcurrents, when it promotes waiting tasks.
    private Map<String, GroupInfo> mGroupSnapshot;
    // Keyed by the caller's own Callable, not by the wrapper, so the same Callable submitted twice
    // shares one entry and the later Task replaces the earlier one. Workers read it without the
    // lock in CallableWrapper.call.
    private Map<Callable<?>, Task> mAllTasks;
    private ScheduledExecutorService mThreadPool;
    // Copy-on-write, so monitors can be added from runTask while a worker thread iterates the list
    // in notifyThreadMonitor.
    private List<ThreadMonitorTask> mThreadMonitor;

    // Bound to the main looper with this class as its callback, so every completion and crash
    // message is handled by handleMessage on the main thread.
    private Handler mMainHandler;

    // These codes are also stored in Task.mStats: 1 means submitted, 2 means executing and 3 means
    // finished. EVENT_CANCEL is only sent to monitors.
    private static final int EVENT_START = 1;
    private static final int EVENT_BEFORE = 2;
    private static final int EVENT_AFTER = 3;
    private static final int EVENT_CANCEL = 4;

    public TaskRunner() {
    	mGroupConcurrents = new LruCache<String, GroupInfo>(1000);
        mGroupSnapshot = mGroupConcurrents.snapshot();
        mThreadMonitor = new CopyOnWriteArrayList<ThreadMonitorTask>();

        // The concurrent map is chosen when the switch is on, because call() and isTaskCancelled
        // read mAllTasks outside the instance lock.
        if (DoraemonSwitch.isTaskRunnerSafeThreadEnabled()) {
            mAllTasks = new ConcurrentHashMap<Callable<?>, Task>();
        } else {
            mAllTasks = new HashMap<Callable<?>, Task>();
        }

        // A core count of zero or less is replaced with 2, so the pool never ends up with zero
        // threads.
        int cores = CPUUtil.getNumCores();
        if (cores <= 0) {
            cores = 2;
        }

        // Three threads per core. For example, 4 cores give a pool of 12 threads, and an unknown
        // core count gives 6.
        mThreadPool = Executors.newScheduledThreadPool(cores * 3, new ThreadFactory() {

            private AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // If setName throws NoSuchMethodError, the thread keeps this initial name.
                // Otherwise threads are numbered from Doraemon-Thread-1 upward.
                Thread thread = new Thread(r, "task-runner-count");
                try {
                    thread.setName("Doraemon-Thread-" + mCount.getAndIncrement());
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }

                return thread;
            }

        });
        // Handler.Callback is implemented by this class itself, so handleMessage below receives
        // the messages.
        mMainHandler = new Handler(Looper.getMainLooper(), this);
    }

    // Synchronized on the class, so concurrent first calls create only one shared instance.
    public static synchronized TaskRunner getInstance() {
        if (sTaskHolder == null) {
            sTaskHolder = new TaskRunner();
        }

        return sTaskHolder;
    }

    // Bookkeeping for one runTask submission. mFuture stays null while the task waits in a group
    // queue, and cancelTask uses that null to tell waiting tasks from running ones.
    public class Task {
        public String mName;
        private String mGroupName;
        private Priority mPriority;
        private Handler.Callback mCallback;
        private CallableWrapper mCallable;
        private Future<?> mFuture;
        /**
         * Set only when the task is queued, from its group's counter, so the first waiting task
         * gets 2. Tasks that start immediately keep 0.
         */
        private int mPrioritySequence;
        private boolean isCancelled;
        /**
         * Holds EVENT_START, EVENT_BEFORE or EVENT_AFTER. Worker threads write it without the
         * lock, and dumpThreadInfo reports it.
         */
        private int mStats;

        /**
         * Both come from SystemClock.elapsedRealtime. mStartTime is taken at submission and
         * mBeforeTime when a worker begins, so with values 1000 and 1250 the task waited 250 ms
         * before running.
         */
        private long mStartTime;
        private long mBeforeTime;
    }

    public class GroupInfo {
        /**
         * Integer.MAX_VALUE means no practical limit until setGroupConcurrents lowers it.
         */
        public int mConcurrents = Integer.MAX_VALUE;
        public boolean mPaused = false;
        /**
         * Ordered by TaskComparator, so poll and iteration start from the highest-priority,
         * earliest-queued task.
         */
        public Queue<Task> mWaitingTasks = new PriorityQueue<TaskRunner.Task>(5, new TaskComparator());
        public List<Task> mRunningTasks = new ArrayList<TaskRunner.Task>();
        /**
         * Starts at 1 and incrementAndGet is used, so sequence numbers handed to waiting tasks
         * begin at 2 and keep rising for the life of the group.
         */
        public AtomicInteger mFactorIncAtom = new AtomicInteger(1);
    }

    // Submitted to the pool in place of the caller's Callable. It records timing, notifies
    // monitors and always posts a completion message carrying itself, which handleMessage uses to
    // find the Task.
    public class CallableWrapper implements Callable<Object> {

        private Callable<?> mRealCallable;

        public CallableWrapper(Callable<?> callable) {
            mRealCallable = callable;
        }

        public Object call() throws Exception {
        	if (mRealCallable == null) {
        		return null;
        	}
        	Object result = null;
            // runTask puts the Task into mAllTasks before submitting, so a missing entry here
            // means the task was removed before the wrapper ran.
            Task task = mAllTasks.get(mRealCallable);
            if (task == null) {
            	// When Doraemon.getRunningMode() returns 4 the missing task is ignored. In every
            	// other mode it fails the worker with an exception.
            	if (4 == Doraemon.getRunningMode()) {
            		return null;
            	}
                throw new RuntimeException("call with null task, mAllTasks=" + mAllTasks.getClass().getName());
            }
            
            try {
                // EVENT_BEFORE is sent to monitors on the worker thread, after the task has left
                // the queue and before the real callable runs.
                task.mBeforeTime = SystemClock.elapsedRealtime();
                notifyThreadMonitor(mRealCallable, task.mGroupName, EVENT_BEFORE);
                task.mStats = EVENT_BEFORE;

                try {
                    // The finally block keeps beginSection and endSection paired on this thread
                    // even when the callable throws.
                    Trace.beginSection(task.mName);
                    result = mRealCallable.call();
                } finally {
                    Trace.endSection();
                }
            } catch (Throwable e) {
                // the failure is only reported to the main thread; the task still completes below
                try {
                    // Only in running modes 1 and 2 is the Throwable sent to the main thread,
                    // where handleMessage rethrows it. In other modes the error is dropped and the
                    // task finishes normally.
                    int currMode = Doraemon.getRunningMode();
                    if (1 == currMode || 2 == currMode) {
                        Message msg = Message.obtain();
                        msg.what = CMD_CRASH_NOTIFY;
                        msg.obj = e;
                        mMainHandler.sendMessage(msg);
                    }
                } catch (Throwable t) {
                    // If reporting the error itself fails, the task is still finished here:
                    // completion is posted, the state is set and monitors are told before the
                    // Throwable propagates, so the group's running slot is released.
                    Message msg = Message.obtain();
                    msg.obj = this;
                    mMainHandler.sendMessage(msg);

                    task.mStats = EVENT_AFTER;
                    notifyThreadMonitor(mRealCallable, task.mGroupName, EVENT_AFTER, task.mStartTime, task.mBeforeTime);
                    throw t;
                }
            }

            // Posted before call() returns. handleMessage's Future.get() therefore waits for this
            // worker to finish returning the result.
            Message msg = Message.obtain();
            msg.obj = this;
            mMainHandler.sendMessage(msg);
            
            task.mStats = EVENT_AFTER;
            notifyThreadMonitor(mRealCallable, task.mGroupName, EVENT_AFTER, task.mStartTime, task.mBeforeTime);

            return result;
        }

    }

    // Registers a ThreadMonitorTask as a monitor, or wraps and schedules a callable. The method is
    // synchronized, so handleMessage cannot see the Task before mFuture is assigned, even if the
    // worker finishes first. Named groups hold the task back when their running count has reached
    // the limit or they are paused; unnamed tasks start immediately.
    @Override
    public synchronized void runTask(String name, Callable<?> callable, Handler.Callback callback, String group, Priority priority) {
        // Monitors are never executed as tasks. A monitor that is already cancelled is silently
        // dropped.
        if (callable instanceof ThreadMonitorTask) {
            ThreadMonitorTask monitor = (ThreadMonitorTask) callable;
        
            if (!monitor.isCancel()) {
                mThreadMonitor.add(monitor);
            }
        
            return;
        }

        if (callable == null) {
            return;
        }

        // EVENT_START is sent on the caller's thread with the group name as given, which may be
        // null or empty.
        long startTime = SystemClock.elapsedRealtime();
        notifyThreadMonitor(callable, group, EVENT_START);
        
        Task task = new Task();
        task.mName = name;
        task.mCallable = new CallableWrapper(callable);
        task.mCallback = callback;
        task.mGroupName = group;
        task.mPriority = priority;
        task.isCancelled = false;
        task.mStats = EVENT_START;
        task.mStartTime = startTime;

        // The entry must exist before submission, because the worker's call() looks it up right
        // away.
        mAllTasks.put(callable, task);

        GroupInfo groupInfo;
        // Unnamed tasks still get a NonGroup entry, so handleMessage can find the group and take
        // them off its running list.
        if (TextUtils.isEmpty(task.mGroupName)) {
            groupInfo = mGroupConcurrents.get(DEFAULT_GROUP);
            if (groupInfo == null) {
                groupInfo = new GroupInfo();
                mGroupConcurrents.put(DEFAULT_GROUP, groupInfo);
                mGroupSnapshot = mGroupConcurrents.snapshot();
            }
        } else {
            groupInfo = mGroupConcurrents.get(task.mGroupName);
            if (groupInfo == null) {
                groupInfo = new GroupInfo();
                mGroupConcurrents.put(task.mGroupName, groupInfo);
                mGroupSnapshot = mGroupConcurrents.snapshot();
            }

            // For example, with mConcurrents 2 and two running tasks, a third task waits until one
            // of them completes.
            if (groupInfo.mRunningTasks.size() >= groupInfo.mConcurrents || groupInfo.mPaused) {
                if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode() && groupInfo.mPaused) {
                    StringBuilder log = new StringBuilder();
                    log.append("Warnning: add to waiting task name=");
                    log.append(task.mName);
                    log.append(" groupName=");
                    log.append(task.mGroupName);
                    log.append(" mConcurrents=");
                    log.append(groupInfo.mConcurrents);
                    log.append(" waitings=");
                    log.append(groupInfo.mWaitingTasks.size());
                    log.append(" isPause=");
                    log.append(groupInfo.mPaused);
                    log.append("\n");
                    CommonUtils.printDebugLogToFile(log.toString());
                }

                // Sequence numbers break ties between equal priorities, so tasks with the same
                // priority start in the order they were queued.
                task.mPrioritySequence = groupInfo.mFactorIncAtom.incrementAndGet();
                groupInfo.mWaitingTasks.add(task);
                return;
            }
        }

        // The task is added to the running list before submission, so the slot is counted even if
        // the worker finishes at once.
        groupInfo.mRunningTasks.add(task);
        task.mFuture = mThreadPool.submit(task.mCallable);
    }

    private void notifyThreadMonitor(Callable<?> callable, String groupName, int event) {
    	notifyThreadMonitor(callable, groupName, event, 0, 0);
    }
    
    // Walks the list backwards so that removing a cancelled monitor by index does not skip the
    // next monitor.
    private void notifyThreadMonitor(Callable<?> callable, String groupName, int event, long startTime, long beforeTime) {
        for (int i = mThreadMonitor.size() - 1; i >= 0; i--) {
            ThreadMonitorTask monitor = mThreadMonitor.get(i);

            if (monitor.isCancel()) {
                mThreadMonitor.remove(i);
                continue;
            }

            if (event == EVENT_BEFORE) {
                // A callable that is a RunnableAdapter is unwrapped, so monitors receive the
                // original Runnable object in the per-object callbacks.
                if (callable instanceof RunnableAdapter) {
                    monitor.onBeforeThreadExecute(((RunnableAdapter) callable).getRunnable(), groupName);
                } else {
                    monitor.onBeforeThreadExecute(callable, groupName);
                }
            } else if (event == EVENT_AFTER) {
                if (callable instanceof RunnableAdapter) {
                    monitor.onAfterThreadExecute(((RunnableAdapter) callable).getRunnable(), groupName);

                    // Each completion fires two callbacks per monitor: the per-object one, and one
                    // with a ThreadTaskInfo carrying the unwrapped-or-not callable as passed in
                    // plus both timestamps. Calls made through the three-argument overload pass 0
                    // for both times.
                    monitor.onAfterThreadExecute(new ThreadTaskInfo(callable, groupName, startTime, beforeTime));
                } else {
                    monitor.onAfterThreadExecute(callable, groupName);

                    monitor.onAfterThreadExecute(new ThreadTaskInfo(callable, groupName, startTime, beforeTime));
                }
            } else if (event == EVENT_START) {
                if (callable instanceof RunnableAdapter) {
                    monitor.onThreadStart(((RunnableAdapter) callable).getRunnable(), groupName);
                } else {
                    monitor.onThreadStart(callable, groupName);
                }
            } else if (event == EVENT_CANCEL) {
                if (callable instanceof RunnableAdapter) {
                    monitor.onThreadCanceled(((RunnableAdapter) callable).getRunnable(), groupName);
                } else {
                    monitor.onThreadCanceled(callable, groupName);
                }
            }
        }
    }
    
    // Clears the pause flag and immediately submits waiting tasks in priority order, until the
    // running count reaches the group's limit. Unknown or empty names do nothing, and a group is
    // not created by resuming it.
    @Override
    public void resumeGroup(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        synchronized (this) {
            GroupInfo group = mGroupConcurrents.get(groupName);
            if (group == null) {
                return;
            }

            group.mPaused = false;

            Iterator<Task> iterator = group.mWaitingTasks.iterator();
            while (iterator.hasNext()) {
                if (group.mRunningTasks.size() >= group.mConcurrents || group.mWaitingTasks.size() <= 0) {
                    break;
                }

                // poll takes the head of the priority queue, so the highest-priority waiting task
                // is submitted first.
                Task task = group.mWaitingTasks.poll();
                task.mFuture = mThreadPool.submit(task.mCallable);
                group.mRunningTasks.add(task);
            }
        }
    }

    // Drops every waiting task and cancels every running one, interrupting it only when
    // mayInterruptIfRunning is set. Removed tasks are marked cancelled and dropped from mAllTasks.
    @Override
    public void cancelGroup(String groupName, boolean mayInterruptIfRunning) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        synchronized (this) {
            GroupInfo group = mGroupConcurrents.get(groupName);
            if (group == null) {
                return;
            }

            // Waiting tasks were never submitted, so they are simply taken off the queue and never
            // run.
            while (group.mWaitingTasks.size() > 0) {
                Task task = group.mWaitingTasks.poll();
                task.isCancelled = true;
                mAllTasks.remove(task.mCallable.mRealCallable);
            }

            Iterator<Task> it = group.mRunningTasks.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                task.isCancelled = true;
                // A running task whose cancel returns false, for example one that has already
                // finished, stays in the running list with isCancelled set. handleMessage later
                // removes it without calling its callback.
                if (null == task.mFuture || task.mFuture.cancel(mayInterruptIfRunning)) {
                    it.remove(); // running declare cancel
                    mAllTasks.remove(task.mCallable.mRealCallable);
                }
            }

            // The group entry, with its limit and pause flag, is removed only once nothing is left
            // running. A later runTask then starts the group again with default settings.
            if (group.mRunningTasks.isEmpty()) {
                mGroupConcurrents.remove(groupName);
                mGroupSnapshot = mGroupConcurrents.snapshot();
            }
        }
    }

    // Not synchronized. It returns false for null, for unknown callables and for any callable
    // already removed from mAllTasks by completion or a successful cancel.
    @Override
    public boolean isTaskCancelled(Callable<?> key) {
        if (key == null) {
            return false;
        }

        Task task = mAllTasks.get(key);

        return task != null ? task.isCancelled : false;
    }

    // Orders tasks for the group's PriorityQueue, where the head is the task that compares
    // smallest.
    public class TaskComparator implements Comparator<Task> {

        @Override
        public int compare(Task lhs, Task rhs) {
            // A null priority compares as smaller than any non-null one, so a null-priority task
            // is placed ahead of tasks that have a priority.
            if (lhs.mPriority != null || rhs.mPriority != null) {
                if (lhs.mPriority == null) {
                    return -1;
                } else if (rhs.mPriority == null) {
                    return 1;
                } else {
                    // 默认是优先级小的排前面，就比较给反过来
                    int ret = lhs.mPriority.compareTo(rhs.mPriority) * -1;
                    if (ret != 0) {
                        return ret;
                    }
                }
            }

            // With equal or both-null priorities the lower sequence wins. For example, sequences 3
            // and 5 give -2, so the task queued earlier runs first.
            return lhs.mPrioritySequence - rhs.mPrioritySequence;
        }

    }

    // Completion messages leave what at its default, so only crash reports carry this code.
    private static final int CMD_CRASH_NOTIFY = 2101555;

    // Runs on the main looper. It rethrows crash reports, delivers one finished task's result,
    // frees its running slot, then promotes waiting tasks in every group. It is synchronized with
    // runTask and the other group methods, which keeps group lists and mAllTasks consistent.
    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return true;
        }

        synchronized (this) {
            // In modes 1 and 2 the worker's Throwable is rethrown here, on the main thread.
            if (msg.what == CMD_CRASH_NOTIFY) {
                int currMode = Doraemon.getRunningMode();
                if (1 == currMode || 2 == currMode) {
                    throw new RuntimeException("Doraemon Thread Crash !!!", (Throwable) msg.obj);
                }
            }

            // The wrapper, not the user's Callable, is the message object. Its mRealCallable is
            // the key into mAllTasks.
            CallableWrapper key = (CallableWrapper) msg.obj;

            if (key != null) {
                Task task = mAllTasks.get(key.mRealCallable);
                if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("TaskRunner handleMessage ");
                    if (task != null) {
                        logBuilder.append(key.mRealCallable.hashCode());
                        logBuilder.append(" name ");
                        logBuilder.append(task.mName);
                        logBuilder.append(" groupName=").append(task.mGroupName).append("\n");
                    } else {
                        logBuilder.append("name=").append(key.mRealCallable.hashCode()).append(" task is null !\n");
                    }
                    CommonUtils.printDebugLogToFile(logBuilder.toString());
                }
                if (task != null) {
                    // A cancelled task is still removed from mAllTasks and its group, but its
                    // callback is never called.
                    if (!task.isCancelled) {
                        Handler.Callback callback = task.mCallback;
                        if (callback != null) {
                            // The callback gets a new message whose obj is the callable's return
                            // value. obj is null when the result is a Throwable or Future.get
                            // fails. Delivery goes through a fresh main-looper Handler, so the
                            // callback runs on a later loop turn, after this lock is released.
                            Message wrapper = Message.obtain();
                            try {
                                wrapper.obj = task.mFuture.get(); // result of the finished callable
                                if (wrapper.obj instanceof Throwable) {
                                    wrapper.obj = null;
                                }
                            } catch (InterruptedException e) {
                                DoraemonLog.w(LOG_TAG, "future get result failed:" + e.getMessage());
                            } catch (ExecutionException e) {
                                DoraemonLog.w(LOG_TAG, "future get result failed:" + e.getMessage());
                            }

                            // dispatch in main thread
                            new Handler(Looper.getMainLooper(), new CallbackWrapper(callback)).sendMessage(wrapper);
                        }
                    }

                    // Removed before waiting tasks are promoted, so a callable submitted again
                    // from here gets a fresh entry.
                    mAllTasks.remove(key.mRealCallable);

                    GroupInfo group;
                    if (!TextUtils.isEmpty(task.mGroupName)) {
                        group = mGroupConcurrents.get(task.mGroupName);
                    } else {
                        group = mGroupConcurrents.get(DEFAULT_GROUP);
                    }

                    if (group != null) {
                        // Returns false when the task is no longer in the running list, for
                        // example when cancelTask already removed it. That case only logs in mode
                        // 1.
                        if (!group.mRunningTasks.remove(task)) {
                            if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                                StringBuilder lb = new StringBuilder();
                                lb.append("Warnning: add a finished task name=");
                                lb.append(task.mName);
                                lb.append(" groupName=");
                                lb.append(task.mGroupName);
                                lb.append("\n");
                                CommonUtils.printDebugLogToFile(lb.toString());
                                Toast.makeText(Doraemon.getContext(),
                                        "Warnning: add a finished task name=" + task.mName + " groupName="
                                                + task.mGroupName, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    DoraemonLog.i(LOG_TAG, "An removed task has finished !");
                    if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                        CommonUtils.printDebugLogToFile("An removed task has finished !\n");
                    }
                }
            }

            // Every finished task triggers this scan. Besides resumeGroup, it is the only place
            // where waiting tasks are moved to running, so changing a limit or submitting new work
            // does not by itself start queued tasks.
            Set<Map.Entry<String, GroupInfo>> gropus = mGroupSnapshot.entrySet();
            if (gropus != null && gropus.size() > 0) {
                for (Map.Entry<String, GroupInfo> entry : gropus) {
                    if (null == entry) {
                        continue;
                    }

                    GroupInfo group = entry.getValue();
                    if (group.mWaitingTasks.isEmpty()) {
                        continue;
                    }

                    if (group.mRunningTasks.size() >= group.mConcurrents || group.mPaused) {
                        continue;
                    }

                    try {
                        String groupName = entry.getKey();
                        Iterator<Task> iterator = group.mWaitingTasks.iterator();
                        // Named groups stop promoting once they reach their limit or are paused
                        // again.
                        if (!DEFAULT_GROUP.equals(groupName)) {
                            while (!group.mWaitingTasks.isEmpty()) {
                                if (group.mRunningTasks.size() >= group.mConcurrents || group.mPaused) {
                                    break;
                                }

                                Task task = group.mWaitingTasks.poll();

                                task.mFuture = mThreadPool.submit(task.mCallable);

                                group.mRunningTasks.add(task);
                            }
                        } else {
                            // NonGroup waiting tasks are all submitted at once, without checking
                            // the limit or pause flag.
                            while (iterator.hasNext()) {
                                Task task = iterator.next();

                                task.mFuture = mThreadPool.submit(task.mCallable);

                                iterator.remove();
                                group.mWaitingTasks.remove(task);
                                group.mRunningTasks.add(task);
                            }
                        }
                    } catch (Exception e) {
                        CommonUtils.printDebugLogToFile("schedule waiting task failed! " + CommonUtils.getStackMsg(e));
                    }

                }
            }

            return true;
        }
    }

    // 通知主线程执行结束
    public class CallbackWrapper implements Handler.Callback {

        /**
         * Wrapped so the callback runs from its own main-looper Handler. Its boolean result
         * becomes the Handler's result.
         */
        private Handler.Callback mCallback;

        public CallbackWrapper(Handler.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            return mCallback.handleMessage(msg);
        }
    }

    // Creates the group if it does not exist yet, so a pause set before any task arrives still
    // holds later tasks back. Running tasks are not affected.
    @Override
    public void pauseGroup(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        synchronized (this) {
            GroupInfo groupState = mGroupConcurrents.get(groupName);
            if (groupState != null) {
                groupState.mPaused = true;
            } else {
                groupState = new GroupInfo();
                groupState.mPaused = true;
                mGroupConcurrents.put(groupName, groupState);

                mGroupSnapshot = mGroupConcurrents.snapshot();
            }
        }
    }

    @Override
    public void setGroupCancelOpt(String groupName, boolean cancelOpt) {
    }

    // No range check. Lowering the limit does not stop running tasks, and a value of 0 or less
    // makes every new task wait, because the running count is never below it.
    @Override
    public void setGroupConcurrents(String groupName, int concurrents) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        synchronized (this) {
            GroupInfo groupState = mGroupConcurrents.get(groupName);
            if (groupState != null) {
                groupState.mConcurrents = concurrents;
            } else {
                groupState = new GroupInfo();
                groupState.mConcurrents = concurrents;
                mGroupConcurrents.put(groupName, groupState);

                mGroupSnapshot = mGroupConcurrents.snapshot();
            }
        }
    }

    // The schedule methods go straight to the pool. They bypass groups, monitors, mAllTasks and
    // main-thread callbacks, so cancelTask and isTaskCancelled do not know about them.
    @Override
    public Future<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return mThreadPool.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    @Override
    public Future<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        return mThreadPool.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }

    @Override
    public Future<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return mThreadPool.schedule(runnable, delay, unit);
    }

    @Override
    public <V> Future<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return mThreadPool.schedule(callable, delay, unit);
    }

    // Cancels one runTask submission. Unknown or already finished callables are ignored.
    @Override
    public void cancelTask(Callable<?> callable, boolean mayInterruptIfRunning) {
        if (callable == null) {
            return;
        }

        synchronized (this) {
            Task task = mAllTasks.get(callable);
            if (task == null) {
                return;
            }

            // Monitors are told about the cancellation before it is attempted, even if
            // Future.cancel then fails.
            notifyThreadMonitor(callable, task.mGroupName, EVENT_CANCEL);
            
            task.isCancelled = true;
            // A null future means the task is still waiting. If cancel fails because the task
            // already finished, the Task stays in the map, flagged as cancelled, until
            // handleMessage removes it.
            if (null == task.mFuture || task.mFuture.cancel(mayInterruptIfRunning)) {
                GroupInfo group;
                if (!TextUtils.isEmpty(task.mGroupName)) {
                    group = mGroupConcurrents.get(task.mGroupName);
                } else {
                    group = mGroupConcurrents.get(DEFAULT_GROUP);
                }

                if (group != null) {
                    // The same null-future test decides which list holds the task. Removal matches
                    // the Task object itself.
                    if (task.mFuture == null) {
                        group.mWaitingTasks.remove(task);
                    } else {
                        group.mRunningTasks.remove(task);
                    }
                }

                mAllTasks.remove(callable);
            }
        }
    }

    // Returns 0 for an empty name or a group that does not exist.
    @Override
    public int groupWaitingSize(String group) {
        synchronized (this) {
            if (!TextUtils.isEmpty(group)) {
                GroupInfo groupInfo = mGroupConcurrents.get(group);
                if (groupInfo != null) {
                    return groupInfo.mWaitingTasks.size();
                }
            }
        }

        return 0;
    }

    // Builds one JSON object per group with its limit and its running and waiting tasks. A
    // background thread writes all thread stacks plus that JSON to the debug log file and flushes
    // it, while the JSON string is returned at once.
    @Override
    public synchronized String dumpThreadInfo() {
        Set<Map.Entry<String, GroupInfo>> gropus = mGroupConcurrents.snapshot().entrySet();
        final JSONArray jsonArray = new JSONArray();
        if (gropus != null && gropus.size() > 0) {
            for (Map.Entry<String, GroupInfo> entry : gropus) {
                String name = entry.getKey();
                GroupInfo groupInfo = entry.getValue();
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("groupname", name);
                    jsonObj.put("concurrents", groupInfo.mConcurrents);
                    StringBuilder taskNames = new StringBuilder();
                    // The runningSize and waitingSize keys appear only for non-empty lists. Each
                    // entry reads like load:isCancelled=falsemStats=3; and the two lists are
                    // concatenated with no separator.
                    if (groupInfo.mRunningTasks.size() > 0) {
                        jsonObj.put("runningSize", groupInfo.mRunningTasks.size());
                        for (Task task : groupInfo.mRunningTasks) {
                            taskNames.append(task.mName).append(LOG_ITEM_SEPARATOR);
                            taskNames.append("isCancelled=").append(task.isCancelled);
                            taskNames.append("mStats=").append(task.mStats).append(";");
                        }
                    }
                    jsonObj.put("runningTasks", taskNames.toString());
                    taskNames.setLength(0);
                    if (groupInfo.mWaitingTasks.size() > 0) {
                        jsonObj.put("waitingSize", groupInfo.mWaitingTasks.size());
                        for (Task task : groupInfo.mWaitingTasks) {
                            taskNames.append(task.mName).append(LOG_ITEM_SEPARATOR);
                            taskNames.append("isCancelled=").append(task.isCancelled);
                            taskNames.append("mStats=").append(task.mStats).append(";");
                        }
                    }
                    jsonObj.put("waitingTasks", taskNames.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObj);
            }
        }

        // The stack dump and the file writes run on a separate thread, so the caller does not wait
        // for the log to be written.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String stackMsg = CommonUtils.getAllStackMsg();
                Log.e(LOG_TAG, stackMsg);
                CommonUtils.printDebugLogToFile(stackMsg);
                CommonUtils.printDebugLogToFile("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                CommonUtils.printDebugLogToFile(jsonArray.toString() + "\n");
                CommonUtils.printDebugLogToFile("=================================================================================================================");
                CommonUtils.flushDebugLogToFile();
            }
        }, "doraemon-dump-thread").start();

        return jsonArray.toString();
    }

}
