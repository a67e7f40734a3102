/*
 * Reports the result of creating a mark: either the created mark, or an error code with a message.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesMarkCallback {
    fun onSuccess(mark: RealtimeMinutesMark)

    fun onFailure(code: String, message: String)
}
