/*
 * Turns a cloud FileDTO lookup into a managed file. A DTO in state 1 is rejected as deleted. Any
 * other state is wrapped in QuabezoCloudMinutesFile with the caller's deviceId and fid and
 * converted with toManagedFile. Lookup errors pass through unchanged.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback

internal class CloudFileInfoCallback(
    private val deviceId: String,
    private val fid: Long,
    private val callback: Callback<QuabezoManagedMinutesFile>,
) : Callback<FileDTO> {
    override fun onSuccess(t: FileDTO) {
        if (t.state == QuabezoCloudMinutesFile.STATE_DELETED) {
            callback.onException(
                QuabezoFileServiceImpl.ERROR_INVALID_FILE_OPERATION,
                "cloud file is deleted",
            )
            return
        }
        callback.onSuccess(
            QuabezoCloudMinutesFile(
                fileDTO = t,
                fallbackDeviceId = deviceId,
                fallbackFid = fid,
            ).toManagedFile(),
        )
    }

    override fun onException(
        code: String,
        msg: String,
    ) {
        callback.onException(code, msg)
    }
}
