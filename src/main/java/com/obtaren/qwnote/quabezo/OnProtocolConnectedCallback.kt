/*
 * Handles the result of the device property refresh that runs when the protocol connects, and
 * resumes the session's connection setup in both outcomes, so a failed refresh is logged but never
 * stops initialization.
 */
package com.obtaren.qwnote.quabezo

import quabezo.internal.DeviceIdLogBuilder
import quabezo.internal.QuabezoLogger
import logging.createBuilder

internal class OnProtocolConnectedCallback(
    private val session: QuabezoSessionImpl
) : com.obtaren.qwnote.iot.callback.Callback<Unit> {
    override fun onException(code: String, msg: String) {
        QuabezoLogger.logError(
            DeviceIdLogBuilder.appendDeviceId(
                session,
                createBuilder(
                    code, "code",
                    msg, "msg",
                    "[onProtocolConnected] refresh device properties failed sn="
                ),
                " deviceId="
            ).append(session.deviceId)
                .append(" code=")
                .append(code)
                .append(" msg="),
            msg,
            "QuabezoSession"
        )

        // Runs after the error is logged, so a failure only adds a log line and setup then
        // continues exactly as on success.
        session.continueProtocolConnectedInitialization()
    }

    override fun onSuccess(t: Unit) {
        session.continueProtocolConnectedInitialization()
    }
}
