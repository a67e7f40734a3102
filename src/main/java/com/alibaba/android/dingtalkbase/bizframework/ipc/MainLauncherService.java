/*
 * Runs briefly to log one statistics event when a wake-up intent arrives soon after the
 * application launched, then stops itself five seconds after it was created. onCreate schedules
 * the stop on the main handler. Each onStartCommand passes its intent to preHandleIntent, and any
 * failure there is swallowed so the start still completes.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.android.dingtalkbase.BaseApplication;
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT;

import app.util.MainHandler;


public class MainLauncherService extends Service {

    /**
     * Returning null means clients cannot bind; the service is only ever started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        // The stop is timed from creation, not from the latest start, so later starts within those
        // five seconds do not extend the service's life.
        MainHandler.InstanceHolder.INSTANCE.postDelayed(new Runnable() {
            public void run() {
                MainLauncherService.this.stopSelf();
            }
        }, 5000);
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            preHandleIntent(intent);
        } catch (Throwable e) {
            // ignored
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void preHandleIntent(Intent intent){
        if (intent != null) {
            String intentAction = intent.getAction();
            if ("intent_action_wakeup_main".equals(intentAction)) {
                int startServiceSource = intent.getIntExtra("intent_key_start_service_source", 0);
                if (startServiceSource == 1) {
                    BaseApplication application = AppManager.getInstance().delegate;
                    if (application != null) {
                        long duration = System.currentTimeMillis() - application.getLaunchTime();
                        // Counts only launches strictly between 0 and 20000 ms ago: a launch 3000
                        // ms ago gives 3000 and is counted, while a launch time in the future
                        // gives a negative duration and is skipped.
                        if (duration > 0 && duration < 20 * 1000) {
                            DoraemonUT.ctrlClicked(null, "wakeup_main_process", null);
                        }
                    }
                }
            }
        }
    }
}
