/*
 * Finishes an incognito cleanup when the cloud status update returns. On success it stores the
 * returned cloud file and marks the entry's audio as deleted in the local repository.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class IncognitoCleanupStatusCallback(
    private val service: QuabezoFileServiceImpl,
    private val repository: QuabezoLocalFileRepository,
    private val entry: QuabezoFileEntry,
    private val key: String
) : Callback<FileDTO> {
    override fun onSuccess(fileDTO: FileDTO) {
        service.updateCloudFile(entry.deviceId, entry.fid, fileDTO)
        repository.markIncognitoAudioDeleted(entry.deviceId, entry.fid)
        // The key is removed from activeKeys on both paths, so the entry can be picked up for
        // cleanup again. On failure, the local audio flag is left as it was.
        service.activeKeys -= key
        QuabezoTraceUtils.i(
            "QuabezoFileService",
            "[incognitoCleanup] complete deviceId=${entry.deviceId} fid=${entry.fid}"
        )
    }

    override fun onException(code: String, msg: String) {
        service.activeKeys -= key
        QuabezoTraceUtils.w(
            "QuabezoFileService",
            "[incognitoCleanup] update cloud failed deviceId=${entry.deviceId} fid=${entry.fid} code=$code msg=$msg"
        )
    }
}
