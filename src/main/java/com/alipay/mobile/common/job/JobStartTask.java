/*
 * Runs one started job off the main thread and routes it by the is_dynamic_job extra to either the
 * dynamic or the static path of JobSchedulerBase, then tells the service the job is finished.
 */
package com.alipay.mobile.common.job;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;

import job.scheduler.JobSchedulerBase;

public final class JobStartTask implements Runnable {
    public final JobService jobService;
    public final JobParameters jobParameters;

    public JobStartTask(JobService jobService, JobParameters jobParameters) {
        this.jobService = jobService;
        this.jobParameters = jobParameters;
    }

    @Override
    public final void run() {
        PersistableBundle persistableBundle =jobParameters.getExtras();
        // getInt yields 0 for a missing key, so jobs without the flag take the static path.
        int isDynamicJob =persistableBundle.getInt("is_dynamic_job");
        if (isDynamicJob == 1){
            // Copies the persistable extras into a plain Bundle, the type triggerDynamicJob takes.
            Bundle bundle=  new Bundle(persistableBundle);
            JobSchedulerBase.getInstance().triggerDynamicJob(JobTriggerReceiver.class.getName(), bundle);
            jobService.jobFinished(jobParameters, false);
            return;
        }
        JobSchedulerBase.getInstance().triggerStaticJobs(JobService.class.getName());
        jobService.jobFinished(jobParameters, false);
    }
}
