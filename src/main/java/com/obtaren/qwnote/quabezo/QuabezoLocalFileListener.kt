package com.obtaren.qwnote.quabezo

/**
 * 录音笔本地文件就绪时的通知。
 */
interface QuabezoLocalFileListener {
    /**
     * 本地文件就绪时回调。
     *
     * @param session 文件所属的会话。
     * @param record 录音笔上的文件相关信息。
     */
    fun onLocalFileReady(
        session: QuabezoSession,
        record: QuabezoSyncedFile,
    )
}
