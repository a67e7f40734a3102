package com.obtaren.qwnote.base.api

/**
 * 异常上报抽象接口。
 */
interface QNCrashReporter {

    /**
     * 上报异常。
     */
    fun recordException(throwable: Throwable)

    /**
     * 设置自定义 key-value 标签。
     */
    fun setCustomKey(key: String, value: String)

    /**
     * 设置用户标识。
     */
    fun setUserId(userId: String)

    /**
     * 清除用户标识。
     */
    fun clearUserId()

    /**
     * 删除未发送的崩溃报告缓存。
     */
    fun deleteUnsentReports()

    /**
     * 是否启用崩溃收集。
     */
    fun setCollectionEnabled(enabled: Boolean)

    /**
     * 记录崩溃报告日志。
     */
    fun log(message: String)
}
