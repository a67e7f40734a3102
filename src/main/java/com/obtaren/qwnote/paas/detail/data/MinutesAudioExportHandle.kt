/*
 * Handle to a running minutes audio export that can be cancelled.
 */
package com.obtaren.qwnote.paas.detail.data

internal interface MinutesAudioExportHandle {
    fun cancel()
}
