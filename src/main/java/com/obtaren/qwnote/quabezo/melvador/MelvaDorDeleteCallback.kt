/*
 * Reports how many memos a delete removed, or a failure code and message.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorDeleteCallback {
    fun onSuccess(deletedCount: Int)

    fun onFailure(code: String, message: String)
}
