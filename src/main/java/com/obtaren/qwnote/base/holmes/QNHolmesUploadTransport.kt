/*
 * Pluggable sender that uploads one archive file and reports through the callback.
 */
package com.obtaren.qwnote.base.holmes

import java.io.File

fun interface QNHolmesUploadTransport {
    fun upload(file: File, callback: QNHolmesUploadTransportCallback)
}
