/*
 * Immutable settings for QwenMiniCore. Instances can only come from Builder, because the
 * constructor is private, and @JvmField exposes each value to Java callers as a plain field.
 * Builder lays optional values over defaults, and build checks the single required field, the app
 * key, before creating the config.
 */
package com.alibaba.qwen.minicore

class QwenMiniCoreConfig private constructor(
    @JvmField val mtlAppKey: String,
    @JvmField val mtlBuildId: String?,
    @JvmField val mtlChannelId: String,
    @JvmField val isDebug: Boolean,
    @JvmField val enableSecurityGuard: Boolean,
    @JvmField val enableUserTrack: Boolean,
    @JvmField val enableCrashReport: Boolean,
) {

    companion object {
        private const val DEFAULT_MTL_CHANNEL_ID = "10002068"
    }

    class Builder {
        private var mtlAppKey: String? = null
        private var mtlBuildId: String? = null
        /**
         * Defaults when a setter is never called: debug, SecurityGuard and user tracking are on,
         * crash reporting is off, and the channel id comes from DEFAULT_MTL_CHANNEL_ID.
         */
        private var mtlChannelId: String = DEFAULT_MTL_CHANNEL_ID
        private var isDebug: Boolean = true
        private var enableSecurityGuard: Boolean = true
        private var enableUserTrack: Boolean = true
        private var enableCrashReport: Boolean = false

        /**
         * Each setter returns the same Builder through apply, so calls can be chained in any
         * order. A repeated call overwrites the earlier value.
         */
        fun mtlAppKey(mtlAppKey: String) = apply { this.mtlAppKey = mtlAppKey }
        fun mtlBuildId(mtlBuildId: String?) = apply { this.mtlBuildId = mtlBuildId }
        fun mtlChannelId(mtlChannelId: String) = apply { this.mtlChannelId = mtlChannelId }
        fun isDebug(isDebug: Boolean) = apply { this.isDebug = isDebug }
        fun enableSecurityGuard(enable: Boolean) = apply { this.enableSecurityGuard = enable }
        fun enableUserTrack(enable: Boolean) = apply { this.enableUserTrack = enable }
        fun enableCrashReport(enable: Boolean) = apply { this.enableCrashReport = enable }

        fun build(): QwenMiniCoreConfig {
            val key = mtlAppKey
            // For example, Builder().build() or mtlAppKey("") fails here with
            // IllegalArgumentException. mtlAppKey("k").build() succeeds with every other field at
            // its default.
            require(!key.isNullOrEmpty()) { "mtlAppKey must not be null or empty" }
            return QwenMiniCoreConfig(
                mtlAppKey = key,
                mtlBuildId = mtlBuildId,
                mtlChannelId = mtlChannelId,
                isDebug = isDebug,
                enableSecurityGuard = enableSecurityGuard,
                enableUserTrack = enableUserTrack,
                enableCrashReport = enableCrashReport,
            )
        }
    }
}
