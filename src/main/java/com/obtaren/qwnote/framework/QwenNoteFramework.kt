/*
 * Bootstraps the app's shared infrastructure once per process, in this order: switch configs, the
 * mini core SDK, the dingtalkbase context, manifest-declared implementation classes, the database,
 * runtime settings, crash reporting, RPC, the account service, and then the alarm, client log,
 * client config and gray config services. init is synchronized, and once initialized is true later
 * calls return at once. The flag is set only after every step finishes, so a throw leaves it false
 * and a retry runs all steps again. Account login changes reach syncUserIdentity, which copies the
 * current account id into the mini core and the crash reporter.
 */
package com.obtaren.qwnote.framework

import android.app.Application
import android.content.Context
import android.util.Log
import com.alibaba.android.dingtalkbase.AppManager
import com.alibaba.bee.DBManager
import com.alibaba.doraemon.Doraemon
import com.alibaba.qwen.minicore.QwenMiniCore
import com.alibaba.qwen.minicore.QwenMiniCoreConfig
import com.alibaba.qwen.minicore.security.SecurityHelper
import com.alibaba.wireless.security.open.SecException
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.account.LoginStateListener
import com.obtaren.qwnote.base.api.QNCrashReporters
import com.obtaren.qwnote.base.api.QNDeploymentConfig
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.holmes.QNHolmes
import com.obtaren.qwnote.framework.clientconfig.ClientConfigService
import com.obtaren.qwnote.framework.clientconfig.ClientConfigServiceImpl
import com.obtaren.qwnote.framework.clientconfig.GrayConfigService
import com.obtaren.qwnote.framework.clientconfig.GrayConfigServiceImpl
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.framework.diagnostics.clientlog.ClientLogCollectionService
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConfig
import impl.ImplRegistry

object QwenNoteFramework {
    /**
     * Only runningMode and channelId are required. buildFlavor defaults to the flavor of whatever
     * defaultEnvironment is passed.
     */
    data class InitOptions(
        val runningMode: QNRuntime.RunningMode,
        val channelId: String,
        val lwpAppKey: String = "",
        val deviceId: String = "",
        val buildId: String = "none",
        val defaultEnvironment: QNRuntime.Environment = QNRuntime.Environment.RELEASE,
        val buildFlavor: QNRuntime.Flavor = defaultEnvironment.flavor,
        val artifact: QNRuntime.Artifact = QNRuntime.Artifact.QWEN_NOTE_APP,
        val externalAccount: Boolean = false,
        val enableUserTrack: Boolean = false,
        val enableCrashReport: Boolean = false,
        val enableSecurityGuard: Boolean = true,
        val deploymentConfig: QNDeploymentConfig = QNDeploymentConfig(),
        val enableRealtimeTranscription: Boolean = false,
        val enableMelvaDorAsr: Boolean = false,
    )

    /**
     * Held in one field so the remove-then-add in init always deals with the same instance.
     */
    private val loginStateListener = LoginStateListener(::syncUserIdentity)

    /**
     * Set true only as init's last step.
     */
    var initialized: Boolean = false

    @JvmStatic
    @Synchronized
    @Throws(SecException::class)
    fun init(
        context: Application,
        options: InitOptions,
    ) {
        if (initialized) {
            return
        }
        QNSwitchConfigs.initialize(context)
        // The mini core's own log output is routed into traceLog. Debug mode is on only for the
        // DEBUG running mode.
        QwenMiniCore.getInstance().init(
            context,
            QwenMiniCoreConfig.Builder()
                .mtlAppKey("YOUR_MTL_APP_KEY")
                .mtlBuildId(options.buildId)
                .mtlChannelId(options.channelId)
                .isDebug(options.runningMode == QNRuntime.RunningMode.DEBUG)
                .enableSecurityGuard(options.enableSecurityGuard)
                .enableUserTrack(options.enableUserTrack)
                .enableCrashReport(options.enableCrashReport)
                .build(),
        ) { level, module, tag, message, throwable -> traceLog(level, module, tag, message, throwable) }

        Doraemon.setRunningMode(4)
        // The constructor sets the application. The context is then stored in AppManager's delegate, and its
        // application is reused for the manifest lookup below.
        val application: Context = LiteDingtalkBaseContext(context).also { AppManager.getInstance().delegate = it }.application

        // Register com.alibaba implementation classes declared in manifest metadata as "$Classpath:<key>:<class>".
        try {
            // metaData is null when the manifest declares none. keySet then throws, and the catch
            // below skips registration.
            for (key in application.packageManager.getApplicationInfo(application.packageName, 1152).metaData.keySet()) {
                // For example, "$Classpath:Foo:com.alibaba.X:" splits into four parts with a
                // trailing empty one. Dropping that part leaves three, so Foo maps to
                // com.alibaba.X.
                val parts = key.split(":").dropLastWhile { it.isEmpty() }
                if (parts.size == 3 && parts[0] == "\$Classpath" && parts[2].startsWith("com.alibaba")) {
                    ImplRegistry.registry[parts[1]] = parts[2]
                }
            }
        } catch (e: Exception) {
            // A failure only skips class registration, and init carries on.
            e.printStackTrace()
        }
        DBManager.getInstance().init(context)

        // A blank lwpAppKey falls back to the SecurityHelper value. Unlike the alarm credentials
        // below, a SecException here is not caught: it propagates out of init and leaves
        // initialized false.
        QNRuntime.initialize(
            context,
            runningMode =
                options.runningMode,
            channelId = options.channelId,
            lwpAppKey = options.lwpAppKey.takeIf { it.isNotBlank() }
                ?: SecurityHelper.getSecurityData(context, "lwpAppKey"),
            deviceId = options.deviceId,
            buildId = options.buildId,
            defaultEnvironment = options.defaultEnvironment,
            buildFlavor = options.buildFlavor,
            artifact = options.artifact,
            deploymentConfig = options.deploymentConfig,
        )
        QNCrashReporters.attachRuntimeContext()
        QNHolmes.initialize(context)
        LiteRPC.getInstance().configure(context, LiteRpcConfig())

        // With externalAccount, no client id or secret is supplied. Otherwise both come from
        // SecurityHelper, and a SecException there also escapes init.
        val accountService =
            if (options.externalAccount) {
                AccountService.initialize(context)
            } else {
                AccountService.initialize(
                    context,
                    SecurityHelper.getSecurityData(context, "qwennoteClientId"),
                    SecurityHelper.getSecurityData(context, "qwennoteClientSecret"),
                )
            }
        // If an earlier init threw after this point and is retried, removing first keeps the
        // listener from being added twice.
        accountService.removeLoginStateListener(loginStateListener)
        accountService.addLoginStateListener(loginStateListener)

        // Missing alarm credentials are tolerated: the error code is traced, and the alarm manager
        // receives two empty strings.
        val alarmCredentials =
            try {
                SecurityHelper.getSecurityData(context, "qwennoteAlarmKeyId") to
                    SecurityHelper.getSecurityData(context, "qwennoteAlarmSecret")
            } catch (e: SecException) {
                QNTrace.w("rpc", "ClientAlarm", "signing configuration unavailable code=${e.errorCode}")
                "" to ""
            }
        QNAlarmManager.initialize(
            context,
            accountService,
            alarmCredentials.first,
            alarmCredentials.second,
        )

        // Each service is started before it is registered, so a lookup through QNServiceRegistry
        // returns a running instance.
        val clientLogCollectionService = ClientLogCollectionService.create(context, accountService)
        clientLogCollectionService.start()
        QNServiceRegistry.register(ClientLogCollectionService::class.java, clientLogCollectionService)

        val clientConfigService = ClientConfigServiceImpl(context, accountService)
        clientConfigService.start()
        QNServiceRegistry.register(ClientConfigService::class.java, clientConfigService)

        val grayConfigService = GrayConfigServiceImpl(context, accountService)
        grayConfigService.start()
        QNServiceRegistry.register(GrayConfigService::class.java, grayConfigService)

        initialized = true
    }

    /**
     * Login state is re-read from AccountService at call time. The lock is the same monitor that
     * the synchronized init uses, so a sync never runs in the middle of initialization.
     */
    private fun syncUserIdentity(loggedIn: Boolean) {
        synchronized(this) {
            val accountService = AccountService.getImpl()
            val isLoggedIn = accountService.isLogin()
            val userIdentity = if (isLoggedIn) accountService.currentAccountId() else ""
            // A logged-in account with a blank id is reported and skipped, leaving any previous
            // identity in place.
            if (isLoggedIn && userIdentity.isBlank()) {
                QNTrace.e(
                    "CrashReporter",
                    "QwenNoteFramework",
                    "Logged-in account has no accountId, skip identity synchronization",
                )
                return
            }
            if (isLoggedIn) {
                QwenMiniCore.getInstance().onUserLogin(userIdentity)
                // When no crash reporter is attached, current is null and only the mini core is
                // updated.
                QNCrashReporters.current?.setUserId(userIdentity)
            } else {
                QwenMiniCore.getInstance().onUserLogout()
                QNCrashReporters.current?.clearUserId()
            }
        }
    }

    @JvmStatic
    fun traceLog(
        level: Int,
        module: String,
        tag: String,
        message: String,
        throwable: Throwable?,
    ) {
        // Any throwable's stack trace is appended after a newline, so a single trace entry carries
        // both.
        val fullMessage = if (throwable != null) "$message\n${throwable.stackTraceToString()}" else message
        // Levels follow android.util.Log constants. ERROR (6) and ASSERT (7) map to ERROR, WARN
        // (5) to WARNING and INFO (4) to INFO. VERBOSE (2), DEBUG (3) and any other value fall
        // through to DEBUG.
        val traceLevel = when {
            level >= Log.ERROR -> QNTrace.Level.ERROR
            level == Log.WARN -> QNTrace.Level.WARNING
            level == Log.INFO -> QNTrace.Level.INFO
            else -> QNTrace.Level.DEBUG
        }
        QNTrace.trace(module, tag, fullMessage, traceLevel)
    }
}
