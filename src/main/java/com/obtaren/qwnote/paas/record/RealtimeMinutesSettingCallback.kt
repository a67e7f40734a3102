/*
 * Receives the outcome of a settings request: onSuccess with no payload, or onFailure with a
 * QNError.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError

interface RealtimeMinutesSettingCallback {
    fun onSuccess()
    fun onFailure(error: QNError)
}
