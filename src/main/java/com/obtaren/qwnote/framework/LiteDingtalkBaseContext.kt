/*
 * Gives the dingtalkbase library a context backed by this app: its Application, its login state
 * from AccountService, its user agent and one shared Gson. Most lifecycle, account, cache and
 * quota hooks do nothing, and both locales always follow the JVM default.
 */
package com.obtaren.qwnote.framework

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import com.alibaba.android.dingtalkbase.BaseAppDelegate
import com.google.gson.Gson
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.QNRuntime
import java.util.Locale

internal class LiteDingtalkBaseContext(
    application: Application,
) : BaseAppDelegate() {
    private val gson = Gson()

    /**
     * Sets the application during construction, so the application property is usable as soon as
     * the constructor returns.
     */
    init {
        setApplication(application)
    }

    override fun setLocale() = Unit

    override fun isLogin(): Boolean = AccountService.getInstance().isLogin()

    override fun logout(activity: Activity) = Unit

    override fun getGson(): Gson = gson

    override fun getWKUserAgent(): String = QNRuntime.userAgent()

    override fun updateQuotaCenter(currentUid: Long) = Unit

    override fun clearLocalCache() = Unit

    /**
     * requireNotNull throws IllegalArgumentException when the system service is missing or is not
     * an AudioManager, so this never returns null.
     */
    override fun genAudioManager(): AudioManager =
        requireNotNull(application.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)

    override fun setAppBack() = Unit

    override fun setAppFront() = Unit

    override fun loginSuccess() = Unit

    /**
     * Always 0, whatever isLogin reports.
     */
    override fun getCurrentUid(): Long = 0L

    override fun getLocale(): Locale = Locale.getDefault()

    override fun getSystemLocale(): Locale = Locale.getDefault()

    override fun registerAccountReceiver() = Unit

    override fun unRegisterAccountReceiver() = Unit
}
