/*
 * Receives system job starts and hands each one to a background JobStartTask, so onStartJob
 * returns at once.
 */
package com.alipay.mobile.common.job;

import android.app.job.JobParameters;

import com.alipay.mobile.quinox.asynctask.AsyncTaskExecutor;

public class JobService extends android.app.job.JobService {
    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        AsyncTaskExecutor.getInstance().execute(new JobStartTask(this, jobParameters), "CommonJobScheduler-JobTriggerReceiver");
        // True tells the system the job keeps running after this method returns, until the task
        // calls jobFinished.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        // False asks the system not to reschedule a stopped job.
        return false;
    }
}
