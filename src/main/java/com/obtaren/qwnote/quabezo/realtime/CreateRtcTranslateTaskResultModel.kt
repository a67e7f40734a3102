/*
 * Wraps the created task under FieldIndex 1; decode ignores every value passed to it.
 */
package com.obtaren.qwnote.quabezo.realtime

import app.codec.Decodable
import app.codec.FieldIndex

class CreateRtcTranslateTaskResultModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var rtcTranslateTask: RtcTranslateTaskDTO? = null

    override fun decode(index: Int, value: Any?) = Unit
}
