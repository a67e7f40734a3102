/*
 * Answers a record-status query after the bound device list arrives. A closed or disconnected
 * session, or a changed account, fails the query; an active or listed recording goes on to the
 * device-status query; otherwise the reply is built locally.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.account.AccountService

internal class BoundDevicesQueryCallback(
    private val session: QuabezoSessionImpl,
    private val accountId: String,
    private val callback: com.obtaren.qwnote.iot.callback.Callback<org.json.JSONObject>,
    private val params: org.json.JSONObject
) : com.obtaren.qwnote.iot.callback.Callback<List<BoundDevice>> {
    override fun onSuccess(devices: List<BoundDevice>) {
        if (
            session.closed ||
            !session.protocolConnected ||
            accountId != AccountService.getInstance().currentAccountId()
        ) {
            callback.onException(
                "quabezo_4g_query_record_task_exception",
                "session changed during record fid query"
            )
            return
        }
        val boundDevice = session.fourGBoundDevice()
        val queriedFid = boundDevice?.recordingFid ?: 0L
        // Example: with no active local recording and a listed fid of 0, the device is not queried
        // and the reply is putRecordStatus(params) wrapped under "body".
        if (session.isRecordingActive() || queriedFid > 0L) {
            session.queryFourGDeviceStatus(callback)
            return
        }
        callback.onSuccess(
            org.json.JSONObject().put("body", session.putRecordStatus(params))
        )
    }

    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }
}
