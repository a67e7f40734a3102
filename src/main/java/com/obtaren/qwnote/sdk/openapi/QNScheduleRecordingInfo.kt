/*
 * Bundles currentSeconds with QNScheduleRecordingItem entries whose bounds are also seconds-based.
 */
package com.obtaren.qwnote.sdk.openapi

data class QNScheduleRecordingInfo(
    val currentSeconds: Long,
    val items: List<QNScheduleRecordingItem>,
)
