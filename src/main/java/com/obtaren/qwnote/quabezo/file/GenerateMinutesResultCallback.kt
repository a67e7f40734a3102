/*
 * Wraps the caller's minutes-generation callback, so each outcome is logged and reported as a
 * generate_minutes statistics event before being forwarded. The start time and the device type are
 * captured when the wrapper is built. The reported time cost therefore spans from construction to
 * the result, including any upload and submit steps in between.
 */
package com.obtaren.qwnote.quabezo.file

import android.os.SystemClock
import com.alibaba.qwen.minicore.statistics.QNStatistics
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/** 携带开始时间的生成纪要结果回调，onSuccess/onException 均上报统计并转发。 */
internal class GenerateMinutesResultCallback(
    private val request: QuabezoGenerateMinutesRequest,
    private val callback: Callback<QuabezoGenerateMinutesResult>,
    private val autoGenerate: Boolean,
) : Callback<QuabezoGenerateMinutesResult> {
    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not affect the cost. For example, a
     * wrapper built at 10000 ms that ends at 12500 ms reports 2500.0.
     */
    private val startedAt = SystemClock.elapsedRealtime()
    /**
     * The device type is looked up once among the bound devices by deviceId. A device that is not
     * bound falls back to OTHER.
     */
    private val deviceType: QuabezoDeviceType = BoundDeviceStorage.devices()
        .find { it.devId == request.deviceId }
        ?.type
        ?: QuabezoDeviceType.OTHER

    /**
     * Dimensions are strings, with booleans written as 1 or 0. The only measure is the elapsed
     * milliseconds as a Double.
     */
    private fun reportStatistics(errorCode: String, success: Boolean) {
        QNStatistics.commit(
            "minutes",
            "generate_minutes",
            mapOf(
                "quabezoDeviceType" to deviceType.name,
                "minutesTemplateId" to request.options.minutesTemplateId,
                "isAutoGenerate" to if (autoGenerate) "1" else "0",
                "success" to if (success) "1" else "0",
                "errorCode" to errorCode,
            ),
            mapOf(
                "timeCost" to (SystemClock.elapsedRealtime() - startedAt).toDouble(),
            ),
        )
    }

    /** 通知上层失败原因。 */
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[generateMinutes] failed deviceId=${request.deviceId} fid=${request.fid} " +
                "code=$code msg=$msg",
        )
        // Statistics are committed before forwarding, so the caller's reaction is not counted in
        // the time cost.
        reportStatistics(code, success = false)
        callback.onException(code, msg)
    }

    /** 通知上层完成当前动作或任务。 */
    override fun onSuccess(t: QuabezoGenerateMinutesResult) {
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[generateMinutes] success deviceId=${request.deviceId} fid=${request.fid} " +
                "minutesId=${t.minutesId} async=${t.async}",
        )
        // A success reports an empty error code.
        reportStatistics("", success = true)
        callback.onSuccess(t)
    }
}
