/*
 * Wraps the Holmes logging library behind a process-wide switch. initialize configures the library
 * once with app and device parameters, setEnabled turns it on or off at runtime, and trace sends
 * messages to it by level. initialize and setEnabled take one lock, but trace reads the volatile
 * flags without it. trace drops messages until configuration succeeds and while the switch is off.
 */
package com.obtaren.qwnote.base.holmes

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.holmes.HolmesCommonParam
import app.holmes.HolmesLevel
import app.holmes.HolmesLog
import app.holmes.LaunchHolmesCache
import com.alibaba.dingtalk.holmesinterface.HolmesInterface
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.HolmesManager
import com.obtaren.qwnote.base.api.QNTrace
import java.util.TimeZone

object QNHolmes {
    /**
     * Serializes initialize and setEnabled so two callers never configure the library at the same
     * time.
     */
    private val lock = Any()

    @Volatile
    private var application: Application? = null

    @Volatile
    private var initialized = false

    @Volatile
    private var enabled = true

    @JvmStatic
    fun initialize(application: Application): Boolean = synchronized(lock) {
        this.application = application
        if (!enabled || initialized) {
            return true
        }
        configureHolmes(application)
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    val isInitialized: Boolean
        get() = initialized

    @JvmStatic
    fun setEnabled(enabled: Boolean): Boolean = synchronized(lock) {
        if (this.enabled == enabled) {
            return true
        }
        if (!enabled) {
            this.enabled = false
            if (initialized) {
                HolmesInterface.interfaceImpl.setHolmesEnable(false)
            }
            return true
        }

        // Enabling before any initialize call only flips the flag; configuration then happens when
        // initialize runs.
        val application = this.application ?: run {
            this.enabled = true
            return true
        }
        if (initialized) {
            HolmesInterface.interfaceImpl.setHolmesEnable(true)
            this.enabled = true
            return true
        }
        // The flag turns on only if configuration succeeds, so a failed attempt leaves the switch
        // off and returns false.
        return configureHolmes(application).also { configured ->
            if (configured) {
                this.enabled = true
            }
        }
    }

    /**
     * Stays null until configureHolmes has finished, so archive requests fail instead of reaching
     * an unconfigured library.
     */
    internal fun applicationOrNull(): Application? = application.takeIf { initialized }

    private fun configureHolmes(application: Application): Boolean {
        val holmes = HolmesInterface.interfaceImpl
        // getInstance yields the base class itself when nothing has registered an implementation,
        // and configuring that would do nothing.
        if (holmes.javaClass == HolmesInterface::class.java) {
            Log.e("QNHolmes", "Holmes implementation is not registered")
            return false
        }

        holmes.init(application)
        holmes.setHolmesEnable(true)
        holmes.setDebuggable((application.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        holmes.initHolmes()

        // A package that cannot be resolved, or a null versionName, gives an empty appVersion
        // instead of aborting configuration.
        val commonParams = HolmesCommonParam().apply {
            appId = "qwennote"
            appVersion = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    application.packageManager.getPackageInfo(
                        application.packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    application.packageManager.getPackageInfo(application.packageName, 0)
                }.versionName.orEmpty()
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("QNHolmes", "Unable to resolve app version", e)
                ""
            }
            timeZone = TimeZone.getDefault().id
            osVersion = "${Build.VERSION.RELEASE}(${Build.VERSION.SDK_INT})"
            deviceBrand = Build.BRAND
            deviceModel = Build.MODEL
        }
        holmes.setHolmesInstanceCommonParams(commonParams)
        // Set last, so trace and applicationOrNull only act once the common parameters are in
        // place.
        initialized = true
        return true
    }

    @JvmStatic
    fun trace(module: String?, tag: String?, description: String?, level: QNTrace.Level) {
        if (!initialized || !enabled) return

        val safeModule = module ?: ""
        val safeTag = tag ?: ""
        val safeMessage = description ?: ""

        when (level) {
            QNTrace.Level.DEBUG -> {
                // In trace-only mode a debug message goes only to HolmesLog.trace, skipping Logcat
                // and the launch cache.
                if (HolmesManager.isOnlyTrace()) {
                    HolmesLog.trace(safeModule, safeTag, safeMessage)
                    return
                }
                if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                    Log.d(safeModule, safeMessage)
                }
                val cache = LaunchHolmesCache.getInstance()
                // The launch state is read under the cache's monitor. Before launch, debug
                // messages are buffered in the cache at debug level instead of being written
                // directly.
                val launched = synchronized(cache) { cache.launched }
                if (launched) {
                    HolmesInterface.interfaceImpl.holmesLogDebug(safeModule, safeTag, safeMessage)
                } else {
                    LaunchHolmesCache.getInstance().cacheLog(
                        safeModule,
                        safeTag,
                        HolmesLevel.HolmesLevelDebug,
                        safeMessage
                    )
                }
            }
            QNTrace.Level.INFO -> HolmesLog.info(safeModule, safeTag, safeMessage)
            QNTrace.Level.WARNING -> HolmesLog.warn(safeModule, safeTag, safeMessage)
            QNTrace.Level.ERROR -> HolmesLog.error(safeModule, safeTag, safeMessage)
            else -> Unit
        }
    }
}
