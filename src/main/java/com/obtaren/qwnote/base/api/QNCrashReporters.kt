/*
 * Holds one process-wide crash reporter and copies runtime identity into it as custom keys. A
 * reporter must be installed first, since attachRuntimeContext does nothing while current is null.
 */
package com.obtaren.qwnote.base.api

/**
 * 异常上报实现注册中心。
 *
 * 未设置时，[current] 返回 null。
 */
object QNCrashReporters {

    /**
     * Volatile, so a reporter installed on one thread is visible to others; writes go only through
     * install.
     */
    @Volatile
    var current: QNCrashReporter? = null
        private set

    /**
     * Passing null uninstalls; the previous reporter's collection setting is left untouched.
     */
    fun install(reporter: QNCrashReporter?) {
        current = reporter
        // 安装后默认开启收集。
        reporter?.setCollectionEnabled(true)
    }

    /**
     * 把通用运行时身份信息（buildId / channelId / runningMode / environment / isOverseas / deviceId）
     * 写入当前 Reporter 的 custom key。未安装 Reporter 时不做任何事。
     */
    fun attachRuntimeContext() {
        // Read once into a local so every key goes to the same reporter even if install runs
        // concurrently.
        val reporter = current ?: return
        reporter.setCustomKey("qn_build_id", QNRuntime.buildId)
        reporter.setCustomKey("qn_channel_id", QNRuntime.channelId)
        reporter.setCustomKey("qn_running_mode", QNRuntime.runningMode.name)
        reporter.setCustomKey("qn_environment", QNRuntime.environment.name)
        reporter.setCustomKey("qn_is_overseas", QNRuntime.environment.isOverseas.toString())
        // deviceId 获取失败时只记录错误日志，不抛异常
        val deviceId = runCatching { QNRuntime.deviceId() }.getOrNull()
            ?: run {
                QNTrace.e("CrashReporter", "QNCrashReporters", "deviceId unavailable, QNRuntime is not initialized yet")
                null
            }
        // A failing deviceId call only drops this key; the keys above are already set.
        deviceId?.let { reporter.setCustomKey("qn_device_id", it) }
    }
}
