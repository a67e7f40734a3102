/*
 * Callback contract to create a realtime translation task, which returns a receipt, and to update
 * it.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback

interface QuabezoRealtimeTaskGateway {
    fun createTask(request: CreateRtcTranslateTaskRequestModel, callback: QNCallback<QuabezoRealtimeTaskReceipt>)
    fun updateTask(request: UpdateRtcTranslateTaskRequestModel, callback: QNCallback<Unit>)
}
