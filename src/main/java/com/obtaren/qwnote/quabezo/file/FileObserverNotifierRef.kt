/*
 * Function object that, given a file identity, has the file service notify all of its file
 * observers about that file.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity

/** 文件变更通知器的方法引用包装。 */
internal class FileObserverNotifierRef(
    private val receiver: QuabezoFileServiceImpl,
) : (QuabezoFileIdentity) -> Unit {
    override fun invoke(identity: QuabezoFileIdentity) {
        receiver.dispatchFileChanged(identity)
    }
}
