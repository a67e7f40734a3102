/*
 * Reads remote AB configuration for the log subsystem and turns it into typed settings with fixed
 * defaults. Each value is a lazy property, so the switch is queried once on first read, and the
 * result, fallback included, is kept for the life of the process. Numeric strings are parsed,
 * parse failures mostly drop to the default the switch was given, and some values are scaled into
 * bytes or milliseconds. Everything is reached through the companion, since the constructor is
 * private.
 */
package com.alibaba.dingtalk.holmes.utils

import com.alibaba.android.dingtalkbase.utils.FastJsonProxy
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.DoraemonSwitch
import com.alibaba.fastjson.TypeReference
import com.alibaba.fastjson.annotation.JSONField

import app.module.ModuleNames

class HolmesGrayUtils private constructor() {

    companion object {

        /**
         * 日志大小上限（ab配置控制），不小于 4096
         */
        val logSizeLimit: Int by lazy {
            // For example, "1000" gives 4096, "8192" gives 8192, and a non-numeric string gives
            // 4096 through the catch.
            try {
                DoraemonSwitch.getAbKeyString(
                    "general", "config_log_size_max_limit_android", "4096"
                ).toInt().coerceAtLeast(4096)
            } catch (e: Exception) {
                4096
            }
        }

        /**
         * 本地时间提示开关是否开启（ab配置控制），运行模式为 4 时默认关闭
         */
        val localTimeTipsOpen: Boolean by lazy {
            // The default passed to the switch depends on Doraemon.getRunningMode(), which is read
            // only once because the property is lazy.
            DoraemonSwitch.isFeatureOpen("general", "enable_local_time_tips_android", Doraemon.getRunningMode() != 4)
        }

        /**
         * 卷异常检测间隔（ab配置控制）
         */
        val volumeCheckInterval: Long by lazy {
            // Used as returned, with no unit conversion, unlike the size and throttle values
            // below.
            try {
                DoraemonSwitch.getAbKeyString(
                    "general", "holmes_volume_exception_check_interval_android",
                    "60"
                ).toLong()
            } catch (e: Exception) {
                60L
            }
        }

        /**
         * 卷异常检测下限
         */
        val volumeMinFileSize: Long by lazy {
            // Configured in megabytes and converted to bytes: the default "5" becomes 5 * 1024 *
            // 1024 = 5,242,880.
            try {
                DoraemonSwitch.getAbKeyString(
                    "general", "holmes_volume_exception_min_file_size_android",
                    "5"
                ).toLong() * 1024 * 1024
            } catch (e: Exception) {
                5L * 1024 * 1024
            }
        }

        /**
         * 卷异常检测上限
         */
        val volumeMaxFileSize: Long by lazy {
            try {
                DoraemonSwitch.getAbKeyString(
                    "general", "holmes_volume_exception_max_file_size_android",
                    "80"
                ).toLong() * 1024 * 1024
            } catch (e: Exception) {
                80L * 1024 * 1024
            }
        }

        /**
         * 模块异常百分比下限
         */
        val exceptionPercentMinValue: Int by lazy {
            try {
                DoraemonSwitch.getAbKeyString(
                    "general", "holmes_module_exception_percent_min_value_android",
                    "20"
                ).toInt()
            } catch (e: Exception) {
                20
            }
        }

        /**
         * 卷异常 alarm 节流间隔（毫秒），default 6h
         */
        val alarmThrottleInterval: Long by lazy {
            // Configured in minutes and multiplied by 60,000: the default 360 becomes 21,600,000
            // ms.
            try {
                DoraemonSwitch.getAbKeyString(
                    "general", "holmes_volume_exception_alarm_throttle_minutes_android",
                    "360"
                ).toLong() * 60_000L
            } catch (e: Exception) {
                360L * 60_000L
            }
        }

        /**
         * 模块白名单（ab配置控制）
         * AB 配置值格式：[{"white_module":"xxx","allow_percent":10}, ...]
         */
        val moduleWhiteList: List<ModuleWhiteItem> by lazy {
            loadModuleWhiteList()
        }

        private fun loadModuleWhiteList(): List<ModuleWhiteItem> {
            // If reading or parsing throws, the result is an empty list, not the three-entry
            // default passed to the switch. A null parse result also becomes empty.
            return try {
                val json = DoraemonSwitch.getAbKeyString(
                    ModuleNames.getModuleName(8),
                    "holmes_module_white_list_android",
                    "[{\"white_module\":\"lwp\",\"allow_percent\":40},{\"white_module\":\"gaea_config\",\"allow_percent\":50},{\"white_module\":\"TheOneRiver\",\"allow_percent\":80}]"
                )
                FastJsonProxy.parseObject(json, object : TypeReference<List<ModuleWhiteItem>>() {}) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    /**
     * JSONField maps the snake_case keys of the config array onto these properties.
     */
    data class ModuleWhiteItem(
        @JSONField(name = "white_module") val whiteModule: String,
        @JSONField(name = "allow_percent") val allowPercent: Int
    )
}
