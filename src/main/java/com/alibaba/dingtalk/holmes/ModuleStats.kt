/*
 * Holds per-module record counts and string sizes from a statistics query, along with overall
 * totals, parsed from snake_case JSON keys through JSONField names. Each ModuleInfo carries
 * absolute values and their percentage shares. fromJson is the entry point and returns null after
 * logging any parse failure.
 */
package com.alibaba.dingtalk.holmes

import com.alibaba.android.dingtalkbase.utils.FastJsonProxy
import com.alibaba.fastjson.annotation.JSONField

import app.holmes2.HolmesErrorLogger

/**
 * Data class to represent the parsed JSON result of a module statistics query
 *
 * This class stores module statistics including record counts and string sizes.
 */
data class ModuleStats(
    val modules: List<ModuleInfo>,
    @JSONField(name = "total_record_count")
    val totalRecordCount: Long,
    @JSONField(name = "total_string_bytes")
    val totalStringBytes: Long
) {
    /**
     * One module's figures. The pct fields are Doubles read as-is from JSON, not computed here
     * from the totals.
     */
    data class ModuleInfo(
        val module: String,
        @JSONField(name = "record_count")
        val recordCount: Long,
        @JSONField(name = "record_count_pct")
        val recordCountPct: Double,
        @JSONField(name = "string_bytes")
        val stringBytes: Long,
        @JSONField(name = "string_bytes_pct")
        val stringBytesPct: Double
    ) {
        /**
         * Lists all five fields in declaration order, in the same shape as a data class's
         * generated toString.
         */
        override fun toString(): String {
            return "ModuleInfo(" +
                    "module=$module, " +
                    "recordCount=$recordCount, " +
                    "recordCountPct=$recordCountPct, " +
                    "stringBytes=$stringBytes, " +
                    "stringBytesPct=$stringBytesPct" +
                    ")"
        }
    }

    companion object {
        /**
         * Parse JSON string to ModuleStats
         * Uses FastJsonProxy for JSON parsing
         *
         * @param json JSON string
         * @return ModuleStats object or null if parsing fails
         */
        fun fromJson(json: String): ModuleStats? {
            return try {
                FastJsonProxy.parseObject(json, ModuleStats::class.java)
            } catch (e: Exception) {
                // Both the exception message and the exception itself go to the Holmes error
                // logger before null is returned.
                HolmesErrorLogger.logHolmesError("ModuleStats fromJson error: ${e.message}", e)
                null
            }
        }
    }
}
