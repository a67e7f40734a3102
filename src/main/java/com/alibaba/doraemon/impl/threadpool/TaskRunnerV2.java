/*
 * Runs submitted Callables on a shared scheduled thread pool while keeping per-group concurrency
 * limits, pausing, priorities and cancellation, and hands each result to a Handler.Callback on the
 * main thread. Every public control call is wrapped in a Runnable and passed to a single-thread
 * process executor, so the handle* methods that change groups and tasks run one at a time and in
 * call order. handleTaskRun records a Task in mAllTasks and either submits its CallableWrapper or
 * parks it in the group's priority queue. When the wrapper finishes it queues EVENT_TASK_NEXT, and
 * handleNextTask posts the callback, forgets the Task and starts waiting tasks in any group with
 * free slots. Registered ThreadMonitorTask listeners are told about start, before, after and
 * cancel events along the way.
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback for the main-thread Handler, but the messages it handles arrive
 * through sendToProcessQueue(Message), which calls handleMessage on the process executor thread.
 */
public class TaskRunnerV2 implements Handler.Callback, BaseTaskRunner {
    private static final String LOG_TAG = "TaskRunner";
    private static final char LOG_ITEM_SEPARATOR = ':';
    private static final String DEFAULT_GROUP = "NonGroup";

    private static final int DEFAULT_MIN_CORE_NUM = 2;
    private static final int DEFAULT_THREAD_TO_CORE_TIMES = 3;
    private static final int DEFAULT_MIN_THREAD_NUM = 3;

    /**
     * Created lazily; volatile lets the double-checked locking in getInstance publish a fully
     * constructed instance.
     */
    private static volatile TaskRunnerV2 sTaskHolder;

    /**
     * Message code whose msg.obj is the Throwable a task threw; handled by handleCrashNotify.
     */
    private static final int CMD_CRASH_NOTIFY = 2101555;
    /**
     * Event codes passed to notifyThreadMonitor to choose which ThreadMonitorTask callback fires.
     */
    private static final int EVENT_START = 1;
    private static final int EVENT_BEFORE = 2;
    private static final int EVENT_AFTER = 3;
    private static final int EVENT_CANCEL = 4;

    private ScheduledExecutorService mThreadPool;
    private Handler mMainHandler;
    private Executor mProcessExecutor;

    /**
     * Maps a group name to its GroupInfo, with room for 1000 groups; tasks with no group name are
     * kept under DEFAULT_GROUP. Only the process executor thread writes to it.
     */
    private LruCache<String, GroupInfo> mGroupConcurrents = new LruCache<String, GroupInfo>(1000);
    /**
     * Group view that handleNextTask walks when starting waiting tasks; every put or remove on
     * mGroupConcurrents is followed by reassigning it, so a new group becomes visible to that
     * scan.
     */
    private Map<String, GroupInfo> mGroupSnapshot = mGroupConcurrents.snapshot();
    /**
     * Listeners registered by passing a ThreadMonitorTask to runTask. Copy-on-write lets
     * notifyThreadMonitor iterate and remove on pool threads while the process thread adds.
     */
    private List<ThreadMonitorTask> mThreadMonitor = new CopyOnWriteArrayList<ThreadMonitorTask>();
    /**
     * Keyed by the caller's own Callable, not the wrapper, so cancelTask and isTaskCancelled can
     * find a Task from what the caller holds. Running the same Callable twice replaces the earlier
     * entry.
     */
    private Map<Callable<?>, Task> mAllTasks = new ConcurrentHashMap<Callable<?>, Task>();

    /**
     * Message code meaning a wrapped task finished; msg.obj is the CallableWrapper.
     */
    private static final int EVENT_TASK_NEXT                        = 105;

    public TaskRunnerV2() {
        // Pool size is the core count, or 2 when it is unknown, tripled in the main process and
        // never below 3. For example, 4 cores in the main process gives 12 threads, while 1 core
        // in another process gives 1, which is raised to 3.
        int numCores = CPUUtil.getNumCores();
        if (numCores <= 0) {
            numCores = DEFAULT_MIN_CORE_NUM;
        }
        if (Doraemon.isMainProcess()) {
            numCores = numCores * DEFAULT_THREAD_TO_CORE_TIMES;
        }
        if (numCores < DEFAULT_MIN_THREAD_NUM) {
            numCores = DEFAULT_MIN_THREAD_NUM;
        }
        mThreadPool = Executors.newScheduledThreadPool(numCores, new ThreadFactory() {
            private AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // The thread first gets a placeholder name and is then renamed Doraemon-Thread-N,
                // with N counting up from 1. A NoSuchMethodError from setName is printed and the
                // thread keeps the first name.
                Thread t = new Thread(r, "task-runnerv2-count");
                try {
                    t.setName("Doraemon-Thread-" + mCount.getAndIncrement());
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
                return t;
            }
        });

        // Used only to post result callbacks onto the main looper.
        mMainHandler = new Handler(Looper.getMainLooper(), this);

        // This one thread runs every handle* call and every message, so GroupInfo's ArrayList and
        // PriorityQueue are only ever modified from it.
        mProcessExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Doraemon-Processor-Executor");
            }
        });
    }

    public static TaskRunnerV2 getInstance() {
        if (sTaskHolder == null) {
            synchronized (TaskRunnerV2.class) {
                if (sTaskHolder == null) {
                    sTaskHolder = new TaskRunnerV2();
                }
            }
        }
        return sTaskHolder;
    }

    /**
     * Like the other control methods below, this only queues the work and returns at once; an
     * empty name is dropped here and again in the handler. Pausing a group that does not exist yet
     * creates it, so tasks added to it later are held back.
     */
    @Override
    public void pauseGroup(final String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleGroupPause(groupName);
            }
        };
        sendToProcessQueue(runnable);
    }

    /**
     * Resuming starts waiting tasks up to the group's limit. It does nothing for a group that does
     * not exist yet.
     */
    @Override
    public void resumeGroup(final String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleGroupResume(groupName);
            }
        };

        sendToProcessQueue(runnable);
    }

    /**
     * Creates the group if it is missing, so a limit set before the group's first runTask applies
     * to that task. Because the process queue is FIFO, a runTask issued after this call always
     * sees the new limit.
     */
    @Override
    public void setGroupConcurrents(final String groupName, final int concurrents) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleGroupConcurrentsSetting(groupName, concurrents);
            }
        };
        sendToProcessQueue(runnable);
    }

    /**
     * When the option is on, cancelTask leaves a task that is already running in this group alone.
     */
    @Override
    public void setGroupCancelOpt(final String groupName, final boolean enableCancelOpt) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleGroupCancelOptSetting(groupName, enableCancelOpt);
            }
        };
        sendToProcessQueue(runnable);
    }

    /**
     * Matches the Callable given to runTask through mAllTasks; an unknown or already finished
     * Callable is ignored.
     */
    @Override
    public void cancelTask(final Callable<?> r, final boolean mayInterrupt) {
        if (r == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleTaskCancel(r, mayInterrupt);
            }
        };
        sendToProcessQueue(runnable);
    }

    /**
     * Drops all waiting tasks and tries to cancel the running ones. The group record is removed
     * only when none are left running.
     */
    @Override
    public void cancelGroup(final String groupName, final boolean mayInterrupt) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleGroupCancel(groupName, mayInterrupt);
            }
        };
        sendToProcessQueue(runnable);
    }

    /**
     * name feeds the trace section and the logs, callback receives the result on the main thread,
     * and an empty groupName means no concurrency limit. A ThreadMonitorTask passed as r is
     * registered as a listener instead of being run.
     */
    @Override
    public void runTask(final String name, final Callable<?> r, final Handler.Callback callback, final String groupName, final Priority priority) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleTaskRun(name, r, callback, groupName, priority);
            }
        };
        sendToProcessQueue(runnable);
    }

    /**
     * Reads group state on the caller's thread and builds one JSON object per group with summaries
     * of its running and waiting tasks. It then starts a separate thread that writes all thread
     * stacks and the JSON to the debug log file, and returns the JSON without waiting for that
     * thread.
     */
    @Override
    public String dumpThreadInfo() {
        final Map<String, GroupInfo> groups = mGroupConcurrents.snapshot();
        Set<Map.Entry<String, GroupInfo>> entrys = groups.entrySet();
        final JSONArray jsonArray = new JSONArray();
        if (entrys != null && entrys.size() > 0) {
            for (Map.Entry<String, GroupInfo> entryObj : entrys) {
                String key = entryObj.getKey();
                GroupInfo group = entryObj.getValue();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("groupname", key);
                    jsonObject.put("concurrents", group.mConcurrents);
                    StringBuilder sb = new StringBuilder();
                    // runningSize is put only when tasks are running, while runningTasks is always
                    // put, as an empty string when there are none.
                    if (group.mRunningTasks.size() > 0) {
                        jsonObject.put("runningSize", group.mRunningTasks.size());
                        for (Task task : group.mRunningTasks) {
                            sb.append(task.mName).append(LOG_ITEM_SEPARATOR)
                                    .append("isCancelled=").append(task.isCancelled)
                                    .append("mStats=").append(task.mStats)
                                    .append(";");
                        }
                    }
                    jsonObject.put("runningTasks", sb.toString());
                    // Reuses the builder for the waiting list.
                    sb.setLength(0);
                    if (group.mWaitingTasks.size() > 0) {
                        jsonObject.put("waitingSize", group.mWaitingTasks.size());
                        for (Task task : group.mWaitingTasks) {
                            sb.append(task.mName).append(LOG_ITEM_SEPARATOR)
                                    .append("isCancelled=").append(task.isCancelled)
                                    .append("mStats=").append(task.mStats)
                                    .append(";");
                        }
                    }
                    jsonObject.put("waitingTasks", sb.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String allStack = CommonUtils.getAllStackMsg();
                Log.e(LOG_TAG, allStack);
                CommonUtils.printDebugLogToFile(allStack);
                CommonUtils.printDebugLogToFile("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                CommonUtils.printDebugLogToFile(jsonArray.toString() + "\n");
                CommonUtils.printDebugLogToFile("=================================================================================================================");
                CommonUtils.flushDebugLogToFile();
            }
        }, "doraemon-dump-thread");
        thread.start();
        return jsonArray.toString();
    }

    /**
     * Returns 0 for an empty name or an unknown group; the queue is read on the caller's thread.
     */
    @Override
    public int groupWaitingSize(String groupName) {
        if (!TextUtils.isEmpty(groupName)) {
            GroupInfo group = mGroupConcurrents.get(groupName);
            if (group != null) {
                return group.mWaitingTasks.size();
            }
        }
        return 0;
    }

    /**
     * Always returns true, null included, so every message counts as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return true;
        }
        switch (msg.what) {
            case EVENT_TASK_NEXT: {
                CallableWrapper callable = (CallableWrapper) msg.obj;
                handleNextTask(callable);
            }
            break;

            case CMD_CRASH_NOTIFY: {
                handleCrashNotify(msg);
            }
            break;

            default:
                break;
        }
        return true;
    }

    /**
     * Reports the flag only while the Task is still in mAllTasks. Once handleNextTask or a
     * completed cancel has removed it, the answer is false.
     */
    @Override
    public boolean isTaskCancelled(Callable<?> r) {
        if (r == null) {
            return false;
        }
        Task taskInfo = mAllTasks.get(r);
        return taskInfo != null ? taskInfo.isCancelled : false;
    }

    /**
     * These four go straight to the pool and skip groups, mAllTasks, monitors and callbacks, so
     * cancelTask and pauseGroup have no effect on them.
     */
    @Override
    public Future<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return mThreadPool.schedule(runnable, delay, unit);
    }

    @Override
    public <V> Future<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return mThreadPool.schedule(callable, delay, unit);
    }

    @Override
    public Future<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return mThreadPool.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    @Override
    public Future<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        return mThreadPool.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }

    /********************************************************************
     *  inner class & method
     *
     ********************************************************************/

    public class Task {
        public String mName;
        /**
         * Time from SystemClock.elapsedRealtime when handleTaskRun accepted the task; after the
         * task runs it goes to the monitors together with mBeforeTime.
         */
        private long mStartTime;
        private long mBeforeTime;
        private CallableWrapper mCallable;
        private Handler.Callback mCallback;

        /**
         * Set by both kinds of cancel. handleNextTask checks it to skip the callback, and
         * isTaskCancelled reports it.
         */
        private boolean isCancelled;
        private Priority mPriority;
        private String mGroupName;
        //priority ++, no set means 0
        //smaller number means higher priority
        private int mPrioritySequence;
        /**
         * Stays null while the task waits in a group queue; handleTaskCancel uses null or non-null
         * to choose between the waiting list and the running list.
         */
        private Future<?> mFuture;


        // stats:
        // 1: this task has been added
        // 2: this task is in running
        // 3: this task has finished
        private int mStats;
    }

    /**
     * Orders each group's waiting queue; the head of the queue is polled first.
     */
    public class TaskComparator implements Comparator<Task> {
        public TaskComparator() {
        }

        @Override
        public int compare(Task o1, Task o2) {
            // A task without a Priority sorts before any task that has one. When both have one,
            // the result is reversed, so the greater Priority comes out first.
            if (o1.mPriority != null || o2.mPriority != null) {
                if (o1.mPriority == null) {
                    return -1;
                } else if (o2.mPriority == null) {
                    return 1;
                }
                int priorityResult = o1.mPriority.compareTo(o2.mPriority) * (-1);
                if (priorityResult != 0) {
                    return priorityResult;
                }
            }

            // Equal priority falls back to arrival order: sequences 2 and 5 give -3, so the task
            // queued earlier runs first.
            return o1.mPrioritySequence - o2.mPrioritySequence;
        }
    }

    public class GroupInfo {
        /**
         * MAX_VALUE means no limit until setGroupConcurrents changes it.
         */
        public int mConcurrents = Integer.MAX_VALUE;
        public boolean mPaused = false;
        /**
         * Starts with capacity 5 and grows as needed.
         */
        public Queue<Task> mWaitingTasks = new PriorityQueue<Task>(5, new TaskComparator());
        public List<Task> mRunningTasks = new ArrayList<Task>();
        /**
         * Source of mPrioritySequence; incrementAndGet starts from 1, so the first queued task
         * gets 2.
         */
        public AtomicInteger mFactorIncAtom = new AtomicInteger(1);
        /**
         * Read only by handleTaskCancel.
         */
        private boolean mCancelOpt;
    }

    /**
     * This wrapper is what is actually submitted to the pool. It looks up its Task, records
     * timing, runs the real Callable inside a trace section, swallows any failure and always
     * reports completion to the process queue.
     */
    public class CallableWrapper implements Callable<Object> {
        private Callable<?> mRealCallable;

        public CallableWrapper(Callable<?> r) {
            mRealCallable = r;
        }

        @Override
        public Object call() throws Exception {
            Object retObj = null;
            if (mRealCallable == null) {
                return null;
            }
            // The Task must be registered before submission, which handleTaskRun does. A missing
            // entry makes call return null in running mode 4 and throw otherwise.
            Task taskInfo = mAllTasks.get(mRealCallable);
            if (taskInfo == null) {
                if (Doraemon.getRunningMode() == 4) {
                    return null;
                }
                throw new RuntimeException("call with null task, mAllTasks=" + mAllTasks.getClass().getName());
            }
            try {
                taskInfo.mBeforeTime = SystemClock.elapsedRealtime();
                notifyThreadMonitor(mRealCallable, taskInfo.mGroupName, EVENT_BEFORE);
                taskInfo.mStats = 2;
                try {
                    String name = taskInfo.mName;
                    // Trace section names are limited to 127 characters, so a longer name keeps
                    // its last 127: a 200-character name keeps characters 73 to 199.
                    if (name != null && name.length() > 127) {
                        int length = name.length();
                        name = name.substring(length - 127, length);
                    }
                    Trace.beginSection(name == null ? "doraemon_unknown_name" : name);
                    retObj = mRealCallable.call();
                } finally {
                    // Closes the section opened above on the same thread, even when call throws.
                    Trace.endSection();
                }
            } catch (Throwable e) {
                // Because every Throwable is caught, the Future never completes exceptionally and
                // call returns null. The error is forwarded as CMD_CRASH_NOTIFY only in modes 1 or
                // 2 or when the release switch is on.
                int mode = Doraemon.getRunningMode();
                if (1 == mode || 2 == mode || DoraemonSwitch.enableReleaseCrashNotify()) {
                    Message msg = Message.obtain();
                    msg.what = CMD_CRASH_NOTIFY;
                    msg.obj = e;
                    sendToProcessQueue(msg);
                }
            } finally {
                // Runs whether call succeeded or failed, so the group slot is always released. The
                // message is queued before mStats becomes 3, and the Future.get in handleNextTask
                // waits until this call has returned.
                Message msg = Message.obtain();
                msg.what = EVENT_TASK_NEXT;
                msg.obj = this;
                sendToProcessQueue(msg);
                taskInfo.mStats = 3;
                // The after event carries the start and before times that end up in
                // ThreadTaskInfo.
                notifyThreadMonitor(mRealCallable, taskInfo.mGroupName, EVENT_AFTER, taskInfo.mStartTime, taskInfo.mBeforeTime);
            }
            return retObj;
        }
    }

    /*******************************************************************
     ****************
     * Group list
     *******************************************************************
     ****************/

    private void handleGroupCancel(String groupName, boolean mayInterrupt) {
        // Runs on the process thread and works from the group's own lists rather than from
        // mAllTasks.
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo concurrentInfo = mGroupConcurrents.get(groupName);
        if (concurrentInfo == null) {
            return;
        }
        // Waiting tasks have no Future yet, so marking and forgetting them is enough, because
        // nothing was submitted.
        while (concurrentInfo.mWaitingTasks.size() > 0) {
            Task taskInfo = concurrentInfo.mWaitingTasks.poll();
            taskInfo.isCancelled = true;
            mAllTasks.remove(taskInfo.mCallable.mRealCallable);
        }
        Iterator<Task> iterator = concurrentInfo.mRunningTasks.iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();
            task.isCancelled = true;
            // A running task whose cancel fails stays in mRunningTasks and in mAllTasks. Its
            // isCancelled flag still stops handleNextTask from delivering its callback.
            if (task.mFuture != null && !task.mFuture.cancel(mayInterrupt)) {
                continue;
            }
            iterator.remove();
            mAllTasks.remove(task.mCallable.mRealCallable);
        }
        // The group is kept while anything is still running, so its limit and pause state last
        // until those tasks finish.
        if (concurrentInfo.mRunningTasks.isEmpty()) {
            mGroupConcurrents.remove(groupName);
            mGroupSnapshot = mGroupConcurrents.snapshot();
        }
    }

    private void handleGroupCancelOptSetting(String groupName, boolean enableCancelOpt) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        // Creates the group if it is missing, like pausing and the limit setting, so options can
        // be set before the group's first task.
        GroupInfo group = mGroupConcurrents.get(groupName);
        if (group != null) {
            group.mCancelOpt = enableCancelOpt;
            return;
        }
        group = new GroupInfo();
        group.mCancelOpt = enableCancelOpt;
        mGroupConcurrents.put(groupName, group);
        mGroupSnapshot = mGroupConcurrents.snapshot();
    }

    private void handleGroupPause(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo group = mGroupConcurrents.get(groupName);
        if (group != null) {
            // Pausing only stops new starts: running tasks continue, and handleNextTask skips
            // paused groups.
            group.mPaused = true;
            return;
        }
        group = new GroupInfo();
        group.mPaused = true;
        mGroupConcurrents.put(groupName, group);
        mGroupSnapshot = mGroupConcurrents.snapshot();
    }

    private void handleGroupResume(String groupName) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo concurrentInfo = mGroupConcurrents.get(groupName);
        if (concurrentInfo == null) {
            return;
        }
        concurrentInfo.mPaused = false;
        // Example: with a limit of 2, one task running and three waiting, one task is polled and
        // submitted and two stay queued.
        try {
            // poll already removes the task from the waiting queue, in priority order
            while (concurrentInfo.mRunningTasks.size() < concurrentInfo.mConcurrents && concurrentInfo.mWaitingTasks.size() > 0) {
                Task taskInfo = null;
                taskInfo = concurrentInfo.mWaitingTasks.poll();
                taskInfo.mFuture = mThreadPool.submit(taskInfo.mCallable);
                concurrentInfo.mRunningTasks.add(taskInfo);
            }
        } catch (Exception e) {
            CommonUtils.printDebugLogToFile("schedule resume task failed: " + CommonUtils.getStackMsg(e));
        }
    }

    private void handleGroupConcurrentsSetting(String groupName, int concurrents) {
        if (TextUtils.isEmpty(groupName)) {
            return;
        }
        GroupInfo group = mGroupConcurrents.get(groupName);
        if (group != null) {
            // A lower limit does not stop running tasks; it only delays new starts until the
            // running count drops below it. A limit of 0 or less holds every new task in the
            // waiting queue.
            group.mConcurrents = concurrents;
            handleNextTask(null);
            return;
        }
        group = new GroupInfo();
        group.mConcurrents = concurrents;
        mGroupConcurrents.put(groupName, group);
        mGroupSnapshot = mGroupConcurrents.snapshot();
    }

    private void handleTaskCancel(Callable<?> r, boolean mayInterrupt) {
        if (r == null) {
            return;
        }
        Task taskInfo = mAllTasks.get(r);
        if (taskInfo == null) {
            return;
        }
        // Monitors hear about the cancel and the flag is set before any Future cancel is tried, so
        // even a failed cancel keeps the callback from being delivered.
        notifyThreadMonitor(r, taskInfo.mGroupName, EVENT_CANCEL);
        taskInfo.isCancelled = true;
        boolean success = true;
        // A task with no Future is still queued, so it skips the Future cancel and goes straight
        // to removal from the waiting queue.
        if (taskInfo.mFuture != null) {
            GroupInfo concurrentInfo = null;
            if (!TextUtils.isEmpty(taskInfo.mGroupName)) {
                concurrentInfo = mGroupConcurrents.get(taskInfo.mGroupName);
            }
            boolean enableCancelOpt = false;
            if (concurrentInfo != null) {
                enableCancelOpt = concurrentInfo.mCancelOpt;
            }

            if (!enableCancelOpt) {
                success = taskInfo.mFuture.cancel(mayInterrupt);
            } else {
                // with cancel-opt on, a task already running in its group is left to finish
                if (!TextUtils.isEmpty(taskInfo.mGroupName) && concurrentInfo != null && concurrentInfo.mRunningTasks.contains(taskInfo) && enableCancelOpt) {
                    // Returning here leaves the Task tracked and marked; when it finishes,
                    // handleNextTask drops it without calling back.
                    return;
                }
                success = taskInfo.mFuture.cancel(mayInterrupt);
            }
            // A failed cancel, such as one for a task that already completed, leaves both lists
            // and mAllTasks for handleNextTask to clean up.
            if (!success) {
                return;
            }
        }
        // Removing the task from mRunningTasks frees a slot, which the next handleNextTask pass
        // fills from the waiting queue.
        if (!TextUtils.isEmpty(taskInfo.mGroupName)) {
            GroupInfo concurrentInfo = mGroupConcurrents.get(taskInfo.mGroupName);
            if (concurrentInfo != null) {
                if (taskInfo.mFuture == null) {
                    concurrentInfo.mWaitingTasks.remove(taskInfo);
                } else {
                    concurrentInfo.mRunningTasks.remove(taskInfo);
                }
            }
        } else {
            GroupInfo concurrentInfo = mGroupConcurrents.get(DEFAULT_GROUP);
            if (concurrentInfo != null) {
                if (taskInfo.mFuture == null) {
                    concurrentInfo.mWaitingTasks.remove(taskInfo);
                } else {
                    concurrentInfo.mRunningTasks.remove(taskInfo);
                }
            }
        }
        mAllTasks.remove(r);
    }

    private void handleTaskRun(String name, final Callable<?> r, Handler.Callback callback, String groupName, Priority priority) {
        // A ThreadMonitorTask is registered as a listener rather than run, and a cancelled one is
        // ignored.
        if (r instanceof ThreadMonitorTask) {
            ThreadMonitorTask etask = (ThreadMonitorTask) r;
            if (!etask.isCancel()) {
                mThreadMonitor.add(etask);
            }
            return;
        }

        // instanceof is already false for null, so this check can come after it.
        if (r == null) {
            return;
        }

        // Listeners get EVENT_START before the Task object exists.
        long startTime = SystemClock.elapsedRealtime();
        notifyThreadMonitor(r, groupName, EVENT_START);
        Task taskInfo = new Task();
        taskInfo.mName = name;
        taskInfo.mCallable = new CallableWrapper(r);
        taskInfo.mCallback = callback;
        taskInfo.mGroupName = groupName;
        taskInfo.mPriority = priority;
        taskInfo.isCancelled = false;
        taskInfo.mStats = 1;
        taskInfo.mStartTime = startTime;
        // Registered before submission because CallableWrapper.call looks up the Task in mAllTasks
        // as soon as a pool thread picks it up.
        mAllTasks.put(r, taskInfo);
        try {
            GroupInfo groupInfo;
            // Tasks without a group are never limited or queued: they go straight onto the
            // DEFAULT_GROUP running list and into the pool.
            if (TextUtils.isEmpty(taskInfo.mGroupName)) {
                groupInfo = mGroupConcurrents.get(DEFAULT_GROUP);
                if (groupInfo == null) {
                    groupInfo = new GroupInfo();
                    mGroupConcurrents.put(DEFAULT_GROUP, groupInfo);
                    mGroupSnapshot = mGroupConcurrents.snapshot();
                }
                // Added to the list before submission, so the task is already in mRunningTasks
                // when it finishes.
                groupInfo.mRunningTasks.add(taskInfo);
                taskInfo.mFuture = mThreadPool.submit(taskInfo.mCallable);
            } else {
                groupInfo = mGroupConcurrents.get(taskInfo.mGroupName);
                if (groupInfo == null) {
                    groupInfo = new GroupInfo();
                    mGroupConcurrents.put(taskInfo.mGroupName, groupInfo);
                    mGroupSnapshot = mGroupConcurrents.snapshot();
                }
                // Queues the task when the group is full or paused. Example: with a limit of 2 and
                // two tasks running, a third waits with the next sequence number and starts when
                // handleNextTask finds a free slot.
                if (groupInfo.mRunningTasks.size() >= groupInfo.mConcurrents || groupInfo.mPaused) {
                    int mode = Doraemon.getRunningMode();
                    if (Doraemon.MODE_DEBUG == mode && groupInfo.mPaused) {
                        CommonUtils.printDebugLogToFile("Warnning: add to waiting task name=" + taskInfo.mName + " groupName=" + taskInfo.mGroupName + " mConcurrents=" + groupInfo.mConcurrents + " waitings=" + groupInfo.mWaitingTasks.size() + " isPause=" + groupInfo.mPaused + "\n");
                    }
                    taskInfo.mPrioritySequence = groupInfo.mFactorIncAtom.incrementAndGet();
                    groupInfo.mWaitingTasks.add(taskInfo);
                } else {
                    groupInfo.mRunningTasks.add(taskInfo);
                    taskInfo.mFuture = mThreadPool.submit(taskInfo.mCallable);
                }
            }
        } catch (Exception e) {
            CommonUtils.printDebugLogToFile("schedule run task failed: " + CommonUtils.getStackMsg(e));
        }
    }

    private void handleNextTask(CallableWrapper callable) {
        // A null callable skips straight to the pass that starts waiting tasks.
        if (callable != null) {
            Task task = mAllTasks.get(callable.mRealCallable);
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                StringBuilder sb = new StringBuilder();
                if (task != null) {
                    sb.append("TaskRunner handleMessage ").append(callable.mRealCallable.hashCode())
                            .append(" name ")
                            .append(task.mName)
                            .append(" groupName=")
                            .append(task.mGroupName)
                            .append("\n");

                } else {
                    sb.append("TaskRunner handleMessage name=")
                            .append(callable.mRealCallable.hashCode())
                            .append(" task is null !\n");
                }
                CommonUtils.printDebugLogToFile(sb.toString());
            }
            if (task != null) {
                // Cancelled tasks and tasks without a callback get no message.
                if (!task.isCancelled && task.mCallback != null) {
                    final Message message = Message.obtain();
                    try {
                        // Waits for the wrapper's result if its call has not returned yet. A
                        // Throwable result is replaced by null, so callbacks only see ordinary
                        // values.
                        message.obj = task.mFuture.get();
                        if (message.obj instanceof Throwable) {
                            message.obj = null;
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        DoraemonLog.w(LOG_TAG, "future get result failed:" + e.getMessage());
                    }
                    // Copied into a final for the posted Runnable; message.obj stays null if get
                    // failed.
                    final Handler.Callback callback = task.mCallback;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        }
                    });

                }
                // Forgetting the task here turns later isTaskCancelled and cancelTask calls for it
                // into no-ops.
                mAllTasks.remove(callable.mRealCallable);
                GroupInfo concurrentInfo = null;
                if (!TextUtils.isEmpty(task.mGroupName)) {
                    concurrentInfo = mGroupConcurrents.get(task.mGroupName);
                } else {
                    concurrentInfo = mGroupConcurrents.get(DEFAULT_GROUP);
                }
                if (concurrentInfo != null) {
                    // false means this Task was not in its group's running list; it is reported
                    // only in mode 1.
                    if (!concurrentInfo.mRunningTasks.remove(task)) {
                        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                            CommonUtils.printDebugLogToFile("Warnning: add a finished task name=" + task.mName + " groupName=" + task.mGroupName + "\n");
                            final String toastText = "Warnning: add a finished task name=" + task.mName + " groupName=" + task.mGroupName;
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Doraemon.getContext(), toastText, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            } else {
                // Reached when the Task was removed earlier, for example by a successful cancel of
                // a running task whose wrapper still queued its completion.
                DoraemonLog.i(LOG_TAG, "An removed task has finished !");
                if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                    CommonUtils.printDebugLogToFile("An removed task has finished !\n");
                }
            }
        }
        // This pass runs after every completion and covers every group in the snapshot, not only
        // the one that finished, so slots freed by cancels or by limit changes are also filled
        // here.
        Set<Map.Entry<String, GroupInfo>> entrys = mGroupSnapshot.entrySet();
        if (entrys != null && entrys.size() > 0) {
            for (Map.Entry<String, GroupInfo> entryObj : entrys) {
                if (entryObj == null) {
                    continue;
                }
                String key = entryObj.getKey();
                GroupInfo concurrentInfo = entryObj.getValue();
                // Skips groups with nothing waiting, no free slot or a pause.
                if (concurrentInfo.mWaitingTasks.isEmpty() || concurrentInfo.mRunningTasks.size() >= concurrentInfo.mConcurrents || concurrentInfo.mPaused) {
                    continue;
                }
                try {
                    Iterator<Task> iterator = concurrentInfo.mWaitingTasks.iterator();
                    // Waiting tasks under the default name are all started at once, with no limit
                    // check inside the loop; named groups start tasks until their limit or a pause
                    // stops them.
                    if (DEFAULT_GROUP.equals(key)) {
                        while (iterator.hasNext()) {
                            Task taskInfo = null;
                            taskInfo = iterator.next();
                            taskInfo.mFuture = mThreadPool.submit(taskInfo.mCallable);
                            iterator.remove();
                            concurrentInfo.mRunningTasks.add(taskInfo);
                        }
                    } else {
                        while (!concurrentInfo.mWaitingTasks.isEmpty() && concurrentInfo.mRunningTasks.size() < concurrentInfo.mConcurrents && !concurrentInfo.mPaused) {
                            Task taskInfo = null;
                            taskInfo = concurrentInfo.mWaitingTasks.poll();
                            taskInfo.mFuture = mThreadPool.submit(taskInfo.mCallable);
                            concurrentInfo.mRunningTasks.add(taskInfo);
                        }
                    }
                } catch (Exception e) {
                    CommonUtils.printDebugLogToFile("schedule waiting task failed! " + CommonUtils.getStackMsg(e));
                }
            }
        }
    }

    /**
     * Short form for events without timing; start and before are passed as 0.
     */
    private void notifyThreadMonitor(Callable icallable, String group, int event) {
        notifyThreadMonitor(icallable, group, event, 0, 0);
    }

    private void notifyThreadMonitor(Callable icallable, String group, int event, long start, long before) {
        // Walks a snapshot of the listeners backwards and removes a cancelled listener by
        // identity. Start and cancel events run on the process thread, before and after
        // events on the pool thread.
        ThreadMonitorTask[] listeners = mThreadMonitor.toArray(new ThreadMonitorTask[0]);
        for (int i = listeners.length - 1; i >= 0; --i) {
            ThreadMonitorTask listener = listeners[i];
            if (listener.isCancel()) {
                mThreadMonitor.remove(listener);
                continue;
            }
            if (event == EVENT_BEFORE) {
                // A RunnableAdapter is unwrapped so listeners receive the Runnable returned by
                // getRunnable instead of the adapter.
                if (icallable instanceof RunnableAdapter) {
                    RunnableAdapter runnableAdapter = (RunnableAdapter) icallable;
                    listener.onBeforeThreadExecute(runnableAdapter.getRunnable(), group);
                } else {
                    listener.onBeforeThreadExecute(icallable, group);
                }
            } else if (event == EVENT_AFTER) {
                if (icallable instanceof RunnableAdapter) {
                    RunnableAdapter runnableAdapter = (RunnableAdapter) icallable;
                    listener.onAfterThreadExecute(runnableAdapter.getRunnable(), group);
                    // After events fire two callbacks; the ThreadTaskInfo one receives the
                    // Callable as passed in, along with the start and before times.
                    ThreadTaskInfo taskInfo = new ThreadTaskInfo(icallable, group, start, before);
                    listener.onAfterThreadExecute(taskInfo);
                } else {
                    listener.onAfterThreadExecute(icallable, group);
                    ThreadTaskInfo taskInfo = new ThreadTaskInfo(icallable, group, start, before);
                    listener.onAfterThreadExecute(taskInfo);
                }

            } else if (event == EVENT_START) {
                if (icallable instanceof RunnableAdapter) {
                    RunnableAdapter runnableAdapter = (RunnableAdapter) icallable;
                    listener.onThreadStart(runnableAdapter.getRunnable(), group);
                } else {
                    listener.onThreadStart(icallable, group);
                }
            } else if (event == EVENT_CANCEL) {
                if (icallable instanceof RunnableAdapter) {
                    RunnableAdapter runnableAdapter = (RunnableAdapter) icallable;
                    listener.onThreadCanceled(runnableAdapter.getRunnable(), group);
                } else {
                    listener.onThreadCanceled(icallable, group);
                }
            }
        }
    }

    /*******************************************************************
     ****************
     * Process queue
     *******************************************************************
     ****************/

    private void sendToProcessQueue(final Message message) {
        // Runs handleMessage on the process thread, so messages take their place in the same FIFO
        // order as control calls.
        if (mProcessExecutor != null) {
            mProcessExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleMessage(message);
                }
            });
        }
    }

    private void sendToProcessQueue(Runnable runnable) {
        if (mProcessExecutor != null) {
            mProcessExecutor.execute(runnable);
        }
    }

    /*******************************************************************
     ****************
     * Crash Notify
     *******************************************************************
     ****************/

    private void handleCrashNotify(Message msg) {
        // In modes 1 or 2 the task's Throwable is rethrown, as the cause of a RuntimeException, on
        // the process thread. Otherwise it is logged and reported through sendRiskToEmas, or a
        // plain message is logged if msg.obj is not a Throwable.
        int mode = Doraemon.getRunningMode();
        if (1 == mode || 2 == mode) {
            throw new RuntimeException("Doraemon Thread Crash !!!", (Throwable) msg.obj);
        } else {
            if (msg != null && msg.obj != null && msg.obj instanceof Throwable) {
                DoraemonLog.outLogError("Doraemon Thread Crash !!!", Log.getStackTraceString((Throwable) msg.obj));
                DoraemonSwitch.sendRiskToEmas("doraemon_thread", (Throwable) msg.obj);
            } else {
                DoraemonLog.outLogError("Doraemon Thread Crash !!!", "Doraemon Thread Crash");
            }
        }
    }
}
