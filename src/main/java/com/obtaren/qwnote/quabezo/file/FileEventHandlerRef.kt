/*
 * Function object that forwards every received file event to the file service's handleFileEvent,
 * so the service can be registered as a plain listener.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO

/** 文件事件处理器的方法引用包装。 */
internal class FileEventHandlerRef(
    private val receiver: QuabezoFileServiceImpl,
) : (FileEventDTO) -> Unit {
    override fun invoke(event: FileEventDTO) {
        receiver.handleFileEvent(event)
    }
}
