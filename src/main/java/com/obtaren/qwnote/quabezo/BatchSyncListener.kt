/*
 * Receives per-file start, progress, completion and error events, plus the final result, of a
 * batch file sync. By default each overload that takes a QuabezoFileTransferMode forwards to its
 * overload without the mode. The overloads without the mode do nothing by default, while
 * onAllComplete and onError must be implemented.
 */
package com.obtaren.qwnote.quabezo

/**
 * 批量同步文件回调。
 */
interface BatchSyncListener {
    /** 单文件开始同步回调（带传输模式）。 */
    fun onFileStarted(fid: Long, index: Int, count: Int, mode: QuabezoFileTransferMode) {
        // If an implementer overrides the overload that takes the mode, this forwarding is
        // replaced, and the overload without the mode is called only if that override calls it.
        onFileStarted(fid, index, count)
    }

    /** 单文件传输进度回调 percent + 速度。 */
    fun onFileProgress(
        fid: Long,
        index: Int,
        count: Int,
        percent: Int,
        speedBytesPerSec: Long,
        mode: QuabezoFileTransferMode
    ) {
        onFileProgress(fid, index, count, percent)
    }

    /**
     * 单文件开始同步回调。
     * @param fid 文件 ID
     * @param index 当前下标
     * @param count 总文件数
     */
    fun onFileStarted(fid: Long, index: Int, count: Int) {}

    /**
     * 单文件传输进度回调 0-100。
     */
    fun onFileProgress(fid: Long, index: Int, count: Int, percent: Int) {}

    /** 单文件同步完成回调。 */
    fun onFileComplete(index: Int, count: Int, record: QuabezoSyncedFile, mode: QuabezoFileTransferMode) {
        onFileComplete(index, count, record)
    }

    /** 单文件同步完成回调。 */
    fun onFileComplete(index: Int, count: Int, record: QuabezoSyncedFile) {}

    /** 单文件同步错误回调（带传输模式）。 */
    fun onFileError(fid: Long, index: Int, count: Int, code: String, msg: String, mode: QuabezoFileTransferMode) {
        onFileError(fid, index, count, code, msg)
    }

    /**
     * 单文件同步错误回调。
     */
    fun onFileError(fid: Long, index: Int, count: Int, code: String, msg: String) {}

    /**
     * 全部同步完成回调。
     * @param success 成功文件数
     * @param total 总文件数
     */
    fun onAllComplete(success: Int, total: Int) {}

    /** 全程错误回调。 */
    fun onError(code: String, msg: String) {}
}
