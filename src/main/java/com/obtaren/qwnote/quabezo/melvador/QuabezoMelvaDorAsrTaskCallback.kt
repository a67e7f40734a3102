/*
 * Receives a created task's stream URL, or a failure code and message.
 */
package com.obtaren.qwnote.quabezo.melvador

internal interface QuabezoMelvaDorAsrTaskCallback {
    fun onSuccess(wssUrl: String)

    fun onFailure(
        code: String,
        message: String,
    )
}
