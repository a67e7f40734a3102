/*
 * Continues the baseline retry loop after a device-status query, whatever its outcome.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.iot.callback.Callback

/**
 * 基线重试回调
 *
 * 查询设备状态成功或失败后都调度下一次基线重试检查。
 */
internal class BaselineRetryCallback(
    private val session: Quabezo4GBoundRealtimeMinutesSession,
    private val attempt: Int,
) : Callback<QuabezoDeviceStatus> {
    /**
     * Failure and success pass back the same attempt number, so the session alone decides whether
     * another retry is due.
     */
    override fun onException(code: String, msg: String) = session.scheduleBaselineRetryIfNeeded(attempt)

    override fun onSuccess(t: QuabezoDeviceStatus) = session.scheduleBaselineRetryIfNeeded(attempt)
}
