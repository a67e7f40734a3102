/*
 * Routes one broadcast trigger: an intent whose extra_params bundle has is_dynamic_job equal to 1
 * runs as a dynamic job with that bundle, and everything else triggers the static jobs.
 */
package com.alipay.mobile.common.job;

import android.content.Intent;
import android.os.Bundle;

import job.scheduler.JobSchedulerBase;

public final class JobTriggerTask implements Runnable {
    public final Intent launchIntent;

    public JobTriggerTask(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    @Override
    public final void run() {
        // A null intent or a missing bundle falls through to the static path.
        if (launchIntent != null) {
            Bundle extras = launchIntent.getBundleExtra("extra_params");
            if (extras != null && extras.getInt("is_dynamic_job", 0) == 1)  {
                JobSchedulerBase.getInstance().triggerDynamicJob(JobTriggerReceiver.class.getName(), extras);
                return;
            }
        }
        JobSchedulerBase.getInstance().triggerStaticJobs(JobTriggerReceiver.class.getName());
    }
}
