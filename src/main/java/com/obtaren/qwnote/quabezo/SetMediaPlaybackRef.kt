/*
 * A function object that forwards the active flag to the record service's media-playback setting.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.record.QuabezoRecordService

internal class SetMediaPlaybackRef(private val service: QuabezoRecordService) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        service.setMediaPlaybackActive(active)
    }
}
