/*
 * Turns pushed file events into a minutes-list refresh. Once start registers this object with
 * QuabezoEventPushDispatcher, each deletion event that carries at least one file triggers
 * notifyMinutesListChanged, until stop removes it.
 */
package com.obtaren.qwnote.quabezo.minutes

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.quabezo.sync.QuabezoEventPushDispatcher
import com.obtaren.qwnote.paas.QwenNoteMinutes

/**
 * QuabezoSDK 侧的文件事件观察者。
 *
 * 监听 [QuabezoEventPushDispatcher] 推送的文件事件，文件被删除时
 * 通过 [QwenNoteMinutes.notifyMinutesListChanged] 通知纪要列表刷新。
 *
 * - start 注册监听
 * - stop 注销监听
 */
internal object QuabezoMinutesFileEventObserver : (FileEventDTO) -> Unit {

    override fun invoke(event: FileEventDTO) {
        // Events of other subtypes, and deletions with a null or empty file list, are ignored.
        if (event.subType == "FILE_DELETED"
            && !event.files.isNullOrEmpty()
        ) {
            QwenNoteMinutes.notifyMinutesListChanged()
        }
    }

    fun start() {
        QuabezoEventPushDispatcher.addFileEventListener(this)
    }

    fun stop() {
        QuabezoEventPushDispatcher.removeFileEventListener(this)
    }
}
