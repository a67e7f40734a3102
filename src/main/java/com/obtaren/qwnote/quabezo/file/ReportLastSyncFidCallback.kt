/*
 * Handles the outcome of reporting the last synced fid for one device partition. A failure is only
 * logged, so the stored position stays as it was. A success records the fid through
 * BoundDeviceStorage.updateSyncFid and then logs.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class ReportLastSyncFidCallback(
    private val accountId: String,
    private val deviceId: String,
    private val partition: QuabezoFilePartition,
    private val fid: Long,
) : Callback<Unit> {
    override fun onException(
        code: String,
        msg: String,
    ) {
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[reportLastSyncFid] failed deviceId=$deviceId partition=$partition " +
                "fid=$fid code=$code msg=$msg",
        )
    }

    override fun onSuccess(t: Unit) {
        // The account check keeps a reply that arrives after an account switch from moving the
        // current account's sync position. The success log is written either way.
        if (accountId == AccountService.getInstance().currentAccountId()) {
            BoundDeviceStorage.updateSyncFid(
                deviceId = deviceId,
                partition = partition,
                fid = fid,
            )
        }
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[reportLastSyncFid] success deviceId=$deviceId partition=$partition " +
                "fid=$fid",
        )
    }
}
