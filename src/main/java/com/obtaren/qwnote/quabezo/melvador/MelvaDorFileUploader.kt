/*
 * Uploads one file under a business type and delivers results through the LiteRpc upload callback.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo

internal interface MelvaDorFileUploader {
    fun upload(
        bizType: String,
        file: LiteRpcFileUploadInfo,
        callback: LiteRpcFileUploadCallback
    )
}
