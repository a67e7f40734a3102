/*
 * Reports the edited memo on success, or an error code and message.
 */
package com.obtaren.qwnote.quabezo.melvador

/**
 * 编辑语音备忘录的回调。
 */
interface MelvaDorUpdateCallback {
    fun onSuccess(melvaDor: MelvaDorItem)
    fun onFailure(code: String, message: String)
}
