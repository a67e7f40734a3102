/*
 * Callback that receives each new QuabezoRecordingStatus of the device.
 */
package com.obtaren.qwnote.quabezo

fun interface RecordingStatusListener {
    fun onRecordingStatusChanged(status: QuabezoRecordingStatus)
}
