/*
 * Only logs the outcome of reporting a recording status for deviceId. It notifies no other
 * callback, so a failed report has no effect beyond the error log.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import quabezo.internal.QuabezoLogger
import logging.createBuilder

internal class RecordStatusCallback(
    private val deviceId: String,
    private val status: QuabezoRecordDeviceStatus,
    private val startTime: Long?
) : com.obtaren.qwnote.iot.callback.Callback<Unit> {
    override fun onSuccess(t: Unit) {
        QuabezoTraceUtils.i(
            "QuabezoSession",
            StringBuilder("[recordDeviceStatus] success deviceId=")
                .append(deviceId)
                .append(" status=")
                .append(status.propertyValue)
                .append(" startTime=")
                .append(startTime ?: 0L)
                .toString()
        )
    }

    override fun onException(code: String, msg: String) {
        // The failure line records the status, code and message but not the start time.
        QuabezoLogger.logError(
            createBuilder(
                code, "code",
                msg, "msg",
                "[recordDeviceStatus] failed deviceId="
            ).append(deviceId)
                .append(" status=")
                .append(status.propertyValue)
                .append(" code=")
                .append(code)
                .append(" msg="),
            msg,
            "QuabezoSession"
        )
    }
}
