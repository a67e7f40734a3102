/*
 * Holds the process-wide runtime configuration, and `initialize` must run before `context()` and
 * before `deviceId()` can be called without a context. `initialize` fills the build fields,
 * restores the persisted environment (keeping it only if it fits the build flavor), and loads or
 * creates the device id. Later writes to `environment` are saved to the same preferences file, so
 * a later `initialize` reads them back. `userAgent` combines these fields with device and locale
 * data into one header string.
 */
package com.obtaren.qwnote.base.api

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.obtaren.qwnote.base.utils.QNAppLocales
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

object QNRuntime {
    const val DINGTALK_VERSION = "8.3.50"

    /**
     * Any mode other than RELEASE makes QNTrace also write to logcat.
     */
    enum class RunningMode { DEBUG, RC, RELEASE }

    /**
     * Each environment belongs to one flavor, so a build sees only the two environments of its own
     * flavor.
     */
    enum class Environment(val isPreRelease: Boolean, val flavor: Flavor) {
        RELEASE(false, Flavor.STANDARD),
        PRE(true, Flavor.STANDARD),
        OVERSEAS_RELEASE(false, Flavor.GLOBAL),
        OVERSEAS_PRE(true, Flavor.GLOBAL);

        val isOverseas: Boolean
            get() = flavor == Flavor.GLOBAL
    }

    enum class Flavor { STANDARD, GLOBAL }

    enum class Artifact {
        QWEN_NOTE_APP,
        QWEN_WORK_APP,
        QWEN_NOTE_SDK
    }

    /**
     * Always stores the application context taken in `initialize`, never the caller's own context.
     */
    @Volatile
    private var appContext: Context? = null
    var navigator: NavigationProvider? = null

    /**
     * Set last in `initialize`, so a thread that reads true also sees the values written before
     * it.
     */
    @Volatile
    var isInitialized = false
        private set

    /**
     * Blank means not loaded yet; `deviceId` treats it as a cache miss.
     */
    @Volatile
    private var deviceIdCache = ""
    private val deviceIdLock = Any()

    @Volatile
    private var currentEnvironment = Environment.RELEASE

    // Setting the environment persists it so that it survives restarts.
    var environment: Environment
        get() = currentEnvironment
        set(value) {
            // The in-memory value changes even when `appContext` is null before `initialize`, but
            // then nothing is persisted.
            currentEnvironment = value
            // A synchronous commit returns false on failure; the failure is only logged and the
            // new value stays in use.
            appContext?.getSharedPreferences("qwennote_lite_rpc_runtime", Context.MODE_PRIVATE)
                ?.edit()
                ?.putString("environment", value.name)
                ?.commit()
                ?.takeIf { !it }
                ?.also { Log.e("QNRuntime", "environment persistence failed, environment=$value") }
            // Runs after the value is set and saved, so it sees the new environment.
            QNCrashReporters.attachRuntimeContext()
        }

    @Volatile
    var runningMode: RunningMode = RunningMode.RELEASE

    @Volatile
    var channelId: String = DEFAULT_CHANNEL_ID
        private set

    @Volatile
    var buildId: String = DEFAULT_BUILD_ID
        private set

    @Volatile
    var buildFlavor: Flavor = Flavor.STANDARD
        private set

    @Volatile
    var artifact: Artifact = Artifact.QWEN_NOTE_APP
        private set

    @Volatile
    var lwpAppKey: String = ""
        private set
    var deploymentConfig: QNDeploymentConfig = QNDeploymentConfig()
        private set

    const val mtlAppKey = "YOUR_MTL_APP_KEY"

    fun initialize(
        context: Context,
        runningMode: RunningMode,
        channelId: String,
        lwpAppKey: String,
        deviceId: String,
        buildId: String,
        defaultEnvironment: Environment,
        buildFlavor: Flavor,
        artifact: Artifact,
        deploymentConfig: QNDeploymentConfig = QNDeploymentConfig()
    ) {
        // A failed check throws IllegalArgumentException before any field is changed.
        require(channelId.isNotBlank()) { "channelId must not be blank" }
        require(lwpAppKey.isNotBlank()) { "lwpAppKey must not be blank" }
        require(buildId.isNotBlank()) { "buildId must not be blank" }
        require(defaultEnvironment.flavor == buildFlavor) { "defaultEnvironment must match buildFlavor" }
        // The application context is stored and used below.
        val applicationContext = context.applicationContext
        appContext = applicationContext
        this.runningMode = runningMode
        this.channelId = channelId
        this.buildId = buildId
        this.lwpAppKey = lwpAppKey
        deviceIdCache = deviceId.trim()
        this.buildFlavor = buildFlavor
        this.artifact = artifact
        this.deploymentConfig = deploymentConfig
        currentEnvironment = defaultEnvironment
        // A stored name wins only if it names an environment of `buildFlavor`; for example
        // "OVERSEAS_PRE" on a STANDARD build falls back to `defaultEnvironment`.
        currentEnvironment = resolveStoredEnvironment(
            storedEnvironment = applicationContext.getSharedPreferences("qwennote_lite_rpc_runtime", Context.MODE_PRIVATE)
                .getString("environment", null),
            defaultEnvironment = currentEnvironment,
            flavor = buildFlavor
        )
        // If the supplied id was blank after trimming, this loads the stored id or creates one; a
        // non-blank id is used as is and is not persisted.
        deviceId(applicationContext)
        isInitialized = true
    }

    fun availableEnvironments(): List<Environment> = availableEnvironments(buildFlavor)

    fun isEnvironmentAvailable(environment: Environment): Boolean = environment.flavor == buildFlavor

    /**
     * Uses double-checked locking: a lock-free read of the volatile cache, then a second check
     * under the lock so that only one thread reads or creates the id. Throws if the cache is empty
     * and there is no context, either given or from `initialize`.
     */
    fun deviceId(context: Context? = null): String {
        deviceIdCache.takeIf { it.isNotBlank() }?.let { return it }
        val applicationContext = context?.applicationContext
            ?: appContext
            ?: throw IllegalStateException("QNRuntime deviceId is not initialized")
        synchronized(deviceIdLock) {
            deviceIdCache.takeIf { it.isNotBlank() }?.let { return it }
            readOrCreateDeviceId(applicationContext).also { deviceIdCache = it }
        }.also { return it }
    }

    /**
     * Replaces only the cache, without trimming or persisting; a blank value makes the next
     * `deviceId` call read the preferences again.
     */
    fun setDeviceId(deviceId: String) { deviceIdCache = deviceId }

    fun context(): Context = checkNotNull(appContext) { "QNRuntime is not initialized" }

    fun userAgent(): String {
        // Returns an empty string until `initialize` has stored a context.
        val app = appContext ?: return ""
        val packageName = app.packageName
        // A missing package or a blank versionName gives "0".
        val version = try {
            app.packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }.ifBlank { "0" }
        return buildUserAgent(
            Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, version, packageName,
            currentLanguageTag(), channelId, buildId, buildFlavor, artifact
        )
    }

    internal fun buildUserAgent(
        systemVersion: String,
        deviceBrand: String,
        deviceModel: String,
        versionName: String,
        packageName: String,
        languageTag: String,
        channelId: String,
        buildId: String,
        flavor: Flavor,
        artifact: Artifact
    ): String {
        // For example, tag "zh-CN" with brand "Foo" and model "X 1" gives "Android/14 (Foo
        // X+1;zh_CN)", because URLEncoder turns spaces into "+".
        val nativeTag = languageTag.replace('-', '_')
        // The overseas marker is added only for GLOBAL builds and always comes last.
        val overseas = if (flavor == Flavor.GLOBAL) " 2ndType/oversea" else ""
        val brandModel = "${encode(deviceBrand)} ${encode(deviceModel)}"
        val host = when (artifact) {
            Artifact.QWEN_NOTE_APP -> "QwenNote"
            Artifact.QWEN_WORK_APP -> "QwenWork"
            Artifact.QWEN_NOTE_SDK -> "SDK"
        }
        return buildString {
            append("Android/").append(systemVersion).append(" ($brandModel;").append(nativeTag)
            append(") App/").append(versionName).append(" AliApp(QwenNote/").append(versionName)
            append(") ").append(packageName).append('/').append(buildId).append(" Channel/")
            append(channelId).append(" language/").append(languageTag).append(" abi/64 dv/$DINGTALK_VERSION")
            append(" Host(").append(host).append("/0.1.0)").append(overseas)
        }
    }

    internal fun availableEnvironments(flavor: Flavor): List<Environment> = when (flavor) {
        Flavor.STANDARD -> listOf(Environment.RELEASE, Environment.PRE)
        Flavor.GLOBAL -> listOf(Environment.OVERSEAS_RELEASE, Environment.OVERSEAS_PRE)
    }

    /**
     * A null or unknown stored name gives the default.
     */
    internal fun resolveStoredEnvironment(storedEnvironment: String?, defaultEnvironment: Environment, flavor: Flavor): Environment {
        return Environment.values().firstOrNull { it.name == storedEnvironment && it.flavor == flavor } ?: defaultEnvironment
    }

    internal fun readOrCreateDeviceId(context: Context): String {
        val preferences = context.getSharedPreferences("minutes_lite_device_identity", Context.MODE_PRIVATE)
        // A blank stored id is treated as missing. A new id is 32 hex characters (a UUID with its
        // hyphens removed), and it is returned even if the commit fails, so it is only kept for
        // the current process.
        return preferences.getString("device_id", null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", "").also { generated ->
                preferences.edit().putString("device_id", generated).commit()
                    .takeIf { !it }
                    ?.also { Log.e("QNRuntime", "deviceId persistence failed") }
            }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    internal fun defaultLanguageTag(): String = formatLanguageTag(Locale.getDefault())
    internal fun currentLanguageTag(): String = formatLanguageTag(QNAppLocales.appLocale)

    /**
     * A locale with no country gives a trailing hyphen, for example "en-".
     */
    internal fun formatLanguageTag(locale: Locale): String = "${locale.language}-${locale.country}"

    const val DEFAULT_CHANNEL_ID = "10002068"
    const val DEFAULT_BUILD_ID = "none"
}
