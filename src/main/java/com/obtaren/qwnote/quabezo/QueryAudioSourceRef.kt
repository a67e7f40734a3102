/*
 * A function object that passes the given callback to the record service's audio-source query,
 * unchanged.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.record.QuabezoRecordService
import com.obtaren.qwnote.iot.callback.Callback

internal class QueryAudioSourceRef(private val service: QuabezoRecordService) : (Callback<AudioSourceInfo>) -> Unit {
    override fun invoke(callback: Callback<AudioSourceInfo>) {
        service.queryAudioSource(callback)
    }
}
