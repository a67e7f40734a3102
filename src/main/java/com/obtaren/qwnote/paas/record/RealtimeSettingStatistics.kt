/*
 * Wraps setting callbacks so that starting realtime interpretation or translation is recorded as a
 * QNStatOperation in the minutes category. When the feature is being turned off, the original
 * callback is returned unchanged and nothing is recorded. Otherwise the operation is created when
 * the wrapper is built. It is finished with true on success, or with false and the error's code on
 * failure, just before the same result is forwarded to the original callback.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.base.utils.QNStatOperation

object RealtimeSettingStatistics {
    fun interpreter(enabled: Boolean, callback: RealtimeMinutesSettingCallback): RealtimeMinutesSettingCallback {
        // With enabled false, as when switching the interpreter off, no statistic is recorded.
        if (!enabled) {
            return callback
        }
        val operation = QNStatOperation("minutes", "start_realtime_interpreter")
        return object : RealtimeMinutesSettingCallback {
            override fun onSuccess() {
                operation.finish(true)
                callback.onSuccess()
            }

            override fun onFailure(error: QNError) {
                operation.finish(false, error.code)
                callback.onFailure(error)
            }
        }
    }

    fun translation(
        config: RealtimeTranslationConfig,
        callback: RealtimeMinutesSettingCallback,
    ): RealtimeMinutesSettingCallback {
        // Only mode OFF skips recording; any other mode counts as starting translation.
        if (config.mode == RealtimeTranslationMode.OFF) {
            return callback
        }
        val operation = QNStatOperation("minutes", "start_realtime_translate")
        return object : RealtimeMinutesSettingCallback {
            override fun onSuccess() {
                operation.finish(true)
                callback.onSuccess()
            }

            override fun onFailure(error: QNError) {
                operation.finish(false, error.code)
                callback.onFailure(error)
            }
        }
    }
}
