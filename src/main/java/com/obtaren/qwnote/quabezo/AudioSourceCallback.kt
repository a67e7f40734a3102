/*
 * Wraps a Unit callback: a successful audio-source operation first refreshes the session's device
 * audio service and then forwards success, while errors pass straight through.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback

internal class AudioSourceCallback(
    private val session: QuabezoSessionImpl,
    private val callback: Callback<Unit>,
) : Callback<Unit> {
    override fun onException(code: String, msg: String) { callback.onException(code, msg) }
    override fun onSuccess(value: Unit) {
        session.deviceAudioService.refresh()
        callback.onSuccess(value)
    }
}
