/*
 * Tracks full-flow statistics tasks per business type and per key, handing out FullFlowTask
 * objects that callers drive with startStep, error and end. A single MediaStatistician holds three
 * concurrent maps: which business types are switched on, which have run the one-time init hook,
 * and the live tasks grouped by business type and key with alias binding. A rejected request
 * yields the shared NO_ACTION task instead of null; causes include an unknown or closed business
 * type, empty keys and a sampled-out key. The manager also follows the current network type
 * through a connectivity broadcast and offers a main-thread Handler for delayed callbacks.
 */
package com.alibaba.doraemon.impl.statistics.unify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.statistics.unify.groupedAliasMap.ConcurrentGroupedAliasMap;
import com.alibaba.doraemon.impl.statistics.unify.task.FullFlowNoOpTaskImpl;
import com.alibaba.doraemon.impl.statistics.unify.task.FullFlowTask;
import com.alibaba.doraemon.impl.statistics.unify.task.FullFlowTaskImpl;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FullFlowStatisticsManager {
	private static final String FULL_FLOW_STATISTICS = "FULL_FLOW_STATISTICS";
	/**
	 * Type of the active network as returned by NetworkInfo.getType, or -1 when there is no
	 * context, connectivity service or active network. It is passed to each task when the task is
	 * created.
	 */
	private int mNetworkType = -1;
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNetworkType(context);
		}
	};
	/**
	 * Bound to the main looper, so posted runnables always run on the main thread.
	 */
	private Handler mMainLooper = new Handler(Looper.getMainLooper());

	/**
	 * Builds bizType_id: bizType "im" and id 42 give "im_42", while a null or empty bizType gives
	 * just "42".
	 */
	@Deprecated
	public static String getCombineKey(long id, String bizType) {
		if (TextUtils.isEmpty(bizType)) {
			return String.valueOf(id);
		}
		return DDStringBuilderProxy.getDDStringBuilder().append(bizType).append("_").append(id).toString();
	}

	public static FullFlowStatisticsManager getInstance() {
		// Looked up from Doraemon by name rather than held in a static field; the cast assumes
		// that artifact is this class.
		return (FullFlowStatisticsManager) Doraemon.getArtifact(FULL_FLOW_STATISTICS);
	}

	public abstract static class MediaStatistician<T extends FullFlowTask> {
		/**
		 * Returned instead of a real task whenever a request is rejected, so those paths never
		 * return null.
		 */
		private final T NO_ACTION;
		public MediaStatistician(T noopTask) {
			NO_ACTION = noopTask;
		}

		private T getNoAction() {
			return NO_ACTION;
		}

		private final Map<String, Boolean> mOpenStatusMap = new ConcurrentHashMap<String, Boolean>();
		private final Map<String, Boolean> mInitializedStatusMap = new ConcurrentHashMap<String, Boolean>();
		/**
		 * Tasks grouped by business type and keyed by combine key; start also locks this object so
		 * that its lookup and put happen as one step.
		 */
		private final ConcurrentGroupedAliasMap<String, String, T> mStatisticianMaps = new ConcurrentGroupedAliasMap<String, String, T>();

		/**
		 * Hook that start runs once per business type, under the mInitializedStatusMap lock,
		 * before the first task of that type; it stays empty unless a subclass overrides it.
		 */
		public void init(String bizType) {

		}

		public void initOpenStatus(String bizType, boolean isOpen) {
			if (TextUtils.isEmpty(bizType)) {
				return;
			}
			mOpenStatusMap.put(bizType, isOpen);
		}

		public abstract T create(String monitorModule, String monitorPointName, String bizType, String combineKey);

		/**
		 * Lookup only, never creates: empty keys, a business type not switched on, or no stored
		 * task all give NO_ACTION.
		 */
		public T getInstance(String bizType, String combineKey) {
			if (TextUtils.isEmpty(combineKey) || TextUtils.isEmpty(bizType)) {
				return NO_ACTION;
			}

			Boolean isOpen = mOpenStatusMap.get(bizType);
			if (isOpen == null || !isOpen) {
				return NO_ACTION;
			}
			final T task = mStatisticianMaps.get(bizType, combineKey);
			if (task != null) {
				return task;
			}
			return NO_ACTION;
		}

		/**
		 * Drops the open switches, the init state and all tasks, so a business type must be
		 * switched on again with initOpenStatus before start returns real tasks.
		 */
		public void clear() {
			mOpenStatusMap.clear();
			mInitializedStatusMap.clear();
			mStatisticianMaps.clear();
		}

		public boolean isStarted(String bizType, String combineKey) {
			if (TextUtils.isEmpty(bizType) || TextUtils.isEmpty(combineKey)) {
				return false;
			}
			T instance = mStatisticianMaps.get(bizType, combineKey);
			return instance != null;
		}

		public void reset(String bizType, String combineKey) {
			if (TextUtils.isEmpty(bizType) || TextUtils.isEmpty(combineKey)) {
				return;
			}
			mStatisticianMaps.remove(bizType, combineKey);
		}

		public T start(String monitorModule, String monitorPointName, String bizType, String combineKey) {
			return start(monitorModule, monitorPointName, bizType, combineKey, 0);
		}

		/**
		 * Order matters: first the argument and sampling checks, then the open switch, then the
		 * one-time init, then task lookup or creation.
		 */
		public T start(String monitorModule, String monitorPointName, String bizType, String combineKey,
				long startTime) {
			if (TextUtils.isEmpty(bizType) || TextUtils.isEmpty(combineKey)
					|| DoraemonSwitch.isSampleFilter(bizType, combineKey)) {
				return NO_ACTION;
			}

			Boolean isOpen = mOpenStatusMap.get(bizType);
			if (isOpen == null || !isOpen) {
				return NO_ACTION;
			}

			// Locked so that concurrent first starts of the same business type run init only once.
			synchronized (mInitializedStatusMap) {
				Boolean isInitialized = mInitializedStatusMap.get(bizType);
				if (isInitialized == null || !isInitialized) {
					init(bizType);
					mInitializedStatusMap.put(bizType, Boolean.TRUE);
				}
			}

			synchronized (mStatisticianMaps) {
				T task = mStatisticianMaps.get(bizType, combineKey);
				// An existing task is reused only when a positive startTime is given; it is reset
				// and restarted at that time. With startTime 0, as from the four-argument start, a
				// fresh task replaces any stored one, so two start(biz, k) calls return two
				// different tasks.
				if (task != null && startTime > 0) {
					// 复用已有task时，清理之前给task设置的参数值
					task.reset();
					task.setStartTime(startTime);
				} else {
					task = create(monitorModule, monitorPointName, bizType, combineKey);
					mStatisticianMaps.put(bizType, combineKey, task);
				}

				return task;
			}
		}

		public void reset(String bizType) {
			mStatisticianMaps.clear(bizType);
		}

		public abstract void updateStartTime(T task, long startTime);

		public void cancel(String bizType, String combineKey) {
			if (TextUtils.isEmpty(combineKey) || TextUtils.isEmpty(bizType)) {
				return;
			}
			mStatisticianMaps.remove(bizType, combineKey);
		}

		/**
		 * Forwards to the map's bind with the out key before the in key; all three values must be
		 * non-empty.
		 */
		public void bindAlias(String bizType, String inCombineKey, String outCombineKey) {
			if (TextUtils.isEmpty(bizType) || TextUtils.isEmpty(outCombineKey) || TextUtils.isEmpty(inCombineKey)) {
				return;
			}
			mStatisticianMaps.bind(bizType, outCombineKey, inCombineKey);
		}

	}

	private final MediaStatistician<FullFlowTask> mFullFlowTask = new MediaStatistician<FullFlowTask>(
			new FullFlowNoOpTaskImpl()) {
		@Override
		public FullFlowTask create(String monitorModule, String monitorPointName, String bizType, String combineKey) {
			// Each task receives the network type current at its creation; later broadcasts do not
			// change the value that task was given.
			return new FullFlowTaskImpl(monitorModule, monitorPointName, bizType, combineKey, mNetworkType);
		}

		@Override
		public void updateStartTime(FullFlowTask task, long startTime) {
			if (task != null) {
				task.setStartTime(startTime);
			}
		}
	};

	/**
	 * 设置某一业务的打点开关初始化状态
	 * @param bizType
	 * @param isOpen
	 */
	public void initStatistics(String bizType, boolean isOpen) {
		mFullFlowTask.initOpenStatus(bizType, isOpen);
	}

	public FullFlowTask start(String bizType, String combineKey) {
		// Only null is handled here; the empty-string checks for bizType and combineKey happen
		// inside MediaStatistician.start.
		if (bizType == null) {
			return mFullFlowTask.getNoAction();
		}
		return mFullFlowTask.start(null, null, bizType, combineKey);
	}

	public FullFlowTask start(String bizType, String combineKey, long startTime) {
		if (bizType == null) {
			return mFullFlowTask.getNoAction();
		}
		return mFullFlowTask.start(null, null, bizType, combineKey, startTime);
	}

	public FullFlowTask startWithMonitorModuleAndPoint(String monitorModule, String monitorPointName, String bizType,
			String combineKey) {
		if (bizType == null) {
			return mFullFlowTask.getNoAction();
		}
		return mFullFlowTask.start(monitorModule, monitorPointName, bizType, combineKey);
	}

	public void bindAlias(String bizType, String inCombineKey, String outCombineKey) {
		mFullFlowTask.bindAlias(bizType, inCombineKey, outCombineKey);
	}

	public FullFlowTask getStatistics(String bizType, String combineKey) {
		return mFullFlowTask.getInstance(bizType, combineKey);
	}
	
	public boolean isStarted(String bizType, String combineKey){
	    if(TextUtils.isEmpty(bizType) || TextUtils.isEmpty(combineKey)){
	        return false;
	    }
	    return mFullFlowTask.isStarted(bizType, combineKey);
	}

	@Deprecated
	public void bindMidAndCid(String bizType, long mid, String combineKey, String cid) {
		if (TextUtils.isEmpty(bizType) || TextUtils.isEmpty(cid)) {
			return;
		}
		// The legacy key built from mid and combineKey becomes the out key, and cid becomes the in
		// key.
		mFullFlowTask.bindAlias(bizType, cid, getCombineKey(mid, combineKey));
	}

	public int getNetworkType() {
		return mNetworkType;
	}

	/**
	 * Here outBizType serves as the combine key and each inBizType as the business type, so one
	 * shared key ends the task under every listed type. Types without a running task get
	 * NO_ACTION, and null entries are skipped.
	 */
	public void endForMultiBizTypes(String outBizType, String... inBizTypes) {
		if (inBizTypes == null || TextUtils.isEmpty(outBizType)) {
			return;
		}
		for (String inBizType : inBizTypes) {
			if (inBizType != null) {
				getStatistics(inBizType, outBizType).end();
			}
		}
	}

	public void startStepForMultiBizTypes(String outBizType, String step, String... inBizTypes) {
		if(inBizTypes == null||TextUtils.isEmpty(outBizType)||TextUtils.isEmpty(step)){
			return;
		}
		for(String inBizType:inBizTypes){
			if(inBizType!=null){
				getStatistics(inBizType, outBizType).startStep(step);
			}
		}
	}

	public void errorForMultiBizTypes(String outBizType, StepNames.CustomError error, String... inBizTypes) {
		if (error == null) {
			return;
		}
		errorForMultiBizTypes(outBizType, error.getErrorCode(), null, inBizTypes);
	}

	public void errorForMultiBizTypes(String outBizType, String errorCode, String errorMsg, String... inBizTypes) {
		if (TextUtils.isEmpty(outBizType) || TextUtils.isEmpty(errorCode) || inBizTypes == null) {
			return;
		}
		// A null message becomes an empty string before it is passed to each task's error.
		if (errorMsg == null) {
			errorMsg = "";
		}
		for (String inBizType : inBizTypes) {
			if (inBizType != null) {
				getStatistics(inBizType, outBizType).error(errorCode, errorMsg);
			}
		}
	}
	
	public void cancel(String bizType, String combineKey){
		if(TextUtils.isEmpty(combineKey) || TextUtils.isEmpty(bizType)){
			return;
		}
		mFullFlowTask.cancel(bizType, combineKey);
	}
	
	public void reset(String bizType){
		if(TextUtils.isEmpty(bizType)){
			return;
		}
		mFullFlowTask.reset(bizType);
	}
	
	/**
	 * No check here, because MediaStatistician.reset makes the same empty check itself.
	 */
	public void reset(String bizType, String combineKey){
	    mFullFlowTask.reset(bizType, combineKey);
	}
	
	public void reset(){
		mFullFlowTask.clear();
	}
    
    public void removeCallback(Runnable runnable){
    	if(runnable == null){
    		return;
    	}
    	mMainLooper.removeCallbacks(runnable);
    }

    public void postRunnable(Runnable runnable, long delay){
    	if(runnable == null){
    		return;
    	}
    	// A negative delay is clamped to 0, so the runnable is posted to run as soon as the main
    	// thread is free.
    	if(delay<0){
    		delay = 0;
    	}
    	mMainLooper.postDelayed(runnable, delay);
    }

	public FullFlowStatisticsManager() {
		Context context = Doraemon.getContext();
		if (context != null) {
			// Reads the network type once before listening, so the field holds a value before the
			// first connectivity broadcast. If registering the receiver fails, the exception is
			// swallowed and only this initial value remains.
			checkNetworkType(context);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			try {
				context.registerReceiver(mNetworkReceiver, intentFilter);
			} catch (Exception e) {

			}
		}
	}

	private void checkNetworkType(Context context) {
		if (context == null) {
			mNetworkType = -1;
			return;
		}
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				mNetworkType = -1;
				return;
			}

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo == null) {
				mNetworkType = -1;
				return;
			}
			// Any exception while querying connectivity leaves the previous value unchanged rather
			// than resetting it to -1.
			mNetworkType = networkInfo.getType();
		} catch (Throwable e) {

		}
	}
}
