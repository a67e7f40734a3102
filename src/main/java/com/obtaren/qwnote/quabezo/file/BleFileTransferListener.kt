/*
 * Receives the outcome of one BLE file sync: progress and errors carry the fid, and completion
 * carries the synced record; BleTransfer passes a zero-based index.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoSyncedFile

interface BleFileTransferListener {
    fun onFileProgress(fid: Long, index: Int, count: Int, percent: Int, speedBytesPerSec: Long)
    fun onFileComplete(index: Int, count: Int, record: QuabezoSyncedFile, isRealtimeStream: Boolean = false)
    fun onFileError(fid: Long, index: Int, count: Int, code: String, msg: String)
}
