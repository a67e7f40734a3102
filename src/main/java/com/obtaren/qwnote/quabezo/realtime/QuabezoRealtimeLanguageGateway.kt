/*
 * Asynchronous lookup of realtime language capabilities, delivered through a callback.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback

interface QuabezoRealtimeLanguageGateway {
    fun query(callback: QNCallback<QuabezoRealtimeLanguageCapabilities>)
}
