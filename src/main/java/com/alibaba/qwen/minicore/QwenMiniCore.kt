/*
 * Process-wide entry point that boots the SDK once. init stores the application and config,
 * optionally starts SecurityGuard and sets up Doraemon. Then, only in the main process, it starts
 * the user-track and crash-report runtimes that the config enables. The order matters, because
 * both runtimes fetch Doraemon artifacts and the running mode, which exist only after
 * initDoraemon. Login and logout calls are dropped until init finishes, and they reach only the
 * runtimes the config enabled.
 */
package com.alibaba.qwen.minicore

import android.app.Application
import android.content.Context
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.navigator.Authenticator
import com.alibaba.doraemon.navigator.Navigator
import com.alibaba.qwen.minicore.log.QwenLog
import com.alibaba.wireless.security.open.SecException
import com.alibaba.wireless.security.open.SecurityGuardManager
import com.taobao.dp.DeviceSecuritySDK
import com.taobao.dp.client.IInitResultListener

class QwenMiniCore private constructor() {
    /**
     * Volatile, so a value set by init on one thread is seen by isInitialized and the login calls
     * on other threads. It is set last, so it stays false if any earlier step throws, and a later
     * init call then runs every step again.
     */
    @Volatile private var initialized = false

    private var rawConfig: QwenMiniCoreConfig? = null

    var application: Application? = null
        private set

    /**
     * This becomes readable as soon as init stores rawConfig, before the flag is set. Until then
     * it throws IllegalStateException.
     */
    val config: QwenMiniCoreConfig
        get() = rawConfig ?: error("QwenMiniCore not initialized. Call init() first.")

    val isInitialized: Boolean
        get() = initialized

    companion object {
        private const val TAG = "QwenMiniCore"

        /**
         * Created under a lock on the first getInstance call, so every caller shares one instance.
         */
        private val INSTANCE: QwenMiniCore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { QwenMiniCore() }

        @JvmStatic
        fun getInstance(): QwenMiniCore = INSTANCE
    }

    @JvmOverloads
    fun init(
        application: Application,
        config: QwenMiniCoreConfig,
        logDelegate: QwenLog.QwenLogDelegate? = null
    ) {
        if (initialized) {
            QwenLog.w(TAG, "QwenMiniCore already initialized, skip.")
            return
        }

        // Installed first, so every later log line from init goes through the caller's delegate,
        // including a SecurityGuard failure.
        QwenLog.delegate = logDelegate

        this.application = application
        this.rawConfig = config

        if (config.enableSecurityGuard) {
            initSecurityGuard(application, config.mtlAppKey)
        }

        initDoraemon(application, config)

        if (Doraemon.isMainProcess()) {
            if (config.enableUserTrack) {
                UserTrackRuntime.initialize(application, config)
            }
            if (config.enableCrashReport) {
                CrashReportRuntime.initialize(application, config)
            }
        }

        initialized = true
        QwenLog.i(
            TAG,
            "QwenMiniCore initialized successfully. isDebug=${config.isDebug}, securityGuard=${config.enableSecurityGuard}"
        )
    }

    fun onUserLogin(uid: String) {
        if (!initialized) {
            QwenLog.w(TAG, "QwenMiniCore not initialized yet.")
            return
        }
        // An empty uid is ignored without logging, unlike the uninitialized case, which warns.
        if (uid.isEmpty()) return

        if (rawConfig?.enableUserTrack == true) UserTrackRuntime.onUserLogin(uid)
        if (rawConfig?.enableCrashReport == true) CrashReportRuntime.onUserLogin(uid)
    }

    fun onUserLogout() {
        if (!initialized) return
        // UserTrackRuntime has no logout hook, so logout only resets the crash reporter's user
        // nick.
        if (rawConfig?.enableCrashReport == true) CrashReportRuntime.onUserLogout()
    }

    private fun initDoraemon(application: Application, config: QwenMiniCoreConfig) {
        // Must be set before Doraemon.init. Both runtimes later read it back through
        // Doraemon.getRunningMode, so debug and release builds pass them different modes.
        Doraemon.setRunningMode(if (config.isDebug) Doraemon.MODE_DEBUG else 4)
        Doraemon.init(application)
        // This is a hard cast, so a missing NAVIGATOR artifact makes init throw. The authenticator
        // installed next always reports a logged-in user, and its login does nothing.
        val navigator = Doraemon.getArtifact("NAVIGATOR") as Navigator
        navigator.from(application).setLoginProcesser(object : Authenticator {
            override fun isLogin(): Boolean = true
            override fun login(context: Context?) {}
        })
    }

    private fun initSecurityGuard(application: Application, mtlAppKey: String) {
        try {
            SecurityGuardManager.getInitializer().initialize(application)
            SecurityGuardManager.getInstance(application)?.let {
                // Device security setup starts only when SecurityGuardManager returns an instance.
                // It runs asynchronously, and its result callback ignores the token and error
                // code.
                DeviceSecuritySDK.getInstance(application).initAsync(
                    mtlAppKey,
                    0,
                    null,
                    object : IInitResultListener {
                        override fun onInitFinished(token: String?, errorCode: Int) {}
                    }
                )
            }
        } catch (e: SecException) {
            QwenLog.e(TAG, "SecurityGuard init failed", e)
            // Only SecException is converted. It surfaces as IllegalStateException and aborts init
            // before Doraemon setup, leaving initialized false.
            throw IllegalStateException("SecurityGuard initialization failed", e)
        }
    }
}
