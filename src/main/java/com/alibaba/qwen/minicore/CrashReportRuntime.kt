/*
 * Wires the Motu crash reporter into the SDK. initialize reads a stored uid and passes it to
 * DoraemonUT.initMotu along with the channel, the Doraemon running mode and the app key. It also
 * registers this object as the send listener, so every report is logged before and after upload.
 * Login and logout later replace the reported user nick, and logout restores "-2", the same value
 * used as the anonymous default when reading preferences. initialize must run after Doraemon is
 * set up, because it reads Doraemon's running mode.
 */
package com.alibaba.qwen.minicore

import android.app.Application
import android.content.Context
import com.alibaba.android.dingtalkbase.utils.ConvertVoUtil
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT
import com.alibaba.motu.crashreporter.CrashReport
import com.alibaba.motu.crashreporter.ICrashReportSendListener
import com.alibaba.motu.crashreporter.MotuCrashReporter
import com.alibaba.motu.tbrest.SendService
import com.alibaba.qwen.minicore.log.QwenLog

internal object CrashReportRuntime : ICrashReportSendListener {
    private const val TAG = "QwenCrashReport"
    private const val ANONYMOUS_USER_ID = "-2"
    private const val INVALID_UID = -2L

    fun initialize(application: Application, config: QwenMiniCoreConfig) {
        val uid = getCurrentUidFromPreferences(application)
        // Passing this as the last argument is what routes each report through beforeSend and
        // afterSend below.
        DoraemonUT.initMotu(
            uid.toString(),
            config.mtlChannelId,
            Doraemon.getRunningMode(),
            config.mtlAppKey,
            config.mtlAppKey,
            false,
            true,
            this
        )
        // A null or empty build id leaves the SendService value as it was.
        if (!config.mtlBuildId.isNullOrEmpty()) {
            SendService.getInstance().buildId = config.mtlBuildId
        }
    }

    fun onUserLogin(uid: String) {
        MotuCrashReporter.getInstance().setUserNick(uid)
    }

    fun onUserLogout() {
        MotuCrashReporter.getInstance().setUserNick(ANONYMOUS_USER_ID)
    }

    override fun getName(): String = "qwen_minicore"

    override fun beforeSend(crashReport: CrashReport) {
        QwenLog.i(TAG, "Crash report sending")
    }

    override fun afterSend(success: Boolean, crashReport: CrashReport) {
        QwenLog.i(TAG, "Crash report sent, success=$success")
    }

    // Falls back to the auth preferences when no uid is stored in PreferenceUtils.
    private fun getCurrentUidFromPreferences(context: Context): Long {
        // Both preference files are opened with mode 0, which is Context.MODE_PRIVATE. A missing
        // key gives back the supplied default instead of throwing.
        val prefsUtils = context.getSharedPreferences("PreferenceUtils", Context.MODE_PRIVATE)
        var uid = prefsUtils.getLong("pref_key_uid", INVALID_UID)
        if (uid == INVALID_UID) {
            val authPrefs = context.getSharedPreferences("au_preferences", Context.MODE_PRIVATE)
            val storedUid = authPrefs.getString("DD_CS_ANDROID_G", ANONYMOUS_USER_ID)
            uid = ConvertVoUtil.toLong(storedUid, INVALID_UID)
        }
        return uid
    }
}
