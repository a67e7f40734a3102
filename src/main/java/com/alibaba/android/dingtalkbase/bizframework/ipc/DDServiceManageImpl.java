/*
 * Runs a bound service that keeps a name-to-binder registry for other processes. Processes publish
 * binders with addService. getService polls for a missing name, first starting the main process
 * for certain names, and gives up after a time limit. It records hits, misses and wait time to
 * statistics. Death recipients and dead-binder checks drop stale entries. On creation the service
 * registers a receiver that forwards login and logout broadcasts to DDServiceManager's logout
 * handler, then broadcasts a boot action to announce it is up.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import app.util.DebugUtils;
import app.util.ProcessPrefs;
import appinfo.StatisticsProvider;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DDServiceManageImpl extends Service
{
  /**
   * A concurrent map, because binder calls arrive on several binder threads. The two-argument
   * remove used below deletes an entry only while it still maps to that exact binder.
   */
  private Map<String, IBinder>  mServiceHolder = new ConcurrentHashMap();

  private BroadcastReceiver     mBroadcastReceiver;

  private final static String   ACTION_USER_LOGOUT       = "com.workapp.user.logout";

  private final static String   ACTION_NEW_USER_LOGIN    = "com.workapp.user.newlogin";

  private IBinder mBinder = new ServiceManagerNative()
  {
    public void addService(final String serviceName, final IBinder service, boolean allowIsolated) throws RemoteException {
      IPC.trace("DDServiceManageImpl#addService: " + serviceName, false);
      // An empty name or a null binder is ignored without error. Adding an existing name replaces
      // its binder, and the old binder's recipient then cannot evict the new one.
      if ((!TextUtils.isEmpty(serviceName)) && (service != null)) {
        DDServiceManageImpl.this.mServiceHolder.put(serviceName, service);
        service.linkToDeath(new IBinder.DeathRecipient()
        {
          public void binderDied() {
            IPC.trace(DebugUtils.concat("biz service died:", serviceName), false);
            StatisticsProvider.getStatistics().commitCountEvent("ipc", "bizServiceDied"+serviceName, 1.0D);
            ((ConcurrentHashMap<String, IBinder>) DDServiceManageImpl.this.mServiceHolder).remove(serviceName, service);
          }
        }
        , 0);
      }
    }

    // Polling step and wait limit, both used in getService below and advanced through the sleep
    // duration.
    private int GET_SERVICE_CHECK_INTERVAL = 200;

    private int GET_SERVICE_MAX_WAIT = 20000;

    public IBinder getService(String serviceName)
      throws RemoteException
    {
      IPC.log(DebugUtils.concat("DDServiceManageImpl#getService:", serviceName));
      IBinder service = DDServiceManageImpl.this.mServiceHolder.get(serviceName);
      int totalWait = 0;
      if (service == null) {
        // launchProcess acts only for a few names; for any other name this just waits for someone
        // else to add the service.
        DDServiceManageImpl.this.launchProcess(serviceName);
        StatisticsProvider.getStatistics().commitRateFail("ipc", "ipc_get_service_success_rate", "service_not_found","service_not_found");
        do {
          IPC.trace(DebugUtils.concat("service not found, waiting..", serviceName), false);
          try {
            Thread.sleep((long)GET_SERVICE_CHECK_INTERVAL);
            // Only a completed sleep counts toward the wait. The loop exits once totalWait passes
            // 20000, so a service that never appears costs 101 sleeps, ending at totalWait 20200.
            totalWait += GET_SERVICE_CHECK_INTERVAL;
          } catch (InterruptedException exp) {
            IPC.trace(DebugUtils.concat("getService interrupt:", serviceName), true);
          }

          service = DDServiceManageImpl.this.mServiceHolder.get(serviceName);
        }while ((service == null) && (totalWait <= GET_SERVICE_MAX_WAIT));
      } else {
        StatisticsProvider.getStatistics().commitRateSuccess("ipc", "ipc_get_service_success_rate");
      }
      // A binder found for the name whose process has died is treated like a timeout and removed
      // below.
      if ((service != null) && (service.isBinderAlive())) {
        // Wait time is reported only when polling happened. A cache hit has a totalWait of 0.
        if (totalWait > 0) {
          IPC.log("DDServiceManageImpl#getService: total await time:"+totalWait);
          MeasureValueSet m = MeasureValueSet.create();
          m.setValue("meas_await_time",totalWait);
          StatisticsProvider.getStatistics().commit("ipc", "ipc_get_service_await_time", null, m);
        }
        StatisticsProvider.getStatistics().commitRateSuccess("ipc", "getService");
        return service;
      }
      IPC.trace("service not found, wait timeout:" + serviceName, true);
      if (service != null) {
        ((ConcurrentHashMap<String, IBinder>) DDServiceManageImpl.this.mServiceHolder).remove(serviceName, service);
      }
      StatisticsProvider.getStatistics().commitRateFail("ipc", "getService", "timeout","timeout");
      return null;
    }

    public IBinder peekService(String serviceName)
      throws RemoteException
    {
      // Returns immediately without launching a process or waiting, so the result may be null.
      return DDServiceManageImpl.this.mServiceHolder.get(serviceName);
    }

    public String[] listServices()
      throws RemoteException
    {
      // Takes a snapshot of the current names; services added or removed later are not reflected.
      ArrayList list = new ArrayList(DDServiceManageImpl.this.mServiceHolder.keySet());
      String[] allNames = new String[list.size()];
      list.toArray(allNames);

      return allNames;
    }
  };

  private void broadcastServiceUp()
  {
    Intent intent = new Intent("com.alibaba.android.rimet.ACTION_SERVICE_BOOT");
    // On API 34 and above, when the app also targets 34 or later, the boot broadcast is limited to
    // this package.
    if (CommonUtils.getTargetSdkVersion(this) >= 34 && Build.VERSION.SDK_INT >= 34)
      intent.setPackage(this.getPackageName());
    sendBroadcast(intent);
  }

  private void launchMainProcess() {
    try {
      Intent intent = new Intent(this, MainLauncherService.class);
      startService(intent);
    } catch (Exception exp) {
      exp.printStackTrace();
    }
  }

  private void launchProcess(String processName)
  {
    // These three names are served by the main process, which is started through
    // MainLauncherService.
    if (("faceboxrpc".equals(processName)) || ("main".equals(processName)) || ("user".equals(processName))) {
      launchMainProcess();
      ProcessPrefs.initPrefs(AppManager.getInstance().getApplication());
      IPC.trace(DebugUtils.concat("Process not found, launching ", processName), false);
    }
  }

  private void registerReceiver() {
    if (this.mBroadcastReceiver == null) {
      this.mBroadcastReceiver = new BroadcastReceiver()
      {
        public void onReceive(Context context, Intent intent) {
          // With no logout handler set, both broadcasts are ignored.
          if (DDServiceManager.getLogoutHandler() == null)
          {
            return;
          }

          if (("com.workapp.user.newlogin".equals(intent.getAction())) || ("com.workapp.user.logout".equals(intent.getAction()))){
            TraceUtils.trace("user_logout", "DDServiceManageImpl", AppManager.getInstance().delegate.getProcessName()+" logout:"+intent.getAction());
            DDServiceManager.getLogoutHandler().onLogout();
          }
        }
      };
      IntentFilter inTentFilter = new IntentFilter();
      inTentFilter.addAction("com.workapp.user.newlogin");
      inTentFilter.addAction("com.workapp.user.logout");
      try {
        // On API 33 and above the receiver is registered as not exported, so only this app or the
        // system can deliver to it.
        if (Build.VERSION.SDK_INT >= 33) {
          registerReceiver(this.mBroadcastReceiver, inTentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          registerReceiver(this.mBroadcastReceiver, inTentFilter);
        }
      } catch (Exception exp) {
        IPC.trace(DebugUtils.concat("register receiver exp ", exp.getMessage()), false);
        // Clearing the field after a failure lets unregisterReceiver skip it and lets a later
        // registerReceiver call try again.
        this.mBroadcastReceiver = null;
      }
    }
  }

  private void unregisterReceiver() {
    if (this.mBroadcastReceiver != null) {
      unregisterReceiver(this.mBroadcastReceiver);
      this.mBroadcastReceiver = null;
    }
  }

  public IBinder onBind(Intent intent)
  {
    return this.mBinder;
  }

  public void onCreate() {
    IPC.log("DDServiceManageImpl onCreate");

    registerReceiver();
    // The receiver is registered before the boot broadcast goes out.
    broadcastServiceUp();
    super.onCreate();
  }

  public void onDestroy() {
    try {
      IPC.trace("DDServiceManageImpl onDestroy", false);
    } catch (Throwable exp) {
      exp.printStackTrace();
    }
    unregisterReceiver();
    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }
}
