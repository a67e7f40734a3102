/*
 * Continues a recording-status refresh once the bound device list arrives. It gives up if the
 * session closed, lost its protocol connection or the account changed, finds this session's entry
 * in the list, stamps the refresh time, then queries the device status through
 * Refresh4GStatusCallback.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class Refresh4GBoundDevicesCallback(
    private val session: QuabezoSessionImpl,
    private val accountId: String,
    private val callback: com.obtaren.qwnote.iot.callback.Callback<QuabezoDeviceStatus>
) : com.obtaren.qwnote.iot.callback.Callback<List<BoundDevice>> {
    override fun onSuccess(devices: List<BoundDevice>) {
        // Needed because the list request is asynchronous; accountId was captured when the request
        // started, so a sign-out or account switch in between fails the refresh instead of
        // applying it to another user.
        if (
            session.closed ||
            !session.protocolConnected ||
            accountId != AccountService.getInstance().currentAccountId()
        ) {
            callback.onException(
                "quabezo_4g_query_record_task_exception",
                "session changed during recovery"
            )
            return
        }
        val boundDevice = findMatchingBoundDevice(
            session.sn,
            session.deviceId,
            devices
        )
        if (boundDevice == null) {
            callback.onException(
                "quabezo_4g_query_record_task_exception",
                "device no longer bound"
            )
            return
        }
        // Set only after a bound entry is found, so failed refreshes leave the previous time in
        // place.
        session.lastBoundDevicesRefreshMs = System.currentTimeMillis()
        val recordingFid = boundDevice.recordingFid
        val localFid = session.currentRecordingFid()
        QuabezoTraceUtils.i(
            "QuabezoSession",
            "[refreshRecordingStatus] sn=${session.sn} fid=$localFid " +
                "listFid=$recordingFid"
        )
        session.queryDeviceStatus(
            Refresh4GStatusCallback(
                session,
                recordingFid,
                localFid,
                callback
            )
        )
    }

    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }
}
