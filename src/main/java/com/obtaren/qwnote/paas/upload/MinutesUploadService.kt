/*
 * Starts uploading a local file to an OSS target and reports progress and the outcome through the
 * callback.
 */
package com.obtaren.qwnote.paas.upload

import com.obtaren.qwnote.rpc.upload.OssUploadTarget

interface MinutesUploadService {
    fun uploadOss(file: MinutesUploadFile, target: OssUploadTarget, callback: MinutesUploadCallback)
}
