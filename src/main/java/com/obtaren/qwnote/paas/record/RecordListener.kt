/*
 * Callback that receives recorder state changes and the recording result.
 */
package com.obtaren.qwnote.paas.record

/**
 * 录音回调接口
 */
interface RecordListener {
    fun onState(state: RecordState)
    fun onResult(result: RecordResult)
}
