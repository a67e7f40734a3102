/*
 * Wraps the native Holmes logging engine in one lazily created controller. init stores the
 * application context and runs start on a background thread. start opens the native store under a
 * holmes directory and turns on enabled; log then writes through the native handle, and before
 * that it caches messages in LaunchHolmesCache. The enabled flag, handle and timeOffset are shared
 * by callers, the init thread and the network callbacks. After a successful start, network
 * listeners keep the server time offset current and prompt submit retries, and in the main process
 * a scheduled task checks log volume.
 */
package app.holmes2

import app.config2.ConfigGuard
import app.headers.ServerTime
import app.holmes.HolmesCommonParam
import app.holmes.HolmesLevel
import app.holmes.HolmesLog
import app.holmes.HolmesSerializeType
import app.holmes.HolmesStorageType
import app.holmes.HolmesTraceParams
import app.holmes.LaunchHolmesCache
import app.report.TraceHelper
import app.storage.DiskSpaceChecker
import app.util.DebugUtils
import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import callback.ListenerHolder
import callback.ResponseListener
import com.alibaba.dingtalk.holmes.HolmesDebugCallback
import com.alibaba.dingtalk.holmes.jni.HolmesJni
import com.alibaba.dingtalk.holmes.utils.HolmesGrayUtils
import com.alibaba.dingtalk.holmesinterface.HolmesContext
import com.alibaba.dingtalk.holmesinterface.HolmesKeyValuePair
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.HolmesManager
import com.alibaba.doraemon.Priority
import com.alibaba.doraemon.androidutils.HandlerUtils
import com.alibaba.doraemon.impl.threadpool.ThreadLaunchFriendlyType
import com.alibaba.doraemon.statistics.Statistics
import com.alibaba.doraemon.threadpool.Thread as DoraemonThread
import com.alibaba.mtl.appmonitor.model.DimensionValueSet
import com.alibaba.mtl.appmonitor.model.MeasureValueSet
import com.selrovel.protocol.core.Request
import com.selrovel.protocol.core.Response
import connection.ConnectionListener
import connection.RequestDispatcher
import connection2.ConnectionHolder
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import kotlin.math.abs

/**
 * Holmes异常监控的SDK
 */
class HolmesController private constructor(){

    /**
     * Set once by init and never cleared; start returns early and getHolmesDir yields an empty
     * string while it is null.
     */
    var context: Context? = null
    /**
     * Each setCommonParam call replaces this with a fresh map; LinkedHashMap keeps the keys in the
     * order they were inserted.
     */
    var tags: LinkedHashMap<String, String>? = null
    /**
     * Gates the Log output in this class; start copies it to the native side, and later changes
     * are not pushed there.
     */
    var debuggable = false
    /**
     * Volatile because start writes it on the init thread while log and traceTemplate read it on
     * caller threads; it becomes true only after native init succeeds.
     */
    @Volatile
    var enabled = false
    /**
     * Server time minus local time, in milliseconds.
     */
    var timeOffset: Long = 0
        set(offset) {
            // Changes smaller than one minute are ignored. Example: a stored 0 with a new 30_000
            // keeps 0, while a new 90_000 is stored and pushed to native.
            if (abs((offset - field).toDouble()) < 60*1000) {
                return
            }

            field = offset
            // While disabled the new value is still kept, and start pushes it to native once init
            // succeeds.
            if (!enabled) {
                return
            }

            // On the main thread the JNI call is moved to the same single-concurrency,
            // immediate-priority group "a" that init uses for start; the lambda captures the new
            // offset.
            if (HandlerUtils.isMainThread()) {
                val thread = Doraemon.getArtifact("THREAD") as DoraemonThread
                thread.addThread2Group("a")
                thread.setGroupConcurrents(1)
                thread.setPriority(Priority.IMMEDIATE)
                thread.setLaunchFriendlyType(ThreadLaunchFriendlyType.NONE)
                thread.start(Runnable {
                    HolmesJni.setHolmesServerTimeOffset(
                        offset
                    )
                })
            } else {
                HolmesJni.setHolmesServerTimeOffset(offset)
            }
        }

    /**
     * One instance, registered with native through setOnSubmit only when start succeeds.
     */
    internal val submitListener: HolmesSubmitCallback = HolmesSubmitCallback()

    init {
        // 创建调试回调
        HolmesDebugCallback()
    }

    /**
     * Read once at construction; log uses it to decide whether messages sent before start are
     * cached or dropped.
     */
    val notOnlyTrace: Boolean = !HolmesManager.isOnlyTrace()

    /**
     * Set when disk space is low or native init fails; after that, log drops messages while
     * disabled instead of caching them.
     */
    var loadFailed = false

    /**
     * -1 means not initialized; start treats any value >= 0 as already done.
     */
    var handle: Long = -1
        internal set
    /**
     * Empty until start resolves it; checkLogVolumeException passes this path to the native query.
     */
    internal var holmesDir: String = ""
    /**
     * Passed to native as its value during start.
     */
    internal var level: HolmesLevel = HolmesLevel.HolmesLevelInfo

    /**
     * A null param keeps the previous tags. Otherwise null fields become "", so all 19 keys are
     * always present, and isVip maps to "vip" or "normal".
     */
    fun setCommonParam(param: HolmesCommonParam?) {
        if (param == null) {
            return
        }
        val map = LinkedHashMap<String, String>()
        tags = map
        map["uid"] = param.uid ?: ""
        map["device_id"] = param.deviceId ?: ""
        map["os_type"] = param.osType ?: ""
        map["nick"] = param.nick ?: ""
        map["user_type"] = if (param.isVip) "vip" else "normal"
        map["app_version"] = param.appVersion ?: ""
        map["timezone"] = param.timeZone ?: ""
        map["ua"] = param.ua ?: ""
        map["client_ip"] = param.clientIp ?: ""
        map["org_id"] = param.orgId ?: ""
        map["app_id"] = param.appId ?: ""
        map["channel_id"] = param.channelId ?: ""
        map["osv"] = param.osVersion ?: ""
        map["deb"] = param.deviceBrand ?: ""
        map["den"] = param.deviceModel ?: ""
        map["acs"] = param.accessType ?: ""
        map["cput"] = param.cpuModel ?: ""
        map["car"] = param.carrier ?: ""
        map["sr"] = param.screenPixel ?: ""
    }

    /**
     * In running mode 4 the path is the internal files dir plus "/holmes". In other modes it is
     * the external "holmes" dir. The result is "" when context is null or no directory is
     * available.
     */
    fun getHolmesDir(): String {
        var dir = ""
        if (Doraemon.getRunningMode() == 4) {
            val absolutePath: String? = if (context != null && context!!.filesDir != null) {
                context!!.filesDir.absolutePath
            } else {
                null
            }
            dir = "$absolutePath/holmes"
        } else if (context != null) {
            val realDir = context!!.getExternalFilesDir("holmes")
            if (realDir != null) {
                dir = realDir.absolutePath
            }
        }

        return dir
    }

    /**
     * 初始化native Holmes，只执行一次
     */
    fun start() {
        // Only a successful init leaves handle >= 0, so a call after a failed init tries again.
        if (this.handle >= 0) {
            return
        }

        // Needs the context from init and a usable internal files dir; leaving here keeps
        // loadFailed false, so log keeps caching.
        val context = this.context ?: return
        val internalPath = context.filesDir?.absolutePath
        if (TextUtils.isEmpty(internalPath)) {
            return
        }

        val startTime = SystemClock.elapsedRealtime()
        // The directory is resolved once and reused by later calls and by the volume check.
        if (TextUtils.isEmpty(holmesDir)) {
            holmesDir = getHolmesDir()
        }

        // 手机磁盘空间不足，不初始化holmes
        if (!DiskSpaceChecker.isDiskSpaceEnough()) {
            // Low space counts as a load failure. It is reported with zero init time, and the
            // launch cache is flushed with false.
            this.loadFailed = true
            reportDiskStatistics(this.holmesDir, 0, false, true)
            LaunchHolmesCache.getInstance().flush(false)
            return
        }

        val enable = HolmesGrayUtils.localTimeTipsOpen

        // 开始初始化
        val fileName: String?
        val proc = Doraemon.getCurrentProcessName()
        // "pkg:push" splits into two parts and gives "push"; "pkg" or "a:b:c" does not give
        // exactly two parts and falls back to "main".
        val procArr = if (TextUtils.isEmpty(proc)) null else proc!!.split(":".toRegex()).toTypedArray()
        fileName = if (procArr != null && procArr.size == 2) {
            procArr[1]
        } else {
            "main"
        }

        val dirMsg = "Holmes dir:$holmesDir, proc:$fileName"
        if (instance.debuggable && dirMsg != null) {
            Log.d("jni.holmes", dirMsg)
        }
        // Builds the database name from the "trace_" prefix and the process suffix.
        val dbName = "trace_" + fileName
        try {
            // Any Throwable from the JNI call is only logged, so handle stays -1 and the check
            // below marks the load as failed.
            this.handle = HolmesJni.initHolmes(this.holmesDir, dbName, null, 0)
        } catch (t: Throwable) {
            val msg = "initHolmes error:" + t.message + ", " + Log.getStackTraceString(t)
            if (instance.debuggable && msg != null) {
                Log.d("jni.holmes", msg)
            }
        }
        // Both a valid handle and a loaded native library are needed to enable logging.
        if ((this.handle < 0) || !HolmesJni.isLoadLibrarySuccess) {
            this.loadFailed = true
        } else {
            this.enabled = true
        }

        var eMsg = "initHolmes enable:" + this.enabled
        eMsg += ", handle:" + this.handle
        eMsg += ", isLoadLibrarySuccess:" + HolmesJni.isLoadLibrarySuccess
        eMsg += ", fileName:$dbName"
        HolmesLog.info("holmes", "jni.holmes", eMsg)
        // Native settings are pushed only after enabling; sending timeOffset here covers offsets
        // the setter stored before start.
        if (this.enabled) {
            HolmesJni.setOnSubmit(this.submitListener)
            HolmesJni.setHolmesDebuggable(this.debuggable)
            HolmesJni.setHolmesLevel(this.handle, this.level.value)
            HolmesJni.setHolmesServerTimeOffset(this.timeOffset)
        }

        // The flush receives the final enabled state, on both the success and the failure path.
        LaunchHolmesCache.getInstance().flush(this.enabled)
        // Replaces the global listener even when disabled; traceTemplate checks enabled itself
        // before tracing.
        ListenerHolder.listener = ResponseListener { s: String?, req: Request, resp: Response? ->
            traceTemplate(
                this,
                s,
                req,
                resp
            )
        }

        // Milliseconds from entering the init body through native setup, including directory
        // resolution.
        val initTime = SystemClock.elapsedRealtime() - startTime
        reportDiskStatistics(this.holmesDir, initTime, this.enabled, false)

        // Registered on the connection so network events reach the native engine for the life of
        // the process.
        val connectionListener: ConnectionListener = object : ConnectionListener.ConnectionListenerAdapter() {

            override fun onAvailable() {
                if (instance.debuggable) {
                    Log.w("jni.holmes", "Network connected and notify submit to retry")
                }
                TraceHelper.traceError(
                    "jni.holmes",
                    "Network connected and notify submit to retry",
                    "holmes"
                )

                // Sends the same clue as clueRetrySubmitMomentKey so native retries pending
                // submits once the network is back.
                HolmesJni.holmesReceiveClue(
                    this@HolmesController.handle,
                    "HOLMES_CLUE_RETRY_SUBMIT_MOMENT",
                    null
                )
            }

            override fun onConnected() {
                if (instance.debuggable) {
                    Log.w("jni.holmes", "Network account connected and update time offset")
                }
                TraceHelper.traceError(
                    "jni.holmes",
                    "Network account connected and update time offset",
                    "holmes"
                )
                // When ServerTime has no positive value, local time is used, which gives an offset
                // near 0 that the setter may ignore.
                try {
                    // 先获得服务器时间
                    val connection = RequestDispatcher.channel
                    var serverTime = ServerTime.serverTimeMs
                    if (serverTime <= 0) {
                        serverTime = System.currentTimeMillis()
                    }
                    // 然后获得本地时间并更新时差
                    val localNow = System.currentTimeMillis()
                    this@HolmesController.timeOffset = serverTime - localNow
                } catch (e: Exception) {
                    if (instance.debuggable) {
                        Log.e("jni.holmes", "Update time offset exp :", e)
                    }
                    TraceHelper.traceError(
                        "jni.holmes",
                        DebugUtils.concat("Update time offset exp :", Log.getStackTraceString(e)),
                        "holmes"
                    )
                    // Any failure resets the offset to 0, subject to the setter's one-minute
                    // threshold.
                    this@HolmesController.timeOffset = 0
                }
            }
        }

        // 通道未建立时先挂到待注册列表，否则直接注册到连接上
        var pending = false
        // Double-checked under pendingLock: the inner check stops the listener being lost if the
        // channel appears between the two checks, and in that case it goes to the direct path
        // below.
        if (RequestDispatcher.channel == null) {
            RequestDispatcher.pendingLock.withLock {
                if (RequestDispatcher.channel == null) {
                    RequestDispatcher.handlers.add(connectionListener)
                    pending = true
                }
            }
        }

        if (!pending) {
            // With the channel present, the listener is added straight to its connection; a null
            // connection leaves it unattached.
            val conn = (RequestDispatcher.channel as ConnectionHolder).connection
            conn?.handlers?.add(connectionListener)
        }
        // Starts the volume monitor; startVolumeMonitor returns at once unless logging is enabled.
        startVolumeMonitor()
    }

    /**
     * Runs only when enabled and in the main process. Each call creates its own scheduler thread,
     * and the interval is read once, so later config changes do not apply to it.
     */
    fun startVolumeMonitor() {
        if (!this.enabled || !Doraemon.isMainProcess()) {
            return
        }
        // The !! throws if the config value is null, which aborts the rest of start.
        val checkInterval = HolmesGrayUtils.volumeCheckInterval
        val monitorScheduler = Executors.newSingleThreadScheduledExecutor { r: Runnable? ->
            Thread(r, "holmes-volume-monitor") }
        // Logs every volume threshold once so monitoring runs can be matched to their settings.
        val msg = "logVolumeExceptionConfigs: checkInterval=" + checkInterval +
                " alarmThrottleMs=" + HolmesGrayUtils.alarmThrottleInterval +
                " minFileSizeBytes=" + HolmesGrayUtils.volumeMinFileSize +
                " maxFileSizeBytes=" + HolmesGrayUtils.volumeMaxFileSize +
                " moduleExceptionPercentMinValue=" + HolmesGrayUtils.exceptionPercentMinValue +
                " moduleWhiteList=" + HolmesGrayUtils.moduleWhiteList
        if (instance.debuggable && msg != null) {
            Log.i("jni.holmes", msg)
        }
        TraceHelper.traceInfo(
            "jni.holmes",
            msg,
            "holmes"
        )
        // Initial delay 0 runs the first check right away; each later delay counts from the end of
        // the previous check.
        monitorScheduler.scheduleWithFixedDelay(
            { checkLogVolumeException(this@HolmesController) },
            0,
            checkInterval,
            TimeUnit.MINUTES)
    }

    /**
     * Always returns 0. When enabled, it forwards the storage and serialize values, the module
     * mask and a HolmesContext built from traceParams to native.
     */
    fun startSpecialDetecting(
        storageType: HolmesStorageType,
        serializeType: HolmesSerializeType,
        moduleMask: Int,
        traceParams: HolmesTraceParams?
    ): Long {
        if (!this.enabled) return 0

        val holmesContext: HolmesContext = HolmesContext(traceParams, null)

        if (!this.enabled) {
            return 0
        }
        HolmesJni.holmesStartSpecialDetecting(
            this@HolmesController.handle,
            storageType.value, serializeType.value,
            moduleMask, holmesContext
        )

        // 在全局配置实例的锁内读取其上下文
        ConfigGuard.guardConfig()
        return 0
    }

    /**
     * 异步初始化holmes
     */
    fun init(context: Application) {

        // A second init call is ignored because context is already set; the application context is
        // stored, not the Application passed in.
        if (this.context != null) {
            return
        }

        this.context = context.applicationContext

        val compatThread = Doraemon.getArtifact("THREAD") as DoraemonThread
        compatThread.addThread2Group("HolmesLogANRCompat")
        compatThread.setGroupConcurrents(1)

        val initThread = Doraemon.getArtifact("THREAD") as DoraemonThread
        initThread.addThread2Group("a")
        initThread.setGroupConcurrents(1)
        initThread.setPriority(Priority.IMMEDIATE)
        initThread.setLaunchFriendlyType(ThreadLaunchFriendlyType.NONE)
        // start runs off the caller's thread, so log calls made before it finishes take the
        // caching path.
        initThread.start(Runnable { start() })
    }

    fun log(module: String?, className: String?, level: HolmesLevel, method: String?, lineNum: Int?, uuid: String?, msg: String?) {

        // Example: thread id 12 and msg "hi" give "[T:12] hi"; a null msg becomes "[T:12] null".
        val tagMsg = "[T:" + Thread.currentThread().id + "] " + msg

        if (!this.enabled) {
            // Before start, messages are dropped in only-trace mode or after a failed load.
            // Otherwise cacheLog keeps module, className, level and message, and method, line and
            // uuid are lost.
            if (!this.notOnlyTrace || this.loadFailed) return
            LaunchHolmesCache.getInstance()
                .cacheLog(module, className, level, tagMsg)
            return
        }

        // Null arguments become "" and a null line number becomes 0 before the native call.
        app.holmes3.HolmesLog.log(
            this.handle, module ?: "", className ?: "",
            level, method ?: "", lineNum ?: 0, uuid ?: "", tagMsg
        )
    }

    companion object {
        /**
         * Key names and values kept as shared constants; clueRetrySubmitMomentKey matches the
         * literal sent in onAvailable.
         */
        const val forceCommitKey = "force_commit"
        const val dropCommitKey = "drop_commit"
        const val trueValue = "true"
        const val clueRetrySubmitMomentKey = "HOLMES_CLUE_RETRY_SUBMIT_MOMENT"


        /**
         * The debug message is built on every call, but the native trace happens only when the
         * controller is enabled. Null uri, mid and sid become "".
         */
        fun traceTemplate(holmes: HolmesController, sid: String?, request: Request, response: Response?) {
            var msg = "holmesTemplateTrace uri:"
            msg += request.target
            msg += ", mid:"
            msg += response?.mid?.prefix
            msg += ",sid:"
            msg += sid
            if (instance.debuggable && msg != null) {
                Log.d("jni.holmes", msg)
            }
            if (holmes.enabled) {
                val params: MutableList<HolmesKeyValuePair> = ArrayList()
                val uri = request.target ?: ""
                params.add(HolmesKeyValuePair("uri", uri))

                val mid = response?.mid?.prefix ?: ""
                params.add(HolmesKeyValuePair("mid", mid))
                val sid1 = sid ?: ""
                params.add(HolmesKeyValuePair("sid", sid1))

                // When the response or its status is null, status is sent as the string
                // "null".
                val statusCode = response?.status?.code
                params.add(HolmesKeyValuePair("status", statusCode.toString()))

                // The difference of the two request fields is sent as the "cost" value.
                val cost = request.receivedTime - request.sentTime
                params.add(HolmesKeyValuePair("cost", cost))

                HolmesJni.holmesTemplateTrace(request.target, params)
            }
        }

        /**
         * Reports init outcome, native library load and low-space flag as string dimensions, with
         * the entry count, the entries' total bytes and init time as measures.
         */
        fun reportDiskStatistics(holmesDir: String?, initTime: Long, init_success: Boolean, low_space: Boolean) {
            var cache_count: Long = 0
            var cache_size: Long = -1
            val NONE = DebugUtils.NONE

            val initFile = if (holmesDir == null || "" == holmesDir) null else File(holmesDir)
            // A missing, empty-named or non-directory path, or an unreadable listing, leaves
            // cache_count 0 and cache_size -1.
            val files = if (initFile != null && initFile.isDirectory) initFile.listFiles() else null
            if (files != null) {
                cache_count = files.size.toLong()
                cache_size = files.sumOf { it.length() }
            }

            val loadLibrarySuccess = HolmesJni.isLoadLibrarySuccess
            val statistics = Doraemon.getArtifact("STATISTICS") as Statistics
            val dimensValueSet = DimensionValueSet.create()
            dimensValueSet.setValue("init_success", init_success.toString())
            dimensValueSet.setValue("so_load_success", loadLibrarySuccess.toString())
            dimensValueSet.setValue("low_space", low_space.toString())

            val values = MeasureValueSet.create()
            values.setValue("cache_count", cache_count.toDouble())
            values.setValue("cache_size", cache_size.toDouble())
            values.setValue("take_Time", initTime.toDouble())
            // A failing commit is printed and swallowed, so reporting never breaks start.
            try {
                statistics.commit("holmes", "sdk_disk_statistics", dimensValueSet, values)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Created once under a lock; the private constructor makes this the only way to get a
         * controller.
         */
        val instance:HolmesController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HolmesController()
        }

        /**
         * 检测模块日志量异常
         */
        private fun checkLogVolumeException(controller: HolmesController) {
            // 1. 节流：根据上次告警时间
            val lastAlarmTime = controller.context?.getSharedPreferences("sp_holmes_trace", Context.MODE_PRIVATE)
                ?.getLong("key_volume_exception_last_alarm_time", 0)?:0L

            // A stored 0, a missing key or a null context skips throttling. The stored value is
            // compared with elapsedRealtime by magnitude. Example: throttle 3_600_000, last
            // 1_000_000, now 2_000_000 gives delta 1_000_000, so the check is skipped.
            if (lastAlarmTime > 0) {
                val delta = abs(SystemClock.elapsedRealtime() - lastAlarmTime)
                val throttleMs: Long = HolmesGrayUtils.alarmThrottleInterval
                if (delta < throttleMs) {
                    if (instance.debuggable) {
                        Log.i(
                            "jni.holmes",
                            "checkLogVolumeException: throttled by last alarm time, skip"
                        )
                    }
                    TraceHelper.traceInfo(
                        "jni.holmes",
                        "checkLogVolumeException: throttled by last alarm time, skip",
                        "holmes"
                    )
                    return
                }
            }

            if (instance.debuggable) {
                Log.i(
                    "jni.holmes",
                    "checkLogVolumeException, query log files info"
                )
            }
            TraceHelper.traceInfo(
                "jni.holmes",
                "checkLogVolumeException, query log files info",
                "holmes"
            )

            // 2. 异步查询日志文件信息
            val dir = controller.holmesDir
            // LogVolumeChecker, bound to this controller, receives the result of the query over
            // holmesDir with the configured minimum file size.
            HolmesJni.holmesQueryLogFilesInfo(dir,
                HolmesGrayUtils.volumeMinFileSize,
                true, LogVolumeChecker(controller)
            )
        }
    }
}
