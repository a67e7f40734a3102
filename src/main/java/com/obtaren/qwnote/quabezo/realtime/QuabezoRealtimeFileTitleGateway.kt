/*
 * Asynchronously updates a realtime file's title, reporting completion through the callback.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback

interface QuabezoRealtimeFileTitleGateway {
    fun updateTitle(request: QuabezoRealtimeFileTitleRequest, callback: QNCallback<Unit>)
}
