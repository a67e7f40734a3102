/*
 * Keeps a process-wide registry of named binder services backed by a remote IDDServiceManager,
 * which it reaches by starting and binding an Android service. init starts a permanent worker
 * HandlerThread, registers a boot broadcast receiver and binds. onServiceConnected stores the
 * manager, replays services buffered while disconnected, and releases a latch that synchronous
 * lookups wait on for up to five seconds. addService and the callback form of getService queue
 * MSG_ADD and MSG_GET to the worker, which makes the remote calls (MSG_ADD's under sLock) and
 * posts results to the main handler. Lookups try sCache first and fall back to the manager; a
 * binder death or RemoteException clears sServiceManager so the next lookup reconnects.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import app.util.DebugUtils;
import app.util.MainHandler;
import appinfo.StatisticsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DDServiceManager {
    /**
     * A new latch is made only when none exists or the last one is already released, so every
     * thread waiting during one connection attempt shares the latch that onServiceConnected counts
     * down.
     */
    private static volatile CountDownLatch sCountDownLatch;
    /**
     * Null whenever no connection is up; each lookup path tests it to choose between a direct
     * remote call and waiting for a reconnect.
     */
    private static IDDServiceManager sServiceManager;

    /**
     * Created once by init; being non-null also marks init as done, and addService and
     * getService(name, callback) rely on it.
     */
    private static Handler sWorkerHandler;
    private static BroadcastReceiver sBroadcastReceiver;
    private static Map<String, IBinder> sCache = new ConcurrentHashMap<String, IBinder>(); //最终的service 缓存
    private static Map<String, IBinder> sLocalServiceBuffer = new ConcurrentHashMap<String, IBinder>(); //注册到service这里的缓存
    private static Map<String, List<ServiceCallback>> sPendingDispatchServices = new ConcurrentHashMap<String, List<ServiceCallback>>(); //等待分发给onServiceGet方法的数据
    private static final Object sLock = new Object();
    /**
     * Passed to IPC.getLaunchProcessCategory to choose which service class
     * realStartRemoteServiceManager starts.
     */
    private static boolean sManagerInMain = false;
    /**
     * Null means not yet computed; needFixMeizuNPE fills it on first use and then reuses it.
     */
    private static Boolean sNeedFixMeizuNPE = null;

    /**
     * Held so binderDied can unlink the recipient from the same binder it was linked to.
     */
    private static IBinder sServiceBinder;
    private static LogoutHandler sLogoutHandler;
    /**
     * Milliseconds that getIDDServiceManager blocks on the latch.
     */
    private static final int SERVICE_AWAIT_TIME = 5 * 1000;
    /**
     * Zero means no connect-time measurement is pending; onServiceConnected resets it after
     * reporting.
     */
    private static long sLatestConnectionStart = 0;//记录最近一次 开始连接 the ipc process时间戳

    /**
     * Message codes dispatched by sWorkerHandler's handleMessage.
     */
    private static final int MSG_GET = 1;
    private static final int MSG_ADD = 2;

    private static ServiceConnection sServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // When needFixMeizuNPE is true the assignment is taken under sLock, the same lock
            // doDisconnect uses for its null check, so the two cannot interleave.
            if (needFixMeizuNPE()) {
                synchronized(sLock) {
                    sServiceManager = ServiceManagerNative.asInterface(binder);
                }
            } else {
                sServiceManager = ServiceManagerNative.asInterface(binder);
            }

            sServiceBinder = binder;

            // Entries are not removed from the buffer here, so every reconnect registers all
            // buffered services again; each goes through addService, which now sees a live manager
            // and queues MSG_ADD.
            if (sLocalServiceBuffer != null) { //把缓冲的service，存入到ipc 进程
                synchronized(sLock) {
                	for (Map.Entry<String, IBinder> item : sLocalServiceBuffer.entrySet()) {
                		addService(item.getKey(), item.getValue());
                	}
                }
            }

            // Releases threads blocked in getIDDServiceManager; connectRemoteServiceManager
            // creates the latch before any bind, so it is never null here.
            sCountDownLatch.countDown();

            //粗粒度的做 binder 进程死亡的监听
            try {
                // Makes a death of the remote process run sDeathRecipient, which clears the
                // manager through doDisconnect.
                binder.linkToDeath(sDeathRecipient, 0);
            }
            catch (RemoteException ex) {
                IPC.trace(DebugUtils.concat("Exception linkToDeath ", DebugUtils.stackTraceOf(ex)), false);
            }

            IPC.trace("service connected", false);
            if(sLatestConnectionStart > 0) {
                IPC.trace(DebugUtils.concat("Connect time:", String.valueOf(System.currentTimeMillis() - sLatestConnectionStart)), false);
                long time = System.currentTimeMillis() - sLatestConnectionStart;
                // Reported only for a call picked by IpcStat.commitSample (about 1 in 200) and
                // only above 10 seconds; for example, a connect taking 12000 ms on a picked call
                // is committed.
                if (IpcStat.commitSample() && time > 10*1000) {
                    MeasureValueSet set = MeasureValueSet.create();
                    set.setValue(IpcStat.MEAS_CONN_TIME, time);
                    StatisticsProvider.getStatistics().commit(IPC.TRACE_MODULE, IpcStat.UT_EVENT_CONN_TIME, null, set);
                }
            }
            sLatestConnectionStart = 0;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Passes false, so the binding is kept and Android can call onServiceConnected again
            // when the service comes back.
            doDisconnect(false);
            IPC.trace("DDServiceManager#Service disconnected, reconnecting",false);
        }
    };

    private static IBinder.DeathRecipient sDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            IPC.trace("service died", false);
            StatisticsProvider.getStatistics().commitCountEvent(IPC.TRACE_MODULE, "serviceBinderDied", 1d);
            doDisconnect(false);
            try {
                // After unlinking, the field is cleared so a repeated death callback does nothing
                // more.
                if (sServiceBinder != null) {
                    sServiceBinder.unlinkToDeath(this, 0);
                    sServiceBinder = null;
                }
            } catch (RuntimeException e) {
                IPC.trace("Exception unlinkToDeath:" + DebugUtils.stackTraceOf(e), false);
            }
        }
    };

    public static void connectRemoteServiceManager() {
        // An unreleased latch is kept, so threads already waiting are released by whichever
        // connection completes first.
        if(sCountDownLatch == null || sCountDownLatch.getCount() == 0) {
            sCountDownLatch = new CountDownLatch(1);
        }

        // Start and bind run from the main handler; if the first attempt throws, one retry follows
        // 200 ms later, and a second failure is only traced.
        MainHandler.InstanceHolder.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                if(!realStartRemoteServiceManager()) { // Failed to start service, try again after 200ms
                    MainHandler.InstanceHolder.INSTANCE.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!realStartRemoteServiceManager()) {
                                IPC.trace("failed to start remote service after retried", true);
                            }
                        }
                    },200);
                }
            }
        });
    }
    
	/**
	 * Runs on the worker thread for MSG_GET and drains every pending name. Each service is
	 * resolved through doGetService, which can block up to five seconds while connecting; its
	 * callback list is removed, and each non-null callback is posted to the main handler. When a
	 * service resolves to null, its callbacks are removed without being called. sLock is held only
	 * while a callback list is removed, so a connection can complete during the wait.
	 */
	private static void doGetServiceAndNotify() {
        if (sPendingDispatchServices.isEmpty()) {
            return;
        }
        for (String serviceName: sPendingDispatchServices.keySet()) {
            final IBinder service = doGetService(serviceName);
            final List<ServiceCallback> callbacks;
            synchronized(sLock) {
                callbacks = sPendingDispatchServices.remove(serviceName);
            }
            if (callbacks != null && !callbacks.isEmpty()) {
                if (service != null) {
                    for (final ServiceCallback callback:callbacks) {
                        if (callback == null) {
                            continue;
                        }
                        MainHandler.InstanceHolder.INSTANCE.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onServiceGet(service);
                            }
                        });
                    }
                }
            }
        }
    }

	/**
	 * Names rejected by ServiceRegistry.validService and null tokens are silently ignored.
	 */
	public static void addService(String name, IBinder token) {
		if (!ServiceRegistry.validService(name)) {
			return;
		}
		if (token == null) {
			return;
		}
        synchronized(sLock) {
            if (sServiceManager == null || sServiceManager.asBinder() == null || !sServiceManager.asBinder().isBinderAlive()) {
                // 当ServiceManager还没有起来时，把新注册的Service先记录到缓冲中，并且把Service直接作为返回结果，当ServiceManager起来之后，再注册到ServiceManager上
                sLocalServiceBuffer.put(name, token);
                sCache.put(name, token);
                IPC.log("Service manager is not up, buffer it.." + name);
                return;
            }

            // With a live manager the remote registration is handed to the worker, so the caller
            // never waits on IPC; sCache gets the token only after doAddService succeeds.
            if (sWorkerHandler != null) {
            	ServicePair servicePair = new ServicePair(name, token);
            	Message msg = Message.obtain(sWorkerHandler, MSG_ADD, servicePair);
            	sWorkerHandler.sendMessage(msg);
            } else {
                IPC.trace("not initialized", false);
                // Without init this throws, except in running mode 4, where it only traces.
                if (Doraemon.getRunningMode() != 4) {
                    throw new RuntimeException("not initialized");
                }
            }
        }
    }

    /**
     * Worker-side half of MSG_ADD. On any exception it disconnects with an unbind request and
     * falls back to buffering and caching the token, so the next onServiceConnected registers it
     * again.
     */
    private static void doAddService(String name, IBinder token) {
        synchronized(sLock) {
            try {
	            long time = System.currentTimeMillis();
                sServiceManager.addService(name, token, false);
                sCache.put(name, token);
                // commitIpcTime reports the elapsed time since time, only on sampled calls slower
                // than 100 ms.
                IpcStat.commitIpcTime(time);
                IpcStat.commitRpcSuccess();
            } catch (Exception ex) {
                doDisconnect(true);
                sLocalServiceBuffer.put(name, token); //保存到本地
                sCache.put(name, token);
                IpcStat.commitRpcFail("addService", ex);
                IPC.trace(DebugUtils.concat("error addService:", name, DebugUtils.stackTraceOf(ex)), true);
            }
        }
    }

    /**
     * The null check lets only the first caller go on, so overlapping death, disconnect and
     * RPC-failure paths request the unbind at most once. Only the RPC-failure paths pass true;
     * unbind errors are traced and swallowed.
     */
    private static void doDisconnect(boolean requestUnbind) {
        if (needFixMeizuNPE()) {
            synchronized(sLock) {
                if (sServiceManager == null) {
                    return;
                }
                sServiceManager = null;
            }
        } else {
            if (sServiceManager == null) { //避免重复分发
                return;
            }
            sServiceManager = null;
        }

        if (requestUnbind) {
            try {
                AppManager.getInstance().getApplication().unbindService(sServiceConnection);
            } catch (Throwable t) {
                IPC.trace(DebugUtils.concat("Exception unbindService ", DebugUtils.stackTraceOf(t)), false);
            }
        }
    }

    /**
     * A cached binder counts only while alive. Otherwise the name is asked of the current manager,
     * or, with none, this waits up to five seconds for a connection and asks then; null if no
     * manager appears.
     */
    private static IBinder doGetService(String name) {
        IBinder service = sCache.get(name);
        if (service != null && service.isBinderAlive()) {
        	return service;
        }
        if (sServiceManager != null) {
            return getServiceRemote(name);
        } else {
            getIDDServiceManager(name);
            if (sServiceManager != null) {
                return getServiceRemote(name);
            }
        }
        return null;
    }

    /**
     * The name only labels the timeout trace. An interruption is recorded under its own failure
     * reason, and the timeout statistic is then skipped so the wait is not counted twice.
     */
    private static IDDServiceManager getIDDServiceManager(String name) {
        boolean interrupted = false;
        if (sServiceManager == null) {
            connectRemoteServiceManager();
            try {
                IPC.trace("waiting service connected", false);
                sCountDownLatch.await(SERVICE_AWAIT_TIME,  TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
                IPC.trace("await interrupted", true);
                StatisticsProvider.getStatistics().commitRateFail(IPC.TRACE_MODULE, "getIDDServiceManager", "interrupted", "await interrupted");
            }
        }
        if (sServiceManager == null) {
            IPC.trace("waiting service timeout:"+name, true);
            if (!interrupted) {
                StatisticsProvider.getStatistics().commitRateFail(IPC.TRACE_MODULE, "getIDDServiceManager", "timeout", "await timeout");
            }
        } else {
            IPC.trace("getIDDServiceManager", false);
            StatisticsProvider.getStatistics().commitRateSuccess(IPC.TRACE_MODULE, "getIDDServiceManager");
        }
        return sServiceManager;
    }

    public static LogoutHandler getLogoutHandler() {
        return sLogoutHandler;
    }

    /**
     * Same lookup order as doGetService, but remote lookups also record their elapsed time: type
     * "1" when a manager was already connected, "2" when it had to wait for one. A live cache hit
     * records nothing.
     */
    @Deprecated
    public static IBinder getService(String name) {
        IBinder binder = sCache.get(name);
        long time = SystemClock.elapsedRealtime();
        if (binder != null) {
            if (binder.isBinderAlive()) {
                return binder;
            } else {
                if (sServiceManager != null) {
                    IBinder ret  = getServiceRemote(name);
                    statConnectTime("1", name, time);
                    return ret;
                } else {
                    getIDDServiceManager(name);
                    if (sServiceManager == null) {
                        IPC.trace(DebugUtils.concat("get null service:", name), true);
                        return null;
                    }
                    IBinder ret = getServiceRemote(name);
                    statConnectTime("2", name, time);
                    return ret;
                }
            }
        } else {
            if (sServiceManager != null) {
                IBinder ret = getServiceRemote(name);
                statConnectTime("1", name, time);
                return ret;
            } else {
                getIDDServiceManager(name);
                if (sServiceManager == null) {
                    IPC.trace(DebugUtils.concat("get null service:", name), true);
                    return null;
                }
                IBinder ret = getServiceRemote(name);
                statConnectTime("2", name, time);
                return ret;
            }
        }
    }

    /**
     * A live cached binder is delivered synchronously on the caller's thread while sLock is held;
     * otherwise the callback is queued and later delivered through the main handler. At most one
     * MSG_GET is pending because one drain serves every queued name, and a callback added twice is
     * called twice.
     */
    public static void getService(String name, ServiceCallback callback) {
        if (!ServiceRegistry.validService(name)) {
            return;
        }
        if (callback == null) {
            return;
        }
        synchronized(sLock) {
            IBinder binder = sCache.get(name);
            if (binder != null && binder.isBinderAlive()) {
                //已有service 返回
                callback.onServiceGet(binder);
            } else {
                List<ServiceCallback> callbacks = sPendingDispatchServices.get(name);
                if (callbacks == null) {
                    callbacks = new ArrayList<ServiceCallback>();
                }
                callbacks.add(callback);
                sPendingDispatchServices.put(name, callbacks);
                if (!sWorkerHandler.hasMessages(MSG_GET)) {
                    sWorkerHandler.sendMessage(Message.obtain(sWorkerHandler, MSG_GET));
                }
            }
        }

    }
    
	/**
	 * A RemoteException disconnects with an unbind request and returns null. A non-null binder
	 * gets a death recipient that drops the name from sCache, so the next lookup goes remote
	 * again. The binder is cached only if alive, but a dead one is still returned.
	 */
	private static IBinder getServiceRemote(String name) {
        IBinder service = null;
        IDDServiceManager manager = sServiceManager;
        if (manager != null) {
            try {
            	long time = System.currentTimeMillis();
                service = manager.getService(name);
                IpcStat.commitIpcTime(time);
                IpcStat.commitRpcSuccess();
            } catch (RemoteException ex) {
                doDisconnect(true);
                IpcStat.commitRpcFail("getServiceRemote", ex);
                StatisticsProvider.getStatistics().commitRateFail(IPC.TRACE_MODULE, "getServiceRemote", "getServiceFailed", DebugUtils.concat("name:",ex.getMessage()));
                IPC.trace(DebugUtils.concat("error getService:", name, DebugUtils.stackTraceOf(ex)), true);
            }

            if (service != null) {
            	StatisticsProvider.getStatistics().commitRateSuccess(IPC.TRACE_MODULE, "getServiceRemote");
            	final String finalName = name;
            	
            	try {
            		service.linkToDeath(new IBinder.DeathRecipient() {
						@Override
						public void binderDied() {
							// serviceName died
							IBinder localService = sCache.remove(finalName);
							if (localService != null) {
								localService.unlinkToDeath(this, 0);
							}
						}
					}, 0);
				} catch (RemoteException e) {
					IPC.trace(DebugUtils.concat("Exception unlinkToDeath to service:", finalName, DebugUtils.stackTraceOf(e)), false);
				}
            	
            	if (service.isBinderAlive()) {
            		sCache.put(name, service);
            	} else {
            		IPC.trace(DebugUtils.concat("Got remote dead service: ", name), true);
            	}
            } else {
                IPC.trace(DebugUtils.concat("Got remote null service:", name), true);
            }
        }
        return service;
    }

    public static void init() {
        init(false);
    }

    /**
     * Returns at once once sWorkerHandler exists, so the managerInMain of the first call wins. The
     * worker thread is never quit.
     */
    public static void init(boolean managerInMain) {
        if (sWorkerHandler != null) {
            return;
        }
        sManagerInMain = managerInMain;
        //创建一个子线程(这个线程是永不销毁的，服务于ipc的整个过程)
        HandlerThread thread = new HandlerThread("DDServiceMgr_worker"); 
        thread.start();

        sWorkerHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                	case MSG_GET: {
                		doGetServiceAndNotify();
                		break;
                	}
                	case MSG_ADD: {
                		ServicePair servicePair = (ServicePair)msg.obj;
                		if (servicePair != null) {
                			doAddService(servicePair.name, servicePair.token);
                		}
                		break;
                	}
                }
                // Codes other than MSG_GET and MSG_ADD fall through to here unhandled.
                super.handleMessage(msg);
            }
        };

        // A receiver failure is traced only; connecting still goes ahead.
        try {
            registerReceiver();
        } catch (Exception ex) {
            IPC.trace(String.format("registerReceiver exception: %s", DebugUtils.stackTraceOf(ex)), false);
        }
        connectRemoteServiceManager();
    }

    /**
     * May block up to five seconds for a connection. The manager is read into a local so a
     * concurrent disconnect cannot null it between the check and the call. Returns null when there
     * is no manager or the call throws.
     */
    public static String[] listServices() {
        if (sServiceManager == null) {
            getIDDServiceManager("listServices");
        }
        try {
            IDDServiceManager manager = sServiceManager;
            if (manager != null) {
                return manager.listServices();
            }
        } catch (RemoteException e) {
            IPC.trace(DebugUtils.concat("error listServices:", DebugUtils.stackTraceOf(e)), true);
        }
        return null;
    }

    /**
     * Computed once. True when Build.BRAND matches the fixed brand string ignoring case; otherwise
     * true unless running mode is 4. A throw while reading the brand counts as no match, so the
     * result is false only off that brand in running mode 4.
     */
    private static boolean needFixMeizuNPE() {
        if (sNeedFixMeizuNPE == null) {
            boolean fix = true;
            try {
                if (!Build.BRAND.equalsIgnoreCase("meizu")) {
                    fix = false;
                }
            } catch (Throwable t) {
                fix = false;
            }

            if (!fix) {
                // outside meizu devices the fix stays on unless running mode is 4
                fix = Doraemon.getRunningMode() != 4;
            }
            sNeedFixMeizuNPE = fix;
        }
        return sNeedFixMeizuNPE;
    }

    /**
     * Starts DDServiceManageImpl for the channel category and DDServiceManageImplMain for any
     * other, then binds to the same intent; startService lets the service keep running apart from
     * the binding. Any Throwable returns false, which connectRemoteServiceManager uses to trigger
     * its one retry.
     */
    private static boolean realStartRemoteServiceManager() {
        try {
            Intent intent = null;
            String category = IPC.getLaunchProcessCategory(sManagerInMain);
            if (IPC.CATEGORY_CHANNEL_PROCESS.equals(category)) {
                intent = new Intent(AppManager.getInstance().getApplication(), DDServiceManageImpl.class);
            }
            else {
                intent = new Intent(AppManager.getInstance().getApplication(), DDServiceManageImplMain.class);
            }
            AppManager.getInstance().getApplication().startService(intent);
            AppManager.getInstance().getApplication().bindService(intent, sServiceConnection, Context.BIND_AUTO_CREATE);
            // Stamped after bindService returns; onServiceConnected reads it to measure connect
            // time.
            sLatestConnectionStart = System.currentTimeMillis();

            IPC.trace("realStartRemoteServiceManager", false);
            return true;
        } catch (Throwable t) {
            IPC.trace(DebugUtils.concat("Exception start remote service ", DebugUtils.stackTraceOf(t)), true);
            StatisticsProvider.getStatistics().commitCountEvent(IPC.TRACE_MODULE, "ipc_start_remote_fail_count", 1d);
            return false;
        }
    }

    private static void registerReceiver() {
        // reconnect when the service process announces its boot
        if(sBroadcastReceiver == null) {
            sBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    IPC.trace("try connect upon service boot", false);
                    if (IPC.ACTION_SERVICE_BOOT.equals(intent.getAction())) {
                        connectRemoteServiceManager();
                    }
                }
            };

            Context app = AppManager.getInstance().getApplication();
            if (app != null) {
                app.registerReceiver(sBroadcastReceiver, new IntentFilter(IPC.ACTION_SERVICE_BOOT));
            }
        }
    }

    public static void setLogoutHandler(LogoutHandler handler) {
        sLogoutHandler = handler;
    }

    /**
     * Cost comes from elapsedRealtime, matching getService's start time; count is the size of the
     * local buffer at the moment of reporting.
     */
    private static void statConnectTime(String type, String name, long time) {
        long cost = SystemClock.elapsedRealtime() - time;
        int count = 0;
        Map<String, IBinder> tmp = sLocalServiceBuffer;
        if (tmp != null) {
            count = tmp.size();
        }
        BinderConnectTimeTrack.commit(type, name, cost, count);
    }

	public interface LogoutHandler {
        public void onLogout();
    }
	
	public interface ServiceCallback {
		public void onServiceGet(IBinder token);
	}
	
	/**
	 * Carries one registration through msg.obj for MSG_ADD.
	 */
	public static class ServicePair {
		public IBinder token;
		public String name;
		
		public ServicePair(String name, IBinder token) {
			this.token = token;
			this.name = name;
		}
	}
}
