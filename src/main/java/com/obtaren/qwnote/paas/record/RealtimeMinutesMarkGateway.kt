/*
 * Creates a mark for a task at a relative time and answers through the callback.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeMinutesMarkGateway {
    fun createMark(taskUuid: String, relativeTimeMs: Long, callback: RealtimeMinutesMarkCallback)

}
