/*
 * Adapts the audio memo uploader interface to LiteRPC by passing the business type, file info and
 * callback unchanged to uploadFile on the LiteRPC singleton. Results arrive through that callback.
 */
package app.melvador

import com.obtaren.qwnote.quabezo.melvador.MelvaDorFileUploader
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo

object LiteRpcFileUploader2 : MelvaDorFileUploader {
    override fun upload(
        bizType: String,
        file: LiteRpcFileUploadInfo,
        callback: LiteRpcFileUploadCallback
    ) {
        LiteRPC.getInstance().uploadFile(bizType, file, callback)
    }
}
