/*
 * Persists one state per static job per day in private SharedPreferences under keys of the form
 * yyyy-MM-dd + "_job_" + id. A missing key reads as STATE_NOT_YET, so every job starts each new
 * day as not yet run.
 */
package job.scheduler;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.mobile.quinox.utils.ContextHolder;

import java.text.SimpleDateFormat;

/**
 * 任务状态(NOT_YET/FINISHED/EXPIRED)存储
 *
 */
public final class JobStateStore {

    /**
     * Uses the default time zone, so days divide at local midnight.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Opened when the class loads, so ContextHolder must already hold a context before any method
     * here is called.
     */
    public static final SharedPreferences statePrefs = ContextHolder
            .getContext()
            .getSharedPreferences("job_scheduler_state_sp", Context.MODE_PRIVATE);

    public static void markJobState(ScheduledJob job, int jobState) {
        // Keyed by the day of the job's trigger time, not by when it is marked.
        final String uniqueKey = formatDay(job.triggerAtMillis) + "_job_" + job.jobId;
        // apply updates the in-memory value at once and writes to disk in the background, so
        // getJobState sees the new state right away.
        statePrefs.edit().putInt(uniqueKey, jobState).apply();
    }

    public static int getJobState(int jobId, String day) {
        final String uniqueKey = day + "_job_" + jobId;
        return statePrefs.getInt(uniqueKey, JobStateStore.STATE_NOT_YET);
    }

    public static String formatDay(long timeMillis) {
        return dayFormat.format(timeMillis);
    }

    static final int STATE_NOT_YET = 0;

    static final int STATE_FINISHED = 1;

    static final int STATE_EXPIRED = 2;
}
