/*
 * A batch-sync listener that only logs. Each file completion, file failure, overall completion and
 * overall error goes to the trace log with the reason given at construction, so separate automatic
 * sync runs can be told apart. Nothing is forwarded or retried.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class AutoSyncListener(
    private val reason: String,
) : BatchSyncListener {
    /**
     * Progress updates are dropped, so a long sync writes one line per file rather than one per
     * update.
     */
    override fun onFileProgress(fid: Long, index: Int, count: Int, percent: Int) = Unit

    override fun onFileComplete(index: Int, count: Int, record: QuabezoSyncedFile) {
        QuabezoTraceUtils.i(
            TAG,
            "[autoSync] file complete reason=$reason fid=${record.fid} index=$index count=$count",
        )
    }

    override fun onFileError(fid: Long, index: Int, count: Int, code: String, msg: String) {
        QuabezoTraceUtils.i(
            TAG,
            "[autoSync] file failed reason=$reason fid=$fid code=$code msg=$msg",
        )
    }

    override fun onAllComplete(success: Int, total: Int) {
        QuabezoTraceUtils.i(
            TAG,
            "[autoSync] complete reason=$reason success=$success total=$total",
        )
    }

    override fun onError(code: String, msg: String) {
        QuabezoTraceUtils.e(TAG, "[autoSync] failed reason=$reason code=$code msg=$msg")
    }
}

/**
 * File-private constant, so each file in this package declares its own copy with the same value.
 */
private const val TAG = "QuabezoSession"
