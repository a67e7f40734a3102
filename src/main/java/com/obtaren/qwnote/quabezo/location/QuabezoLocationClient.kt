/*
 * Starts one single-shot location request, or cancels the request in progress.
 */
package com.obtaren.qwnote.quabezo.location

internal interface QuabezoLocationClient {
    fun startOnceLocation(callback: QuabezoLocationCallback)

    fun cancel()
}
