/*
 * Logs the result of reporting a device's bind status, with its sn and deviceId, then passes the
 * same outcome on to the wrapped callback.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import quabezo.internal.DeviceIdLogBuilder
import quabezo.internal.QuabezoLogger
import quabezo.internal.LogErrorAppender
import logging.createBuilder

internal class ReportBindCallback(
    private val session: QuabezoSessionImpl,
    private val callback: com.obtaren.qwnote.iot.callback.Callback<Unit>
) : com.obtaren.qwnote.iot.callback.Callback<Unit> {
    override fun onSuccess(t: Unit) {
        QuabezoTraceUtils.i(
            "QuabezoSession",
            DeviceIdLogBuilder.appendDeviceId(
                session,
                StringBuilder("[bind] success sn="),
                " deviceId="
            ).append(session.deviceId)
                .toString()
        )
        // The wrapped callback is notified only after the success trace has been written.
        callback.onSuccess(Unit)
    }

    override fun onException(code: String, msg: String) {
        // A failure is written through QuabezoLogger.logError with its code and message, and the
        // wrapped callback then receives that same code and message unchanged.
        QuabezoLogger.logError(
            LogErrorAppender.appendError(
                session,
                createBuilder(
                    code, "code",
                    msg, "msg",
                    "[bind] fail(reportDeviceBindStatus) sn="
                ),
                " code=",
                code,
                " msg="
            ),
            msg,
            "QuabezoSession"
        )
        callback.onException(code, msg)
    }
}
