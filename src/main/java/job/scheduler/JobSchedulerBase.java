/*
 * Abstract scheduler API with a lazily created shared instance; getInstance always builds a
 * JobSchedulerImpl.
 */
package job.scheduler;

import android.os.Bundle;

/**
 * JobScheduler基类
 *
 *
 */
public abstract class JobSchedulerBase {

    public static JobSchedulerImpl instance = null;

    public static JobSchedulerBase getInstance() {
        if (instance == null) {
            synchronized (JobSchedulerBase.class) {
                if (instance == null) {
                    instance = new JobSchedulerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 根据时间戳，尝试触发满足条件的静态任务
     * @param source 触发源
     */
    public abstract void triggerStaticJobs(String source);

    /**
     * 触发动态任务
     * @param source 触发源
     * @param extra 任务数据
     */
    public abstract void triggerDynamicJob(String source, Bundle extra);

    /**
     * Returns the pending job for an id, or null; the implementation also treats an expired job as
     * absent and drops it.
     */
    public abstract ScheduledJob getJob(int jobId);

    /**
     * Called by JobPlanner once a spec's day window is settled.
     */
    public abstract void onJobSwitchClosed();
}
