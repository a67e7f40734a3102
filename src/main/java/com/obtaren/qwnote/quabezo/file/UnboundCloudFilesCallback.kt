/*
 * Adapts a cloud file page into the minutes-file page the caller expects. Each file is wrapped in
 * QuabezoCloudMinutesFile, and the version, hasMore and cursor fields are copied unchanged.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoCloudFileDTOPage
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFilePage
import com.obtaren.qwnote.iot.callback.Callback

internal class UnboundCloudFilesCallback(
    private val callback: Callback<QuabezoCloudMinutesFilePage>
) : Callback<QuabezoCloudFileDTOPage> {
    override fun onSuccess(result: QuabezoCloudFileDTOPage) {
        callback.onSuccess(
            QuabezoCloudMinutesFilePage(
                files = result.files.map { QuabezoCloudMinutesFile(it) },
                syncFileVersion = result.syncFileVersion,
                hasMore = result.hasMore,
                nextCursor = result.nextCursor
            )
        )
    }

    /**
     * Errors are forwarded exactly as received, with no code mapping.
     */
    override fun onException(code: String, msg: String) = callback.onException(code, msg)
}
