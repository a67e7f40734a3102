/*
 * Wraps a bare fid as a RECORDING status with zero duration, because the input carries only the
 * id.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.sdk.openapi.QNRecordingState
import com.obtaren.qwnote.sdk.openapi.QNRecordingStatus

internal object RecordingFidMapper : (String) -> QNRecordingStatus {
    override fun invoke(fid: String): QNRecordingStatus =
        QNRecordingStatus(QNRecordingState.RECORDING, fid, 0L)
}
