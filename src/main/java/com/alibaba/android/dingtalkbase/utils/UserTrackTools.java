/*
 * Supplies app identifiers and registers timing measures with the statistics service. The package
 * TTID is worked out once and cached in a static field. An x86 device check runs first, then a
 * text asset is read, and a default is returned without caching when neither gives a value.
 * getTTID appends a client tag and the app version to that cached value. initMoTuDimension
 * declares each timing point and its value range on the statistics artifact fetched from Doraemon.
 * The app key is a static that setAppkey replaces.
 */
package com.alibaba.android.dingtalkbase.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.mtl.appmonitor.model.Measure;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdatastore.IStaticDataStoreComponent;

import app.util.DebugUtils;
import appinfo.AppInfoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UserTrackTools {
	public static final String MEAS_TOTAL_TIME = "totalTime";
	public static final String DEFAULT_MODULE = "DD";
	private static final String TTIDFILENAME = "dingtalkttid";
	private static final String DEFAULT_TTID = "10002068";
	public static final String GOOGLE_PLAY_TTID = "212200";
	public static final String HONOR_PLAY_TTID = "36332821811227";
	public static final String HUAWEI_PLAY_TTID = "227200";
	private static final String X86_TTID = "10005121";
	/**
	 * Starts as a fixed string and is replaced by setAppkey; getAppkey returns whatever it
	 * currently holds.
	 */
	private static String APPKEY = "YOUR_APP_KEY";
	/**
	 * Cached package TTID shared by all callers; while it is null or empty, each getPackageTTID
	 * call tries to resolve it again.
	 */
	private static String mTTID;
	public static final String MEAS_TO_SPLASH_TIME = "toSplash";
	public static final int MTOP_SDK_ONLINE_KEY_INDEX = 5;
	public static final int MTOP_SDK_DAILY_KEY_INDEX = 6;

	/**
	 * Looks up a key by index in the security component's static data store, and returns an empty
	 * string when either the manager or its store component is null.
	 */
	public static String getAppKeyFromSecurityGuard(Context context, int keyIndex) {
		SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(context);
		if (securityGuardManager != null) {
			IStaticDataStoreComponent staticDataStoreComponent = securityGuardManager.getStaticDataStoreComp();
			if (staticDataStoreComponent != null) {
				return staticDataStoreComponent.getAppKeyByIndex(keyIndex);
			}
		}
		return "";
	}

	public static final String getAppSecret(Context context) {
		return APPKEY;
	}

	public static final String getAppkey(Context context) {
		return APPKEY;
	}

	public static final String getPackageTTID(Context context) {
		return getPackageTTID(context, false);
	}

	/**
	 * Resolves the TTID on first use and then returns the cached value. The asset is read through
	 * the application held by AppManager. The passed context is used only when that application is
	 * null and useSessionContext is true. If no source yields text, DEFAULT_TTID is returned but
	 * not cached, so every later call tries again.
	 */
	public static final String getPackageTTID(Context context, boolean useSessionContext) {
		if (TextUtils.isEmpty(mTTID)) {
			String cpuModule = null;
			// The first supported ABI is the device's primary one; a null or empty array leaves
			// cpuModule null, and the x86 check is skipped.
			if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
				cpuModule = Build.SUPPORTED_ABIS[0];
			}

			if (!TextUtils.isEmpty(cpuModule)) {
				try {
					// On an x86 primary ABI where /system/lib/libhoudini.so does not exist, the
					// x86 TTID is cached and the asset is never read.
					if (cpuModule.startsWith("x86")) {
						File houdiniSo = new File("/system/lib/libhoudini.so");
						if (!houdiniSo.exists()) {
							mTTID = X86_TTID;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (TextUtils.isEmpty(mTTID)) {
				InputStream ttidInputStream = null;
				try {
					if (AppManager.getInstance().getApplication() != null) {
						Resources resources = AppManager.getInstance().getApplication().getResources();
						ttidInputStream = resources.getAssets().open(TTIDFILENAME);
					} else if (useSessionContext && context != null) {
						Resources resources = context.getResources();
						ttidInputStream = resources.getAssets().open(TTIDFILENAME);
					}

					byte[] temp;
					if (ttidInputStream != null) {
						// Allocates as many bytes as available() reports, fills them with a single
						// read call and decodes them as UTF-8.
						temp = new byte[ttidInputStream.available()];
						ttidInputStream.read(temp);
						mTTID = new String(temp, "utf-8");
					}
				} catch (java.io.IOException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (ttidInputStream != null) {
						try {
							ttidInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (TextUtils.isEmpty(mTTID)) {
					return DEFAULT_TTID;
				} else {
					// Trimming drops surrounding whitespace and newlines, so an asset holding
					// "abc\n" is cached as "abc". An asset holding only whitespace trims to an
					// empty string, which is returned this time and makes the next call resolve
					// again.
					mTTID = mTTID.trim();
				}
			}
		}
		return mTTID;
	}

	public static final String getTTID(Context context) {
		return getTTID(context, false);
	}

	public static String getTTID(Context context, boolean useSessionContext) {
		return DebugUtils.concat(getPackageTTID(context, useSessionContext), "@rimet_android_",
				AppInfoUtils.getVersionName(context));
	}

	/**
	 * Registers one measure set per timing point under module DD, each holding a single totalTime
	 * measure with range 1 to 20000, or 1 to 10000 for login, session_load, ding_load,
	 * contact_load and sendText. If the STATISTICS artifact is null, the first register call
	 * throws a NullPointerException.
	 */
	public static final void initMoTuDimension() {
		Statistics analyticsArtifact = (Statistics) Doraemon.getArtifact("STATISTICS");
		// 程序启动指标
		MeasureSet dsStartSet = MeasureSet.create();
		Measure totalTimeMS = new Measure(MEAS_TOTAL_TIME);
		totalTimeMS.setRange(1.0, 20000.0);
		dsStartSet.addMeasure(totalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "process_start", dsStartSet);

		// 登录过程
		MeasureSet loginSet = MeasureSet.create();
		Measure loginTimeMS = new Measure(MEAS_TOTAL_TIME);
		loginTimeMS.setRange(1.0, 10000.0);
		loginSet.addMeasure(loginTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "login", loginSet);

		MeasureSet sessionSet = MeasureSet.create();
		Measure sessionTotalTimeMS = new Measure(MEAS_TOTAL_TIME);
		sessionTotalTimeMS.setRange(1.0, 10000.0);
		sessionSet.addMeasure(sessionTotalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "session_load", sessionSet);

		MeasureSet initSessionSet = MeasureSet.create();
		Measure initSessionTotalTimeMS = new Measure(MEAS_TOTAL_TIME);
		initSessionTotalTimeMS.setRange(1.0, 20000.0);
		initSessionSet.addMeasure(initSessionTotalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "init_session_load", initSessionSet);

		MeasureSet dingSet = MeasureSet.create();
		Measure dingTotalTimeMS = new Measure(MEAS_TOTAL_TIME);
		dingTotalTimeMS.setRange(1.0, 10000.0);
		dingSet.addMeasure(dingTotalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "ding_load", dingSet);

		MeasureSet contactSet = MeasureSet.create();
		Measure contactTotalTimeMS = new Measure(MEAS_TOTAL_TIME);
		contactTotalTimeMS.setRange(1.0, 10000.0);
		contactSet.addMeasure(contactTotalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "contact_load", contactSet);

		MeasureSet initContactSet = MeasureSet.create();
		Measure initContactTotalTimeMS = new Measure(MEAS_TOTAL_TIME);
		initContactTotalTimeMS.setRange(1.0, 20000.0);
		initContactSet.addMeasure(initContactTotalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "init_contact_load", initContactSet);

		MeasureSet chatSet = MeasureSet.create();
		Measure chatTotalTimeMS = new Measure(MEAS_TOTAL_TIME);
		chatTotalTimeMS.setRange(1.0, 20000.0);
		chatSet.addMeasure(chatTotalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "chat_load", chatSet);

		MeasureSet onlineSet = MeasureSet.create();
		Measure onlineTotalTimeMS = new Measure(MEAS_TOTAL_TIME);
		onlineTotalTimeMS.setRange(1.0, 20000.0);
		onlineSet.addMeasure(onlineTotalTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "unread_message", onlineSet);

		//检查入场券
		MeasureSet checkParticipateSet = MeasureSet.create();
		Measure checkParticipateMeasure = new Measure(MEAS_TOTAL_TIME);
		checkParticipateMeasure.setRange(1.0, 20000.0);
		checkParticipateSet.addMeasure(checkParticipateMeasure);
		analyticsArtifact.register(DEFAULT_MODULE, "check_participate", checkParticipateSet);

		//本地化
		MeasureSet localContactSet = MeasureSet.create();
		Measure localContactSetTimeMS = new Measure(MEAS_TOTAL_TIME);
		localContactSetTimeMS.setRange(1.0, 20000.0);
		localContactSet.addMeasure(localContactSetTimeMS);
		analyticsArtifact.register(DEFAULT_MODULE, "local_contact", localContactSet);

		//群会话
		MeasureSet groupConversation = MeasureSet.create();
		Measure groupConversationMS = new Measure(MEAS_TOTAL_TIME);
		groupConversationMS.setRange(1.0, 20000.0);
		groupConversation.addMeasure(groupConversationMS);
		analyticsArtifact.register(DEFAULT_MODULE, "group_conversation", groupConversation);

		//全局搜索
		MeasureSet globalSearch = MeasureSet.create();
		Measure globalSearchMS = new Measure(MEAS_TOTAL_TIME);
		globalSearchMS.setRange(1.0, 20000.0);
		globalSearch.addMeasure(globalSearchMS);
		analyticsArtifact.register(DEFAULT_MODULE, "global_search", globalSearch);

		//发送图片
		MeasureSet sendImage = MeasureSet.create();
		Measure sendImageMS = new Measure(MEAS_TOTAL_TIME);
		sendImageMS.setRange(1.0, 20000.0);
		sendImage.addMeasure(sendImageMS);
		analyticsArtifact.register(DEFAULT_MODULE, "sendImage", sendImage);

		//发送文字
		MeasureSet sendText = MeasureSet.create();
		Measure sendTextMS = new Measure(MEAS_TOTAL_TIME);
		sendTextMS.setRange(1.0, 10000.0);
		sendText.addMeasure(sendTextMS);
		analyticsArtifact.register(DEFAULT_MODULE, "sendText", sendText);

		// voiceTranslation
		MeasureSet voiceTranslationSet = MeasureSet.create();
		// The voice translation set goes under its own module name and holds three measures with
		// no range set, unlike the single totalTime sets above.
		voiceTranslationSet.addMeasure(new Measure("first_voice_translate_time"));
		voiceTranslationSet.addMeasure(new Measure("last_voice_translate_time"));
		voiceTranslationSet.addMeasure(new Measure("message_voice_duration_time"));
		analyticsArtifact.register("AudioTranslation", "voice_translate_time", voiceTranslationSet);
	}

	/**
	 * Replaces the key that getAppkey returns for all later callers; nothing here checks for null
	 * or empty input.
	 */
	public static void setAppkey(String appkey) {
		APPKEY = appkey;
	}
}
