/*
 * Wraps a setting callback so the session listener hears the outcome of each voice-broadcast
 * request, along with the requested enabled value, before the wrapped callback is called.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession

internal class VoiceBroadcastCallback(
    private val session: MoziBackendSession,
    private val enabled: Boolean,
    private val delegate: RealtimeMinutesSettingCallback,
) : RealtimeMinutesSettingCallback {
    override fun onSuccess() {
        session.listener.onVoiceBroadcastResult(enabled, true)
        delegate.onSuccess()
    }

    override fun onFailure(error: QNError) {
        session.listener.onVoiceBroadcastResult(enabled, false)
        delegate.onFailure(error)
    }
}
