/*
 * Compares a freshly queried device status with the recording fid taken from the bound device
 * list. It queries the status again when they disagree, and passes any other result or error
 * straight to the caller.
 */
package com.obtaren.qwnote.quabezo

internal class Refresh4GStatusCallback(
    private val session: QuabezoSessionImpl,
    private val recordingFid: Long,
    private val localFid: Long,
    private val callback: com.obtaren.qwnote.iot.callback.Callback<QuabezoDeviceStatus>
) : com.obtaren.qwnote.iot.callback.Callback<QuabezoDeviceStatus> {
    override fun onSuccess(status: QuabezoDeviceStatus) {
        // Device reports idle while the bound device list names another recording: query the status again
        if (
            status.recordingStatus.audioStatus == "idle" &&
            session.lastKnownFid <= 0L &&
            session.recordStartTimeMs <= 0L &&
            recordingFid > 0L &&
            recordingFid != localFid
        ) {
            // For example, an idle status with listFid 42, localFid 0 and no known fid or start
            // time triggers this one extra query; it reuses the original callback, so the second
            // answer is delivered as it is.
            session.queryDeviceStatus(callback)
            return
        }
        callback.onSuccess(status)
    }

    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }
}
