/*
 * Keeps current as it is and copies each item's sid, start seconds and end seconds into a new
 * public list in the same order.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.quabezo.ScheduleRecordingInfo
import com.obtaren.qwnote.sdk.openapi.QNScheduleRecordingInfo
import com.obtaren.qwnote.sdk.openapi.QNScheduleRecordingItem

internal object ScheduleRecordingMapper : (ScheduleRecordingInfo) -> QNScheduleRecordingInfo {
    override fun invoke(info: ScheduleRecordingInfo): QNScheduleRecordingInfo =
        QNScheduleRecordingInfo(
            currentSeconds = info.current,
            items = info.items.map { QNScheduleRecordingItem(it.sid, it.startSeconds, it.endSeconds) }
        )
}
