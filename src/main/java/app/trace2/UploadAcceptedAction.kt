/*
 * When invoked, it starts uploading one file entry into the given storage and receives from the
 * caller a completion function to keep for later.
 */
package app.trace2

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.file.AcceptedUploadCompletion
import com.obtaren.qwnote.quabezo.file.QuabezoCloudMinutesFile
import com.obtaren.qwnote.quabezo.file.QuabezoFileEntry
import com.obtaren.qwnote.quabezo.file.QuabezoFileServiceImpl
import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadStorage
import com.obtaren.qwnote.iot.callback.Callback

internal class UploadAcceptedAction(
    private val service: QuabezoFileServiceImpl,
    private val entry: QuabezoFileEntry,
    private val storage: QuabezoFileUploadStorage,
    private val identity: QuabezoFileIdentity,
    private val callback: Callback<QuabezoCloudMinutesFile>
) : (() -> Unit) -> Unit {
    override fun invoke(complete: () -> Unit) {
        // The completion function is not called here; it is handed to AcceptedUploadCompletion
        // with the identity and callback, so when the caller's completion runs depends on that
        // object.
        service.startUpload(
            entry,
            storage,
            AcceptedUploadCompletion(service, identity, complete, callback)
        )
    }
}
