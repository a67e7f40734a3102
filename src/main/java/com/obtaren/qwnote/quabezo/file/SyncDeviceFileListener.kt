/*
 * Reacts to a device batch sync started for minutes generation. A completed file hands the request
 * on to the upload step, while a per-file or whole-batch error ends the request with the reported
 * code and message. All three paths share the caller's AtomicBoolean, so whichever event arrives
 * first wins and every later event is dropped. Progress and all-complete events do nothing.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.BatchSyncListener
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.iot.callback.Callback
import java.util.concurrent.atomic.AtomicBoolean

// Only the first outcome (first completed file or first error) is handled.
internal class SyncDeviceFileListener(
    private val finished: AtomicBoolean,
    private val service: QuabezoFileServiceImpl,
    private val request: QuabezoGenerateMinutesRequest,
    private val forceSync: Boolean,
    private val callback: Callback<QuabezoGenerateMinutesResult>
) : BatchSyncListener {
    override fun onFileProgress(fid: Long, current: Int, total: Int, progress: Int) = Unit
    override fun onFileComplete(current: Int, total: Int, file: QuabezoSyncedFile) {
        if (finished.compareAndSet(false, true)) {
            // The local record is flagged before the upload starts. The safe call skips this step
            // when no repository is available, and the upload still runs.
            service.localFileRepository()?.markGenerateMinutesRequired(request.deviceId, request.fid)
            service.uploadForGenerateMinutes(request, forceSync, callback)
        }
    }

    override fun onFileError(fid: Long, current: Int, total: Int, code: String, msg: String) {
        if (finished.compareAndSet(false, true)) service.finishGenerateMinutes(request, code, msg, callback)
    }

    override fun onAllComplete(successCount: Int, totalCount: Int) = Unit
    override fun onError(code: String, msg: String) {
        if (finished.compareAndSet(false, true)) service.finishGenerateMinutes(request, code, msg, callback)
    }
}
