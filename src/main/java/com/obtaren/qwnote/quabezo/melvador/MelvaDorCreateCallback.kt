/*
 * Receives either the created audio memo or a failure code and message.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorCreateCallback {
    fun onSuccess(melvaDor: MelvaDorItem)
    fun onFailure(code: String, message: String)
}
