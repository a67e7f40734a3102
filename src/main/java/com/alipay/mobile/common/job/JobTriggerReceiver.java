/*
 * Broadcast entry point for scheduled jobs: each intent goes to a JobTriggerTask on the shared
 * executor, under the same task name JobService uses.
 */
package com.alipay.mobile.common.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alipay.mobile.quinox.asynctask.AsyncTaskExecutor;

public class JobTriggerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent launchIntent) {
        AsyncTaskExecutor.getInstance().execute(new JobTriggerTask(launchIntent), "CommonJobScheduler-JobTriggerReceiver");
    }
}
