/*
 * Durable storage of pending alarms for the outbox. Each call may throw IOException, which the
 * outbox logs instead of passing on.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import java.io.IOException

internal interface ClientAlarmStore {
    @Throws(IOException::class)
    fun save(alarm: PendingClientAlarm)

    @Throws(IOException::class)
    fun remove(clientReportId: String)

    @Throws(IOException::class)
    fun load(): List<PendingClientAlarm>
}
