/*
 * A function object that takes a file event listener and adds it to the push dispatcher, so file
 * events pushed later reach that listener.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.quabezo.sync.QuabezoEventPushDispatcher

/** 向推送分发器注册文件事件监听器。 */
internal object FileListenerRegistrar : ((FileEventDTO) -> Unit) -> Unit {
    override fun invoke(listener: (FileEventDTO) -> Unit) {
        QuabezoEventPushDispatcher.addFileEventListener(listener)
    }
}
