/*
 * Passes the requested incognito value to syncDefaultIncognitoMode whether the settings sync
 * succeeds or fails, so the default mode update never depends on the outcome.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.iot.callback.Callback

internal class SyncIncognitoSettingsCallback(
    private val session: QuabezoRealtimeMinutesSession,
    private val incognito: Boolean?,
) : Callback<Unit> {
    override fun onSuccess(t: Unit) {
        QuabezoRealtimeMinutesSession.syncDefaultIncognitoMode(session, incognito)
    }

    override fun onException(code: String, msg: String) {
        QuabezoRealtimeMinutesSession.syncDefaultIncognitoMode(session, incognito)
    }
}
