/*
 * When invoked with no arguments, it records in the service's upload state that the upload for one
 * file identity has been queued.
 */
package app.trace2

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.file.QuabezoFileServiceImpl

internal class TaskQueuedNotifier(
    private val service: QuabezoFileServiceImpl,
    private val identity: QuabezoFileIdentity
) : () -> Unit {
    override fun invoke() {
        service.fileUploadState.taskQueued(identity)
    }
}
