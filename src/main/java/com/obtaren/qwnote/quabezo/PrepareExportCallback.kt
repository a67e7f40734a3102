/*
 * Checks the device file list for the requested fid before exporting. If the fid is present, it
 * starts a sync of that file through an ExportFileListener; if it is absent, or the list request
 * fails, the export callback fails.
 */
package com.obtaren.qwnote.quabezo

internal class PrepareExportCallback(
    private val fid: Long,
    private val session: QuabezoSessionImpl,
    private val callback: com.obtaren.qwnote.iot.callback.Callback<String>
) : com.obtaren.qwnote.iot.callback.Callback<List<QuabezoDeviceFile>> {
    override fun onSuccess(t: List<QuabezoDeviceFile>) {
        val matched = t.any { it.fid == fid }
        if (matched) {
            session.syncFile(fid, ExportFileListener(fid, session, callback))
            return
        }
        callback.onException(
            QuabezoErrors.ERROR_FILE_NOT_FOUND,
            "file does not exist on device"
        )
    }

    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }
}
