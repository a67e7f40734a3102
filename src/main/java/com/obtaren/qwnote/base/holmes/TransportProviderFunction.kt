/*
 * Returns the uploader's current transport on each call and never caches it.
 */
package com.obtaren.qwnote.base.holmes

internal object TransportProviderFunction : () -> QNHolmesUploadTransport? {
    override fun invoke(): QNHolmesUploadTransport? {
        return QNHolmesUploader.uploadTransport
    }
}
