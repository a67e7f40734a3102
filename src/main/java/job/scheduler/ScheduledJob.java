/*
 * Holds one job's time window, a trigger time plus a maximum delay that is inclusive at both ends,
 * along with a Runnable created lazily from the class name. The planner and the scheduler both
 * test due and expired jobs against this window.
 */
package job.scheduler;

import com.alipay.mobile.quinox.utils.TraceLogger;

/**
 * 任务的抽象
 *
 */
public final class ScheduledJob {

    private static final String TAG = "CommonJobScheduler";

    public final int jobId;

    public final String runnableClassName;

    public final long triggerAtMillis;

    public final long maxDelayMillis;

    /**
     * Cached after the first successful load; the scheduler locks on it while the job runs.
     */
    public Runnable runnable;

    public ScheduledJob(int jobId, String runnableClassName, long triggerAtMillis, long maxDelayMillis) {
        this.jobId = jobId;
        this.runnableClassName = runnableClassName;
        this.triggerAtMillis = triggerAtMillis;
        this.maxDelayMillis = maxDelayMillis;
    }

    /**
     * 获取任务对象实例
     */
    public final Runnable getRunnable() {
        // Double-checked creation; a failed load logs and leaves runnable null, so the next call
        // tries again and callers must handle null.
        if (runnable == null) {
            synchronized (this) {
                if (runnable == null) {
                    try {
                        runnable = (Runnable) Class.forName(runnableClassName).newInstance();
                    } catch (Throwable t) {
                        TraceLogger.w(TAG, t);
                    }
                }
            }
        }
        return runnable;
    }

    /**
     * With trigger 1,000 and max delay 500, 1,500 is not past and 1,501 is.
     */
    public final boolean isPastWindow(long currentTimeMillis) {
        return currentTimeMillis > triggerAtMillis + maxDelayMillis;
    }

    public final boolean isInWindow(long currentTimeMillis) {
        // With trigger 1,000 and max delay 500, 999 is outside, 1,000 and 1,500 are inside, and
        // 1,501 is past.
        return currentTimeMillis >= triggerAtMillis && currentTimeMillis <= triggerAtMillis + maxDelayMillis;
    }

    @Override
    public final String toString() {
        return "JobInfo{" +
                "jobId=" + jobId +
                ", runnableClassName=" + runnableClassName +
                ",triggerAtMillis=" + triggerAtMillis +
                ", maxExecutionDelayMillis=" + maxDelayMillis +
                '}';
    }
}
