/*
 * Runs static jobs whose time window covers the current moment, marks expired ones, and arms the
 * next check. triggerStaticJobs is synchronized, so two trigger sources never run jobs at the same
 * time on this instance. It iterates over a copy of pendingJobs, so removing entries during the
 * pass does not disturb the loop. After each pass it has JobPlanner plan the day. It then picks
 * the earliest upcoming point among pending jobs and hands it to scheduleNextTrigger. That method
 * arms an in-process timer, an exact alarm and a platform JobScheduler job for the same moment.
 * Dynamic jobs arrive in a Bundle, are loaded by class name, and each unique id runs at most once.
 */
package job.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alipay.mobile.common.job.JobService;
import com.alipay.mobile.common.job.JobTriggerReceiver;
import com.alipay.mobile.quinox.asynctask.AsyncTaskExecutor;
import com.alipay.mobile.quinox.utils.ContextHolder;
import com.alipay.mobile.quinox.utils.TraceLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JobScheduler的实现类
 *
 */
public final class JobSchedulerImpl extends JobSchedulerBase {

    private static final String TAG = "CommonJobScheduler";

    /**
     * Keyed by job id; read and pruned by getJob and triggerStaticJobs.
     */
    public final ConcurrentHashMap<Integer, ScheduledJob> pendingJobs = new ConcurrentHashMap<Integer, ScheduledJob>();

    /**
     * Synchronized because triggerDynamicJob is not synchronized; add returns false for an id
     * already present, which blocks a second run.
     */
    public final Set<String> dynamicJobIds;

    /**
     * Guards timerTask, so cancelling the old timer and storing the new one happen together.
     */
    public final byte[] timerLock = new byte[0];

    public TimerTask timerTask = null;

    /**
     * Set on the first scheduleNextTrigger before the component change is attempted, so that
     * change is made once per instance even if it fails.
     */
    public boolean componentsEnabled;

    @Override
    public final synchronized void triggerStaticJobs(String source) {
        TraceLogger.i(TAG, "tryTriggerStaticJob, source:".concat(source));
        final long now = System.currentTimeMillis();
        // Snapshot copy: the loop removes entries from pendingJobs, and triggers may add to it,
        // without affecting this iteration.
        HashMap<Integer, ScheduledJob> snapshot = new HashMap<Integer, ScheduledJob>(pendingJobs);
        Collection<ScheduledJob> snapshotJobs = snapshot.values();
        for (ScheduledJob info : snapshotJobs) {
            // An expired job is removed and stored as expired under its trigger day.
            if (info.isPastWindow(now)) {
                // 任务过期
                removeExpiredJob(info);
            } else if (info.isInWindow(now)) {
                // 满足时间条件
                TraceLogger.i(TAG, "find target " + info.toString() + ", start it.");
                // Removed before running, so getJob no longer returns it while it runs.
                this.pendingJobs.remove(info.jobId);
                // If the class cannot be loaded, the job is still removed but no state is written,
                // so its day stays not yet run.
                final Runnable runnable = info.getRunnable();
                if (runnable != null) {
                    synchronized (runnable) {
                        try {
                            // Read under today's date, while markJobState keys by the trigger's
                            // date; they agree here because now lies inside a window that starts
                            // and ends on the same day.
                            final int jobState = JobStateStore.getJobState(info.jobId, JobStateStore.formatDay(now));
                            if (jobState == JobStateStore.STATE_NOT_YET) {
                                TraceLogger.i(TAG, "execute " + info.toString());
                                runnable.run();
                            } else {
                                TraceLogger.w(TAG, "already finished " + info.toString() + ", skip it.");
                            }
                        } finally {
                            // Marked finished even if the job was skipped or run threw. A failing
                            // job is not retried that day, and its exception still leaves this
                            // method before the planning below.
                            JobStateStore.markJobState(info, JobStateStore.STATE_FINISHED);
                        }
                    }
                }
            }
        }
        // 计算下次触发时间点
        JobPlanner.planTodayJobs();
        // Picks the earliest point at which some pending job becomes due.
        if (!this.pendingJobs.isEmpty()) {
            long currentTimeMillis = System.currentTimeMillis();
            long nextMaxDelayMillis = -1;
            long nextPoint = -1;
            for (ScheduledJob info : this.pendingJobs.values()) {
                if (!info.isPastWindow(currentTimeMillis)) {
                    // A job already inside its window yields now, so the delay in
                    // scheduleNextTrigger becomes zero and a new pass is queued at once.
                    long point = Math.max(info.triggerAtMillis, currentTimeMillis);
                    if (nextPoint == -1) {
                        nextPoint = point;
                        nextMaxDelayMillis = info.maxDelayMillis;
                    } else {
                        // On equal points the smaller max delay is kept, e.g. two jobs at one
                        // point with 600,000 and 300,000 ms give 300,000, the tighter JobScheduler
                        // deadline.
                        if (nextPoint == point && info.maxDelayMillis < nextMaxDelayMillis) {
                            nextMaxDelayMillis = info.maxDelayMillis;
                        }
                        nextPoint = Math.min(nextPoint, point);
                    }
                }
            }
            // -1 means every pending job is past its window, so nothing is armed.
            if (nextPoint != -1) {
                scheduleNextTrigger(currentTimeMillis, nextPoint, nextMaxDelayMillis);
            }
        }
    }

    /**
     * 触发下一轮判断
     * @param currentTimeMillis 当前时间
     * @param nextJobPoint 下一个任务的时间点
     * @param nextJobMaxDelayMillis 下一个任务的最大延迟
     */
    public final void scheduleNextTrigger(long currentTimeMillis, long nextJobPoint, long nextJobMaxDelayMillis) {
        // Only the first call switches the JobService and trigger receiver components.
        if (!this.componentsEnabled) {
            this.componentsEnabled = true;
            Context context = ContextHolder.getContext();
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    ComponentName jobService = new ComponentName(context.getPackageName(), JobService.class.getName());
                    // COMPONENT_ENABLED_STATE_DEFAULT returns each component to its manifest
                    // setting, and DONT_KILL_APP keeps the process running through the change.
                    pm.setComponentEnabledSetting(jobService, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    ComponentName triggerReceiver = new ComponentName(context.getPackageName(), JobTriggerReceiver.class.getName());
                    pm.setComponentEnabledSetting(triggerReceiver, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                } catch (Throwable ignored) {
                }
            }
        }

        final long delayMillis = nextJobPoint - currentTimeMillis;
        // A due or overdue point queues a fresh pass on the executor instead of running it within
        // this call, and none of the three mechanisms is armed.
        if (delayMillis <= 0) {
            AsyncTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    triggerStaticJobs(JobSchedulerImpl.class.getName());
                }
            }, "CommonJobScheduler-Immediately");
            return;
        }

        // 下面三种三个机制配合着来
        // 1、Timer
        synchronized (this.timerLock) {
            // Cancelling the previous task leaves at most one timer pending.
            if (this.timerTask != null) {
                this.timerTask.cancel();
            }
            this.timerTask = AsyncTaskExecutor.getInstance().scheduleTimer(new Runnable() {
                @Override
                public void run() {
                    triggerStaticJobs("Timer");
                }
            }, "CommonJobScheduler-Timer", delayMillis);
        }

        // 2、Alarm
        AlarmManager am = (AlarmManager) ContextHolder.getContext().getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent intent = new Intent("com.alipay.mobile.common.job.Trigger");
            intent.setPackage(ContextHolder.getContext().getPackageName());
            // The same request code and intent match the PendingIntent from a previous call, so
            // cancel removes the alarm armed then.
            PendingIntent pi = PendingIntent.getBroadcast(ContextHolder.getContext(), 323332333, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                am.cancel(pi);
                pi = PendingIntent.getBroadcast(ContextHolder.getContext(), 323332333, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP takes an absolute wall-clock time and wakes the device, so
                // nextJobPoint goes in as is, while the timer and JobScheduler get the relative
                // delayMillis.
                am.setExact(AlarmManager.RTC_WAKEUP, nextJobPoint, pi);
            } catch (Throwable e) {
                // A failure here is logged and the JobScheduler job is still armed below.
                TraceLogger.w(TAG, e);
            }
        }

        // 3、JobService
        JobInfo.Builder builder = new JobInfo.Builder(123934781,
                new ComponentName(ContextHolder.getContext().getPackageName(), JobService.class.getName()));

        JobScheduler js = (JobScheduler) ContextHolder.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            try {
                // Cancelling the fixed job id first leaves at most one such job in the system
                // scheduler.
                js.cancel(123934781);
                // The minimum latency is the delay to the point, and the deadline adds the max
                // delay. With a 60,000 ms delay and a 300,000 ms max delay, the job may run
                // between 1 and 6 minutes from now, and it is kept across reboots.
                js.schedule(builder.setPersisted(true)
                        .setMinimumLatency(delayMillis)
                        .setOverrideDeadline(delayMillis + nextJobMaxDelayMillis)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                        .setRequiresCharging(false)
                        .setRequiresDeviceIdle(false)
                        .build());
            } catch (Throwable e) {
                TraceLogger.w(TAG, e);
            }
        }
    }

    /**
     * The synchronized set is created here; components start disabled until the first
     * scheduleNextTrigger.
     */
    public JobSchedulerImpl() {
        new HashMap<>();
        dynamicJobIds = Collections.synchronizedSet(new HashSet<String>());
        componentsEnabled = false;
    }

    @Override
    public final ScheduledJob getJob(int jobId) {
        ScheduledJob info = pendingJobs.get(jobId);
        if (info != null) {
            // A job found past its window is removed and stored as expired, and the caller gets
            // null.
            if (info.isPastWindow(System.currentTimeMillis())) {
                removeExpiredJob(info);
                info = null;
            }
        }
        return info;
    }

    /**
     * 移除过期的任务
     */
    public final void removeExpiredJob(ScheduledJob info) {
        TraceLogger.i(TAG, "find expired job " + info.jobId + ", remove it.");
        this.pendingJobs.remove(info.jobId);
        // The expired state is stored under the job's trigger day, not today.
        JobStateStore.markJobState(info, JobStateStore.STATE_EXPIRED);
    }

    @Override
    public final void triggerDynamicJob(String source, Bundle extra) {
        TraceLogger.i(TAG, "tryTriggerDynamicJob, source:".concat(source));
        // A missing flag reads as 0, so only bundles that explicitly set it to 1 are handled.
        if (extra.getInt("is_dynamic_job", 0) == 1) {
            String runnableClassName = extra.getString("runnable_class_name");
            String uniqueId = extra.getString("unique_job_id");
            // Evaluated left to right: add runs last, so a bundle missing a field does not use up
            // the id, and the id is recorded before loading, so a job that fails is not rerun with
            // the same id.
            if (uniqueId != null && runnableClassName != null && dynamicJobIds.add(uniqueId)) {
                try {
                    TraceLogger.i(TAG, "start job ".concat(runnableClassName));
                    // Loads through this class's loader without running static initializers until
                    // newInstance.
                    Class<?> jobClass = Class.forName(runnableClassName, false, JobSchedulerImpl.class.getClassLoader());
                    // A class that is not Runnable is logged and never instantiated.
                    if (!Runnable.class.isAssignableFrom(jobClass)) {
                        TraceLogger.w(TAG, "not a runnable job ".concat(runnableClassName));
                        return;
                    }
                    // Needs an accessible no-argument constructor; any failure, including one
                    // thrown by run, is logged.
                    Runnable job = (Runnable) jobClass.newInstance();
                    job.run();
                } catch (Throwable t) {
                    TraceLogger.w(TAG, t);
                }
            }
        }
    }

    @Override
    public final void onJobSwitchClosed() {
        // Only logs a warning.
        TraceLogger.w(TAG, "job switch closed.");
    }
}
