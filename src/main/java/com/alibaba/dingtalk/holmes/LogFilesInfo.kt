/*
 * Holds the result of a log files query, parsed from JSON whose snake_case keys map to fields
 * through JSONField names. Callers get an instance from fromJson, which returns null instead of
 * throwing when parsing fails.
 */
package com.alibaba.dingtalk.holmes

import com.alibaba.android.dingtalkbase.utils.FastJsonProxy
import com.alibaba.fastjson.annotation.JSONField

import app.holmes2.HolmesErrorLogger

/**
 * Data class to represent the parsed JSON result of a log files query
 */
data class LogFilesInfo(
    val files: List<FileInfo>,
    @JSONField(name = "total_size_bytes")
    val totalSizeBytes: Long,
    @JSONField(name = "excluded_count")
    val excludedCount: Int
) {
    /**
     * One listed file; its size comes from the size_bytes key.
     */
    data class FileInfo(
        val path: String,
        @JSONField(name = "size_bytes")
        val sizeBytes: Long
    )

    companion object {
        /**
         * Parse JSON string to LogFilesInfo
         * Uses FastJsonProxy for JSON parsing
         */
        fun fromJson(json: String): LogFilesInfo? {
            // Any exception from parsing is logged and turned into null, so callers must check the
            // result for null.
            return try {
                FastJsonProxy.parseObject(json, LogFilesInfo::class.java)
            } catch (e: Exception) {
                HolmesErrorLogger.logHolmesError("LogFilesInfo fromJson error: ${e.message}", e)
                null
            }
        }
    }
}
