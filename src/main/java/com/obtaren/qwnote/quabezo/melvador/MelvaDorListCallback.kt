/*
 * Delivers a loaded list of audio memos or the error that stopped it.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorListCallback {
    fun onSuccess(audioMemos: List<MelvaDorItem>)
    fun onFailure(error: Throwable)
}
