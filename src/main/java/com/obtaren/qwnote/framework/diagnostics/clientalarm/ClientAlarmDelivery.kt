/*
 * Outcome passed to a submit callback: delivered, persisted and a result label.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

data class ClientAlarmDelivery(
    val clientReportId: String,
    val delivered: Boolean,
    val persisted: Boolean,
    val detail: String,
)
