/*
 * Logs whether the default set command succeeded, together with the parameter map that was sent.
 * No caller is notified, so a failure leaves only a trace line behind.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import quabezo.internal.DeviceIdLogBuilder
import quabezo.internal.LogErrorAppender
import logging.createBuilder

internal class SetCommandCallback(
    private val session: QuabezoSessionImpl,
    private val params: Map<String, Int>
) : com.obtaren.qwnote.iot.callback.Callback<Unit> {
    override fun onSuccess(t: Unit) {
        QuabezoTraceUtils.i(
            "QuabezoSession",
            DeviceIdLogBuilder.appendDeviceId(
                session,
                StringBuilder("[sendDefaultSetCommand] success sn="),
                " params="
            ).append(params).toString()
        )
    }

    override fun onException(code: String, msg: String) {
        // The failure goes through QuabezoTraceUtils.i rather than QuabezoLogger.logError, so it
        // appears as an info line; the message follows the " msg=" prefix and is followed by the
        // params.
        QuabezoTraceUtils.i(
            "QuabezoSession",
            LogErrorAppender.appendError(
                session,
                createBuilder(
                    code, "code",
                    msg, "msg",
                    "[sendDefaultSetCommand] failed sn="
                ),
                " code=",
                code,
                " msg="
            ).append(msg)
                .append(" params=")
                .append(params)
                .toString()
        )
    }
}
